package com.sun.web.console.config.tomcat;

import com.sun.web.console.config.ConsoleConfigException;
import com.sun.web.console.config.ConsoleConfigLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import java.util.Base64;

/**
 * HTTPS client for the Tomcat manager application. It implements HostnameVerifier so that verify()
 * decides whether each request's server may be trusted. The status, message and response fields
 * describe only the most recent request.
 */
public class
ConsoleConfigTomcatManager
    implements HostnameVerifier
{
    public static final int
    STATUS_SUCCESS = 0;

    public static final int
    STATUS_NOT_FOUND = 1;

    /**
     * Same value as STATUS_NOT_FOUND, so only getMessage() tells the two outcomes apart.
     */
    public static final int
    STATUS_ALREADY_EXISTS = 1;

    public static final int
    STATUS_UNAVAILABLE = 2;

    public static final int
    STATUS_UNAUTHORIZED = 3;

    public static final int
    STATUS_ERROR = 4;

    public static final String
    STATE_ENABLED = "running";

    public static final String
    STATE_DISABLED = "stopped";

    private static final String
    COMMAND_DEPLOY = "deploy";

    private static final String
    COMMAND_UNDEPLOY = "undeploy";

    private static final String
    COMMAND_ENABLE = "start";

    private static final String
    COMMAND_DISABLE = "stop";

    private static final String
    COMMAND_RELOAD = "reload";

    private static final String
    COMMAND_LIST = "list";

    private static final String
    PARAM_CONFIG = "config";

    private static final String
    PARAM_PATH = "path";

    private static final String
    RESPONSE_OK = "OK";

    private static final String
    RESPONSE_FAIL = "FAIL";

    /**
     * This text and RESPONSE_NOT_FOUND are searched for inside the first response line when it
     * does not start with RESPONSE_OK.
     */
    private static final String
    RESPONSE_ALREADY_EXISTS = "Application already exists";

    private static final String
    RESPONSE_NOT_FOUND = "No context exists";

    private static final String
    MANAGER_PATH = "/manager/text";

    private static final String
    LOCALHOST_NAME = "localhost";

    private static final String
    LOCALHOST_ADDR = "127.0.0.1";

    private static final String
    FS = File.separator;

    // connection information
    private Properties
    env         = null;
    private String
    user        = null;
    private String
    pswd        = null;
    private String
    trustpswd   = null;
    private String
    trustpath   = null;
    private String
    host        = null;
    private int
    port;
    private String
    sdata       = null;

    // response information
    private int
    status;
    private String
    message;
    private ArrayList
    aresp;

    /**
     * Create a new instance of the manager HTTPS client for
     * accessing the Tomcat manager.
     * <p>
     * The client supports a fixed number of access commands to add
     * or remove applications and to change application runtime state.
     * <p>
     * @param env The property set for the Tomcat manager.
     * @param user The user name for the manager.
     * @param pswd The password for the manager.
     */
    public
    ConsoleConfigTomcatManager(
        Properties  env,
        String      user,
        String      pswd,
        String      trustpath,
        String      trustpswd)
    {
        // save and encode the connection information for the manager
        this.env = env;
        this.user = user;
        this.pswd = pswd;
        this.trustpath = trustpath;
        this.trustpswd = trustpswd;
        // Host, port and the Authorization header are fixed here, once per instance. A missing or
        // non-numeric console_httpsport gives -1, and java.net.URL then uses the default https
        // port 443.
        this.host = getAdminHost();
        this.port = getAdminPort();
        this.sdata = encodeAuthData(this.user, this.pswd);
    }


    /**
     * Deploy the application described by the specified file.
     * @param setup  The name of the setup file describing the context.
     * @return Whether or not the deploy operation succeeded
     */
    public int
    deploy(
        String  setup)
    {
        String configUrl;

        // use default local file location for context xml file
        if ( (configUrl = getContextXmlFile(setup)) == null ) {
            // return an error
            message = (new ConsoleConfigException("tomcat_err_10",
                setup)).getMessage();
            return(STATUS_NOT_FOUND);
        }
        // The manager path is the setup name unchanged, and config carries the file URL built by
        // getContextXmlFile.
        return(
            request(COMMAND_DEPLOY, setup, PARAM_CONFIG, configUrl));
    }


    /**
     * Undeploy the specified context path.
     * @param path The context path of the application.
     * @return Whether or not the undeploy operation succeeded.
     */
    public int
    undeploy(
        String  path)
    {
        String  pname;

        // context path must always have leading slash
        if ( !path.startsWith("/") )
            pname = "/" + path;
        else
            pname = path;
        // For example, "example" becomes "/example", and the request is
        // "/manager/text/undeploy?path=%2Fexample".
        return(
            request(COMMAND_UNDEPLOY, pname, PARAM_PATH, pname));
    }


    /**
     * Enable the specified context path.
     * @param path The context path to be enabled.
     * @return Whether or not the enable operation succeeded.
     */
    public int
    enable(
        String  path)
    {
        String  pname;

        // context path must always have leading slash
        if ( !path.startsWith("/") )
            pname = "/" + path;
        else
            pname = path;
        return(
            request(COMMAND_ENABLE, pname, PARAM_PATH, pname));
    }


    /**
     * Disable the specified context path.
     * @param path The context path to be disabled.
     * @return Whether or not the disable operation succeeded.
     */
    public int
    disable(
        String  path)
    {
        String  pname;

        // context path must always have leading slash
        if ( !path.startsWith("/") )
            pname = "/" + path;
        else
            pname = path;
        return(
            request(COMMAND_DISABLE, pname, PARAM_PATH, pname));
    }


    /**
     * Reload the specified context path.
     * @param path The context path to be reloaded.
     * @return Whether or not the reload operation succeeded.
     */
    public int
    reload(
        String  path)
    {
        String  pname;

        // context path must always have leading slash
        if ( !path.startsWith("/") )
            pname = "/" + path;
        else
            pname = path;
        return(
            request(COMMAND_RELOAD, pname, PARAM_PATH, pname));
    }


    /**
     * List all of the deployed applications.
     * @param list A list to contain the current deployments.
     * @return Whether or not the list operation succeeded.
     */
    public int
    list(
        ArrayList    list)
    {
        // No parameter is added, so the URL is "/manager/text/list". The first response line is
        // the status line, and entries start at index 1.
        int r = request(COMMAND_LIST, "", null, null);

        // process each of the positive responses
        if ( (r == STATUS_SUCCESS) && (aresp != null) &&
             (aresp.size() > 1) ) {
            for ( int i = 1; i < aresp.size(); i++ ) {
                String  e = getListEntry(((String) aresp.get(i)));
                if ( e != null )
                    list.add(e);
            }
        }
        return(r);
    }


    /**
     * Get the message describing the last manager operation.
     * @return String message describing the last operation.
     */
    public String
    getMessage()
    {
        return(message);
    }

    // accept the SSL peer only if it and its certificate name the local host
    public boolean
    verify(
        String      hostname,
        SSLSession  sess)
    {
        boolean result = false;

        // get and check the host we are actually connected to
        String actualHost = null;
        String actualAddr = null;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            actualHost = addr.getHostName();
            actualAddr = addr.getHostAddress();
        } catch (Exception ex) {
            ConsoleConfigLog.trace("Error getting local host name: ", ex);
            actualHost = LOCALHOST_NAME;
            actualAddr = LOCALHOST_ADDR;
        }

        // check if connected host matches wanted host
        if ( !checkHost(hostname, actualHost, actualAddr) ) {
            ConsoleConfigLog.trace(
                "SSL host name mismatch: " + hostname);
            return(false);
        }

        // look at first cert in chain to see if owner matches the host
        String certMatch = "(no server certificate)";
        try {
            X500Principal cpal;
            Certificate[] certs = sess.getPeerCertificates();
            // Only the first RDN of the subject is examined, and it must be CN. Its value is cut
            // at the first dot, so "CN=myhost.example.com,O=x" is compared as "myhost". Any
            // exception, including a session with no peer certificates, leaves result false.
            if ( certs.length > 0 ) {
                cpal = ((X509Certificate) certs[0])
                    .getSubjectX500Principal();
                certMatch = cpal.getName();
                // skip to the common name (CN=)
                String[] stmp0 = certMatch.split(",");
                if ( stmp0.length > 0 ) {
                    String[] stmp1 = stmp0[0].split("=");
                    if ( stmp1.length > 1 ) {
                        String n = stmp1[0].trim();
                        String v = stmp1[1].trim();
                        // make sure only host name is used
                        int i = v.indexOf('.');
                        if ( i > 0 ) {
                            v = v.substring(0, i);
                        }
                        if ( n.equalsIgnoreCase("CN") &&
                            checkHost(v, actualHost, actualAddr) ) {
                            result = true;
                        }
                    }
                }
            }
            if ( !result ) {
                ConsoleConfigLog.trace(
                    "SSL cert name mismatch: " + certMatch);
            }
        } catch (Exception ex) {
            ConsoleConfigLog.trace(
                "Error reading SSL server cert: ", ex);
        }
        return(result);
    }


    /**
     * Handle the access to the manager.
     * @param cmd The command to perform.
     * @param name The context path or setup file for the command.
     * @param pname The name of the path parameter.
     * @param pval The value of the path parameter.
     * @return A status value indicating success or failure of the access.
     */
    private int
    request(
        String  cmd,
        String  name,
        String  pname,
        String  pval)
    {
        String                      urlString;
        ConsoleConfigException      error = null;
        HttpsURLConnection          conn = null;

        // construct URL string for the requested command
        urlString = MANAGER_PATH + "/" + cmd;
        if ( pname != null ) {
            urlString = urlString + "?" + pname;
        }
        if ( pval != null ) {
            try {
                urlString = urlString + "=" + URLEncoder.encode(pval, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                urlString = urlString + "=" + pval;
            }
        }    

        // perform the access and handle the response
        status = STATUS_SUCCESS;
        message = "";
        aresp = null;
        try {
            // The truststore is reloaded for each request. A failure there is caught below and
            // reported as STATUS_ERROR with tomcat_err_17.
            SSLSocketFactory socketFactory =
                getClientSocketFactory(trustpath, trustpswd);

            URL url = new URL("https", host, port, urlString);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(this);
            // set some headers
            conn.setRequestProperty("Accept-Charset",
                    "ISO-8859-1,UTF-8");
            conn.setRequestProperty("Accept",
                    "text/plain");
            conn.setRequestProperty("Accept-Language",
                    "en");
            conn.setRequestProperty("Accept-encoding",
                    "gzip,deflate");
            // set the authentication data for the request
            conn.setRequestProperty("Authorization", sdata);

            // perform the access
            conn.connect();
            InputStream is = null;
            // The body is read only for HTTP 200. Other codes are mapped from rc alone.
            int rc = conn.getResponseCode();

            // get the contents and convert into list of strings
            if ( rc == HttpURLConnection.HTTP_OK ) {
                is = conn.getInputStream();
            }
            if ( is != null ) {
                String      line;
                for ( ;; ) {
                    if ( (line = readLine(is)) == null )
                        break;
                    if ( aresp == null ) {
                        aresp = new ArrayList();
                    }
                    aresp.add(line);
                }
                is.close();
                is = null;
            }

            // process the response and set the status from the content
            // status line
            // processing depends on the HTTP code
            if ( rc == HttpURLConnection.HTTP_OK ) {
                status = STATUS_SUCCESS;
                error = new ConsoleConfigException("tomcat_err_00");
                String sresp = null;
                // A 200 with an empty body counts as success and keeps the tomcat_err_00 message.
                if ( (aresp != null) && (aresp.size() > 0) &&
                    ((sresp = ((String) aresp.get(0)).trim()) != null) ) {
                    // check to see if the response is not OK
                    if ( !sresp.startsWith(RESPONSE_OK) ) {
                        // set the status to indicate an error
                        if ( sresp.indexOf(RESPONSE_NOT_FOUND) > 0 ) {
                            status = STATUS_NOT_FOUND;
                            error = new ConsoleConfigException("tomcat_err_11",
                                name);
                        } else if (sresp.indexOf(RESPONSE_ALREADY_EXISTS) > 0) {
                            status = STATUS_ALREADY_EXISTS;
                            error = new ConsoleConfigException("tomcat_err_12",
                                name);
                        } else {
                            status = STATUS_ERROR;
                            error = new ConsoleConfigException("tomcat_err_13",
                                sresp);
                        }
                    }
                }
            } else if (
                    (rc == HttpURLConnection.HTTP_UNAVAILABLE) ||
                    (rc == HttpURLConnection.HTTP_NOT_FOUND) ||
                    (rc == HttpURLConnection.HTTP_NOT_IMPLEMENTED) ||
                    (rc == HttpURLConnection.HTTP_BAD_REQUEST) ) {
                status = STATUS_UNAVAILABLE;
                error = new ConsoleConfigException("tomcat_err_14");
            } else if ( rc == HttpURLConnection.HTTP_UNAUTHORIZED ) {
                status = STATUS_UNAUTHORIZED;
                error = new ConsoleConfigException("tomcat_err_15");
            } else {
                status = STATUS_ERROR;
                error = new ConsoleConfigException("tomcat_err_16",
                    (new Integer(rc)).toString(),
                    conn.getResponseMessage());
            }
        } catch (ConnectException ec) {
            // No error is recorded here, so the message stays empty for a refused connection.
            status = STATUS_UNAVAILABLE;
        } catch (Exception ex) {
            // reset status to indicate error
            status = STATUS_ERROR;
            error = new ConsoleConfigException("tomcat_err_17",
                ex.getLocalizedMessage());
        }

        // always disconnect
        if ( conn != null ) {
            try {
                conn.disconnect();
            } catch (Exception ex) { }
        }
        if ( error != null )
            message = error.getMessage();
        return(status);
    }


    /**
     * Check if specified name or address match either the local name and address
     * or the loopback address
     * @param host The host name or address to check.
     * @param localName The fully qualified local host name.
     * @param localAddress The local host address.
     * @return Whether or not there is a match.
     */
    private boolean
    checkHost(
        String  host,
        String  localName,
        String  localAddress)
    {
        String matchName = localName;
        int i;
        // check if host is actually a numeric address rather than name
        i = host.indexOf('.');
        if ( i > 0 ) {
            try {
                Integer p = Integer.parseInt(host.substring(0, i));
                matchName = localAddress;
            } catch (Exception ex) {
                matchName = localName;
            }
        } else {
            // check for stripped localhost name
            i = localName.indexOf('.');
            if ( i > 0 ) {
                matchName = localName.substring(0, i);
            }
        }
        boolean result = false;
        if ( (host != null) && (
            host.equalsIgnoreCase(LOCALHOST_NAME) ||
            host.equals(LOCALHOST_ADDR) ||
            host.equalsIgnoreCase(matchName)) ) {
            result = true;
        }
        return(result);
    }


    /**
     * Get the host port for the admin server.
     * @return the admin servr host port.
     */
    private int
    getAdminPort()
    {
        int     p = -1;

        try {
            p = Integer.parseInt( env.getProperty(
                "console_httpsport") );
        } catch (Exception ex) { }
        return(p);
    }


    /**
     * Get the host name or address for the admin server.
     * @return the admin server host.
     */
    private String
    getAdminHost()
    {
        String  h = env.getProperty(
            "console_unsecurehost");

        // use local host address as most common
        if ( h == null ) {
            // With console_unsecurehost unset, requests go to 127.0.0.1.
            h = LOCALHOST_ADDR;
        }
        return(h);
    }


    /**
     * Return the full pathname for the context XML setup file.
     * This assumes that the setup file is always in a directory that
     * is the same as the domain instance.
     * @param name The context path name.
     * @return String holding the filename.
     */
    private String
    getContextXmlFile(
        String  name)
    {
        // For example, setup "/console" with console_dombase "C:\dom" and console_instance "i1"
        // gives "file:/C:/dom/i1/conf/com_sun_web_console/localhost/console.xml". Backslashes
        // become slashes, and a leading slash is forced.
        if ( name.startsWith("/") ) {
            name = name.substring(1);
        }
        String dbase = env.getProperty(
            "console_dombase").replace('\\', '/');
        // must start at root
        if ( !dbase.startsWith("/") ) {
            dbase = '/' + dbase;
        }
        String inst = env.getProperty(
            "console_instance");
        return("file:" + dbase + "/" + inst +
            "/" + "conf" +
            "/" + "com_sun_web_console" +
            "/" + LOCALHOST_NAME +
            "/" + name + ".xml");
    }


    /**
     * Process and clean up the response entry.
     * This method is needed because there is a possibility of
     * an empty context name from the manager.
     * @param entryIn The response entry.
     * @return the context path entry.
     */
    private String
    getListEntry(
        String      entryIn)
    {
        String entryOut = entryIn;

        // remove any leading slash
        if ( entryIn.startsWith("/") ) {
            entryOut = entryIn.substring(1);
        }
        // look for any version tag
        String[] stmp = entryOut.split(":");
        // Only the first two colon-separated fields are kept. "/:running:0:ROOT" becomes
        // "ROOT:running", and "/example:running:0:example" becomes "example:running".
        String entry = stmp[0];
        // make sure actual ROOT context is not empty
        if ( entry.length() == 0 ) {
            entry = "ROOT";
        }
        if ( stmp.length > 1 ) {
            entry = entry + ":" + stmp[1];
        }
        return(entry);
    }


    /**
     * Encode the authentication information for the manager.
     * @param user The user to be authenticated.
     * @param pswd The passord to be used for authentication.
     * @return the encoded authentication information.
     */
    private String
    encodeAuthData(
        String      user,
        String      pswd)
    {
        // encode the user and password for the basic authentication method
        String authdata = user + ":" + pswd;
        // If the conversion fails, the header encodes an empty byte array.
        byte[] sdata2 = new byte[0];
        try {
            sdata2 = authdata.getBytes("ISO-8859-1");
        } catch (Exception ex) {
            System.out.println("AUTH: byte conversion failed");
        }
        // For example, user "user" and password "pw" give "Basic dXNlcjpwdw==".
        authdata = "Basic " + Base64.getEncoder().encodeToString(sdata2);
        return(authdata);
    }


    /**
     * Get a socket factory for use by the manager client.
     * @param trustpath Path to the truststore with the trusted certs.
     * @param trustpswd Password for the truststore used to protect it.
     * @return the socket factory.
     */
    private SSLSocketFactory
    getClientSocketFactory( 
        String  trustpath,
        String  trustpswd)
        throws ConsoleConfigException
    {
        // result variables
        SSLSocketFactory        factory = null;
        ConsoleConfigException  error = null;

        // temporary variables
        FileInputStream                 fis = null;
        TrustManagerFactory             trustFactory = null;
        KeyStore                        trustStore = null;
        TrustManager[]                  trustManagers = null;
        SSLContext                      context = null;
        try {
            trustStore = KeyStore.getInstance("jks");
            fis = new FileInputStream(trustpath);
            char[] tmp = new char[trustpswd.length()];
            trustpswd.getChars(0, tmp.length,
                tmp, 0);
            // The truststore must be JKS. A null trustpswd or missing file fails here and is
            // rethrown below as ConsoleConfigException.
            trustStore.load(fis, tmp);
            trustFactory =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
            trustManagers = trustFactory.getTrustManagers();
            context = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate, and server trust
            // comes only from this truststore.
            context.init(null, trustManagers, null);

            factory = context.getSocketFactory();
        } catch (Exception ex) {
            System.out.println(
                "Error in SSL setup: " + ex.getMessage());
            error = new ConsoleConfigException("SSL setup error: "
                + ex.getMessage());
        }

        // always close the input file
        if ( fis != null ) {
            try {
                fis.close();
            } catch (Exception ex) { }
        }
        if ( error != null )
            throw error;
        return(factory);
    }


    /**
     * Handcrafted method for reading a message line from an input stream.
     * Lines end with LF; any CR is dropped.
     * @param in The input stream to read the line.
     * @return The line read, or null at end of stream.
     */
        private String
    readLine(
    InputStream     in)
    throws IOException
    {
        StringBuffer    sb = new StringBuffer();
        int             i;
        char            c;

        // read each character and check for CR/LF
        while ( (i = in.read()) >= 0 ) {
            // Each byte becomes one char, so non-ASCII bytes are read as ISO-8859-1 and multi-byte
            // UTF-8 is not decoded.
            c = (char) i;
            if ( c == '\r' ) {
                continue;
            }
            if ( c == '\n' ) {
                break;
            }
            sb.append(c);
        }
        // An empty line returns "", and null is returned only at end of stream with nothing read.
        // "OK\r\n\nx" yields "OK", "", "x", then null.
        if ( (sb.length() == 0) && (i < 0) ) {
            return(null);
        }
        return(sb.toString());
    }
}
