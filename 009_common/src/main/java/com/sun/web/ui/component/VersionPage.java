package com.sun.web.ui.component;

import javax.faces.component.UIComponentBase;

/**
 * The version page: product image, version text and copyright.
 * Properties are kept in the component's state for its renderer.
 */
public class VersionPage extends UIComponentBase {

    public String getFamily() {
        return "com.sun.web.ui.VersionPage";
    }

    public void setCopyrightString(String copyrightString) {
        getStateHelper().put("copyrightString", copyrightString);
    }

    public void setProductImageDescription(String productImageDescription) {
        getStateHelper().put("productImageDescription", productImageDescription);
    }

    /**
     * Image sizes are boxed to Integer and are not checked.
     */
    public void setProductImageHeight(int productImageHeight) {
        getStateHelper().put("productImageHeight", productImageHeight);
    }

    public void setProductImageURL(String productImageURL) {
        getStateHelper().put("productImageURL", productImageURL);
    }

    public void setProductImageWidth(int productImageWidth) {
        getStateHelper().put("productImageWidth", productImageWidth);
    }

    public void setStyle(String style) {
        getStateHelper().put("style", style);
    }

    public void setStyleClass(String styleClass) {
        getStateHelper().put("styleClass", styleClass);
    }

    /**
     * Both a version file and a version string can be set; the class keeps both and leaves the
     * choice between them to the reader.
     */
    public void setVersionInformationFile(String versionInformationFile) {
        getStateHelper().put("versionInformationFile", versionInformationFile);
    }

    public void setVersionString(String versionString) {
        getStateHelper().put("versionString", versionString);
    }
}
