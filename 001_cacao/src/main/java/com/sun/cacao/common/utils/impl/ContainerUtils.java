package com.sun.cacao.common.utils.impl;

import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.logging.impl.LoggingInit;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Container utility methods for internal use.
 */
public class ContainerUtils {
    private static final char   VERSION_SEPARATOR = '.';
    
    private static Logger logger = Logger.getLogger("com.sun.cacao.common.utils.impl");
    
    /**
     * Split a String at a certain separator, optionally removing the empty
     * entries. As a special case, if given string is null, an empty String[]
     * is returned.
     *
     * @param src String to split apart.
     * @param sep Char to split at.
     * @param removeEmpty empty entries are removed.
     * @return Array as splits.
     */
    public static String[] stringSplit(String src, char sep, boolean removeEmpty) {
        String[] tmp = stringSplit(src, sep);
        
        if (! removeEmpty) {
            return tmp;
        }
        
        // now remove empty strings
        int count = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] != null) {
                count++;
            }
        }
        String[] res = new String[count];
        int j = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] != null) {
                res[j++] = tmp[i];
            }
        }
        
        return res;
    }
    
    public static String stringReplaceAll(String src, String token, String rplc) {
        if ((src == null) || (token == null) || (rplc == null)) {
            return src;
        }
        
        if (src.indexOf(token, 0) < 0) {
            return src;
        }
        
        StringBuffer result = new StringBuffer();
        int startIdx = 0;
        int idxOld = 0;
        int tLength = token.length();
        
        while ((idxOld = src.indexOf(token, startIdx)) >= 0) {
            result.append(src.substring(startIdx, idxOld));
            result.append(rplc);
            startIdx = idxOld + tLength;
        }
        
        result.append(src.substring(startIdx));
        
        return result.toString();
    }
    
    /**
     * Split a String at a certain separator. Empty entries are returned
     * as null.
     *
     * @param src String to split apart.
     * @param sep Char to split at.
     * @return Array as splits.
     */
    public static String[] stringSplit(String src, char sep) {
        if ((src == null) || (src.length() == 0)) {
            return new String[0];
        }
        
        char[] explode = src.toCharArray();
        int explodeLength = explode.length;
        
        int i = 0;
        int start = 0;
        int end = 0;
        int occurs = 0;
        
        for (i = 0; i < explodeLength; i++) {
            if (explode[i] == sep) {
                occurs++;
            }
        }
        
        String[] result = new String[occurs + 1];
        end = 0;
        start = 0;
        
        for (i = 0; i <= occurs; i++) {
            while((end < explodeLength) && (explode[end] != sep)) {
                end++;
            }
            
            int offset = end - start;
            if (offset != 0) {
                result[i] = new String(explode, start, offset);
            } else {
                result[i] = null;
            }
            end++;
            start = end;
        }
        
        return result;
    }
    
    /**
     * Compare two version. Version are expressed as integer elements
     * separated with dot.
     *
     * Exemples :<br />"3.4.5.6.7" > "3.4.5.6.0"
     * "3.4.5.6.7" > "3.4.5"
     * "12.1.2.3.4" > "1.1.2.3.4"
     * "04.1.2.3.4" = "4.1.2.3.4" size are not relevants
     * "3.5.5.5.5" < "3.5.9.1.6"
     *
     *
     * @param reference Version used as reference to compare.
     * @param version Version to compare to reference.
     * @return < 0 if reference > version
     *         0 if reference = version
     *         > 0 otherwise.
     */
    public static int compareVersion(String reference, String version) {
        return doCompareVersion(reference, version);
    }
    
    /**
     * Compare two version. Version are expressed as integer elements
     * separated with dot. See compareVersion for the complete specification.
     * The second string should respects the number of elements expressed in
     * elementExcepted parameter.
     *
     * @param reference Version used as reference to compare.
     * @param version Version to compare to reference.
     * @return < 0 if reference > version
     *         0 if reference = version
     *         > 0 otherwise.
     * @see compareVersion
     */
    public static int compareVersion(String reference, String version, int elementExcepted) throws IllegalArgumentException {
        int compare = 0;
        String[] splitVersion = stringSplit(version, VERSION_SEPARATOR);
        
        if (splitVersion.length != elementExcepted)
            throw new  IllegalArgumentException("Invalid number of version element");
        
        
        return doCompareVersion(reference, version);
    }
    
    /**
     * Validate either string version can be compared
     */
    public static boolean validateVersion(String version) {
        String[] splited = stringSplit(version, VERSION_SEPARATOR);
        int stop = splited.length;
        for (int i = 0; i < stop; i++) {
            try {
                int value = Integer.parseInt(splited[i]);
                if (value < 0)
                    return false;
            } catch (Exception e) {
                return false;
            }  
        }
        return true;
    }
    
    private static int doCompareVersion(String reference, String version) {
        String[] splitReference = stringSplit(reference, VERSION_SEPARATOR);
        String[] splitVersion = stringSplit(version, VERSION_SEPARATOR);
        int maxIdx = 0;
        
        if  (splitReference.length > splitVersion.length)
            maxIdx = splitVersion.length;
        else
            maxIdx = splitReference.length;
        
        for (int idx = 0; idx < maxIdx; idx++) {
            if (Integer.parseInt(splitReference[idx]) >
                    Integer.parseInt(splitVersion[idx]))
                return -1;
            else if (Integer.parseInt(splitReference[idx]) <
                    Integer.parseInt(splitVersion[idx]))
                return 1;
        }
        if  (splitReference.length > splitVersion.length)
            return -1;
        else if  (splitReference.length < splitVersion.length)
            return 1;
        else if  (splitReference.length == splitVersion.length)
            return 0;
        return 0;
    }
    
    /**
     * Relocate an URL under a prefix. Generate an URL with the same protocol
     * whose path is the absolute path of prefix followed by a separator and
     * the original URL path.
     *
     * @param url URL to change to, cannot be null.
     * @param prefix Path to use as new path root, cannot be null or empty.
     *
     * @throws IllegalArgumentException if any of the argument is invalid. An
     * illegal argument is a null or empty prefix or a null URL.
     *
     * @throws MalformedURLException if new URL cannot be generated.
     *
     * @throws IOException if error occurred during generation.
     */
    public static URL relocateURLFile(URL url, String prefix) throws MalformedURLException, IOException, IllegalArgumentException {
        
        if (url == null) {
            throw new IllegalArgumentException("URL parameter cannot be null");
        }
        
        if (prefix == null) {
            throw new IllegalArgumentException("Cannot relocate URL using null prefix");
        }
        
        if (prefix.length() == 0) {
            throw new IllegalArgumentException("Cannot relocate URL using empty prefix");
        }
        
        File f = new File(prefix + File.separatorChar + url.getPath());
        
        URL result = null;
        
        try {
            result = new URL(url.getProtocol(), null, f.getAbsolutePath());
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        
        return result;
    }
    
    /**
     * Relocate a path to prefix. Prefix is prepend to pathname followed by a separator char
     * if pathname does not begin with separator char.
     * Result is normalised i.e. repeated separator char are mapped to one
     * separator char.
     *
     * @return String indicating new path name, pathname unchanged if prefix
     * is null or empty, null if pathname is null.
     */
    public static String relocatePath(String prefix, String pathname) {
        if ((prefix == null) || (prefix.length() == 0)) {
            return pathname;
        }
        
        if (pathname == null) {
            return null;
        }
        
        char fsSep = File.separatorChar;
        
        char[] pathsrc = pathname.toCharArray();
        char[] prefixsrc = prefix.toCharArray();
        
        int length = pathsrc.length + 1 + prefixsrc.length;
        
        char[] bufResult = new char[length];
        
        int resultLength = 0;
        int cursor = 0;
        int stop = prefixsrc.length;
        boolean onSeparator = false;
        
        for (; cursor < stop; cursor++) {
            if (prefixsrc[cursor] != fsSep) {
                onSeparator = false;
                bufResult[resultLength++] = prefixsrc[cursor];
            } else if (onSeparator == false) {
                bufResult[resultLength++] = prefixsrc[cursor];
                onSeparator = true;
            }
        }
        
        if (bufResult[resultLength - 1] != fsSep) {
            bufResult[resultLength++] = fsSep;
        }
        
        // skip leading separators of pathname
        for (cursor = 0; cursor < pathsrc.length && pathsrc[cursor] == fsSep; cursor++);
        
        stop = pathsrc.length;
        onSeparator = false;
        
        for (; cursor < stop; cursor++) {
            if (pathsrc[cursor] != fsSep) {
                onSeparator = false;
                bufResult[resultLength++] = pathsrc[cursor];
            } else if (onSeparator == false) {
                bufResult[resultLength++] = pathsrc[cursor];
                onSeparator = true;
            }
        }
        
        return String.copyValueOf(bufResult, 0, resultLength);
    }
    
    public static String relocatePath(String prefix, String pathname, String prefixPattern) {
        
        String result = null;
        
        if (prefixPattern == null)
            return null;
        
        if (pathname == null)
            return null;
        
        if (!pathname.startsWith(prefixPattern)) {
            return null;
        }
        
        result = relocatePath(prefix, pathname.substring(prefixPattern.length()));
        
        return result;
    }
    
    /**
     * Print container status on standard output stream. This utility check the
     * cacao.print.status property. If the property is true, then status is
     * printed.
     *
     * @param status_code error path taken.
     */
    public static void printContainerStatus(int status_code) {
        
        if (("true").equals(System.getProperty("cacao.print.status"))) {
            // Before logging is set up (a start refused early) stdOut() is still null.
            (LoggingInit.stdOut() != null ? LoggingInit.stdOut() : System.out).println(status_code);
            logger.log(Level.FINE, "cacao.print.status: {0}", new Integer(status_code));
        }
    }
    /**
     * Parse a Java version string and return an integer which represents its
     * value:
     *
     * - first 2 digits: major release
     *
     * - next 2 digits: minor release
     *
     * - next 2 digits: micro release
     *
     * - last 3 digits: update release
     *
     * Examples: 1.6.0 -> 010600000, 1.6.0_05 -> 010600005 1.6.0_38 -> 010600038
     * 1.6.0_109 - > 010600109 7.80 -> 078000000
     *
     * @param version Java version string (as read from "java.version" system
     * property)
     *
     *  @return a int representing the release. -1 if format error
     */
    public static int parseJavaVersionInt(String version) {
        
        
        StringTokenizer st = new StringTokenizer(version, "._");
        
        StringBuffer sb = new StringBuffer();
        
        int count = 0;
        
        while (st.hasMoreTokens()) {
            
            String currentToken = st.nextToken();
            
            
            
            int currentTokenInt = 0;
            
            try {
                currentTokenInt = Integer.parseInt(currentToken);
            } catch (Exception e) {
                return -1;
            }
            
            if (count < 3) {
                
                if (currentTokenInt > 99) {
                    return -1;
                }
                
                if (currentToken.length() < 2) {
                    sb.append("0");
                }
            } else {
                if (currentTokenInt > 999) {
                    return -1;
                }
                
                if (currentToken.length() == 1) {
                    sb.append("00");
                }
                if (currentToken.length() == 2) {
                    sb.append("0");
                }
                
            }
            
            sb.append(currentToken);
            
            count++;
            
        }
        
        // Limited to 4 tokens
        if (count > 4) {
            return -1;
        }
        
        // Fill missing tokens with 0
        for (int i = count; i < 4; i++) {
            sb.append(i < 3 ? "00" : "000");
        }
        
        int vi = -1;
        
        try {
            vi = Integer.parseInt(new String(sb));
        } catch (Exception e) {
            vi = -1;
        }
        
        
        return vi;
        
        
    }
    public static String arrayToString(String[] a, String separator) {
        StringBuffer result = new StringBuffer();
        if (a.length > 0) {
            result.append(a[0]);
            for (int i = 1; i < a.length; i++) {
                result.append(separator);
                result.append(a[i]);
            }
        }
        return result.toString();
    }
    
    private static String[] cipherListInclude = null;
    private static String[] cipherListExclude = null;
    
    /*
     * Get the list of cipher suites supported by the default SSL socket factory.
     * isIncludeList controls if supported or excluded suites are returned.
     * lists are cached for future uses.
     */
    public static String[] getCipherList(boolean isIncludeList) {
        
        String excludeString = null;
        String[] excludeSubstrings = null;
        
        // Shortcircuit if already computed
        if (isIncludeList && cipherListInclude != null) {
            return cipherListInclude;
        }
         // Shortcircuit if already computed
        if (!isIncludeList && cipherListExclude != null) {
            return cipherListExclude;
        }
       
        excludeString = ContainerPrivate.getProperty(
                "com.sun.cacao.excluded.cipher.suites");
        
        excludeSubstrings = stringSplit(excludeString, ',', true);
        
        String[] suites =
                ((SSLSocketFactory) SSLSocketFactory.getDefault()).
                getSupportedCipherSuites();
        List includeList = new ArrayList(suites.length);
        List excludeList = new ArrayList(suites.length);

        // Build array of enabled cipher suites
        for (int i = 0; i < suites.length; i++) {
            // If cipher suite matches any of the excluded substrings,
            // do not include suite.
            boolean drop = false;
            if (excludeSubstrings != null && excludeSubstrings.length > 0) {
                for (int j = 0; j < excludeSubstrings.length; j++) {
                    if (suites[i].indexOf(excludeSubstrings[j].trim()) >= 0) {
                        drop = true;
                    }
                }
            }
            if (drop) {
                excludeList.add(suites[i]);
            } else {
                includeList.add(suites[i]);
            }
        }
        
        if (includeList.isEmpty()) {
            // The filter list leaves no suites included.
            logger.log(Level.SEVERE,
                    "Cipher suite exlude list leaves no suites included! {0}",
                    excludeString);
        }

        if (isIncludeList) {
            logger.log(Level.FINE, "Enabled cipher suites: {0}", includeList);
            cipherListInclude = (String[])includeList.toArray(new String[includeList.size()]);
            return cipherListInclude;
            
        } else {
            logger.log(Level.FINE, "Disabled cipher suites: {0}", excludeList);
            cipherListExclude = (String[])excludeList.toArray(new String[excludeList.size()]);
            return cipherListExclude;
        }
        
    } 
    
    private static String[] supportedProtocols = null;

    public static String[] getTlsSupportedProtocols(Map connectionEnv) {
        if (supportedProtocols == null) {
            String protocols = null;
            if (connectionEnv != null) {
                protocols = (String)connectionEnv.get(
                        "com.sun.cacao.tls.supported.protocols");
                if (protocols == null) {
                    protocols = "TLSv1,TLSv1.1,TLSv1.2";
                }
            } else {
                protocols = ContainerPrivate.getProperty(
                        "com.sun.cacao.tls.supported.protocols");
            }
            supportedProtocols = protocols.split(",");
            logger.fine("Supported TLS protocols are " + protocols);
        }
        return supportedProtocols;
    }
    
    /*
    * Get a SSL context for the configured TLS version (TLSv1.2 by default)
    * with a fall back to the configured backup version (TLSv1 by default).
    * Returns null if neither is available.
    */
    public static SSLContext getSSLContext(Map connectionEnv) {
        SSLContext ctx = null;
        String tls = null;
        String tls_bck = null;

        try {
            if (connectionEnv != null) {
                tls =
                (String) connectionEnv.get("com.sun.cacao.tls.server.version");
                if (tls == null) {
                    tls = "TLSv1.2";
                }
                tls_bck =
                (String) connectionEnv.get("com.sun.cacao.tls.server.version.backup");
                if (tls_bck == null) {
                    tls_bck = "TLSv1";
                }
    
            } else {
                tls = ContainerPrivate.getProperty("com.sun.cacao.tls.server.version", "TLSv1.2");
                tls_bck = ContainerPrivate.getProperty("com.sun.cacao.tls.server.version.backup", "TLSv1");
            }
            
            try {
                ctx = SSLContext.getInstance(tls);
                logger.fine("Success getting SSL context for " + tls);
            } catch (NoSuchAlgorithmException ex) {
                logger.fine("Not able to get an SSL context for " + tls +
                " trying the backup option : " + tls_bck);
                ctx = SSLContext.getInstance(tls_bck);
                logger.fine("Success getting SSL context for " + tls_bck);
            }
        } catch (NoSuchAlgorithmException ex) {
            logger.severe("Not able to get an SSL context for backup option " + tls_bck);
        }
        
        return ctx;
    }
}
