package com.sun.web.common;

import com.sun.web.ui.component.VersionPage;
import com.sun.web.ui.util.LogUtil;

import javax.faces.context.FacesContext;

public class ConsoleVersionBean {

    /**
     * The fallback bundle, used whenever a key is missing from the app bundle.
     */
    private static final String DEFAULT_BASENAME = 
            "com.sun.web.common.resources.Resources";

    private String[] imageInfo = null;
    private String bundleJar = null;
    private String baseName = DEFAULT_BASENAME;
    private String versionString = null;
    private String copyrightString = null;
    private String productImageURL = null;
    private String productImageDescription = null;
    /**
     * The default logo size of 35 by 285, kept whenever parsing or lookup fails.
     */
    private int productImageHeight = 35;
    private int productImageWidth = 285;
    private String versionInformationFile = null;
    private String style = null;
    private String styleClass = null;
    private String windowTitleKey = "version.windowTitle";
    private String windowTitle = null;
    private VersionPage version = null;

    /** Creates a new instance of ConsoleVersionBean */
    public ConsoleVersionBean() {

	// get image info
	imageInfo = ConsoleUtil.getProductNameImage("version");

	FacesContext context = FacesContext.getCurrentInstance();
	context.getViewRoot().getLocale();

	// getBaseName returns null instead of throwing, so baseName can become null; getMessage then
	// returns the key, which triggers the default-bundle fallbacks below.
	try {
	    baseName = ConsoleUtil.getBaseName();
	} catch (Exception ex) {
	    baseName = DEFAULT_BASENAME;
	}
	    
	// version string
	versionString = ConsoleUtil.getAppVersion();
	    
	// copyright
	copyrightString = ConsoleUtil.getMessage(baseName, 
	    "copyright.key");
	if (copyrightString.equals("copyright.key")) {
	    copyrightString = ConsoleUtil.getMessage(DEFAULT_BASENAME,
		"copyright.key");
	}
	productImageDescription = ConsoleUtil.getDisplayAppName();

	// window title, includes product description
	windowTitle = ConsoleUtil.getMessage(baseName, windowTitleKey);
	if (windowTitle.equals(windowTitleKey)) {
	    windowTitle = ConsoleUtil.getMessage(DEFAULT_BASENAME,
		windowTitleKey);
	}
	// The title is followed by the display name, so "Version" and "Console" give "Version
	// Console".
	windowTitle = windowTitle + " " + productImageDescription;

	// product image
	productImageHeight = 35;
	productImageWidth = 285;

	if (imageInfo != null) {
	    productImageURL = imageInfo[0];
	    try {
		// Integer.parseInt(null) throws NumberFormatException, so a missing height keeps 35.
		productImageHeight = Integer.parseInt(imageInfo[1]);
	    } catch (NumberFormatException e) {
	    }
	    try {
		productImageWidth = Integer.parseInt(imageInfo[2]);
	    } catch (NumberFormatException e) {
	    }
	} else {
	    productImageURL = ConsoleUtil.getVersionProductImageURL();
	}

	// When imageInfo is null, the size comes from the masthead registration; any failure there
	// keeps the current value.
	try {
	    if (imageInfo != null) {
		productImageHeight = Integer.parseInt(imageInfo[1]);
	    } else {
		productImageHeight = ConsoleUtil.getVersionProductImageHeight();
	    }
	} catch (Exception e) {
	}

	try {
	    if (imageInfo != null) {
		productImageWidth = Integer.parseInt(imageInfo[2]);
	    } else {
		productImageWidth = ConsoleUtil.getVersionProductImageWidth();
	    }
	} catch (Exception e) {
	}
	createVersionBean();
    }

    public VersionPage getVersion() {
	return version;
    } 

    public void setVersion(VersionPage version) {
	this.version = version;
    }

    /**
     * Changing the bundle only affects later setter lookups; values already resolved in the
     * constructor stay as they are.
     */
    public String getBundle() {
	return baseName;
    }

    public void setBundle(String bundle) {
	baseName = bundle;
    }

    public String getBundleJar() {
	return bundleJar;
    }

    public void setBundleJar(String bundleJar) {
	this.bundleJar = bundleJar;
    }

    public String getWindowTitle() {
	return windowTitle;
    } 

    /**
     * The argument is a key resolved in baseName; null is ignored, and unlike the other setters
     * the VersionPage is not updated.
     */
    public void setWindowTitle(String windowTitle) {
	if (windowTitle != null) {
	    this.windowTitle = ConsoleUtil.getMessage(baseName, windowTitle);
	}
    } 

    public String getCopyright() {
        return copyrightString;
    } 

    public void setCopyright(String copyright) {
	copyrightString = ConsoleUtil.getMessage(baseName, copyright);
	if (copyrightString.equals(copyright)) {
	    copyrightString = ConsoleUtil.getMessage(DEFAULT_BASENAME, 
	        "copyright.key");
	}
        version.setCopyrightString(copyrightString);
    } 

    public String getProductImageURL() {
        return productImageURL;
    } 

    /**
     * The URL and the description are treated as keys in baseName; unresolved keys pass through
     * unchanged.
     */
    public void setProductImageURL(String url) {
        productImageURL = ConsoleUtil.getMessage(baseName, url);
        version.setProductImageURL(productImageURL);
    } 

    public String getProductImageDescription() {
        return productImageDescription;
    } 

    public void setProductImageDescription(String description) {
	productImageDescription = ConsoleUtil.getMessage(baseName, description);
        version.setProductImageDescription(productImageDescription);
    } 

    public int getProductImageHeight() {
        return productImageHeight;
    } 

    public void setProductImageHeight(int height) {
        productImageHeight = height;
        version.setProductImageHeight(productImageHeight);
    } 

    public int getProductImageWidth() {
        return productImageWidth;
    } 

    public void setProductImageWidth(int width) {
        productImageWidth = width;
        version.setProductImageWidth(productImageWidth);
    } 

    public String getVersionInformationFile() {
        return versionInformationFile;
    } 

    public void setVersionInformationFile(String file) {
        versionInformationFile = file;
        version.setVersionInformationFile(versionInformationFile);
    } 

    public String getVersionString() {
        return versionString;
    } 

    public void setVersionString(String informationString) {
        versionString = informationString;
        version.setVersionString(versionString);
    } 

    public String getStyle() {
        return style;
    } 

    public void setStyle(String informationStyle) {
        style = informationStyle;
        version.setStyle(style);
    } 

    public String getStyleClass() {
        return styleClass;
    } 

    public void setStyleClass(String informationStyleClass) {
        styleClass = informationStyleClass;
        version.setStyleClass(styleClass);
    } 

    /**
     * Copies the current fields into a new VersionPage; any exception sets version to null, and
     * the forwarding setters need it to be non-null.
     */
    private void createVersionBean() {
	try {
	    LogUtil.info("createVersionBeans");
	    version = new VersionPage();
	    version.setCopyrightString(getCopyright());
	    version.setProductImageDescription(getProductImageDescription());
	    version.setProductImageHeight(getProductImageHeight());
	    version.setProductImageURL(getProductImageURL());
	    version.setProductImageWidth(getProductImageWidth());
	    version.setStyle(getStyle());
	    version.setStyleClass(getStyleClass());
	    version.setVersionInformationFile(getVersionInformationFile());
	    version.setVersionString(getVersionString());
	    LogUtil.info("done createVersionBeans");
	} catch (Exception ex) {
	    LogUtil.info("Exception in createVersionBeans" + ex.getMessage());
	    version = null;
	}
    }
}
