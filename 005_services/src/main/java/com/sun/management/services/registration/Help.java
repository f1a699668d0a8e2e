/*
 * Holds the settings of an application's help element as plain values that are set and read
 * through paired accessors: resource bundle and jar, anchor, path prefix, help and version file
 * names, status, tooltips, masthead and window text, sizes, help type and a close-button flag.
 * Nothing is parsed or checked: sizes stay strings, validate accepts any state, and toString
 * renders every field as an indented multi-line listing.
 */
package com.sun.management.services.registration;

public class Help implements AppDescriptorElement {

    /**
     * Unlike the other fields, this one is public, so it can be assigned directly as well as
     * through setBundle; getBundle and toString read whatever it holds at that moment.
     */
    public String bundle = null;
    private String bundleJar = null;
    private String anchor = null;
    private String pathPrefix = null;
    private String helpFileName = null;
    private String versionFileName = null;
    private String status = null;
    private String helpTooltip = null;
    private String versionTooltip = null;
    private String mastheadTitle = null;
    private String mastheadAlt = null;
    private String windowTitle = null;
    /**
     * Height and width are stored as text exactly as given, with no numeric range or unit enforced
     * here; the help logo sizes below are handled the same way.
     */
    private String height = null;
    private String width = null;
    /**
     * The close button is shown by default, and this is the only field that does not start out
     * null.
     */
    private boolean showCloseButton = true;
    private String helpLogoWidth = null;
    private String helpLogoHeight = null;
    private String helpType = null;

    public String getBundle() {
     	return this.bundle;
    }
	
    public void setBundle(String bundle) {
     	this.bundle = bundle;
    }

    public String getBundleJar() {
     	return this.bundleJar;
    }
	
    public void setBundleJar(String bundleJar) {
     	this.bundleJar = bundleJar;
    }

    public String getAnchor() {
     	return this.anchor;
    }
	
    public void setAnchor(String anchor) {
     	this.anchor = anchor;
    }

    public String getPathPrefix() {
     	return this.pathPrefix;
    }
	
    public void setPathPrefix(String pathPrefix) {
     	this.pathPrefix = pathPrefix;
    }

    public String getHelpFileName() {
     	return this.helpFileName;
    }
	
    public void setHelpFileName(String helpFileName) {
     	this.helpFileName = helpFileName;
    }

    public String getVersionFileName() {
     	return this.versionFileName;
    }
	
    public void setVersionFileName(String versionFileName) {
     	this.versionFileName = versionFileName;
    }
    
    public String getStatus() {
     	return this.status;
    }
	
    public void setStatus(String status) {
     	this.status = status;
    }

    public String getHelpTooltip() {
     	return this.helpTooltip;
    }
	
    public void setHelpTooltip(String helpTooltip) {
     	this.helpTooltip = helpTooltip;
    }

    public String getVersionTooltip() {
     	return this.versionTooltip;
    }
	
    public void setVersionTooltip(String versionTooltip) {
     	this.versionTooltip = versionTooltip;
    }

    public String getMastheadTitle() {
     	return this.mastheadTitle;
    }
	
    public void setMastheadTitle(String mastheadTitle) {
     	this.mastheadTitle = mastheadTitle;
    }

    public String getMastheadAlt() {
     	return this.mastheadAlt;
    }
	
    public void setMastheadAlt(String mastheadAlt) {
     	this.mastheadAlt = mastheadAlt;
    }

    public String getWindowTitle() {
     	return this.windowTitle;
    }
	
    public void setWindowTitle(String windowTitle) {
     	this.windowTitle = windowTitle;
    }

    public String getHeight() {
     	return this.height;
    }
	
    public void setHeight(String height) {
     	this.height = height;
    }

    public String getWidth() {
     	return this.width;
    }
	
    public void setWidth(String width) {
     	this.width = width;
    }

    public boolean getShowCloseButton() {
     	return this.showCloseButton;
    }
	
    public void setShowCloseButton(boolean showCloseButton) {
     	this.showCloseButton = showCloseButton;
    }

    public String getHelpLogoWidth() {
     	return this.helpLogoWidth;
    }
	
    public void setHelpLogoWidth(String helpLogoWidth) {
     	this.helpLogoWidth = helpLogoWidth;
    }

    public String getHelpLogoHeight() {
     	return this.helpLogoHeight;
    }
	
    public void setHelpLogoHeight(String helpLogoHeight) {
     	this.helpLogoHeight = helpLogoHeight;
    }

    /**
     * Any string, or null, is accepted as the help type; no set of allowed values is checked in
     * this class.
     */
    public String getHelpType() {
     	return this.helpType;
    }
	
    public void setHelpType(String helpType) {
     	this.helpType = helpType;
    }

    /**
     * Every field combination passes, including all fields null, because the method returns
     * without inspecting anything and never throws RegistrationException.
     */
    public void validate() throws RegistrationException {
	return;
    }

    /**
     * Builds the text in one StringBuffer chain: a "\thelp:" header, then one line per field, made
     * of a tab, four spaces, the label, and tabs for alignment. Null strings print as "null"
     * through StringBuffer.append, and showCloseButton prints as "true" or "false". For example,
     * with only bundle set to X, the second line reads "\t    bundle:\t\tX".
     */
    public String toString() {
       return new StringBuffer().append("\thelp:").
	append("\n\t    bundle:\t\t").append(bundle).
	append("\n\t    bundleJar:\t\t").append(bundleJar).
	append("\n\t    anchor:\t\t").append(anchor).
	append("\n\t    pathPrefix:\t\t").append(pathPrefix).
	append("\n\t    helpFileName:\t").append(helpFileName).
	append("\n\t    versionFileName:\t").append(versionFileName).
	append("\n\t    status:\t\t").append(status).
	append("\n\t    helpTooltip:\t").append(helpTooltip).
	append("\n\t    versionTooltip:\t").append(versionTooltip).
	append("\n\t    mastheadTitle:\t").append(mastheadTitle).
	append("\n\t    mastheadAlt:\t").append(mastheadAlt).
	append("\n\t    windowTitle:\t").append(windowTitle).
	append("\n\t    height:\t\t").append(height).
	append("\n\t    width:\t\t").append(width).
	append("\n\t    showCloseButton:\t").append(showCloseButton ? "true" : "false").
	append("\n\t    helpLogoWidth:\t\t").append(helpLogoWidth).
	append("\n\t    helpLogoHeight:\t\t").append(helpLogoHeight).
	append("\n\t    helpType:\t\t").append(helpType).toString();
    }
}
