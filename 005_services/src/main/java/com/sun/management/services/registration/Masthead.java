/*
 * Holds the masthead attributes of a descriptor as plain strings. The registration service's
 * reflective fill calls each setter named after an attribute of the masthead element, passing that
 * attribute's trimmed text. Heights and widths are stored as given and are never parsed. The
 * validate method requires only the logo.
 */
package com.sun.management.services.registration;

/**
 * The "masthead" element in app.xml: the product images of the masthead and the version page.
 * Each image value and its alternate text are keys of the application's bundle.
 */
public class Masthead implements AppDescriptorElement {

    /**
     * Each field stays null until an attribute of the same name is read, so null means the
     * descriptor left that attribute out.
     */
    private String logo = null;
    private String logoAltText = null;
    /**
     * Sizes are kept as the descriptor's text, so a value such as "abc" is accepted here
     * unchanged.
     */
    private String logoHeight = null;
    private String logoWidth = null;
    private String versionLogo = null;
    private String versionLogoHeight = null;
    private String versionLogoWidth = null;

    public String getLogo() {
	return logo;
    }

    public void setLogo(String logo) {
	this.logo = logo;
    }

    public String getLogoAltText() {
	return logoAltText;
    }

    public void setLogoAltText(String logoAltText) {
	this.logoAltText = logoAltText;
    }

    public String getLogoHeight() {
	return logoHeight;
    }

    public void setLogoHeight(String logoHeight) {
	this.logoHeight = logoHeight;
    }

    public String getLogoWidth() {
	return logoWidth;
    }

    public void setLogoWidth(String logoWidth) {
	this.logoWidth = logoWidth;
    }

    public String getVersionLogo() {
	return versionLogo;
    }

    public void setVersionLogo(String versionLogo) {
	this.versionLogo = versionLogo;
    }

    public String getVersionLogoHeight() {
	return versionLogoHeight;
    }

    public void setVersionLogoHeight(String versionLogoHeight) {
	this.versionLogoHeight = versionLogoHeight;
    }

    public String getVersionLogoWidth() {
	return versionLogoWidth;
    }

    public void setVersionLogoWidth(String versionLogoWidth) {
	this.versionLogoWidth = versionLogoWidth;
    }

    /**
     * An empty string counts as unset, so logo="" fails just as a missing logo does. The other six
     * fields may stay null.
     */
    public void validate() throws RegistrationException {
	if ((logo == null) || logo.equals(""))
	    throw new RegistrationException(
		    "Masthead: \"logo\" attribute is not set.");
    }

    /**
     * Builds a tab-indented listing with one line per field. StringBuffer appends an unset field
     * as the text "null".
     */
    public String toString() {
	return new StringBuffer().append("\tmasthead:").
	    append("\n\t    logo:\t\t").append(logo).
	    append("\n\t    logoAltText:\t").append(logoAltText).
	    append("\n\t    logoHeight:\t\t").append(logoHeight).
	    append("\n\t    logoWidth:\t\t").append(logoWidth).
	    append("\n\t    versionLogo:\t").append(versionLogo).
	    append("\n\t    versionLogoHeight:\t").append(versionLogoHeight).
	    append("\n\t    versionLogoWidth:\t").append(versionLogoWidth).
	    append("\n").toString();
    }
}
