/*
 * Holds the settings of a JSF command component that renders a help link and its help window. Each
 * setter stores its value in the StateHelper under a key spelled exactly like the property, so the
 * value is saved and restored with the view state. The class only writes these keys, so whatever
 * renders the component must read the same key strings; renaming a key here silently loses the
 * value for the reader.
 */
package com.sun.web.ui.component;

import javax.faces.component.UICommand;

/**
 * A link that opens the help window, and the window's masthead and
 * titles.
 * Properties are kept in the component's state for its renderer.
 */
public class HelpWindow extends UICommand {

    public void setAlign(String align) {
        getStateHelper().put("align", align);
    }

    public void setAlt(String alt) {
        getStateHelper().put("alt", alt);
    }

    /**
     * The int is boxed, so a reader of the state gets an Integer; no range is checked, so a
     * negative border is stored as given.
     */
    public void setBorder(int border) {
        getStateHelper().put("border", border);
    }

    public void setHeight(int height) {
        getStateHelper().put("height", height);
    }

    public void setHelpFile(String helpFile) {
        getStateHelper().put("helpFile", helpFile);
    }

    public void setHspace(int hspace) {
        getStateHelper().put("hspace", hspace);
    }

    public void setIcon(String icon) {
        getStateHelper().put("icon", icon);
    }

    public void setImageURL(String imageURL) {
        getStateHelper().put("imageURL", imageURL);
    }

    /**
     * Stored as a Boolean under "linkIcon".
     */
    public void setLinkIcon(boolean linkIcon) {
        getStateHelper().put("linkIcon", linkIcon);
    }

    public void setLinkText(String linkText) {
        getStateHelper().put("linkText", linkText);
    }

    public void setMastheadImageDescription(String mastheadImageDescription) {
        getStateHelper().put("mastheadImageDescription", mastheadImageDescription);
    }

    public void setMastheadImageUrl(String mastheadImageUrl) {
        getStateHelper().put("mastheadImageUrl", mastheadImageUrl);
    }

    public void setPageTitle(String pageTitle) {
        getStateHelper().put("pageTitle", pageTitle);
    }

    public void setStyle(String style) {
        getStateHelper().put("style", style);
    }

    public void setStyleClass(String styleClass) {
        getStateHelper().put("styleClass", styleClass);
    }

    public void setTextPosition(String textPosition) {
        getStateHelper().put("textPosition", textPosition);
    }

    public void setToolTip(String toolTip) {
        getStateHelper().put("toolTip", toolTip);
    }

    /**
     * Kept under its own "visible" key; the rendered flag that UIComponent has is a separate
     * property and is not touched by this.
     */
    public void setVisible(boolean visible) {
        getStateHelper().put("visible", visible);
    }

    public void setVspace(int vspace) {
        getStateHelper().put("vspace", vspace);
    }

    /**
     * As with height, hspace and vspace, the width is boxed to Integer with no bound checked.
     */
    public void setWidth(int width) {
        getStateHelper().put("width", width);
    }

    public void setWindowTitle(String windowTitle) {
        getStateHelper().put("windowTitle", windowTitle);
    }
}
