package com.sun.web.ui.common;

import com.iplanet.jato.RequestContext;
import com.iplanet.jato.RequestManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.EntityResolver;

/**
 * System level settings and helpers for the web UI components.
 */
public class CCSystem {
    /**
     * Loaded by name at class init; when it cannot be loaded, isAppInConsole() is false and every
     * method takes its non-console path.
     */
    static String DEFAULT_SERVER_IMPL_CLASS =
        "com.sun.web.console.ui.CCServerImpl";
    static String RESOURCE_CONTEXT_PATH = "com_sun_web_ui";
    static String CONSOLE_SECUREPORT =
        System.getProperty("com.sun.web.console.secureport");
    static String CONSOLE_UNSECUREPORT =
        System.getProperty("com.sun.web.console.unsecureport");
    static String CONSOLE_UNSECUREHOST =
        System.getProperty("com.sun.web.console.unsecurehost");
    static boolean HELP_SECURE = false;
    static EntityResolver MODEL_ENTITY_RESOLVER = null;

    // need to use _ instead of . because it's servletcontext
    // attribute.  Servletcontext.setAttribute. doesn't support period.
    public static final String SERVER_IMPL_CLASS_NAME =
        "com_sun_web_ui_serverimpl";

    public static final String URL_SEPARATOR = "/";

    public static final String CONSOLE_APPBASE =
        System.getProperty("com.sun.web.console.appbase");

    public static final String FILE_SEPARATOR =
        System.getProperty("file.separator");

    private static final String FILE_PRODNAME =
        "/com_sun_web_ui/images/ProductName.properties";

    // resource probed to decide whether the com_sun_web_ui resources
    // are available under the current application's context
    private static final String SPLIT_PROBE_PATH =
        "/com_sun_web_ui/dtd/descriptor.dtd";

    /**
     * The context name without its leading slash is appended, e.g. context "/app" gives
     * "com.sun.web.ui.prodname.app".
     */
    private static final String ATTR_PRODNAME = "com.sun.web.ui.prodname.";

    /**
     * Prefixes are joined with the suffixes below to form keys such as "primary.uri" and
     * "secondary.height".
     */
    private static final String PROP_PRODNAME_PRIMARY = "primary.";
    private static final String PROP_PRODNAME_SECONDARY = "secondary.";
    private static final String PROP_PRODNAME_VERSION = "version.";

    private static final String PROP_PRODNAME_URI = "uri";
    private static final String PROP_PRODNAME_HEIGHT = "height";
    private static final String PROP_PRODNAME_WIDTH = "width";

    private static String JSP_URL_PREFIX = "/com_sun_web_ui";

    private static final String HTTP_PROTOCOL = "http://";
    private static final String LOCAL_HOST = "localhost";
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";
    private static String hostName = null;
    private static String httpPrefix = null;
    /**
     * Guards the one-time setup of hostName and httpPrefix in getResourceImage.
     */
    private static Object osync = new Object();

    /**
     * Console Implementation object
     */
    private static CCServerInterface serverImpl = null;
    private static String lookingForFile = "file=\"";
    private static String lookingForLink = "virtual=\"";
    static {
        // Any failure leaves serverImpl null rather than failing class loading, so console mode is
        // decided only by whether this succeeds.
        try {
            serverImpl = (CCServerInterface)
                Class.forName(
                    DEFAULT_SERVER_IMPL_CLASS).newInstance();
        } catch (ClassNotFoundException ex) {
           CCDebug.trace1("could not find console implementation of " +
                "CCServerInterface");
            serverImpl = null;
        } catch (Exception ex) {
            CCDebug.trace1("could not instantiate console implementation " +
                "of CCServerInterface", ex);
            serverImpl = null;
        }
    }

    /**
     * Return Resource Context Path
     */
    public static String getResourceContextPath() {

        RequestContext context = null;
        String result = null;

        // Outside the console, use the resources under the current
        // application's context if they are present there, otherwise
        // fall back to the resources at the root.
        if (!isAppInConsole()) {
            // Any failure here, including no current request, falls back to the root path.
            try {
                context = RequestManager.getRequestContext();
                ServletContext ctx = context.getServletContext();
                if (ctx.getResource(SPLIT_PROBE_PATH) != null) {
                    // For context "/app" this gives "/app/com_sun_web_ui"; for the root path it is
                    // "/com_sun_web_ui".
                    result = context.getRequest().getContextPath() +
                        URL_SEPARATOR + RESOURCE_CONTEXT_PATH;
                } else {
                    result = URL_SEPARATOR + RESOURCE_CONTEXT_PATH;
                }
            } catch (Exception ex) {
                result = URL_SEPARATOR + RESOURCE_CONTEXT_PATH;
            }
        } else {
            // Console mode delegates the path wholly to the server implementation.
            result = serverImpl.getResourceContextPath();
        }

        CCDebug.trace3("RCPATH : " + result);
        return result;
    }

    /**
     * Return Secure Port
     */
    public static String getSecurePort() {
        return CONSOLE_SECUREPORT;
    }

    /**
     * Return Unsecure Port
     */
    public static String getUnsecurePort() {
        return CONSOLE_UNSECUREPORT;
    }

    /**
     * Return the host name for the unsecure (non SSL) port
     */
    public static String getUnsecureServerName() {
        return CONSOLE_UNSECUREHOST;
    }

    /**
     * Returns true if the help is secure (https).
     */
    public static boolean isHelpSecure() {
        return HELP_SECURE;
    }

    /**
     * Returns the version
     */
    public static int getVersion() {
        // Each part is weighted by position: 3.1.0 gives 3*100 + 1*10 + 0 = 310.
        return ComponentVersion.major * 100 + ComponentVersion.minor * 10 + ComponentVersion.micro;
    }

    /**
     * Returns the entity resolver class that resolves to correct system
     * id.
     */
    public static EntityResolver getEntityResolver() {
        return MODEL_ENTITY_RESOLVER;
    }
    
    /**
     * Returns the CCServerInterface object for this system.
     * 
     * @return the CCServerInterface object for this system.
     */
    public static CCServerInterface getServerInterface() {
        return serverImpl;
    }

    /**
     * Checks if the caller is Console application
     *
     * @return true or false depending on whether Server Impl is installed or
     * not.
     */
    public static boolean isAppInConsole() {
        return serverImpl != null;
    }
    /**
     * Returns the path for derived url from the app.
     */
    public static String getURLPrefix() {
        return JSP_URL_PREFIX;
    }

    /**
     * Returns a buffered image.
     */
    public static BufferedImage getResourceImage(String image) {

        BufferedImage result = null;

        // return immediately if no image was requested
        if (image == null) {
            return result;
        }

        // The servlet resource lookup needs a leading separator; the HTTP fallback below adds
        // one only when the name lacks it.
        String imageFileName = URL_SEPARATOR + image;

        // attempt to load the image as a resource, if possible
        RequestContext requestContext =
            RequestManager.getRequestContext();
        ServletContext servletContext = requestContext.getServletContext();
        InputStream fileInputStream = servletContext.
            getResourceAsStream(imageFileName);
        if (fileInputStream != null) {
            try {
                result = ImageIO.read(fileInputStream);
            } catch (Exception e) {
                CCDebug.trace1("Could not read image from inputstream", e);
            } finally {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        } else { // attempt HTTP load instead

            // The host is resolved once and then reused for all later calls. The order is the
            // configured unsecure host (empty counts as unset), then the request's server name,
            // then this machine's host name, then "localhost".
            synchronized (osync) {
                if (hostName == null) {
                    hostName = getUnsecureServerName();
                    if ((hostName == null) || (hostName.length() == 0)) {
                        try {
                            hostName =
                                requestContext.getRequest().getServerName();
                        } catch (Exception e) {}
                    }
                    if (hostName == null) {
                        try {
                            hostName = InetAddress.getLocalHost().getHostName();
                        } catch (Exception e) {}
                    }
                    if (hostName == null) {
                        hostName = LOCAL_HOST;
                    }
                    httpPrefix = HTTP_PROTOCOL + hostName + ":" +
                        getUnsecurePort();
                }
            }

            try {
                String imagePath = image.startsWith(URL_SEPARATOR) ?
                    image : imageFileName;
                URL imageUrl = new URL(httpPrefix + imagePath);
                result = ImageIO.read(imageUrl);
            } catch (Exception e) {
                CCDebug.trace1("Error loading image " + httpPrefix + image +
                    ": " + e.getMessage());
                result = null;
            }
        }

        return result;
    }

    /**
     * This method is used to get the product name image for the console
     * variants. The properties file is loaded once per context path and
     * cached as a servlet context attribute. If there is no entry for the
     * requested name, the passed in defaults are returned.
     *
     * @param name - primary, secondary or version.
     * @param defaultImageName - The default image uri.
     * @param defaultHeight - The default image height.
     * @param defaultWidth - The default image width.
     * @return string array with uri, height and width values for the resolved
     * product.
     */
    public static String[] getProductNameImage(String name,
            String defaultImageName, String defaultHeight, String defaultWidth) {

        // Get the product properties instance
        String contextPath = null;
        ServletContext context = null;

        RequestContext requestContext = RequestManager.getRequestContext();
        if (requestContext != null) {
            try {
                HttpServletRequest request = requestContext.getRequest();
                if (request != null) {
                    contextPath = request.getContextPath();
                    context = request.getSession().getServletContext();
                }
            } catch (Exception e) {
                context = null;
            }
        }

        // no request available, use the defaults
        if (context == null) {
            CCDebug.trace1("get product name called outside request");
            return new String[] {defaultImageName, defaultHeight, defaultWidth};
        }

        // Attempt to retrieve the properties that declare the version values
        Properties versionAttr = new Properties();

        String attrName = null;
        // A root context ("" or "/") uses the bare prefix, so all root deployments share one
        // cached entry.
        if ((contextPath != null) && (contextPath.length() > 1)) {
            attrName = ATTR_PRODNAME + contextPath.substring(1);
        } else {
            attrName = ATTR_PRODNAME;
        }

        try {
            versionAttr = (Properties) context.getAttribute(attrName);
            // An empty Properties is cached even when the file is absent, so later calls do not
            // probe the resource again.
            if (versionAttr == null) {
                // Not seen version properties for this context yet. Load them
                versionAttr = new Properties();
                InputStream inputFile = context.getResourceAsStream(
                        FILE_PRODNAME);
                if (inputFile != null) {
                    versionAttr.load(inputFile);
                    inputFile.close();
                }
                context.setAttribute(attrName, versionAttr);
            }

        } catch (Exception e) {
            CCDebug.trace1("Error reading product name properties: "
                + e.getMessage());
            versionAttr = new Properties();
        }

        // Retrieve the image name based on the key
        String imageName = defaultImageName, imageHeight = defaultHeight,
            imageWidth = defaultWidth;

        // A null name throws here; the catch then keeps the defaults.
        try {
            String imageToFetch = null;

            // Names match case-insensitively; any other name keeps the defaults.
            if (name.equalsIgnoreCase("primary")) {
                imageToFetch = PROP_PRODNAME_PRIMARY;
            } else if (name.equalsIgnoreCase("secondary")) {
                imageToFetch = PROP_PRODNAME_SECONDARY;
            } else if (name.equalsIgnoreCase("version")) {
                imageToFetch = PROP_PRODNAME_VERSION;
            }

            if (imageToFetch != null) {
                String uri = versionAttr.getProperty(
                    imageToFetch + PROP_PRODNAME_URI);
                if (uri != null) {
                    // The uri in the file is relative to the context path. When the uri is
                    // present, height and width come only from the file, even if it lacks them.
                    imageName = contextPath + uri;
                    imageHeight = versionAttr.getProperty(
                        imageToFetch + PROP_PRODNAME_HEIGHT);
                    imageWidth = versionAttr.getProperty(
                        imageToFetch + PROP_PRODNAME_WIDTH);
                }
            }

        } catch (Exception e) {
            CCDebug.trace3("Error obtaining buffered image: "
                + e.getMessage());
        }

        return new String[] {imageName, imageHeight, imageWidth};

    }

    /**
     * Returns the console url header (protocol://server-name:port)
     */
    public static String getHelpUrlHeader(HttpServletRequest request) {

        String header = "";
        String protocol, serverName, port;

        // The secure setting selects the protocol and port; if no port is
        // configured, the scheme, server name and port of the request are
        // used instead.
        if (HELP_SECURE == true) {
            protocol = "https";
            serverName = CONSOLE_UNSECUREHOST;
            port = CONSOLE_SECUREPORT;
        } else {
            protocol = "http";
            serverName = CONSOLE_UNSECUREHOST;
            port = CONSOLE_UNSECUREPORT;
        }

        if (serverName == null || serverName.length() == 0) {
            serverName = LOOPBACK_ADDRESS;
        }

        // With no configured port, scheme, server name and port all come from the request. This
        // replaces the loopback default above.
        if (port == null || port.length() == 0) {
            CCDebug.trace1("Help port not set, using request header");
            if (request != null) {
                protocol = request.getScheme();
                serverName = request.getServerName();
                port = String.valueOf(request.getServerPort());
            } else {
                CCDebug.trace1("No help url header, request is null");
            }
        }

        // Returns an empty string when no port could be found, e.g. no configured port and a null
        // request.
        if (port != null && port.length() > 0) {
            header = protocol + "://" + serverName + ":" + port;
        }

        return header;
    }

    /**
     * Takes the part of fileTxt after the first occurrence of context, e.g. "/app/help/ver.html"
     * with "/app" gives "/help/ver.html". This is the page scanned for an include. If reading
     * fails or the page is missing, that stripped path is returned instead of text.
     */
    public static String getVersionTxt(String fileTxt, String context) {
        CCDebug.trace3("APPCONTEXT = " + context);
        int index = fileTxt.indexOf(context);
        CCDebug.trace3("INDEX = " + index);
        String string = fileTxt.substring(index + context.length()) ;
        CCDebug.trace3("REST OF THE STRING = " + string);
        RequestContext requestContext =
                RequestManager.getRequestContext();
        ServletContext servletContext = requestContext.getServletContext();
        String txtString = "";
        InputStream fileInputStream = servletContext.
                getResourceAsStream(string);
        if (fileInputStream != null) {
            InputStreamReader isr = null;
            BufferedReader reader = null;
            try {
                isr = new InputStreamReader(fileInputStream, "UTF-8");
                reader = new BufferedReader(isr);
                String line = null;
                String txt = null;
                // find the file or virtual include naming the text file
                while (reader.ready()) {
                    // A file=" include is preferred on a line; virtual=" is tried only when the
                    // line has no file=" match.
                    String lookingFor = lookingForFile;
                    line = reader.readLine();
                    CCDebug.trace3("LINE " + line);
                    int index1 = line.indexOf(lookingFor);
                    if (index1 == -1) {
                        lookingFor = lookingForLink;
                        index1 = line.indexOf(lookingFor);
                    }
                    
                    CCDebug.trace3("INDEX1 " + index1);
                    int index2 = line.indexOf("\"",
                            index1 + lookingFor.length());
                    CCDebug.trace3("INDEX2 " + index2);
                    if (index1 != -1) {
                        CCDebug.trace3("LINE FOUND!!!!");
                        txt = line.substring(index1 + lookingFor.length(), index2);
                        CCDebug.trace3("txtFile " + txt);
                        break;
                    }
                }

                // The include name is resolved against the page's directory, e.g. "/help/ver.html"
                // with file="ver.txt" gives "/help/ver.txt".
                int lastIndex = string.lastIndexOf("/");
                String txtPath = string.substring(0, lastIndex + 1);
                txtPath += txt;
                CCDebug.trace3("txt " + txtPath);
                fileInputStream.close();
                isr.close();
                reader.close();
                fileInputStream = servletContext.getResourceAsStream(txtPath);
                isr = new InputStreamReader(fileInputStream, "UTF-8");
                reader = new BufferedReader(isr);
                StringBuffer buf = new StringBuffer();
                // Lines are joined with no separator, so a multi-line file becomes one line.
                while (reader.ready()) {
                    buf.append(reader.readLine());
                }
                txtString = buf.toString();
                CCDebug.trace3("version info: " + txtString);
            } catch (Exception e) {
                CCDebug.trace1("Could not read line from inputstream", e);
                return string;
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            return string;
        }

        return txtString;
    }

    public static boolean checkRelativeUrl(String url) {
        boolean valid = false;
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getHost() == null
                    && uri.getPort() == -1 && uri.getPath() != null) {
                valid = true;
            }
        } catch (Exception e) {}
        if (!valid) {
            CCDebug.trace1("Invalid context relative Url: "
                + (url == null ? "(null)" : url));
        }
        return valid;
    }

    public static String getRelativeUrl(String url) {
        String result = "";
        try {
            URI uri = new URI(url);
            result = uri.getPath();
            if (uri.getQuery() != null) {
                result = result + "?" + uri.getQuery();
            }
            if (uri.getFragment() != null) {
                result = result + "#" + uri.getFragment();
            }
        } catch (Exception e) {
            CCDebug.trace1("Invalid relative Url: "
                + (url == null ? "null" : url));
        }
        return result;
    }

    /**
     * Not for constructor instantiation.
     */
    private CCSystem() {
    }

    /**
     * Sets the secure port.
     */
    static void setSecurePort(int port) {
        // Overrides the value read from the system property; stored as a decimal string.
        CONSOLE_SECUREPORT = String.valueOf(port);
    }

    /**
     * Sets the unsecure port.
     */
    static void setUnsecurePort(int port) {
        CONSOLE_UNSECUREPORT = String.valueOf(port);
    }

    /**
     * Sets the unsecurehost.
     */
    static void setUnsecureServerName(String host) {
        CONSOLE_UNSECUREHOST = host;
    }

    /**
     * Sets the ResourceContextPath.
     */
    static void setResourceContextPath(String path) {
        // Affects only the console check path; getResourceContextPath outside the console uses
        // this value too.
        RESOURCE_CONTEXT_PATH = path;
    }

    /**
     * Sets the entity resolver class.
     */
    static void setEntityResolver(EntityResolver entityResolver) {
        MODEL_ENTITY_RESOLVER = entityResolver;
    }
    
    /**
     * Sets help secure option
     */
    static void setSecureHelp(boolean secure) {
        HELP_SECURE = secure;
    }

}
