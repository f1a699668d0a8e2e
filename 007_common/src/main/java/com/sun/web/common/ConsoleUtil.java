/*
 * Static helpers that find the management app registered for the current web module and expose its
 * masthead, help, version, product-name and user details to JSF pages. Most lookups start with
 * getAppContext, which turns the request context path into a key for the registration service. The
 * ManagementApp found there gives the Masthead and Help objects, and their text fields are treated
 * as bundle keys resolved by getMessage with the bundle from getBaseName. Most accessors redo the
 * whole lookup on each call and read the current FacesContext, so they only work inside a JSF
 * request. Failures are traced and usually become null, "" or 0 rather than exceptions, and
 * product-name image data is cached per module on the ServletContext.
 */
package com.sun.web.common;

import com.sun.management.services.authentication.UserRolePrincipal;
import com.sun.management.services.authorization.AuthorizationServiceFactory;
import com.sun.management.services.common.ConsoleException;
import com.sun.management.services.common.Debug;
import com.sun.management.services.registration.Help;
import com.sun.management.services.registration.ManagementApp;
import com.sun.management.services.registration.Masthead;
import com.sun.management.services.registration.MgmtAppRegistrationServiceFactory;

import java.io.InputStream;
import java.security.Principal;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsoleUtil {

    /**
     * Each _PATH/_ATTR pair supplies the defPath and prefix arguments of getProductNameImage, and
     * the properties file is read from defPath; only the UI_ pair is used in this class.
     */
    static final String PRODNAME_FILE = "ProductName.properties";
    static final String UI_PRODNAME_PATH = "/com_sun_web_ui/images";
    static final String UI_PRODNAME_ATTR = "com.sun.web.ui.prodname";
    static final String WEBUI_PRODNAME_PATH = "/com_sun_webui_jsf/images";
    static final String WEBUI_PRODNAME_ATTR = "com.sun.webui.jsf.prodname";
    /**
     * Key prefixes inside the properties file, joined with uri, height or width: "primary." +
     * "uri" gives the key "primary.uri".
     */
    private static final String PROP_PRODNAME_PRIMARY = "primary.";
    private static final String PROP_PRODNAME_SECONDARY = "secondary.";
    private static final String PROP_PRODNAME_VERSION = "version.";
    private static final String PROP_PRODNAME_URI = "uri";
    private static final String PROP_PRODNAME_HEIGHT = "height";
    private static final String PROP_PRODNAME_WIDTH = "width";

    /**
     * Returns the context path without its leading slash, so "/console" gives "console"; returns
     * null on any failure, including when no FacesContext is current.
     */
    public static String getAppContext() {
	String appContext = null;
	try {
	    ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
	    appContext = ec.getRequestContextPath();
	    // A root context path is "", which has no slash, so it is returned unchanged.
	    if (appContext.startsWith("/")) {
		appContext = appContext.substring(1).trim();
	    }
	} catch (Exception ex) {
	    Debug.trace1("could not get app context", ex);
            appContext = null;
	}
	return appContext;
    }

    /**
     * Maps the app context to a plugin id and returns that plugin's registered ManagementApp, or
     * null when no id matches; a null context from getAppContext is passed on unchanged.
     */
    public static ManagementApp getManagementApp() {
	String appId = MgmtAppRegistrationServiceFactory.getPluginName(getAppContext());
	if (appId != null) {
	    MgmtAppRegistrationServiceFactory.getRegisteredAppDir(appId);
	    return MgmtAppRegistrationServiceFactory.getRegistrationInfo(appId).getManagementApp();

	} else {
	    Debug.trace1("ManagementApp registration object is null");
	    return null;
	}
    }

    /**
     * Getting the Masthead, Help or version follows the same pattern: each call looks up the
     * ManagementApp again and returns null when none is registered.
     */
    public static Masthead getMastheadObject() {
	ManagementApp ma = getManagementApp();
	if (ma != null) {
	    return ma.getMasthead();
	} else {
	    Debug.trace1("Masthead registration object could not be found");
	    return null;
	}
    }

    public static Help getHelpObject() {
	ManagementApp ma = getManagementApp();
	if (ma != null) {
	    return ma.getHelp();
	} else {
	    Debug.trace1("Help registration object could not be found");
	    return null;
	}
    }

    public static String getAppVersion() {
	ManagementApp ma = getManagementApp();
	if (ma != null) {
	    return ma.getVersion();
	} else {
	    Debug.trace1("Management app version could not be found");
	    return null;
	}
    }

    /**
     * The principal comes from the authorization service for this request, with null as the second
     * argument.
     */
    public static Principal getPrincipal(HttpServletRequest request) {
	return AuthorizationServiceFactory.getPrincipal(request, null);
    }

    /**
     * Returns UserRolePrincipal's user name; for any other Principal the cast throws
     * ClassCastException, and Principal.getName is used instead.
     */
    public static String getUserName(HttpServletRequest request) {
	String userName = null;
	Principal p = getPrincipal(request);
	if (p == null) {
	    return null;
	}
	try {
	    userName = ((UserRolePrincipal) p).getUserName();
	} catch (Exception e) {
	    userName = p.getName();
	}
	return userName;
    }

    /**
     * Only UserRolePrincipal carries a role, so for other principals the failed cast is traced and
     * null is returned.
     */
    public static String getRoleName(HttpServletRequest request) {
	String roleName = null;
	Principal p = getPrincipal(request);
	if (p == null) {
	    return null;
	}
	try {
	    roleName = ((UserRolePrincipal) p).getRoleName();
	} catch (Exception e) {
	    Debug.trace1("Could not get role name, setting to null");
	}
	return roleName;
    }

    /**
     * Formats the role and user as "role (user)", so role "admin" and user "joe" give "admin
     * (joe)"; a user alone gives "joe" and no user gives null, while any exception, such as no
     * FacesContext, gives "".
     */
    public static String getUserInfo() {
        try {
	    ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
	    HttpServletRequest request = (HttpServletRequest) ec.getRequest();

	    String userName = ConsoleUtil.getUserName(request);
	    String roleName = ConsoleUtil.getRoleName(request);

	    String userInfo = null;
	    if (userName != null && roleName != null) {
	        userInfo = roleName + " (" + userName + ")";
	    } else if (userName != null) {
		userInfo = userName;
	    }

	    return userInfo;
        } catch (Exception ex) {
	    Debug.trace1("Cannot get user info...", ex);
	    return "";
	}
    }

    /**
     * Redirects the browser to the console launch page through the external context; redirect
     * failures are only traced, and "" is always returned as the outcome.
     */
    public static String consoleClicked() {
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
	try {
	    String url = ec.encodeResourceURL("/console/faces/jsp/launch/Launch.jsp");
	    ec.redirect(url);
	} catch (Exception e) {
	    Debug.trace1("could not redirect to launch page", e);
	}
	return "";
    }

    /**
     * Runs ConsoleLogout on the raw servlet request and response.
     */
    public static String logoutClicked() {

	FacesContext context = FacesContext.getCurrentInstance();
	HttpServletRequest req = (HttpServletRequest) context.getExternalContext().getRequest();
	HttpServletResponse res = (HttpServletResponse) context.getExternalContext().getResponse();

	try {
	    ConsoleLogout cl = new ConsoleLogout();
	    cl.logout(req, res);
	    // Tells JSF to skip rendering because the response has been handled; a ConsoleException
	    // skips this call, so the page still renders.
	    context.responseComplete();
	} catch (ConsoleException ce) {
	    Debug.trace1("logout failes", ce);
	}
	return "";
    }

    /**
     * type must not be null. A matching "secondary" or "version" name is used when it is non-null;
     * otherwise the primary name is used, so "version" with no version name returns the primary
     * name.
     */
    public static String getProductName(String type) {
	String productName = null;
	ManagementApp ma = getManagementApp();
	if (ma == null) {
	    Debug.trace1("Product name registration object could not be found");
	    return null;
	}
	if (type.equalsIgnoreCase("secondary")) {
	    productName = ma.getSecondaryProductName();
	}
	if (type.equalsIgnoreCase("version")) {
	    productName = ma.getVersionProductName();
	}
	if (productName == null) {
	    productName = ma.getPrimaryProductName();
	}
	return productName;
    }
    
    public static String[] getProductNameImage(String type) {
        return ConsoleUtil.getProductNameImage(type, UI_PRODNAME_ATTR, UI_PRODNAME_PATH);
    }

    /**
     * Returns {uri, height, width} read from ProductName.properties under defPath. All three are
     * null when the file, type or uri key is missing, and height and width are only read once a
     * uri exists. The whole result is null only when there is no request or servlet context.
     */
    public static String[] getProductNameImage(String type, String prefix, String defPath) {

	ServletContext sc = null;
	String moduleName = null;
	
	HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
	        .getRequest();
	if (request != null) {
	    moduleName = request.getContextPath();
	    sc = request.getSession().getServletContext();
	}
	if (sc == null) {
	    return null;
	}

	Properties props = new Properties();
	// The cache key is the prefix plus the context path without its slash, for example
	// "com.sun.web.ui.prodname.console" for "/console", so each module and prefix gets its own
	// Properties.
	String key = prefix + "." + moduleName.substring(1);
	String fileName = defPath + "/" + PRODNAME_FILE;
	try {
	    props = (Properties)sc.getAttribute(key);
	    // The file is loaded once per key; a missing file still caches an empty Properties, so
	    // later calls do not read it again.
	    if (props == null) {
		props = new Properties();
		InputStream in = sc.getResourceAsStream(fileName);
		if (in != null) {
		    try {
			props.load(in);
		    } finally {
			in.close();
		    }
		}
		sc.setAttribute(key, props);
	    }
	} catch (Exception ex) {
	    Debug.trace1("Error reading product name properties: " + ex.getMessage());
	    // After a read failure, empty properties make all three results null.
	    props = new Properties();
	}

	String uri = null;
	String height = null;
	String width = null;
	try {
	    String propPrefix = null;
	    // The type is matched case-insensitively: "Version" reads "version.uri", "version.height"
	    // and "version.width"; any other type leaves all three null.
	    if (type.equalsIgnoreCase("primary")) {
		propPrefix = PROP_PRODNAME_PRIMARY; 
	    } else if (type.equalsIgnoreCase("secondary")) {
		propPrefix = PROP_PRODNAME_SECONDARY; 
	    } else if (type.equalsIgnoreCase("version")) {
		propPrefix = PROP_PRODNAME_VERSION; 
	    }
	    if (propPrefix != null) {
		String temp = props.getProperty(propPrefix + PROP_PRODNAME_URI);
		if (temp != null) {
		    uri = temp;
		    height = props.getProperty(propPrefix + PROP_PRODNAME_HEIGHT);
		    width =  props.getProperty(propPrefix + PROP_PRODNAME_WIDTH);
		}
	    }
	} catch (Exception ex) {
	    Debug.trace3("Error obtaining buffered image: " + ex.getMessage());
	}
	return new String[] { uri, height, width };
    }

    /**
     * Returns the registered app's bundle base name; when no app is registered, the
     * NullPointerException is caught and null is returned.
     */
    public static String getBaseName() {
	String baseName = null;
	try {
	    ManagementApp ma = getManagementApp();
	    baseName = ma.getBundle();
	} catch (Exception ex) {
	    Debug.trace1("could not get resource bundle", ex);
	}
	return baseName;
    }

    /**
     * Looks up key with the thread's context class loader and the view's locale, falling back to
     * the JVM default locale. Any failure, such as a null baseName, a missing bundle or a missing
     * key, returns the key itself, so callers detect a miss by comparing the result with the key.
     */
    public static String getMessage(String baseName, String key) { 
	String msg = null;
	Locale locale = null;
	ClassLoader loader = null;

	try {
	    loader = Thread.currentThread().getContextClassLoader();
	} catch (Exception e) {
	}

	try {
	    FacesContext context = FacesContext.getCurrentInstance();
	    // Outside a JSF request there is no context, and a missing view root throws inside the
	    // try; both leave the locale null.
	    if (context != null) {
	        locale = context.getViewRoot().getLocale();
	    }
	} catch (Exception e) {
	}

	if (locale == null) {
	    locale = Locale.getDefault();
	}

	try {
	    msg = ResourceBundle.getBundle(baseName, locale, loader).getString(key);
	} catch (Exception e) {
	}

	if (msg == null) {
	    msg = key;
	}
	return msg;
    }

    /**
     * Returns the registered name, localized through the app bundle when it is marked localizable;
     * returns "" when no app is registered.
     */
    public static String getDisplayAppName() {
	String displayName = "";
	ManagementApp ma = getManagementApp();
	if (ma != null) {
	    String key = ma.getName().getNameContent();
            if (ma.getName().isLocalizable()) {
	        displayName = getMessage(getBaseName(), key);
	    } else {
		displayName = key;
	    }
	}
	return displayName;
    }

    /**
     * Help and masthead text fields are bundle keys resolved by getMessage, so an unresolved key
     * comes back unchanged.
     */
    public static String getVersionTooltip() {
	Help help = getHelpObject();
        if (help == null) {
	    return null;
	}
        String key = help.getVersionTooltip();
	return getMessage(getBaseName(), key);
    }

    public static String getProductImageDescription() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    String key = mast.getLogoAltText();
	    return getMessage(getBaseName(), key);
	} else {
	    return null;
	}
    }

    /**
     * The logo URL is also a bundle key; with no masthead the result is "" rather than null.
     */
    public static String getProductImageURL() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    String key = mast.getLogo();
	    return getMessage(getBaseName(), key);
	} else {
            return "";
	}
    }

    /**
     * The registered height is a string, so a null or non-numeric value throws
     * NumberFormatException to the caller; 0 is returned only when there is no masthead.
     */
    public static int getProductImageHeight() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    return Integer.parseInt(mast.getLogoHeight()); 
	} else {
            return 0;
	}
    }

    public static int getProductImageWidth() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    return Integer.parseInt(mast.getLogoWidth()); 
	} else {
            return 0;
	}
    }

    public static String getVersionProductImageURL() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    String key = mast.getVersionLogo();
	    return getMessage(getBaseName(), key);
	} else {
            return "";
	}
    }

    public static int getVersionProductImageHeight() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    return Integer.parseInt(mast.getVersionLogoHeight()); 
	} else {
            return 0;
	}
    }

    public static int getVersionProductImageWidth() {
	Masthead mast = getMastheadObject();
	if (mast != null) {
	    return Integer.parseInt(mast.getVersionLogoWidth()); 
	} else {
            return 0;
	}
    }

    public static String getHelpTooltip() {
	Help help = getHelpObject();
	if (help == null) {
	    return null;
	} 
        String key = help.getHelpTooltip();
	return getMessage(getBaseName(), key);
    }

    /**
     * Always true, with no lookup.
     */
    public static boolean isCloseButton() {
        return true;
    }

    /**
     * Returns the raw file name without a bundle lookup, unlike the tooltip and title getters.
     */
    public static String getHelpFile() {
	Help help = getHelpObject();
        if (help == null) {
	    return null;
	} else {
	    return help.getHelpFileName();
	}
    }

    public static String getJspPathPrefix() {
	Help help = getHelpObject();
        if (help == null) {
	    return null;
	} else {
	    return help.getPathPrefix();
	}
    }

    public static String getMastheadDescription() {
	Help help = getHelpObject();
        if (help != null) {
            return getMessage(getBaseName(), help.getMastheadTitle());
	} else {
	    return null;
	}
    }

    public static String getMastheadUrl() {
	Help help = getHelpObject();
        if (help != null) {
            return getMessage(getBaseName(), help.getMastheadTitle());
	} else {
	    return null;
	}
    }

    public static String getWindowTitle() {
	Help help = getHelpObject();
        if (help != null) {
            return  getMessage(getBaseName(), help.getWindowTitle());
	} else {
	    return null;
	}
    }

    /**
     * The help window size is returned as the raw registered strings, not parsed.
     */
    public static String getHelpWindoHeight() {
	Help help = getHelpObject();
        if (help != null) {
            return help.getHeight();
	} else {
	    return null;
	}
    }

    public static String getHelpWindoWidth() {
	Help help = getHelpObject();
        if (help != null) {
            return help.getWidth();
	} else {
	    return null;
	}
    }

    public static String getHelpLogoWidth() {
	Help help = getHelpObject();
        if (help != null) {
            return help.getHelpLogoWidth();
	} else {
	    return null;
	}
    }

    public static String getHelpLogoHeight() {
	Help help = getHelpObject();
        if (help != null) {
            return help.getHelpLogoHeight();
	} else {
	    return null;
	}
    }

    public static String getToolTip() {
	Help help = getHelpObject();
        if (help != null) {
            return getMessage(getBaseName(), help.getHelpTooltip());
	} else {
	    return null;
	}
    }
}
