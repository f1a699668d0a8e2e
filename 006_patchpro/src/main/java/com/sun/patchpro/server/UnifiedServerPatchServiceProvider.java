package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BadHttpResponseException;
import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.InvalidPatchDownloadDirectoryException;
import com.sun.patchpro.model.PatchDownloadDirectoryAccessException;
import com.sun.patchpro.model.PatchDownloadIOException;
import com.sun.patchpro.model.PatchNotAvailableException;
import com.sun.patchpro.model.PatchNotFoundException;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchProRuntimeException;
import com.sun.patchpro.model.PatchSignatureValidationException;
import com.sun.patchpro.model.ServerConnectionException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.CachingDownloader;
import com.sun.patchpro.util.CannotReservePatchException;
import com.sun.patchpro.util.ConfigException;
import com.sun.patchpro.util.CustomSSLSocketFactory;
import com.sun.patchpro.util.Downloader;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.SoftwareVersion;
import com.sun.patchpro.util.SunOSTarFileHandler;
import com.sun.patchpro.util.SunOSZipFileHandler;
import com.sun.patchpro.util.TarFileHandlerFailedException;
import com.sun.patchpro.util.ZipFileHandlerFailedException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
 * Only listener registration is synchronized; every other field is plain instance state read and
 * written by whichever download call is running.
 */
public class UnifiedServerPatchServiceProvider
    implements PatchServiceProvider {

        /**
         * Created in the constructor after configure has run, so configure itself must not use it.
         */
        private LocalizedMessages msgcat;
        /**
         * Shared PatchInfoImpl with empty PatchProperties; offline validation attaches it to each
         * PatchImpl built from a bare ID when recording a bundle as already present.
         */
        PatchInfoImpl genPatchInfo = null;

	/**
	 * Creates an <code>UnifiedServerPatchServiceProvider</code> instance.
	 *
	 * @throws ServerPatchServiceProviderException
	 * @throws  <code>PatchProException</code> -- when the configuration
	 * is incomplete or invalid.
	 */
	public UnifiedServerPatchServiceProvider()
	    throws ServerPatchServiceProviderException,
                   PatchProException {

		// Taken first because every later step, including configure, reads settings from this
		// object.
		properties = PatchProProperties.getInstance();
                // Only the exact string "true" turns debug printing on; the
                // download-authentication branch below may overwrite this value from
                // patchpro.debug.default.
                debug = properties.getProperty("patchpro.debug", "false").equals("true");
                // internalStatus gates all three printTaggedMessage overloads; compareTo(...) == 0
                // means only the exact string "true" enables the tagged status lines.
                internalStatus = properties.getProperty(
                                 "patchpro.internal.statustags",
                                 "false" ).compareTo("true") == 0;

		// The log and the listener vector must exist before configure, which logs, and before any
		// dispatchFailedEvent call below.
		log = PatchProLog.getInstance();
		listeners = new Vector();
		// Must run before the proxy checks near the end of the constructor, because it fills
		// proxyUser, proxyPasswd, proxySvrCliHost and proxySvrCliPort with non-null values, "" at
		// worst.
		configure(properties);

                msgcat = new LocalizedMessages(properties.getLocale());

		// Read in the certificate property.
		downloadAuthenticate = properties.downloadAuthenticationRequired();

		// Only this branch sets validationUtil, keystoreLocation and signingCertAliasArray; when
		// download authentication is off they keep their defaults, and validatePatchBundle reports
		// failure because validationUtil is null.
		if (downloadAuthenticate) {
		    String signingCertAliases =
			properties.getProperty("patchpro.security.patch.signingcert.alias");

		    // A missing alias property aborts construction, because signing aliases are required
		    // whenever bundles must be authenticated.
		    if (signingCertAliases == null) {
			log.println(this, 2,
			    PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED);
			throw new ServerPatchServiceProviderException(
			    PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED);
		    }

		    // The aliases are colon-separated, e.g. "a1:a2" gives {"a1","a2"}; StringTokenizer
		    // skips empty tokens, so "a1::a2" also yields two entries.
		    StringTokenizer st =
		    new StringTokenizer(signingCertAliases, ":");

		    // The array is sized from countTokens before any token is consumed, so each slot is
		    // filled exactly once by the loop.
		    String[] aliases = new String[st.countTokens()];
		    for (int i=0; i<aliases.length; i++) {
			aliases[i] = st.nextToken();
		    }

		    // The same keystore path later serves as the HTTPS trust store and as the file
		    // getCertSerialNumber opens.
		    keystoreLocation = properties.getProperty("patchpro.security.kslocation");

		    // On failure the stack trace and message are logged, a failed event is dispatched, and
		    // construction aborts. The listener vector is still empty at this point, so the
		    // exception is what carries the error to the caller.
		    try {
			validationUtil =
			    new SignatureValidationUtil(keystoreLocation, aliases);
		    } catch (SignatureValidationException sve) {
			String exceptionMessage = FAILED_TO_CREATE_VALIDATION_UTIL
						   + " "
						   + sve.getMessage();
			log.printStackTrace(this, 2, sve);
			log.println(this, 3, exceptionMessage);
			dispatchFailedEvent(PatchProLog.createMessage(2,
                                            FAILED_TO_CREATE_VALIDATION_UTIL));
			throw new ServerPatchServiceProviderException(sve.getMessage());
		    }

                    // downloadPatches iterates this array and runs one revocation check per alias,
                    // so the order matches what the validation utility reports.
                    signingCertAliasArray = validationUtil.getCertificateAliases();

                    debug = properties.getProperty("patchpro.debug.default", "false").equals("true");

		}

		// Patch-server mode changes which source property is read, the cache root, the Patches
		// download directory and the cache-age property names used by downloadFile.
		isPatchServer = properties.getProperty("patchpro.ispatchserver")
		    .equals("true");

		if (isPatchServer) {
		    // patchsvr.source.url is preferred, with patchsvr.source.0.url as the fallback; if
		    // neither is set, construction fails with reason 10.
		    String sources = properties.getProperty("patchsvr.source.url");
                    if (sources == null) {
                        sources = properties.getProperty("patchsvr.source.0.url");
                    }
		    if (sources == null) {
			log.println (this, 2,
			    PATCH_SERVER_PROPERTY_NOT_DEFINED);
			throw new ServerPatchServiceProviderException (10);
		    }

		    StringTokenizer st = new StringTokenizer(sources, ",");
		    if (st.hasMoreElements()) {  // only the first source is used
			serverURLString = st.nextToken();
		    } else {
			log.println (this, 2,
			    PATCH_SERVER_NOT_DEFINED);
			throw new ServerPatchServiceProviderException (9);
		    }

		    // useCache is read only in patch-server mode; a client keeps the field default of
		    // true, so its metadata downloads always run.
		    useCache = properties.getProperty("patchsvr.use.cache")
			.equals("true");
		} else {
		    // Client mode takes patchpro.patch.source whole, with no comma splitting, so a list
		    // here becomes one URL string.
		    serverURLString = properties.getProperty("patchpro.patch.source");
		}
		log.println (this, 7,
		    "Patch source locations: " + serverURLString);

		log.println (this, 7,
		    "serverURLString: " + serverURLString);
		log.println (this, 7,
		    "isPatchServer: " + isPatchServer);

		// Checked after both branches, because client mode can still leave serverURLString null.
		if (serverURLString == null) {
		    log.println (this , 2,
			SERVER_NOT_SPECIFIED);
		    throw new ServerPatchServiceProviderException (3);
		}

		serverURL = null;

		// Without download authentication the configured string is never parsed. serverURL becomes
		// the file-system root URL ("file:/" where the separator is "/"), and that root is what
		// getCacheFile encodes into cache names.
		if (!downloadAuthenticate) {
		    try {
			serverURL = new URL("file" + ":"
			    + File.separator);
		    } catch (MalformedURLException me) {
			log.printStackTrace(this, 2, me);
		    }
		}
		else {

		    if (serverURLString.indexOf("https") == 0) {
			log.println (this, 7,
			    SERVER_SSL_ENABLED + " " + serverURLString);
		    // This JVM-wide property makes HTTPS connections from any code in the process trust
		    // the certificates in the signing keystore.
		    System.setProperty("javax.net.ssl.trustStore", keystoreLocation);
		    } else if (serverURLString.indexOf("http") == 0) {
			log.println (this, 7,
			    SERVER_NOT_SSL_ENABLED + " " + serverURLString);
		    }

		    try {
			serverURL = new URL(serverURLString);
                        if (!serverURLString.endsWith("/") &&
                            (serverURL.getProtocol().equalsIgnoreCase("https") ||
                             serverURL.getProtocol().equalsIgnoreCase("http"))) {
                          serverURL = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), serverURL.getFile() +"/");
                        }
                          if( debug ) {
                            System.out.println("Server URL protocol: " + serverURL.getProtocol());
                            System.out.println("Server URL host: " + serverURL.getHost());
                            System.out.println("Server URL port: " + serverURL.getPort());
                            System.out.println("Server URL File: " + serverURL.getFile());
                          }
		    } catch (MalformedURLException me) {
			log.printStackTrace(this, 2, me);
			throw new ServerPatchServiceProviderException(8);
		    }
		}

		// Set the user agent for HTTP.
		SoftwareVersion sv = new SoftwareVersion();

		// The same agent string is set for both schemes as JVM-wide system properties, so it
		// affects every later URL connection in the process.
		String userAgent = sv.getUserAgentVersion();

		System.setProperty("https.agent", userAgent);
		System.setProperty("http.agent",  userAgent);


		// Install proxy authentication when proxy credentials are configured.
		if ( proxyUser != null && (proxyUser.compareTo("") != 0) &&
		     proxyPasswd != null && (proxyPasswd.compareTo("") != 0)
		   ) {
			// Installed only when both proxy user and password are non-empty.
			// Authenticator.setDefault is process-wide, and performDownloadPatches resets this
			// authenticator's retry count before each patch request.
			serverProxyAuthenticator = new ServerProxyAuthenticator(
				proxyUser, proxyPasswd);
			Authenticator.setDefault(serverProxyAuthenticator);
		}

		// Route HTTP and HTTPS through the configured proxy.
		if ((!proxySvrCliHost.equals("")) && (!proxySvrCliPort.equals("")))
		{
		   // Both host and port must be non-empty; otherwise any proxy properties already set in
		   // the JVM are left untouched.
		   System.setProperty ("https.proxyHost", proxySvrCliHost);
		   System.setProperty ("https.proxyPort", proxySvrCliPort);
		   System.setProperty ("http.proxyHost", proxySvrCliHost);
		   System.setProperty ("http.proxyPort", proxySvrCliPort);
		}

                // Built once here so every offline-validated patch shares the same
                // empty-properties info object.
                genPatchInfo = new PatchInfoImpl();
                genPatchInfo.setProperties(new PatchProperties(""));
	}

	/**
	 * Retrieves the destination location.
	 *
	 * @return  the download destination of a patch download request.
	 */
	public String getPatchBundlePrefix() {
		// Holds "" until downloadPatches sets it; after that it always ends with a file separator,
		// so callers append bundle file names directly.
		return patchBundlePrefix;
	}

	/**
	 * Adds an object that implements the <code>EventListener</code>
	 * interface as a patch download listener for receiving the progress,
	 * done and failed events dispatched by this instance.
	 *
	 * 	@param	l	event listener object
	 */
	public void addDownloadPatchListener(final DownloadPatchListener l) {
		// Vector methods are already synchronized; the explicit block also keeps registration
		// atomic with respect to other code locking on the vector.
		synchronized (listeners) {
			listeners.addElement(l);
		}
	}

	/**
	 * Removes the registered patch download listener from an internal data
	 * listener list.
	 *
	 *	@param l	patch download listener to be removed
	 *
	 * @see	#addDownloadPatchListener
	 * @see	#downloadPatches
	 */
	public void removeDownloadPatchListener(final DownloadPatchListener l) {
		// removeElement drops only the first matching entry, so a listener registered twice must
		// be removed twice.
		synchronized (listeners) {
			listeners.removeElement(l);
		}
	}

	/**
	 * Reads the SunSolve, proxy and entitlement settings.
	 *
	 * @param	propObj	a PatchProProperties object
	 */
	public void configure(final PatchProProperties propObj) {

                // Every value defaults to "" except the entitlement name, which defaults to
                // "entitlement" and doubles as a cache namespace and file-name prefix. Calling
                // configure again later refreshes these fields, but it does not reinstall the
                // proxy properties or authenticator, which only the constructor sets.
                sunSolveUser = propObj.getProperty(
                               "patchpro.sun.user", "");
                sunSolvePasswd = propObj.getProperty(
                                 "patchpro.sun.passwd", "");

                proxyUser = propObj.getProperty(
                            "patchpro.proxy.user", "");
                proxyPasswd = propObj.getProperty(
                            "patchpro.proxy.passwd", "");

		// Name of the entitlement.
		entitlement_name = propObj.getProperty(
			"patchpro.entitlement.name", "entitlement");

		proxySvrCliHost = propObj.getProperty (
		    "patchpro.proxy.host", "");

		proxySvrCliPort = propObj.getProperty (
		    "patchpro.proxy.port", "");
                // At this point debug still holds the value read from patchpro.debug, because the
                // constructor calls configure before any override.
                if( debug ) {
                  System.out.println("Effective proxy host : \""+proxySvrCliHost+"\"");
                  System.out.println("Effective proxy port : \""+proxySvrCliPort+"\"");
                  System.out.println("Effective proxy user : \""+proxyUser+"\"");
                }
		// Only user names and proxy host and port are logged; the passwords read above are never
		// written out.
		log.println (this, 7,
			"SunSolve user: " + sunSolveUser);
		log.println (this, 7,
			"Proxy user: " + proxyUser);

		log.println (this, 7,
			"Proxy host for LPS and Client is: " + proxySvrCliHost);
		log.println (this, 7,
			"Proxy port for LPS and client is: " + proxySvrCliPort);
	}


	/**
	 * Downloads the patch database, appending ".zip" to the name when
	 * it is missing.
	 *
	 * @param 	dbName	the patchdb name
	 *
	 * @return	a file instance of the patchdb.
	 *
	 * @exception 	DownloadPatchDBException	when the downloading is
	 * unsuccessful
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadPatchDB(final String dbName)
	    throws DownloadPatchDBException, NotSupportedException,
		PatchProException {

		// ".zip" is appended unless the name already ends with it. "db" becomes "db.zip" and
		// "db.zip" stays unchanged. For "db.zip.old", lastIndexOf finds ".zip" at index 2, but the
		// substring ".zip.old" is not ".zip", so the result is "db.zip.old.zip".
		String zipExtension = ".zip";
		int zipExtnIndex = -1;

		String localBuffer = dbName;
		zipExtnIndex = localBuffer.lastIndexOf(zipExtension);
		if ((zipExtnIndex == -1) || (!zipExtension.equals(
				localBuffer.substring(zipExtnIndex))))
		    localBuffer += zipExtension;

	        // Delegates to downloadDatabaseFile, so the file lands in the "Database" cache
	        // namespace, not the lowercase "database" one that downloadOldPatchDB uses.
	        return downloadDatabaseFile(localBuffer);
	}

	/**
	 * Downloads the patch database into the "database" cache,
	 * defaulting the name to "patchprodb".
	 *
	 * @param 	dbName	the patchdb name
	 *
	 * @return	a file instance of the patchdb.
	 *
	 * @exception 	DownloadPatchDBException	when the downloading is
	 * unsuccessful
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadOldPatchDB(final String dbName)
	    throws DownloadPatchDBException, NotSupportedException,
		PatchProException {

		String basename = null;
                // A null or empty name falls back to "patchprodb".
                if( (dbName == null) || dbName.equals("") ) {
                  basename = "patchprodb";
                }
                else {
                  basename = dbName;
                }

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadOldPatchDB: ARG databaseName is "
                                      +  basename);
                }

                // The lowercase "database" namespace matches no branch in getCacheDirectory or
                // getCacheFile. On a client the file therefore sits directly in the cache root; on
                // a patch server it goes under Misc.
                File downloadFile = getCacheFile(basename, "database");

                String databaseFileTypeCode = "database";

		// The namespace "database" forms the server path "database/<name>", and the property key
		// "database" selects the cache-age settings. When useCache is false nothing is fetched,
		// and the returned File may not exist.
		downloadFile(basename, downloadFile, "database",
                             databaseFileTypeCode);
                if( debug ) {
                  System.out.println("... ... ... Download of database file should be successful");
                }
		return downloadFile;
	}

	/**
	 * Downloads a category file
	 *
	 * @param	categoryName the name of the category file to be downloaded
	 *
	 * @return	a <code>File</code> instance of the category file
	 *            created by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadCategoryFile(String categoryName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                localVariable = categoryName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadCategoryFile: ARG categoryName is "
                                     +  localVariable);
                }

                // The "category" namespace gives the folder <cache root>/category, and its cache
                // name encodes serverURL + "/category/" + name + tail.
                File downloadFile = getCacheFile(localVariable, "category");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached category file is : " +  downloadFile.getAbsolutePath());
                }

                String categoryFileTypeCode = "category";

		// The same string is both the server path prefix ("category/<name>") and the cache-age
		// property key; the returned File is unchanged whether or not a download ran.
		downloadFile(localVariable, downloadFile, "category",
                             categoryFileTypeCode);

                if( debug ) {
                  System.out.println("... ... ... Download of category file should be successful");
                }
		return downloadFile;
	}

	/**
	 * Downloads a collection file
	 *
	 * @param	collectionName the name of the collection file
	 *                      to be downloaded
	 *
	 * @return	a <code>File</code> instance of the collection file
	 *              created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadCollectionFile(String collectionName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                localVariable = collectionName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadCollectionFile: ARG collectionName is "
                                     +  localVariable);
                }

                // The "collection" namespace gets its own folder and a "/collection/" segment
                // inside the encoded cache name, as categories do.
                File downloadFile = getCacheFile(localVariable, "collection");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached collection file is : " +  downloadFile.getAbsolutePath());
                }

                String collectionFileTypeCode = "collection";

		// The server path is "collection/<name>", and the ages come from the "collection" keys;
		// nothing is fetched when useCache is false.
		downloadFile(localVariable, downloadFile, "collection",
                             collectionFileTypeCode);

                if( debug ) {
                  System.out.println("... ... ... Download of collection file should be successful");
                }
		return downloadFile;
	}

	/**
	 * Downloads a Xml file
	 *
	 * @param	xmlName the name of the Xml file
	 *                      to be downloaded
	 *
	 * @return	a <code>File</code> instance of the xml file
	 *              created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadXmlFile(String xmlName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                localVariable = xmlName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadXmlFile: ARG xmlName is "
                                     +  localVariable);
                }

                // The "xml" namespace has its own folder, but getCacheFile has no xml branch, so
                // the encoded name is just serverURL + "/" + name + tail.
                File downloadFile = getCacheFile(localVariable, "xml");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached xml file is : " +  downloadFile.getAbsolutePath());
                }

                String xmlFileTypeCode = "xml";

		// Fetches "xml/<name>" using the "xml" cache-age properties.
		downloadFile(localVariable, downloadFile, "xml",
                             xmlFileTypeCode);

                if( debug ) {
                  System.out.println("... ... ... Download of xml file should be successful");
                }
		return downloadFile;
	}

	/**
	 * Downloads an EIS manifest
	 *
	 * @param	manifestName the name of the EIS manifest
	 *                      to be downloaded
	 *
	 * @return	a <code>File</code> instance of the manifest file
	 *              created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadEISManifestFile(String manifestName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                String baseline_dir = "";
                String conf_dir = "";
                localVariable = manifestName;

                // BEGIN is printed here, but END is printed only by the two failure handlers
                // below; a successful run emits no END tag.
                printTaggedMessage("STATUS DOWNLOAD_EISMANIFEST BEGIN", null, null, null);

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadEISManifestFile: ARG manifestName is "
                                     +  localVariable);
                }

                try {

                  // The cache folder is <cache root>/manifest, and the name encodes serverURL +
                  // "/" + name + tail.
                  File downloadFile = getCacheFile(localVariable, "manifest");

                  if( debug ) {
                    System.out.println("... ... ...  Path to cached manifest file is : " +  downloadFile.getAbsolutePath());
                  }

                  // Download specified file
                  String ManifestFileTypeCode = "eis";

                  // The namespace "eis" and key "manifest" give the server path
                  // "eis/<name>/manifest", because downloadFile appends "/manifest" for this key;
                  // the ages come from the manifest properties.
                  downloadFile(localVariable, downloadFile, ManifestFileTypeCode,
                               "manifest");

                  // With patchpro.baseline.directory unset, conf_dir becomes "/m1/conf" for
                  // manifest "m1"; with "/opt/b" it becomes "/opt/b/m1/conf".
                  baseline_dir = properties.getProperty("patchpro.baseline.directory", "");

                  conf_dir = baseline_dir + File.separator + localVariable + File.separator + "conf";

                  File outdir = new File(conf_dir);
                  // The mkdirs result is not checked; an unusable directory shows up as an
                  // extraction failure instead.
                  outdir.mkdirs();

                  SunOSTarFileHandler tarfilehandler = new SunOSTarFileHandler();

                  // Unpacks the cached archive from its own folder into conf_dir; the bundle
                  // method below makes the same call with false as the last argument.
                  tarfilehandler.extract(
                                  downloadFile.getParent(),
                                  conf_dir,
                                  downloadFile.getName(),
                                  true);

                  if( debug ) {
                    System.out.println("... ... ... Download of manifest file should be successful");
                  }

                  return downloadFile;

                } catch (TarFileHandlerFailedException e) {
                    // Tar failures are reported with status DOWNLOAD_EISMANIFEST.1 and rethrown as
                    // DownloadDocumentFileException carrying the handler's message.
                    printTaggedMessage("STATUS DOWNLOAD_EISMANIFEST END",
                        "DOWNLOAD_EISMANIFEST.1", "\"" +
                        msgcat.getMessage("tagstatusmsg.DOWNLOAD_EISMANIFEST_CODE_TARFAIL",
                        "Extraction of tar archive for manifest {0} was not succesful.") + "\"",
                        " \"" + localVariable + "\"");

                    log.println( this, 3, "extractPatch caught TarFileHandlerFailedException: "
                                 + e.toString() );
                    throw new DownloadDocumentFileException(e.getMessage());
                } catch (Exception e) {
                    // Any other exception, including PatchProException from downloadFile and
                    // ConfigException from getCacheFile, is reported as DOWNLOAD_EISMANIFEST.255,
                    // so callers only ever see DownloadDocumentFileException from this method.
                    printTaggedMessage("STATUS DOWNLOAD_EISMANIFEST END",
                        "DOWNLOAD_EISMANIFEST.255", "\"" +
                        msgcat.getMessage("tagstatusmsg.DOWNLOAD_EISMANIFEST_CODE_GENERIC_ERROR",
                        "Request to download manifest {0} was not successful. Error was {1}") + "\"",
                        " \"" + localVariable + "\" \"" +
                        e.getMessage() + "\"");
                    throw new DownloadDocumentFileException(e.getMessage());
                }
	}

	/**
	 * Downloads an EIS bundle and then the patches it lists.
	 *
	 * @param	bundleName the name of the EIS bundle
	 *                      to be downloaded
	 *
	 * @return	a <code>File</code> instance of the bundle file
	 *              created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadEISBundleFile(String bundleName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                String baseline_dir = "";
                String conf_dir = "";
                localVariable = bundleName;

                // Collects one IPatch per ID listed in the extracted etc/patch.list; this list is
                // what downloadPatches fetches at the end.
                PatchListImpl patchList = new PatchListImpl();
                Vector patches = null;
                int i = 0;
                File downloadFile;
                String downloadDir;

                try {

                  printTaggedMessage("STATUS DOWNLOAD_EISBUNDLE BEGIN", null, null, null);

                  if( debug ) {
                    System.out.println("... UnifiedServerPatchServiceProvider.downloadEISBundleFile: ARG bundleName is "
                                     +  localVariable);
                  }

                  // Bundle archives share the "eis" cache folder with manifests' server namespace,
                  // but use their own per-bundle cache name.
                  downloadFile = getCacheFile(localVariable, "eis");

                  if( debug ) {
                    System.out.println("... ... ...  Path to cached bundle file is : " +  downloadFile.getAbsolutePath());
                  }

                  // Download specified file
                  String BundleFileTypeCode = "eis";

                  // The name "default" fetches the bare "eis/" path and skips extraction.
                  // patchList then stays empty, so the later downloadPatches call only dispatches
                  // a done event.
                  if (localVariable.equals("default")) {
                      downloadFile(
                              "",
                              downloadFile,
                              BundleFileTypeCode,
                              "eis");
                  }
                  else {
                      downloadFile(
                              localVariable,
                              downloadFile,
                              BundleFileTypeCode,
                              "eis");

                      if( debug ) {
                        System.out.println("... ... ... Download of bundle file should be successful");
                      }

                      baseline_dir = properties.getProperty(
                                                "patchpro.baseline.directory",
                                                "");

                      // Unlike manifests, bundles extract into <baseline>/<name>, with no "conf"
                      // level.
                      conf_dir = baseline_dir + File.separator + localVariable;

                      File outdir = new File(conf_dir);
                      outdir.mkdirs();

                      SunOSTarFileHandler tarfilehandler = new SunOSTarFileHandler();

                      tarfilehandler.extract(
                                      downloadFile.getParent(),
                                      conf_dir,
                                      downloadFile.getName(),
                                      false);

                      // fileToVectorOfStrings returns an empty vector when patch.list is absent or
                      // empty, which yields no patches and no error.
                      patches = fileToVectorOfStrings(conf_dir + File.separator + "etc" + File.separator +
                                                      "patch.list");

                      for (i=0; i < patches.size(); i++) {
                          // Any exception raised while building an ID or patch lands in the
                          // generic handler below and is reported as DOWNLOAD_EISBUNDLE.255.
                          PatchID patchID = new PatchID((String)patches.elementAt(i));

                          IPatch p = new IPatch(new PatchImpl(patchID));
                          patchList.addIPatch(p);
                      }
                  }

                  // The directory is chosen the same way as in getDownloadedPatchBundlesInfo:
                  // <patchsvr.cache.location>/Patches on a server, patchpro.download.directory on
                  // a client.
                  if(isPatchServer) {
                      downloadDir = properties.getProperty("patchsvr.cache.location")
                                    + File.separator + "Patches";
                  } else {
                      downloadDir = properties.getProperty("patchpro.download.directory");
                  }

                } catch (TarFileHandlerFailedException e) {
                    // Tar failures get status DOWNLOAD_EISBUNDLE.1; the handler is identical in
                    // shape to the manifest one.
                    printTaggedMessage("STATUS DOWNLOAD_EISBUNDLE END",
                        "DOWNLOAD_EISBUNDLE.1", "\"" +
                        msgcat.getMessage("tagstatusmsg.DOWNLOAD_EISBUNDLE_CODE_TARFAIL",
                        "Extraction of tar archive for bundle {0} was not succesful.") + "\"",
                        " \"" + localVariable + "\"");

                    log.println( this, 3, "extractPatch caught TarFileHandlerFailedException: "
                                 + e.toString() );
                    throw new DownloadDocumentFileException(e.getMessage());
                } catch (Exception e) {
                    printTaggedMessage("STATUS DOWNLOAD_EISBUNDLE END",
                        "DOWNLOAD_EISBUNDLE.255", "\"" +
                        msgcat.getMessage("tagstatusmsg.DOWNLOAD_EISBUNDLE_CODE_GENERIC_ERROR",
                        "Request to download bundle {0} was not successful. Error was {1}") + "\"",
                        " \"" + localVariable + "\" \"" +
                        e.getMessage() + "\"");
                    throw new DownloadDocumentFileException(e.getMessage());
                }
                // Success is reported once the bundle is extracted, before any listed patch is
                // downloaded, so a later patch failure does not change this status.
                printTaggedMessage("STATUS DOWNLOAD_EISBUNDLE END",
                    "DOWNLOAD_EISBUNDLE.0", "\"" +
                    msgcat.getMessage("tagstatusmsg.DOWNLOAD_EISBUNDLE_CODE_SUCCESS",
                    "Request to download bundle {0} was successful.") + "\"", " \"" + localVariable + "\"");

                // The three-argument form keeps updateSessionData as it is (normally true), so
                // records and the summary file go into a fresh SessionData that is then discarded.
                // That call also replaces this.properties with the session's properties.
                // DownloadPatchException and NotSupportedException are caught without action, so
                // the bundle file is returned anyway, while PatchProException still propagates.
                try {
                    // Fetch the patches listed by the bundle.
                    downloadPatches (patchList, downloadDir, new SessionData());
                } catch (DownloadPatchException dpe) {
                } catch (NotSupportedException nse) {
                }

                return downloadFile;
	}

	/**
	 * Downloads a TLP Metadata file
	 *
	 * @param	metadataName the name of the TLP Metadata file
	 *                      to be downloaded
	 *
	 * @return	a <code>File</code> instance of the TLP metadata file
	 *              created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadTLPMetadataFile(String metadataName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                localVariable = metadataName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadTLPMetadataFile: ARG metadataName is "
                                     +  localVariable);
                }

                // TLP metadata uses the "tlp" folder, and its cache name has no namespace segment.
                File downloadFile = getCacheFile(localVariable, "tlp");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached metadata file is : " +  downloadFile.getAbsolutePath());
                }

                String metadataFileTypeCode = "tlp";

		// Fetches "tlp/<name>" with the "tlp" cache-age properties; extraction below runs whether
		// or not a download occurred.
		downloadFile(localVariable, downloadFile, "tlp",
                             metadataFileTypeCode);

                // The directory property has no default here, so it must be configured for
                // extraction to have a target.
                String metadataDirLoc = properties.getProperty(
                                                   "patchpro.metadata.directory" );

                try {

                  SunOSTarFileHandler tarfilehandler = new SunOSTarFileHandler();

                  // Tar failures become DownloadDocumentFileException with the original exception
                  // kept as its cause; other exceptions propagate unwrapped.
                  tarfilehandler.extract(
                                  downloadFile.getParent(),
                                  metadataDirLoc,
                                  downloadFile.getName(),
                                  true);

                } catch (TarFileHandlerFailedException e) {
                    DownloadDocumentFileException de = new DownloadDocumentFileException(e.getMessage());
                    de.initCause(e);
                    throw de;
                } 
		return downloadFile;
	}

	/**
	 * Downloads a withdrawn metadata file
	 *
	 * @param	metadataName the name of the withdrawn metadata file
	 *                to be downloaded
	 *
	 * @return	a <code>File</code> instance of the withdrawn metadata
	 *              file	created or downloaded by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadWithdrawnMetadataFile(String metadataName)
	    throws DownloadDocumentFileException,
		NotSupportedException, PatchProException {

                String localVariable = "";
                localVariable = metadataName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadWithdrawnMetadataFile:ARG metadataName is "
                                     +  localVariable);
                }

                // The "withdrawn" namespace gets its own folder; the cache name carries no
                // namespace segment.
                File downloadFile = getCacheFile(localVariable, "withdrawn");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached metadata file is : " +  downloadFile.getAbsolutePath());
                }

                String metadataFileTypeCode = "withdrawn";

		// The server path is "withdrawn/<name>", and the ages come from the "withdrawn" keys.
		downloadFile(localVariable, downloadFile, "withdrawn",
                             metadataFileTypeCode);

                try {

                  SunOSZipFileHandler zipfilehandler = new SunOSZipFileHandler();

                  // The archive is unpacked into the same folder that holds it, so the extracted
                  // files sit beside the cached zip.
                  zipfilehandler.extract(downloadFile.getParent(), downloadFile.getParent(), downloadFile.getName());

                } catch (ZipFileHandlerFailedException e) {
                    DownloadDocumentFileException de = new DownloadDocumentFileException(e.getMessage());
                    de.initCause(e);
                    throw de;
                } 
		return downloadFile;
	}

	/**
	 * Downloads a Database file
	 *
	 * @param	databaseName the name of the Database file to be downloaded
	 *
	 * @return	a <code>File</code> instance of the Database file
	 *            created by the method.
	 *
	 * @exception	DownloadDocumentFileException
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 */
	public File downloadDatabaseFile(String databaseName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";
                localVariable = databaseName;

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadDatabaseFile: ARG databaseName is "
                                     +  localVariable);
                }

                // The capitalized "Database" matches dedicated branches in both getCacheFile and
                // getCacheDirectory, giving <cache root>/Database plus a "/Database/" segment in
                // the encoded name.
                File downloadFile = getCacheFile(localVariable, "Database");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached collection file is : " +  downloadFile.getAbsolutePath());
                }

                String databaseFileTypeCode = "database";

		// The lowercase namespace forms the server path "database/<name>", while the key
		// "Database" selects properties such as patchpro.cache.old.age.days.Database.
		downloadFile(localVariable, downloadFile, databaseFileTypeCode,
                             "Database");

                if( debug ) {
                  System.out.println("... ... ... Download of Database file should be successful");
                }
		return downloadFile;
	}

        /**
         * These getters compute where a download would be cached without fetching anything.
         * "detectors" has no dedicated folder branch, so it resolves to the cache root on a client
         * or Misc on a patch server.
         */
        public File getDetectorCacheFile(String detectorsName) throws
                                     ConfigException {
          	return getCacheFile(detectorsName, "detectors");
        }

        /**
         * The readme namespace maps to a "ReadMe" folder and inserts "/ReadMe/" into the encoded
         * name, matching downloadReadMeFile.
         */
        public File getReadMeCacheFile(String readMeName) throws
                                     ConfigException {
          	return getCacheFile(readMeName, "readme");
        }

        public File getTLPMetadataCacheFile(String metadataName) throws
                                     ConfigException {
          	return getCacheFile(metadataName, "tlp");
        }

        public File getEISManifestCacheFile(String manifestName) throws
                                     ConfigException {
          	return getCacheFile(manifestName, "manifest");
        }

        /**
         * Same folder and name as downloadEISBundleFile, so callers can find a bundle archive
         * without downloading it again.
         */
        public File getEISBundleCacheFile(String bundleName) throws
                                     ConfigException {
          	return getCacheFile(bundleName, "eis");
        }

        public File getCollectionCacheFile(String collectionName) throws
                                     ConfigException {
          	return getCacheFile(collectionName, "collection");
        }

        public File getXmlCacheFile(String xmlName) throws
                                     ConfigException {
          	return getCacheFile(xmlName, "xml");
        }

        public File getCategoryCacheFile(String categoryName) throws
                                     ConfigException {
          	return getCacheFile(categoryName, "category");
        }

	/**
	 * Downloads the realization detectors JAR file from the Patch Service.
	 *
         * @param	localDetectorsFileName the name of the detectors Jar file
	 *                to be downloaded
	 *
	 * @return	a <code>File</code> instance of the JAR file created by the
	 * 	method.
	 *
	 * @exception	DownloadRealizationException
	 * @exception	NotSupportedException	unsupported operation
	 * @exception	PatchProException	a problem was encountered.
	 */
	 
	public File downloadRealizationDetectors(String localDetectorsFileName)
	throws DownloadRealizationException, NotSupportedException, 
	PatchProException {
                
		File downloadFile = null;
                String localBuffer = localDetectorsFileName;

                // A null or empty name falls back to "pprodetectors".
                if ( (localDetectorsFileName == null ) || (localDetectorsFileName.equals("")) ) {
                  localBuffer = "pprodetectors";
                }

                // The cache file is resolved before ".jar" is added. For the default name, the
                // cache name encodes serverURL + "/pprodetectors" while the server path is
                // "detector/pprodetectors.jar".
                downloadFile = getDetectorCacheFile(localBuffer);

		// lastIndexOf finds ".jar" anywhere in the name, so "x.jar.bak" is left unchanged; only
		// names with no ".jar" at all gain the suffix.
		if(localBuffer.lastIndexOf(".jar") == -1)
                   localBuffer = localBuffer + ".jar";

                String detectorsFileTypeCode = "detector";

		// Download specified file 
		downloadFile(localBuffer, downloadFile,
				detectorsFileTypeCode,
				"detectors");

                  return downloadFile;
	}

        /**
         * Resets the counters and the percentage before a batch; getProgress returns null until
         * this has run once.
         */
        private void initProgress(int total) {
            totalIncrements = total;
            increments = 0;
            percentProgress = new Percentage(0);
        }

        /**
         * Once increments reach totalIncrements, every later call returns without dispatching
         * anything. With a total of 0 the first check returns immediately, so the division below
         * never sees a zero total.
         */
        private void incrementProgress(int increment, String message) {
            if (increments >= totalIncrements) {
                return;
            }
            increments += increment;
                if (increments > totalIncrements)
                    increments = totalIncrements;
                // The float ratio is truncated to an int: with a total of 3, one increment gives
                // 33 and two give 66.
                int p = (int)(((float)increments / totalIncrements) * 100.0);
                try {
                    // A NumberFormatException from Percentage is ignored, and the progress event
                    // is still dispatched with the message.
                    percentProgress.setPercentage(p);
                } catch (NumberFormatException ne) {
                }
                dispatchProgressEvent(message);
        }


        private File getCacheFile(String filename, String namespace)
            throws ConfigException {
          // The optional suffix comes from patchpro.cache.<namespace>.tail, e.g.
          // patchpro.cache.xml.tail.
          String tail = properties.getProperty("patchpro.cache." + namespace + ".tail", "");
          if (tail == null) {
                tail = "";
          }
	  // A relative cache location such as "cache" fails here with ConfigException, so no file is
	  // ever resolved against the process working directory.
	  File cacheDir = getCacheDirectory(isPatchServer, namespace);
          if (!cacheDir.isAbsolute()) {
              throw new ConfigException(cacheDir + " is not an absolute path");
          }
          File cacheFile;

          if (namespace.compareTo("readme") == 0) {
            cacheFile = new File(cacheDir, URLEncoder.encode( serverURL +
	    		"/" + "ReadMe" + "/" + filename + tail));
          }
            else if (namespace.compareTo("collection") == 0) {
            cacheFile = new File(cacheDir, URLEncoder.encode( serverURL +
	    		"/" + "collection" + "/" + filename + tail));
          }
            else if (namespace.compareTo("category") == 0) {
            cacheFile = new File(cacheDir, URLEncoder.encode( serverURL +
	    		"/" + "category" + "/" + filename + tail));
          }

            else if (namespace.compareTo("Database") == 0) {
            cacheFile = new File(cacheDir, URLEncoder.encode( serverURL +
	    		"/" + "Database" + "/" + filename + tail));
          }

          else {
            // Every other namespace encodes just serverURL + "/" + name + tail; the namespace
            // itself shows only in the folder chosen by getCacheDirectory.
            cacheFile = new File(cacheDir, URLEncoder.encode(
				serverURL + "/" + filename + tail));
          }
		log.println (this, 7, "cacheFile is: " + cacheFile);

          return cacheFile;
        }

        private File getCacheDirectory(boolean isPatchServer, String namespace) {
          File cacheLocation = null;
	  String currentDir = "";
	  String fileSeparator = File.separator;

          // The parameter shadows the field of the same name. Callers pass the field, so the root
          // is patchsvr.cache.location on a server and patchpro.cache.directory on a client, each
          // with a fallback under /var/sadm/spool.
          if (isPatchServer) {
              cacheLocation =
              new File(properties.getProperty(
                      "patchsvr.cache.location",
                      fileSeparator + "var" +
                      fileSeparator + "sadm" +
                      fileSeparator + "spool" +
                      fileSeparator + "patchsvr"));
          }
          else {
              cacheLocation =
              new File(properties.getProperty(
                      "patchpro.cache.directory",
                      fileSeparator + "var" +
                      fileSeparator + "sadm" +
                      fileSeparator + "spool" +
                      fileSeparator + "cache"));
          }

          // The separator is appended before the namespace is known, so an unmatched namespace on
          // a client returns the root itself, e.g. "/var/sadm/spool/cache/".
          currentDir = cacheLocation.getPath() + fileSeparator;

          if (namespace.compareTo("readme") == 0) {
            currentDir += "ReadMe";
          } else if (namespace.compareTo("collection") == 0) {
            currentDir += "collection";
          } else if (namespace.compareTo("tlp") == 0) {
            currentDir += "tlp";
          } else if (namespace.compareTo("eis") == 0) {
            currentDir += "eis";
          } else if (namespace.compareTo("manifest") == 0) {
            currentDir += "manifest";
	  } else if (namespace.compareTo("category") == 0) {
            currentDir += "category";
	  } else if (namespace.compareTo("Database") == 0) {
            currentDir += "Database";
          } else if (namespace.compareTo("withdrawn") == 0) {
            currentDir += "withdrawn";
          } else if (namespace.compareTo(entitlement_name) == 0) {
            currentDir += entitlement_name;
          } else if (namespace.compareTo("xml") == 0) {
            currentDir += "xml";
          } else if (isPatchServer){
            currentDir += "Misc";
          }

          return new File(currentDir);
        }

        /**
         * Two separate strings drive this method: namespace builds the server path, and
         * propertyKey selects the cache-age properties. Callers pass them in either order, and
         * they are sometimes equal.
         */
        private void downloadFile(String filename, File localFile,
		String namespace, String propertyKey)
		throws PatchProException {

          // The local file's parent directories are created before anything else, even when
          // useCache is false and no download follows.
          int cache_old_age_in_days;
          int cache_dead_age_in_days;
          boolean create_directory = false;

	  ( localFile.getParentFile() ).mkdirs();
          if( debug ) {
            System.out.println("... UnifiedServerPatchServiceProvider.downloadFile arguments");
            System.out.println("... \tidentifier : " + filename);
            System.out.println("... \tpath to cache file  : " +  localFile.getAbsolutePath());
            System.out.println("...     namespace : " + namespace);
            System.out.println("...     propKey : " + propertyKey);
          }
          // Everything that touches the network happens inside this branch, so with useCache false
          // the cache file is returned as whatever already exists on disk.
          if (useCache) {
            if (debug) {
              System.out.println("... ... ... useCache is true. Thus, proceed to download");
            }
            if (isPatchServer) {
              // Patch servers read patchsvr.<key>.cache.old.age and .dead.age, defaulting to 2
              // days. A non-numeric value makes parseInt throw NumberFormatException, which
              // propagates unchecked.
              cache_old_age_in_days = Integer.parseInt(properties.getProperty("patchsvr." +
			propertyKey + ".cache.old.age", "2"));
              cache_dead_age_in_days = Integer.parseInt(properties.getProperty("patchsvr." +
			propertyKey + ".cache.dead.age", "2"));

              if (debug ) {
                System.out.println("... ... ... is a PatchServer : " + cache_old_age_in_days + 
                                 ","+cache_dead_age_in_days);
              }
            }
            else {
              // Clients read patchpro.cache.old.age.days.<key> and
              // patchpro.cache.dead.age.days.<key>, both defaulting to 2 days.
              cache_old_age_in_days = Integer.parseInt(
			properties.getProperty("patchpro.cache.old.age.days." + propertyKey, "2"));
              cache_dead_age_in_days = Integer.parseInt(
			properties.getProperty("patchpro.cache.dead.age.days." + propertyKey, "2"));
              if( debug ) {
                System.out.println("... ... ... is not a PatchServer : " + cache_old_age_in_days + 
                                 ","+cache_dead_age_in_days);
              }
            }

            // The entitlement file may be cached for at most 14 days.
            if( propertyKey.equals("entitlement") == true ) {
                   // An old age of 30 becomes 14 while 7 stays 7; the dead age is capped the same
                   // way.
                   if( cache_old_age_in_days > 14 ) {
                      cache_old_age_in_days = 14;
                   };
                   if( cache_dead_age_in_days > 14 ) {
                      cache_dead_age_in_days = 14;
                   };
                   if( debug ) {
                      System.out.println("oldAge and deadAge are now:  " + cache_old_age_in_days +
                                               "," + cache_dead_age_in_days);
                   };
            }

            // Namespace "category" with name "c1" gives "category/c1"; key "manifest" with
            // namespace "eis" and name "m1" gives "eis/m1/manifest".
            String filePath = namespace + "/" + filename;
            if (propertyKey.equals("manifest")) {
            	filePath += "/manifest";
            }

	    if( debug ) {
		     System.out.println("... ... ... HTTP GET method file path String : " + filePath );
	    }
	    log.println (this, 7, "HTTP GET method file path String: " + filePath);

	    // The source location is accessed without credentials.
	    boolean authRequired = false;
            // Metadata downloads never pass the account or proxy credentials; any proxy
            // authentication comes only from the process-wide Authenticator.
            String user = "";
            String password = "";

            CachingDownloader downloader;
            try {
              // The day counts are converted by CachingDownloader.days, and create_directory stays
              // false because the parent folders were already made above.
              downloader = new CachingDownloader( filename,
                                                  serverURL,
                                                  filePath,
                                                  authRequired,
                                                  user,
                                                  password,
                                                  localFile,
                                                  CachingDownloader.days(cache_old_age_in_days),
                                                  CachingDownloader.days(cache_dead_age_in_days),
                                                  create_directory );
            }
            catch (FileNotFoundException fne) {
              // A FileNotFoundException from construction is rewrapped with a message naming the
              // file and the server.
              log.printStackTrace(this, 3, fne);
              FileNotFoundException fe = new FileNotFoundException(filename + ": not found at " + serverURL);
              throw new PatchProException( fe );
            }
            catch (IOException ie) {
              log.println(this, 3, "UnifiedServerPatchServiceProvider.downloadFile: Unable to" +
                                               " create cache downloader.");
              log.printStackTrace(this, 3, ie);
              throw new PatchProException(ie);
            }

            try {
              if (debug) {
                System.out.println("... ... ... Calling downloader.getValidCache");
              }
              downloader.getValidCache();
              if (debug) {
                System.out.println("... ... ... Returning from downloader.getValidCache");
              }
            } catch (IOException ioe) {
              // An IOException from getValidCache is logged with the target path and rethrown as
              // PatchProException.
              log.println(this, 3, "UnifiedServerPatchServiceProvider.downloadFile: Unable to" +
                                               " download to " + localFile.getPath() + ".");
              throw new PatchProException(ioe);
            }
          }
          else {
              if (debug) {
                System.out.println("... ... ... useCache is false. Download not necessary.");
              }
          }
        }



        /**
         * The file is always named after the configured entitlement name plus a role suffix; the
         * argument only changes the server path "entitlement/<name>".
         */
        public File downloadEntitlementFile(String entitlementName)
            throws DownloadEntitlementFileException, NotSupportedException,
                   PatchProException {
	
	  File localFile = null;
		
	  // A null name becomes "", so the server path is just "entitlement/".
	  if( entitlementName == null ) {
		entitlementName = "";
	  } 

          localFile = getEntitlementCacheFile(entitlementName);
                
	  // The key "entitlement" triggers the 14-day cap in downloadFile, while the cache folder
	  // comes from entitlement_name.
	  downloadFile(entitlementName, localFile, "entitlement",
		"entitlement");

	  return localFile;
	}

        public File getEntitlementCacheFile(String entitlementName)
            throws ConfigException {
            // A patch server caches "<entitlement_name>_lps" and a client
            // "<entitlement_name>_client", both under the entitlement_name namespace; the argument
            // is not used.
            if (isPatchServer) {
		return getCacheFile(entitlement_name + "_lps", 
			entitlement_name);
	    }
            return getCacheFile(entitlement_name + "_client", entitlement_name);
        }

	/**
	 * Downloads the given patches into the download directory when the
	 * cache is used, then reports which of them are present there.
	 *
         * @param globalList a <code>PatchList</code> instance of globally known
	 * 			patches to be downloaded
	 *
	 * @return an array of PatchBundleInfo objects, one for each patch in the
	 * 	list; the size is -1 when the bundle is not present.
	 * @exception	PatchProException
	 */
	public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList globalList)
		throws PatchProException {

		  Vector bundleInfos = null;
		  String downloadDir = null;
		  Patch p = null;
		  String pString = null;
		  PatchBundleInfo[] arrayofInfo;
		  long fileSize = 0L;
		  int listSize;

		  // The download directory is chosen exactly as in downloadEISBundleFile, so both methods
		  // look in the same place.
		  if(isPatchServer) {
		     downloadDir = properties.getProperty("patchsvr.cache.location")
					+ File.separator + "Patches";
		  } else {
		     downloadDir = properties.getProperty("patchpro.download.directory");
		  }

		  // The two-argument downloadPatches turns session updates off, so this pre-fetch writes
		  // no summary file. Its DownloadPatchException and NotSupportedException are caught
		  // without action, and the report below reflects whatever is on disk.
		  if (useCache) {
		     try {
		     // Pre-fetch the downloaded patches
		     	downloadPatches (globalList, downloadDir);
		     } catch (DownloadPatchException dpe) {
		     } catch (NotSupportedException nse) {
		     }
		  }
		  listSize = globalList.size();
		  arrayofInfo = new PatchBundleInfo[listSize];
		  bundleInfos = new Vector(arrayofInfo.length);
		  // A patch whose lookup throws NoSuchPatchException is logged and skipped, so the
		  // returned array can be shorter than the list.
		  for (int ii = 0; ii < globalList.size(); ii++) {
		     try {
			p = globalList.getPatchAt(ii);
		     } catch (NoSuchPatchException e) {
			log.printStackTrace( this, 2, e);			
			continue;
		     }
		     pString = p.getPatchID().getPatchID();
		     // patchExists returns File.length, which is 0 for a missing file. A 2048-byte
		     // "111111-01.zip" is reported with size 2048; a missing or empty one is reported with
		     // -1.
		     fileSize = patchExists(downloadDir, pString);
		     if (fileSize > 0)
			bundleInfos.addElement (new PatchBundleInfo(pString, pString +
					".zip", fileSize));
		     else
			bundleInfos.addElement (new PatchBundleInfo(pString, pString +
					".zip", -1));
		   }
		   // Copies the Vector into a correctly typed array; its length is the number of entries
		   // actually added.
		   Object[] ar = bundleInfos.toArray();
		   arrayofInfo = new PatchBundleInfo[ar.length];
		   for (int i = 0; i < ar.length; i++)
			arrayofInfo[i] = (PatchBundleInfo) ar[i];
		   return arrayofInfo;

	}

	/**
	 * @return The destination path to patches.
	 */
	public Object getDownloadDestination() {
		// Returns the same String as getPatchBundlePrefix, typed as Object to satisfy the
		// interface.
		return getPatchBundlePrefix();
	}

	/**
	 * Any outcome other than a 200 response, including an I/O failure, is treated as revoked.
	 */
	public boolean isCertificateRevoked(final String certSerialNumber)
	throws NotSupportedException {
		URLConnection downloadConnection = null;
		HttpURLConnection hc = null;
		int httpStatusCode = -1;
		String httpStatusString = "";

		try {
			// Relies on serverURL's path ending in "/", which the constructor guarantees for
			// http(s). "/p/" plus serial 12345 gives the path "/p/crl/12345".
			String filePath = serverURL.getFile();
			URL url = new URL(
				serverURL.getProtocol(),
				serverURL.getHost(),
				serverURL.getPort(),
				filePath+ "crl" + "/" + certSerialNumber);
			log.println (this, 7, "HTTP GET method request" +
				" file path for CRL verification: " +
				filePath + "crl" + "/" + certSerialNumber);
			if(debug) System.out.println( "HTTP GET method request" +
				" file path for CRL verification: " + filePath + "crl" + "/" + certSerialNumber );
			downloadConnection = url.openConnection();

                  	// HTTPS connections use the project's socket factory, as in connectingServer.
                  	if(downloadConnection instanceof HttpsURLConnection) {
                    		(( HttpsURLConnection) downloadConnection).setSSLSocketFactory(new CustomSSLSocketFactory());
                  	}
			downloadConnection.setDoOutput(true);

			// The response is read through HttpURLConnection, so a serverURL of another scheme
			// does not reach the status check.
			hc = (HttpURLConnection) downloadConnection;
			httpStatusCode = -1;
			try {
				// If reading the status fails, the code stays -1 and falls to the default branch,
				// so the certificate counts as revoked.
				httpStatusCode = hc.getResponseCode();
			} catch (IOException ie) {
				log.printStackTrace(this, 2, ie);
			}

                        // Anything but 200 means the certificate is listed as revoked.
                        switch (httpStatusCode) {
			// Only HTTP 200 clears the certificate; 404, 500 or -1 all return true after logging
			// the mapped message.
			case HttpURLConnection.HTTP_OK:
				return false;
			default:
				httpStatusString = httpResponseCode2Str(httpStatusCode);
				log.println(this, 2, httpStatusString);
				log.println( this, 7, "HTTP GET method" +
                                " response code for CRL verification: " + httpStatusCode);
		        	if(debug) System.out.println( "HTTP GET method" +
                                " response code for CRL verification: " + httpStatusCode);
				return true;
			}
		} catch (IOException ie) {
			// An I/O failure building or opening the request also counts as revoked.
			log.printStackTrace(this, 2, ie);
			return true;
		}
	}


	/**
	 * Session updates are off during the call, and null is passed as the SessionData, so nothing
	 * writes to a session. finally always restores true, not the previous value, so nesting this
	 * call inside another download leaves the flag on.
	 */
	public void downloadPatches(final PatchList patchList, final Object destination)
		throws DownloadPatchException, NotSupportedException,
			PatchProException{

		updateSessionData = false;
		try {
			downloadPatches(patchList, destination, null);
		} finally {
			updateSessionData = true;
		}
	}


	/**
	 * Downloads the patches in a <code>PatchList</code> object.
	 *
	 * <p>When the patch server cannot be reached, the patches already
	 * present in the destination are validated instead.
	 *
	 * @param	patchList	a <code>PatchList</code> object
	 * @param	destination	download location or an <code>OutputStream</code>
	 * @param	sd		session data, may be null
	 *
	 * @exception	DownloadPatchException		when the downloading is
	 *							unsuccessful
	 * @exception	NotSupportedException
	 * @exception	PatchProException
	 *
	 * @see	#addDownloadPatchListener
	 * @see	#removeDownloadPatchListener
	 */
	public void downloadPatches(final PatchList patchList, final Object destination,
				    SessionData sd)
		throws DownloadPatchException, NotSupportedException,
		       PatchProException {

                // A null or empty list only dispatches a done event; patchBundlePrefix is not
                // touched in that case.
                if ((patchList == null) || (patchList.size() <= 0)) {
                        dispatchDoneEvent(PatchProLog.createMessage(
                            7, PATCH_DOWNLOAD_DONE));
                        return;
                }

		boolean connected = false;

		// Replaces the instance-wide properties field, so every later method in this object reads
		// the session's or the singleton's settings from here on.
		if(sd != null) {
                   properties = sd.getProperties();
		} else {
                   properties = PatchProProperties.getInstance();
		}

		// connectingServer succeeds once a connection object can be created; the certificate
		// checks then run once per signing alias.
		if (connectingServer()) {
			log.println(this, 7, "Network connected.");
			// Each alias must resolve to a serial number and pass the crl check. A missing serial
			// fails with reason 5, a revoked one with reason 6, and both print BEGIN and END tags
			// for every patch in the list.
			for( int ii = 0; ii < signingCertAliasArray.length; ii ++){
				if(debug){System.out.println("USPSP: ENTERED for loop " +
					signingCertAliasArray.length);}
				signingCertAlias = signingCertAliasArray[ii];

				String certSerialNumber =
					getCertSerialNumber(keystoreLocation,
					signingCertAlias);

				// null means the keystore could not be read or the alias has no certificate; see
				// getCertSerialNumber.
				if (certSerialNumber == null) {
					printTaggedMessage( "STATUS DOWNLOAD_PATCH BEGIN", 
						patchList, null, null, null );
					printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
						patchList, "DOWNLOAD_PATCH.5", "\"" + 
						msgcat.getMessage (
				                    "tagstatusmsg.DOWNLOAD_PATCH_" +
						    "CODE_BAD_CERT",
						    "Request to download update {0}" +
						    " failed. Update download requests" +
				                    " are not possible since the signing " +
						    "certificate is not valid.") +  "\"", null );
					throw new DownloadPatchException(5);
				}

				// NotSupportedException from the check is logged and rethrown, so it leaves this
				// method unchanged.
				try {
			   	   if (isCertificateRevoked(certSerialNumber)) {
					log.println (this, 2, SIGNING_CERT_REVOKED + ": " + certSerialNumber );
					printTaggedMessage( "STATUS DOWNLOAD_PATCH BEGIN", 
						patchList, null, null, null );
					printTaggedMessage( "STATUS DOWNLOAD_PATCH END",
						patchList, "DOWNLOAD_PATCH.5",
                                                "\"" +
                                                msgcat.getMessage (
                                                    "tagstatusmsg.DOWNLOAD_PATCH_" +
                                                    "CODE_BAD_CERT",
					                    "Request to download update {0}" +
							    " failed. Update download requests" +
				                            " are not possible since the signing " +
							    "certificate is not valid.") +
                                                "\"", null );
                                        throw new DownloadPatchException(6);
				   }
				} catch (NotSupportedException nse) {
					log.printStackTrace (this, 
						2, nse);
				throw nse;
				}
			}
			// Set only after every alias passes, so a single failure prevents any online download.
			connected = true;
		}
		else {
			log.println(this, 7,
				"Network not connected.");

			// Offline, the request is served by validating the bundles already in the destination
			// folder.
			System.out.println("... " + msgcat.getMessage("using_local_data", 
			"Trying to use local data to service request.") + "\n");

		}

		// Destination is either an OutputStream or a String naming the
		// download directory; anything else is rejected.
		boolean downloadToOutputStream = false;
		// An OutputStream destination makes bundles go to a folder from the properties (default
		// "/var/tmp", plus "/Patches" on a server) and then be streamed out; a String destination
		// is the folder itself.
		String dl_dir = null;
		if (destination instanceof OutputStream) {
			log.println(this, 7,
				"Detected output stream...");
			if (isPatchServer) {
				dl_dir = properties.getProperty("patchsvr.cache.location",
					"/var/tmp") + File.separator + "Patches";
			} else {
				dl_dir = properties.getProperty("patchpro.download.directory",
					"/var/tmp");
			}
			downloadToOutputStream = true;
			log.println(this, 7,
				"What is downloadDir: " + dl_dir);
		} else if (destination instanceof String) {
			dl_dir = (String)destination;
		} else {
			// Any other destination type fails; sd is touched only when updateSessionData is set,
			// which keeps the null sd from the two-argument form unused.
			dispatchFailedEvent(PatchProLog.createMessage(
				2, INVALID_DESTINATION_TYPE));
			log.println(this, 2,
				INVALID_DESTINATION_TYPE);
			if (updateSessionData) {
				sd.addPatchProException(new InvalidPatchDownloadDirectoryException("InvalidPatchDownloadDirectoryException",
                                                          "InvalidPatchDownloadDirectoryException.MESSAGE",
						          "InvalidPatchDownloadDirectoryException.REMEDY",
						          2));
			}
			throw new DownloadPatchException(INVALID_DESTINATION_TYPE);
		}

		// A directory name containing "%" is expanded into a time-stamped name.
		if (dl_dir.indexOf("%") != -1) {
                    // A "%" triggers PatchServiceUtil.generateTimeStampedString; either way the
                    // prefix ends with a separator, e.g. "/var/tmp/dl" becomes "/var/tmp/dl/".
                    setPatchBundlePrefix(PatchServiceUtil.generateTimeStampedString(dl_dir) + File.separator);
                } else {
                    setPatchBundlePrefix(dl_dir + File.separator);
                }

		// Both branches read patchBundlePrefix, which is why it is set just above.
		if( connected ) {
		   log.println (this, 7,
			"Invoking performDownloadPatches.");
		   performDownloadPatches(patchList, sd);
		} else {
		   log.println (this, 7,
			"Invoking performValidationOnDownloadedPatches.");
		   performValidationOnDownloadedPatches(patchList, sd);
		}

		// Stream the downloaded bundles to the output stream.
		if (downloadToOutputStream) {
			// 100K copy buffer.
			byte [] buffer = new byte[100 * 1024];
			// Bundles are appended back to back, with no framing, in list order; the stream is
			// neither flushed nor closed here, so the caller owns it.
			int bytes = 0;
			FileInputStream fis = null;
			String fileName = null;
			for( int index = 0; index < patchList.size(); index++ ) {
				String pString = null;
				try {
					// IDs that cannot be looked up are logged and skipped; the lists reaching this
					// point come from callers that already validated them.
					pString = patchList.getPatchAt( index ).getPatchID().getPatchID();
				} catch(NoSuchPatchException nspe) {
					log.println(this, 2,
		                                "Should never receive NoSuchPatchException here.");
					log.printStackTrace(this, 2, nspe);
					continue;
				}
      
				// Try to find the patch in the location.

				fileName = dl_dir + File.separator + pString + ".zip";
				log.println( this, 7, 
					    "Requested patch file name: " + fileName);
				try {
					// A bundle missing from dl_dir is skipped silently, while any other read or
					// write error aborts the stream with DownloadPatchException.
					fis = new FileInputStream(fileName);
					while ( (bytes = fis.read( buffer )) != -1 ) {
						( (OutputStream)destination ).write(buffer, 0, bytes);
					}
				} catch (FileNotFoundException fnfe) {
				} catch (IOException ioe) {
					log.printStackTrace(this, 2, ioe);
					throw new DownloadPatchException("I/O error: " + ioe.getMessage());
				} finally {
					// Each file is closed before the next one opens; fis is reset so the finally
					// block never closes a stream twice.
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException cioe) {
							log.printStackTrace(this, 2, cioe);
						}
						fis = null;
					}
				}
			}
		}
	}

	/**
	 * Downloads the ReadMe file of the given name.
	 *
	 * @param    readMeName    the readme name
	 *
	 * @return	a <code>File</code> instance of the ReadMe file.
	 *
	 * @exception	DownloadDocumentFileException	when the name is undefined
	 * @exception	NotSupportedException
	 * @exception	PatchProException		when a problem during
	 *							a download occurs.
	 */
	public File downloadReadMeFile(String readMeName)
	    throws DownloadDocumentFileException, NotSupportedException,
		PatchProException {

                String localVariable = "";

                if( debug ) {
                  System.out.println("... UnifiedServerPatchServiceProvider.downloadReadMeFile: ARG readMeName is "
                                     +  readMeName);
                }

		// An undefined name fails before any cache path is resolved.
		if (readMeName == null || readMeName.equals("")) {
			if( debug ) {
             		 	System.out.println("... ... ... Problem, the expected README file name is undefined");
			}
			throw new DownloadDocumentFileException("ERROR: Tthe expected README file name is undefined");
		}
             
                localVariable = readMeName;

                // The readme namespace gives a "ReadMe" folder and a "/ReadMe/" segment in the
                // encoded cache name.
                File downloadFile = getCacheFile(localVariable, "readme");

                if( debug ) {
                  System.out.println("... ... ...  Path to cached README file is : " + downloadFile.getAbsolutePath());
                }

                String readMeFileTypeCode = "readme";

		// The server path is "readme/<name>", and the "readme" cache-age properties apply.
		downloadFile(localVariable, downloadFile, "readme",
                             readMeFileTypeCode);

                if( debug ) {
                  System.out.println("... ... ... Download of ReadMe file should be successful");
                }
		return downloadFile;
	}

	/**
	 * Callers always pass a value ending in a file separator, which requestDownload relies on when
	 * concatenating file names.
	 */
	private void setPatchBundlePrefix(String newPatchPrefixBundle) {
		patchBundlePrefix = newPatchPrefixBundle;
	}


	/**
	 * Maps an HTTP status code to an error message.
	 *
	 * @param returnStatusCode			the HTTP status return code
	 *
	 * @return an error message for the status code returned.
	 */
	private String httpResponseCode2Str(int returnStatusCode) {
		String errString = "";

		// Codes outside this table, including -1 and 200, map to HTTP_UNKNOWN_ERROR; for example
		// 404 yields HTTP_NOT_FOUND.
		switch (returnStatusCode) {
		case HttpURLConnection.HTTP_FORBIDDEN:
			errString = HTTP_FORBIDDEN;
			break;
		case HttpURLConnection.HTTP_BAD_METHOD:
			errString = HTTP_METHOD_NOT_ALLOWED;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			errString = HTTP_NOT_FOUND;
			break;
		case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
			errString = HTTP_NOT_IMPLEMENTED;
			break;
		case HttpURLConnection.HTTP_BAD_REQUEST:
			errString = HTTP_BAD_REQUEST;
			break;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			errString = HTTP_INTERNAL_SERVER_ERROR;
			break;
		case HttpURLConnection.HTTP_PARTIAL:
			errString = HTTP_PARTIAL_CONTENT;
			break;
		case HttpURLConnection.HTTP_PROXY_AUTH:
			errString = HTTP_PROXY_AUTHORIZATION;
			break;
		case HttpURLConnection.HTTP_UNAVAILABLE:
			errString = HTTP_BUSY;
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			errString = HTTP_UNAUTHORIZED;
			break;
		default:
			errString = HTTP_UNKNOWN_ERROR;
			break;
		}

		return errString;
	}

	/**
	 * Downloads multiple patch bundles.
	 *
	 * @param	patchList
	 * @param	data
	 */
	private void performDownloadPatches(final PatchList patchList,
	    SessionData data) throws DownloadPatchException, NotSupportedException,
		PatchProException {

		// The prefix folder is created if needed and must then be writable; otherwise the batch
		// fails with DOWNLOAD_DIR_NOT_WRITABLE.
		File localFile = new File(getPatchBundlePrefix());
		if (!localFile.exists()) {
		  localFile.mkdirs();
		}

		if (!localFile.canWrite()) {
		  dispatchFailedEvent(PatchProLog.createMessage(
                        2, DOWNLOAD_DIR_NOT_WRITABLE));
                  log.println(this, 2,
                              DOWNLOAD_DIR_NOT_WRITABLE);
                  if (updateSessionData) {
		    data.addPatchProException(new PatchDownloadDirectoryAccessException("PatchDownloadDirectoryAccessException",
                                                          "PatchDownloadDirectoryAccessException.MESSAGE",
						          "PatchDownloadDirectoryAccessException.REMEDY",
						          2));
                  }
		  throw new DownloadPatchException(DOWNLOAD_DIR_NOT_WRITABLE);
		}

		// The first pass sorts the list. A bundle already present as <id>.zip is recorded in the
		// session and skipped; the rest go into patchList2 only when useCache is true, so with
		// useCache false nothing is downloaded.
		int numPatches = patchList.size();

		PatchListImpl patchList2 = new PatchListImpl();

		int index2 = 0;

		initProgress (numPatches);

		// index2 tracks each patch's position in patchList2, so the selection status copied from
		// index i lands on the right entry.
		for (int i = 0; i < numPatches; i++) {
                  try {
                    IPatch ip = new IPatch(patchList.getPatchAt(i));
                    File f = new File(localFile, ip.getPatchID().getPatchID() 
			+ ".zip");
                    if (f.exists() == true) {
			if (updateSessionData) {
			  String ids[] = {ip.getPatchID().getPatchID()};
			  data.addPatchAlreadyPresent(ip);
			}
		    } else {
			if (useCache == true) {
                            patchList2.addIPatch(ip);
			    patchList2.setSelectionStatus(index2,
							  patchList.getSelectionStatus(i));
			     index2 ++;
			    }
                    }
                  } catch (NoSuchPatchException e) {
	              log.printStackTrace (this, 3, e);
		  }
			  
                }

                // From here on, only the patches still to be fetched are counted.
                numPatches = patchList2.size();

		// Cancellation is checked once after each patch's request, so a download in progress
		// finishes before the batch stops.
		CancelManager cm = CancelManager.getInstance();
		for (int i = 0; i < numPatches; i++) {
			try {
                                // Proxy retry attempts are reset per patch, and only when the
                                // constructor installed the authenticator under this same
                                // condition.
                                if ( (proxyUser != null) &&
				   (proxyUser.compareTo("") != 0) &&
				   (proxyPasswd != null) &&
				   (proxyPasswd.compareTo("") != 0)
				 ) {
				   serverProxyAuthenticator.
						resetRetryAttempts();
				}
				// A DownloadPatchException for one patch is logged and the loop continues with the
				// next; NotSupportedException still propagates.
				requestDownload(patchList2.getPatchAt(i), data);
			}
			catch (DownloadPatchException dpe) {
				log.printStackTrace(this, 4, dpe);
			}
		    if (debug) {
		       System.out.println("Checking for cancellation event after each patch has been processed.");
		    }
		    // An install request also prints INSTALL cancelled tags for patchList2. The download
		    // tags cover only the patches after index i, which getCancelledPatches collects.
		    if (cm.isCancelRequested()) {
                       if (properties.getProperty("patchpro.install.request") != null) {
                        cm.printTaggedMessage ("STATUS INSTALL BEGIN", "STATUS INSTALL END",
                               patchList2, "INSTALL.253", "\""
                        + msgcat.getMessage("tagstatusmsg.INSTALL_CODE_CANCELLED",
                          "Installation of update {0} was cancelled.") +
                               "\"", null );
                       }
		       cm.doExitIfCancelRequested("STATUS DOWNLOAD_PATCH "  +
					    "BEGIN", "STATUS DOWNLOAD_PATCH END",
					    getCancelledPatches(patchList2, i + 1),
					    "DOWNLOAD_PATCH.253", "\"" +
		                   msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_CANCELLED",
					    "Download of update {0} was cancelled.") + "\"",
					    null);
		    }
                }
		// The done event follows the loop even when individual patches failed.
		dispatchDoneEvent(PatchProLog.createMessage(
                                                7,
                                                PATCH_DOWNLOAD_DONE));

		// The two-argument entry passes null, so this listing runs only for real sessions; two
		// patches produce "111-01, 222-02".
		if (data != null) {
			PatchList patchesDownloaded = data.getPatchesDownloaded();
			if (patchesDownloaded.size() != 0) {
				String pString = "";
				for (int index = 0; index < patchesDownloaded.size();
					index++) {

					Patch p = null;
					try {
					  p = patchesDownloaded.getPatchAt(index);
		
					if (index == patchesDownloaded.size() - 1)
						pString += p.getPatchID().getPatchID();
					else
						pString += p.getPatchID().getPatchID() + ", ";
					} catch (NoSuchPatchException nspe) {
						log.printStackTrace(this, 2,
							nspe);
					}
				}

				// Temporarily raise the log level so the list is always logged.
				String logLevel = properties.getProperty("patchpro.log.level");
				// The level is raised to 6 around the single log call so the list is written, then
				// the previous value is put back.
				properties.setProperty("patchpro.log.level", "6");
				log.println (this, 6,
					"List of patches downloaded from " + serverURL.getHost() 
					+ ": " + pString);
				properties.setProperty("patchpro.log.level", logLevel);
				if( debug ) {
				  System.out.println("List of patches downloaded from " + serverURL.getHost() 
					 + ": " + pString);
				}
			}
		}

		// The summary is written into the bundle folder, or into /var/tmp/ when that folder is not
		// writable.
		if (updateSessionData) {

		   createDownloadSummaryFile(data, patchList, getPatchBundlePrefix());
		}
	}

	/**
	 * Generate a list of patches that were not downloaded
	 * when a cancel request is received.
	 *
         * @param	patchList
	 * @param	start
	 */
	private PatchList getCancelledPatches(final PatchList patchList, int start) {
	    // For a list of 5 and start 3, indices 3 and 4 are returned; start equal to the size means
	    // the cancel arrived after everything was processed.
	    PatchListImpl pList = new PatchListImpl();
	    int numPatches = patchList.size();

	    if (start == numPatches)
		System.out.println(msgcat.getMessage("cancel_after_download",
		  "Cancel request received after download of updates."));

	    for (int i = start; i < numPatches; i++) {
		try {
		  pList.addIPatch((IPatch)patchList.getPatchAt(i));
		} catch(NoSuchPatchException nspe) {
			log.printStackTrace(this, 2, nspe);
		}
	    }
	    return pList;

	}

        /**
         * The same Percentage object is updated in place by incrementProgress, so a caller holding
         * it sees later changes.
         */
        public Percentage getProgress() {
          return percentProgress;
        }

	/**
	 * Checks the patches already present in the download directory
	 * when the patch server cannot be reached.
	 *
         * @param	patchList
	 * @param	data
	 */
	private void performValidationOnDownloadedPatches(final PatchList patchList,
	    SessionData data) throws DownloadPatchException, NotSupportedException,
		PatchProException {


		// Offline validation never creates the folder; a missing one fails with
		// DOWNLOAD_DIR_NOT_EXIST.
		File localFile= new File(getPatchBundlePrefix());
		if (!localFile.exists()) {
		   log.println(this, 2,
			DOWNLOAD_DIR_NOT_EXIST);
		   if (updateSessionData) {
		    data.addPatchProException(new PatchDownloadDirectoryAccessException("PatchDownloadDirectoryAccessException",
                                                          "PatchDownloadDirectoryAccessException.MESSAGE",
						          "PatchDownloadDirectoryAccessException.REMEDY",
						          2));
		   }
		   throw new DownloadPatchException(DOWNLOAD_DIR_NOT_EXIST);
		}

		// Each patch ends up in one of three places: unavailable when its file is absent, already
		// present when it validates, or corrupt otherwise.
		int numPatches = patchList.size();

		String pString = "";
		String patchFileName = "";
		for (int i = 0; i < numPatches; i++) {

       		 	try {
                                pString = patchList.getPatchAt(i).getPatchID().getPatchID();
                	} catch (NoSuchPatchException nspe) {
				log.printStackTrace(this, 3, nspe);
				continue;
			}
                	
			// The prefix already ends with a separator, so this yields a doubled one such as
			// "/d//111-01.zip", which the file system resolves to the same file.
			patchFileName = getPatchBundlePrefix() +
					    File.separator + pString
					    + ".zip";
			// An absent bundle is recorded as unavailable with PATCH_NOT_ON_DISK, together with a
			// PatchNotAvailableException at level 3.
			boolean patchExists = (new File(patchFileName)).exists();
			if (!patchExists) {
                          try {
			     PatchID login_pid = new PatchID(pString);
			     Patch errPatch = patchList.getPatchByPatchID(login_pid);
			     IPatch errIPatch = new IPatch(errPatch);
			     errIPatch.setError(PATCH_NOT_ON_DISK);
			     if (updateSessionData) {
			       data.addPatchUnavailable(errIPatch);
			     }
                             log.println (this, 7,
                                                "Added patch " +
                                                errPatch.getPatchID().getPatchID()
                                                + " to the problem list. ErrString: "
                                                + PATCH_NOT_ON_DISK);
			     if (updateSessionData) {
				data.addPatchProException(new PatchNotAvailableException("PatchNotAvailableException",
                                                          "PatchNotAvailableException.MESSAGE",
							  "PatchNotAvailableException.REMEDY",
							  3));
			     }
                          } catch (NoSuchPatchException nspe) {
                                log.println(this, 2,
                                        "There exists no patch failing signature" +
                                        "validation");
                                log.printStackTrace(this, 3, nspe);
                          } catch (MalformedPatchException mfpe) {
                                log.println (this, 4,
                                  "PatchProModel.evaluatePatchListExpression():" +
                                  " Malformed patch ID on applied Patch. " +
                                  mfpe.getMessage());
				log.printStackTrace(this, 3, mfpe);
                          }
			}
			else {
		
			    // The signature is checked only when download authentication is enabled;
			    // validatePatchBundle also prints the outcome.
			    boolean validated = false;
			    if (downloadAuthenticate) {
				validated = validatePatchBundle(pString, patchFileName);
				log.println (this, 7, "Validation of " +
				   "local patch " + patchFileName + " is done"); 
			    }
				
			    // A validated bundle is recorded as already present, using the shared
			    // genPatchInfo.
			    if (validated) {
				if (updateSessionData) {
				  try {
					PatchID pid = new PatchID(pString);
					data.addPatchAlreadyPresent(new PatchImpl(genPatchInfo, pid));
				  } catch (Exception e) {
					log.printStackTrace(this, 3, e);
				  }
				}
				log.println (this, 7, "The patch " +
				patchFileName + " has been validated");
			    }
			    else {
			      try {
				PatchID login_pid = new PatchID(pString);
				Patch errPatch = patchList.getPatchByPatchID(login_pid);
				IPatch errIPatch = new IPatch(errPatch);
				errIPatch.setError(FAILED_TO_VALIDATE_SIGNATURE);
				if (updateSessionData) {
				   data.addPatchCorruptOnDownload(errIPatch);
				}
	                         log.println (this, 7,
                                		"Added patch " +
		                                errPatch.getPatchID().getPatchID()
                		                + " to the list. ErrString: "
                                		+ FAILED_TO_VALIDATE_SIGNATURE);
				  if (updateSessionData) {
					data.addPatchProException (new PatchSignatureValidationException("PatchSignatureValidationException",
                                                          "PatchSignatureValidationException.MESSAGE",
                                                          "PatchSignatureValidationException.REMEDY",
                                                          2));
				  }
                              } catch (NoSuchPatchException nspe) {
                                log.println(this, 2,
                                        "There exists no patch failing signature" +
                                        "validation");
                                log.printStackTrace(this, 3, nspe);
                              } catch (MalformedPatchException mfpe) {
                                log.println (this, 4,
                                  "PatchProModel.evaluatePatchListExpression():" +
                                  " Malformed patch ID on applied Patch. " +
                                  mfpe.getMessage());
				log.printStackTrace(this, 3, mfpe);
			      }
			    } // validated = false
			} // patchExists
		}
		// A done event is dispatched even when patches were missing or failed validation.
		dispatchDoneEvent(PatchProLog.createMessage(
                                                7,
                                                PATCH_DOWNLOAD_DONE));

		// getPath drops the trailing separator of the prefix, which createDownloadSummaryFile
		// accepts.
		if (updateSessionData) {
		   createDownloadSummaryFile(data, patchList, localFile.getPath());
		}
	}

	/**
	 * Makes an HTTP request for a patch bundle and checks and returns
	 * the response.
	 *
         * @param	patch	a patch to download
         * @param	data
	 */
    private void requestDownload(final Patch patch, SessionData data)
		throws DownloadPatchException, NotSupportedException {

		// Handles one patch: request it, retry anonymously on 401, check the status and the
		// headers, write a temporary file, validate it, and only then rename it to <bundle>.zip in
		// patchBundlePrefix.
		Downloader downloader = null;
		int returnStatusCode = -1;
		StringBuffer fileBuff = new StringBuffer();
		String pid = null;

                String filePath = null;

		// Bundles are requested from "all_unsigned/<id>.zip" relative to serverURL.
		filePath = "all_unsigned/";
		fileBuff.append(filePath);

		// The request always concerns one patch, so this one-element list serves every session
		// record and lookup below.
		int originalSize = 1;
		PatchListImpl origPatchlist = new PatchListImpl();
		origPatchlist.addIPatch(new IPatch(patch));
		PatchList origPatchList = origPatchlist;

		// A zero increment only announces the patch through a progress event; the count advances
		// later, during the copy.
		try {
			pid = patch.getPatchID().getPatchID();
			incrementProgress(0, msgcat.getMessage("progress.message.downloadingarg", "Downloading update")
					      + " " + pid);
			printTaggedMessage("STATUS DOWNLOAD_PATCH BEGIN", pid, null,
                                null, null );
			// "111-01" becomes "all_unsigned/111-01.zip", and an ID already ending in ".zip" is
			// used as is.
			if (pid.lastIndexOf(".zip") == -1) {
				fileBuff.append(pid + ".zip");
			}
			else {
				fileBuff.append(pid);
			}
		}
		catch (Exception e) {
			log.printStackTrace(this, 2, e);
		}
		log.println (this, 7,
                             "Appended HTTP GET method file path: " + fileBuff);
		if( debug ) {
		   System.out.println("Appended HTTP GET method file path: " + fileBuff);
		}

		BufferedInputStream in = null;
		returnStatusCode = -1;

		// The first attempt uses the configured account credentials, or none if either is empty.
		try {
			downloader = sendPatchDownloadGetRequest(serverURL, fileBuff.toString(),
				sunSolveUser, sunSolvePasswd, data);
			returnStatusCode = downloader.getResponseCode();
		}
		catch (DownloadPatchException dpe) {
			// Reason 4 comes from a FileNotFoundException in sendPatchDownloadGetRequest; it is
			// mapped to 500 and handled as a bad response below. Any other reason is recorded and
			// rethrown, with -1 as the reported code because no response was read.
			if (dpe.getReasonCode() != 4) {
				printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
					patch.getPatchID().getPatchID(),
					"DOWNLOAD_PATCH.6", "\"" + 
					msgcat.getMessage (
			                    "tagstatusmsg.DOWNLOAD_PATCH_" +
			                    "CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
			                    "Request to download update {0} failed. The HTTP" +
				            " response code is {1}.") + "\"", 
					"\"" + returnStatusCode + "\"");
				log.println (this, 3, 
					"Request to download update {0} failed. " +
					"The HTTP response code is: " + 
					returnStatusCode);
				if (updateSessionData) {
				   data.addPatchesUnavailable(origPatchList,
				"Request to download update failed. " +
				  httpResponseCode2Str(returnStatusCode));
				}

				// This error needs to be percolated up. 
				throw dpe;
			}
			else {
				returnStatusCode =
			HttpURLConnection.HTTP_INTERNAL_ERROR;
				printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
					patch.getPatchID().getPatchID(),
					"DOWNLOAD_PATCH.4", "\"" +
					msgcat.getMessage (
			                    "tagstatusmsg.DOWNLOAD_PATCH_" +
					    "CODE_UNKNOWN_HTTP_RESPONSE_CODE",
					    "Request to download update {0} failed. The HTTP" +
	                                    " response code is unknown.") + "\"", null );
				log.println (this, 3, 
					"Request to download update " +
					"failed. The HTTP response code is unknown.");
			}
		}

		// A 401 is reported to listeners, and the request is repeated once with empty credentials,
		// so only public bundles can still succeed.
		if (returnStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			dispatchFailedEvent(PatchProLog.createMessage(
                                        4,
                                        msgcat.getMessage(AUTHENTICATION_FAILED,
                                        "The patch server failed to authenticate the request based on the " +
                                        "current SunSolve user/password setting. Only public (non-contract) " +
                                        "patches will be downloaded.")));
			log.println(this, 4,
				"Current " +
				"SunSolve credential setting caused 401 response.");

			returnStatusCode = -1;						
			// Retry anonymously.
			try {
				// The retry handles its exceptions the same way as the first attempt: reason 4
				// becomes 500, anything else is rethrown.
				downloader = sendPatchDownloadGetRequest(serverURL, fileBuff.toString(),
					"", "", data);
				returnStatusCode = downloader.getResponseCode();
			}
			catch (DownloadPatchException dpe) {
				if (dpe.getReasonCode() != 4) {
					printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
				    		patch.getPatchID().getPatchID(),
                                        	"DOWNLOAD_PATCH.6", "\"" + 
					    	msgcat.getMessage (
			                        "tagstatusmsg.DOWNLOAD_PATCH_" +
			                        "CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
			                        "Request to download update {0} failed. The HTTP" +
				                " response code is {1}.") + "\"", 
						"\"" + returnStatusCode + "\"" );
					if (updateSessionData) {
					    data.addPatchesUnavailable(origPatchList,
					"Request to download update failed. "+
					   httpResponseCode2Str(returnStatusCode));
					}
				    	throw dpe;
				}
				else {
				    printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
					patch.getPatchID().getPatchID(),
					"DOWNLOAD_PATCH.4", "\"" +
					msgcat.getMessage (
			                    "tagstatusmsg.DOWNLOAD_PATCH_" +
					    "CODE_UNKNOWN_HTTP_RESPONSE_CODE",
					    "Request to download update {0} failed.  The HTTP" +
	                                    " response code is unknown.") + "\"", null );
					returnStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				}
			}
		}
		log.println (this, 7,
                           "HTTP response code: " + returnStatusCode);
		// Only 200 and 206 responses carry a patch bundle.
		if ((returnStatusCode != HttpURLConnection.HTTP_OK) &&
			(returnStatusCode != HttpURLConnection.HTTP_PARTIAL)) {
			// Any status other than 200 or 206 is recorded as a BadHttpResponseException with an
			// END tag, and the patch is marked unavailable.
			String errString = httpResponseCode2Str(returnStatusCode);
			log.println(this, 4, errString);
			if (updateSessionData) {
				data.addPatchProException(new BadHttpResponseException("BadHttpResponseException",
					BadHttpResponseException.getBadHttpResponseExceptionMessage(returnStatusCode),
					BadHttpResponseException.getBadHttpResponseExceptionRemedy(returnStatusCode),
					2));
				printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
					patch.getPatchID().getPatchID(),
					"DOWNLOAD_PATCH.6", "\"" + 
					msgcat.getMessage (
			                    "tagstatusmsg.DOWNLOAD_PATCH_" +
			                    "CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
			                    "Request to download update {0} failed. The HTTP" +
				            " response code is {1}.") + "\"", 
					"\"" + returnStatusCode + "\"");
				data.addPatchesUnavailable(origPatchList,
					"Request to download update failed. " +
					httpResponseCode2Str(returnStatusCode));
			}
			throw new DownloadPatchException(errString);
		}

		if( debug ) {
		   System.out.println("Content-Disposition Header returned : " +
		   downloader.getHeaderField("Content-Disposition"));
	           System.out.println("Content-Length Header returned : " +
		   downloader.getHeaderField("Content-Length"));
		}
		// Content-Length 5242880 shows as "5120K"; a missing or non-numeric header shows as "0K".
		incrementProgress (0, msgcat.getMessage("progress.message.downloadingarg", "Downloading update")  + " " + pid + " (" +
				   bytesToKilobytes(downloader.getHeaderField("Content-Length")) + "K)");
                in = new BufferedInputStream(downloader);

                String patchIDStr = null;

		// The attachment file name comes from the Content-Disposition header.
		LineParser linep = new LineParser();
		// The server's filename= value is reduced by attachmentFileName to a bare name, or to
		// "<id>.zip" when unusable; a parser index error ends the request without writing
		// anything.
		if (downloader.getHeaderField("Content-Disposition") != null) {
                    try {
			patchIDStr = attachmentFileName(linep.getTokenSuffix(
				downloader.getHeaderField("Content-Disposition"),
				"filename="),
				patch.getPatchID().getPatchID() + ".zip");
                    } 
		    catch(StringIndexOutOfBoundsException eArray) {
			patchIDStr = patch.getPatchID().getPatchID()+ ".zip";
                        return;
                    }
		}
		else {
			patchIDStr = patch.getPatchID().getPatchID()+ ".zip";
		}

		String bundleName, outputFilename;
		int arraySize = 1;
		int contentLength, endIdx;
		boolean validated = true;

		bundleName = "";
		endIdx = 0;

                // Without Content-Length nothing is written. The copy loop needs the exact length,
                // and bundleName is the part before ".zip", e.g. "111-01.zip" gives "111-01".
                if (downloader.getHeaderField("Content-Length") != null) {
                    try {
			contentLength = Integer.parseInt(
				downloader.getHeaderField("Content-Length"));
			outputFilename = patchBundlePrefix + patchIDStr;
			endIdx = patchIDStr.indexOf(".zip");
			bundleName = patchIDStr.substring(0, endIdx);
			arraySize = 1;
                    } 
		    catch (Exception ex) {
			// A non-numeric length, or a name with no ".zip" so that substring fails, prints an
			// error and returns before any file is created.
			System.err.println("ERROR: HTTP Content-Length size undefined. Cannot derive size of patch to create.\n " +
				ex.getMessage());

			return;
		    }

                    // Maps a patch ID to a return code string that getErrorMessageKey turns into a
                    // message key; "2" means not found.
                    Properties patchIDBuffer = new Properties();

		    log.println( this, 7,
			"Number of patches returned: " + 
			arraySize );

                    for (int index = 0; index < arraySize; index++) { 
			log.println (this, 7,
						"PatchID: " +
						outputFilename + "\t" +
						"Size: " + contentLength);					
			log.println (this, 7,
						"The patch returned by server is " +
						"PatchID: " + outputFilename + "\t" +
						"Size: " + contentLength);
		    }
		    // arraySize is fixed at 1 above, equal to originalSize, so this adjustment only
		    // applies if that count changes.
		    if (arraySize != originalSize)
			incrementProgress (originalSize - arraySize,
			  msgcat.getMessage("progress.message.downloading", "Downloading updates")); 
		    if (arraySize == 0) {
			IPatch errIPatch = new IPatch(patch);
			String errPatchID = errIPatch.getPatchID().getPatchID();
			patchIDBuffer.setProperty(errPatchID, "2");
			String errStringKey = getErrorMessageKey (patchIDBuffer.getProperty(errPatchID));
			errIPatch.setError(msgcat.getMessage (errStringKey,
                            new String [] {errPatchID}, PATCH_NOT_FOUND));
			printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
				errPatchID,
				"DOWNLOAD_PATCH.1", "\"" + 
				msgcat.getMessage (
                                  "tagstatusmsg.DOWNLOAD_PATCH_CODE_PATCH_NOT_FOUND",
                                  "Download of update {0} failed. Update was not found on " +
                                  "the server {1}.") + "\"", " \"" + 
				  errPatchID +
				  "\" \"" + serverURLString + "\"" );
			if (updateSessionData) {
			    data.addPatchUnavailable(errIPatch);
			}
			try {
			   in.close();
			}
			catch (IOException ioe) {
			   log.printStackTrace (this, 2, ioe);
			}
			return;
                    }
		    // The name the server returned must equal "<id>.zip" for the requested patch.
		    String savedPatches2 = patch.getPatchID().getPatchID();
		    String patchIDBuffer2 = savedPatches2 + ".zip";
		    for (int i = 0; i < arraySize; i++) {
			String ErrString, errStringKey, sunwReturnCode;
			PatchID login_pid;
			Patch errPatch;
			IPatch errIPatch;
                        // On a mismatch at the last entry the patch is reported not found: code
                        // "2" maps to download.patch.not.exist, and PATCH_NOT_FOUND is the
                        // fallback text.
                        if (!(patchIDBuffer2.equals(patchIDStr))) {
                          // Report the patch as missing once all returned bundles were checked.
                          if (i + 1 == arraySize) {
                           try {
			     login_pid = new PatchID (savedPatches2);
			     errPatch = origPatchList.getPatchByPatchID(login_pid);
			     errIPatch = new IPatch(errPatch);
			     patchIDBuffer.setProperty(savedPatches2, "2");
			     sunwReturnCode = patchIDBuffer.getProperty(savedPatches2);

			     errStringKey = getErrorMessageKey (sunwReturnCode);
			     ErrString = msgcat.getMessage (errStringKey,
                                    new String [] {savedPatches2}, PATCH_NOT_FOUND);
			     printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
				savedPatches2,
				"DOWNLOAD_PATCH.1", "\"" + 
				msgcat.getMessage (
                                  "tagstatusmsg.DOWNLOAD_PATCH_CODE_PATCH_NOT_FOUND",
                                  "Download of update {0} failed. Update was not found on " +
                                  "the server {1}.") + "\"", "\"" + 
			          savedPatches2 +
				  "\" \"" + serverURLString + "\"" );
			     errIPatch.setError(ErrString);

			     if (updateSessionData) {
                                 data.addPatchUnavailable(errIPatch);
			         data.addPatchProException(new PatchNotFoundException("PatchNotFoundException",
                                                          ErrString,
                                                          "PatchNotFoundException.REMEDY",
                                                          2));
			     }
                                log.println (this, 3, ErrString);
                           } catch (NoSuchPatchException nspe) {
                                log.println(this, 3,
                                "There exists no patch in the patch list" +
				"to be downloaded.");
				log.println (this, 3, nspe.getMessage());
				log.printStackTrace (this, 3, nspe);
                           } catch (MalformedPatchException mfpe) {
                                log.println (this, 4,
                                 "UnifiedServerPatchServiceProvider.requestDownload():" +
                                  " Malformed patch ID on appliedPatch. " +
                                  mfpe.getMessage());
				log.printStackTrace (this, 4, mfpe);
				printTaggedMessage ("STATUS DOWNLOAD_PATCH END", 
					savedPatches2, "DOWNLOAD_PATCH.2", "\"" + 
					msgcat.getMessage(
			                  "tagstatusmsg.DOWNLOAD_PATCH_CODE_MALFORMED_" + 
				          "PATCH_STRING", "Request to download update {0}" +
					  " failed. The format of the update ID is invalid.") + 
					   "\"", "\"" + savedPatches2 + "\"" );
                           }
                          }
                          continue;
		        }
                        /* At least we've _seen_ the patch */
                        if (updateSessionData) {
                            // The patch is recorded as downloaded as soon as its name matches,
                            // before the transfer below.
                            try {
			       data.addPatchDownloaded(savedPatches2);
			    } catch (MalformedPatchException mfpe) {
			       log.println(this, 3,
                                                "Malformed patch string " + savedPatches2);
			       printTaggedMessage ("STATUS DOWNLOAD_PATCH END", 
				    savedPatches2, "DOWNLOAD_PATCH.2", "\"" + 
				    msgcat.getMessage(
			                "tagstatusmsg.DOWNLOAD_PATCH_CODE_MALFORMED_" + 
				        "PATCH_STRING", "Request to download update {0}" +
				        " failed. The  format of the update ID is invalid.") + 
				     "\"", " \"" + savedPatches2 + "\"" );
			    }
                        }
                        break;
		    }

		    int copied = 0;
		    int remaining;
                    byte[] buffer;
		    int endIdx3;
		    Patch curPatch = null;
		    // The buffer size comes from the downloader, with 8192 bytes when it reports none.
		    int bufferLength = downloader.getBufferLength();
		    if (bufferLength <= 0) {
		      bufferLength = 8 * 1024;
                    }
                    buffer = new byte[ bufferLength ];

		    File localFile = null;
		    String cacheFileName;

		    FileOutputStream outStream = null;
		    File receiverFile = null, patchFile = null;
		    boolean freeSpaceMissing = false;

            // Recreated here in case the folder disappeared after performDownloadPatches checked
            // it.
            localFile = new File(patchBundlePrefix);

            if (!localFile.exists())
				localFile.mkdirs();

		    CancelManager cm = CancelManager.getInstance();

		    // Each bundle advances progress by one of the units set in performDownloadPatches and
		    // is written first to "<outputFilename>.tmp".
		    for (int j = 0; j < arraySize; j++) {
			cacheFileName = outputFilename + ".tmp";
			log.println ( this, 7, cacheFileName );

			incrementProgress ( 1, msgcat.getMessage("progress.message.downloadingarg", "Downloading update")
						+ " " + bundleName + " (" + 
						bytesToKilobytes(downloader.getHeaderField("Content-Length")) + "K)");

                        receiverFile = new File(cacheFileName);

			// A pending cancel reports this bundle as cancelled (DOWNLOAD_PATCH.253) and skips the
			// transfer.
			if (cm.isCancelRequested()) {
			   printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
				bundleName, "DOWNLOAD_PATCH.253", "\"" + 
				msgcat.getMessage (
                                  "tagstatusmsg.DOWNLOAD_PATCH_CODE_CANCELLED",
                                  "Download of update {0} was cancelled.") + "\"", " \"" + 
				bundleName + "\"" );
			}
			else {
			   // Requires twice the content length free at the temporary file, e.g. 20 MB for a 10
			   // MB bundle. Once space is short, every later bundle in this call is skipped too.
			   if (!freeSpaceMissing &&
		      	       Downloader.checkFreeSpace(receiverFile, contentLength * 2)) {
				boolean locked = false;
				try {
                                    // The patch is locked for the whole transfer; locked records
                                    // success so the finally block unlocks only what was acquired.
                                    curPatch = origPatchList.getPatchByPatchID(new PatchID(bundleName));
				    if ((locked = curPatch.lock()) == false) {
                                        throw new CannotReservePatchException("Unable to reserve patch " +
                                                      bundleName + " for the download process.");
                                    }
                                    // Any stale temporary file is removed and an empty one created
                                    // before writing.
                                    receiverFile.delete();
                                    receiverFile.createNewFile();
				    log.println (this, 7, "Created "  +
					cacheFileName);

                                    outStream = new FileOutputStream(receiverFile);
                                    copied = 0;
                                    endIdx3 = 0;
				    // Full buffers are read while at least one buffer remains, then the tail in
				    // smaller reads. For 20000 bytes with 8192: 8192, 8192, then up to 3616. Reads
				    // may return fewer bytes; an early end of stream leaves a short file that then
				    // goes to validation.
				    remaining = contentLength - copied;
                                    while (remaining >= bufferLength) {
                                        endIdx3 = in.read(buffer, 0, bufferLength);
                                        if (endIdx3 == -1) {
                                            break;
                                        }
                                        copied = copied + endIdx3;
                                        remaining = contentLength - copied;
					outStream.write(buffer, 0, endIdx3);
                                    }
				    /* Copy last, remaining buffer */
				    while (remaining > 0) {
                    	                // Math.min keeps the read from going past Content-Length
                    	                // into anything that follows on the stream.
                    	                endIdx3 = in.read(buffer, 0, Math.min(remaining, bufferLength));
				    	if (endIdx3 == -1) {
				    	    break;
				    	}
				    	copied = copied + endIdx3;
				    	remaining = contentLength - copied;
				    	outStream.write(buffer, 0, endIdx3);
				    }

                                    outStream.close();

				    // Without download authentication every completed file counts as valid.
				    validated = true;
				    if (downloadAuthenticate) {
					    validated = validatePatchBundle(bundleName, cacheFileName);
					    log.println (this, 7, "The downloader " +
							 "validation is done");
				    }	

                                    outStream = null;
                                    // A valid bundle replaces any existing final file by
                                    // delete-then-rename and is reported with DOWNLOAD_PATCH.0.
                                    if (validated) { // Okay, only move it to the download directory if it's valid
					log.println (this, 7, "The patch bundle is" +
					  " validated");
					patchFile = new File(outputFilename);
					patchFile.delete();
					receiverFile.renameTo(patchFile);
					printTaggedMessage ("STATUS DOWNLOAD_PATCH END", 
						bundleName, "DOWNLOAD_PATCH.0", "\"" + 
						msgcat.getMessage (
			                            "tagstatusmsg.DOWNLOAD_PATCH_" +
			                            "CODE_SUCCESS",
						    "Request to download update {0} was successful.") + 
						    "\"", " \"" + bundleName + "\"" );
				    } else {
					// An invalid bundle is recorded as corrupt with DOWNLOAD_PATCH.3, and the
					// final file of the same name is deleted too, so an older copy does not
					// survive.
					try {
				    		PatchID login_pid = new PatchID (bundleName);
				    		Patch errPatch = origPatchList.getPatchByPatchID(login_pid);
				    		IPatch errIPatch = new IPatch(errPatch);
				    		errIPatch.setError(FAILED_TO_VALIDATE_SIGNATURE);
				    		if (updateSessionData) { 
						    data.addPatchCorruptOnDownload(errIPatch);
				    		}
				    		log.println (this, 7,
				             	  "Added patch " +
						errPatch.getPatchID().getPatchID()
						+ " to the list. ErrString: "
						+ FAILED_TO_VALIDATE_SIGNATURE);
						printTaggedMessage ("STATUS DOWNLOAD_PATCH END", 
						  bundleName, "DOWNLOAD_PATCH.3", "\"" + 
		  				  msgcat.getMessage (
			                            "tagstatusmsg.DOWNLOAD_PATCH_" +
			                           "CODE_FAILED_TO_VALIDATE",
					       "Request to download update {0} failed. It could not pass " +
				               "the digital signature validation process."  ) + 
					       "\"", "\"" + bundleName + "\"" );
					       patchFile = new File(outputFilename);
					       patchFile.delete();
				    	outStream = null;

				    	log.println(this, 3,
				        	FAILED_TO_VALIDATE_SIGNATURE);
				            if (updateSessionData) {
					       data.addPatchProException(
					       new PatchSignatureValidationException("PatchSignatureValidationException",
                                                                      "PatchSignatureValidationException.MESSAGE",
								      "PatchSignatureValidationException.REMEDY",
								      2));
                                             }
                                        } catch (NoSuchPatchException nspe) {
                        	                log.println(this, 2,
                                        	"There exists no patch failing signature" +
                                        	"validation");
                                        	log.printStackTrace(this, 3, nspe);
                                        } catch (MalformedPatchException mfpe) {
                                        	log.println (this, 4,
                                        	  "PatchProModel.evaluatePatchListExpression():" +
                                        	  " Malformed patch ID on applied Patch. " +
                                        	  mfpe.getMessage());
						log.printStackTrace(this, 3, mfpe);
					}

	                            }
				    // Logs whether the downloader was cancel-enabled; this message does not affect
				    // the outcome.
				    if (!downloader.isCancelEnabled()) {
					log.println (this, 6, "Downloading done.");
				    }
				    else {
					log.println (this, 6,
						"Downloading canceled.");
				    }
                                }
				catch (CannotReservePatchException crpe) {
                                    // Reservation, missing-file and permission errors are only
                                    // logged and dispatched. IOException is recorded and rethrown
                                    // as DownloadPatchException, and any other exception is
                                    // recorded without rethrowing.
                                    String errorMessage = crpe.getMessage();
				    log.printStackTrace (this, 3, crpe);
                                    log.println(this, 3, errorMessage);
                                    dispatchFailedEvent(PatchProLog.createMessage(3, errorMessage));
				}
                                catch (FileNotFoundException e) {
				    String errorMessage = INVALID_PATCH_BUNDLE_FILE_NAME + ": " + cacheFileName;
				    log.printStackTrace (this, 3, e);
                                    log.println(this, 3,
                                        errorMessage);
                                    dispatchFailedEvent(PatchProLog.createMessage(3,
                                        INVALID_PATCH_BUNDLE_FILE_NAME));
                                }
                                catch (SecurityException se) {
				    String errorMessage = INVALID_FILE_PERMISSION + ": " + cacheFileName;
				    log.printStackTrace (this, 3, se);
                                    log.println(this, 3,
                                        errorMessage);
                                    dispatchFailedEvent(PatchProLog.createMessage(3,
                                        INVALID_FILE_PERMISSION));
				    se.printStackTrace();
                                }
				catch (java.io.IOException ioe) {
				    log.printStackTrace (this, 3, ioe);
			            if (updateSessionData) {
					    data.addPatchProException(
					    new PatchDownloadIOException("PatchDownloadIOException",
										"PatchDownloadIOException.MESSAGE",
								                "PatchDownloadIOException.REMEDY",
								                2));
				    }
                                    throw new DownloadPatchException("I/O error: " + ioe.getMessage());
				}
				catch (Exception ee) {
				    log.printStackTrace (this, 3, ee);
			            if (updateSessionData) {
					    data.addPatchProException(
					    new PatchDownloadIOException("PatchDownloadIOException",
										"PatchDownloadIOException.MESSAGE",
								                "PatchDownloadIOException.REMEDY",
								                2));
				    }
                                    dispatchFailedEvent(PatchProLog.createMessage(3,
                                                      FAILED_TO_DOWNLOAD_A_PATCH));
				}
				finally {
					// The finally block closes the stream if it is still open and deletes the
					// temporary file, which no longer exists after a successful rename. It then
					// releases the patch lock.
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException cioe) {
							log.printStackTrace(this, 3, cioe);
						}
						outStream = null;
					}
                                        receiverFile.delete();
					if (locked) {
						curPatch.unlock();
					}
				}
                  	    }	// freeSpaceMissing
			    else {
				// Less than twice the content length is free.
			        printTaggedMessage( "STATUS DOWNLOAD_PATCH END", 
                                               bundleName, "DOWNLOAD_PATCH.255", "\"" + 
				               msgcat.getMessage (
			                       "tagstatusmsg.DOWNLOAD_PATCH_CODE_GENERIC_ERROR",
                            		       new Object[] {new Integer(18)},
				    	       "Utility used to download the update failed with " +
				               "exit code {0}.") + "\" ", " \"" + 
				               msgcat.getMessage (
			                       "tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE",
					       "Not enough file system space to perform  patch download.") + 
				               "\"" );
				// The insufficient-space tag passes exit code 18 as its message argument; the flag
				// suppresses further attempts in this call.
				freeSpaceMissing = true;
			    }
		      }	// cm.isCancelRequested
		   } // for j < arraySize
		   // Listeners receive a single failed event for the space shortage, after all bundles
		   // have been handled.
		   if (freeSpaceMissing) {
				log.println( this, 3, msgcat.getMessage(
				      "tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE",
			                "Not enough file system space to perform  patch download.") );
				dispatchFailedEvent(PatchProLog.createMessage(3,
				      msgcat.getMessage (
			                        "tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE",
						"Not enough file system space to perform  patch download.") ));
		   }

                   // The response stream is closed once all bundles are handled.
                   try {
                     in.close();
                   } catch (IOException ioe) {
			log.printStackTrace (this, 2, ioe);
                   }
               }
               else {
		// This path writes nothing and records nothing in the session; only the progress
		// announcement was made.
		System.err.println("ERROR: HTTP Content-Length header is missing");
	        }
	} // requestDownload

	/**
	 * Reduces an attachment file name to its last path element so that it
	 * names a file directly inside the download directory.
	 */
	private String attachmentFileName(String headerName, String defaultName) {
		// A null header yields the default. "C:\dl\111-01.zip" becomes "C:/dl/111-01.zip" and then
		// "111-01.zip"; an empty name, ".", "..", or any remaining separator falls back to
		// "<id>.zip".
		if (headerName == null) {
			return defaultName;
		}
		String name = new File(headerName.replace('\\', '/')).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")
		    || name.indexOf('/') != -1
		    || name.indexOf(File.separatorChar) != -1) {
			return defaultName;
		}
		return name;
	}

	/**
	 * null maps to 0, which gives download.unidentified.error; "2" gives download.patch.not.exist.
	 * A non-numeric string makes parseInt throw NumberFormatException.
	 */
	private String getErrorMessageKey(String sunwReturnCode ) {
		int returnCode = 0;
		String errMessageKey = "";

		if (sunwReturnCode == null)
			returnCode = 0;
		else
			returnCode = Integer.parseInt(sunwReturnCode);

		// Codes 1 to 4 have dedicated keys; every other value maps to download.unidentified.error.
		switch (returnCode) {
                         case 1:
				errMessageKey = "download.unexpected.error";
                                 break;
			 case 2:
				errMessageKey = "download.patch.not.exist";
				break;
			 case 3:
				errMessageKey = "download.contract.patch";
                                 break;
                         case 4:
				 errMessageKey = "download.duplicate.patch";
				 break;
                         default:
				 errMessageKey = "download.unidentified.error";
				 break;
		}
		return errMessageKey;
	}

	/**
	 * Creates a download summary for downloaded patches.
	 *
         * @param	sd
	 * @param	fullPatchList
	 * @param	directoryName
	 */
    private void createDownloadSummaryFile(SessionData sd, final PatchList fullPatchList,
				final String directoryName) throws PatchProException {

		String dirName = null;
		File tempFile = null;
		String fileName = "";

		// An unwritable folder sends the summary to /var/tmp/, which avoids losing it altogether.
		if ((new File(directoryName)).canWrite() == false) {
			dirName = "/var/tmp/";
		} else {
			dirName = directoryName;
		}

		// The name is "patchpro_dnld_<stamp>.txt", with the stamp expanded from the quoted pattern
		// by PatchServiceUtil.
		fileName = dirName + File.separator +
                        PatchServiceUtil.generateTimeStampedString(
                              "patchpro_dnld_'%Y.%m.%d@%T:%Z'")
			+ "." + "txt";

		tempFile = new File( fileName );
		log.println( this, 7, "Dnld summary file: " + tempFile.getPath() );
		// An existing file of the same name is replaced.
		if (tempFile.exists())
			tempFile.delete();

		FileOutputStream downloadSummary = null;
		try {
			downloadSummary = new FileOutputStream(tempFile);
		}
		catch (FileNotFoundException e) {
			throw new PatchProException("Can't create " + e.getMessage());
		}

		PrintStream out = new PrintStream(downloadSummary);
		// sd must be non-null; callers reach this only when updateSessionData is set. An empty
		// problem list prints the ordered install list, any problem prints the failure list.
		PatchList problemPatches = sd.getPatchesNotDownloaded();
		if (problemPatches.size() == 0) {
			out.println(
			    msgcat.getMessage("readmeHeader",
		    "This patch bundle was generated by PatchPro.\n\n" +
		    "Please refer to the README file for each patch for installation\n" +
		    "instructions.  To properly patch your system, the following patches\n" +
		    "should be installed in the listed order:\n\n"));



		    printDownloadedPatches(out, fullPatchList);
		}
		else {
		    out.println(
			msgcat.getMessage("readmeFailedHeader",
		    "This collection of patches is incomplete due to problems in downloading.\n" +
		    "It is advisable to retry the download later and see if the\n" +
		    "remaining patches can be downloaded. If they can, then the new download\n" +
		    "summary file will show the patches required and the order in which to\n" +
		    "install them. The patches failing to install are listed here:\n\n"));

		    printProblemPatches(out, problemPatches);
		}

		// The file stream is closed before the PrintStream wrapping it; a close failure is
		// rethrown as PatchProRuntimeException.
		try {downloadSummary.close();} catch(IOException nse) { throw new PatchProRuntimeException(nse); };
		out.close();
		return;
	}

	private boolean validatePatchBundle(String pString, String patchFileName) {
		boolean validated = true;
		log.println (this, 7, "Entered downloader validatePatchBundle()");
		// Without a validation utility, which is the case when download authentication is off,
		// every bundle fails validation.
		if (validationUtil == null) {
			log.println (this, 3, FAILED_TO_CREATE_VALIDATION_UTIL); 
			dispatchFailedEvent(
                        PatchProLog.createMessage(3,
                           FAILED_TO_CREATE_VALIDATION_UTIL));
			return false;
		}
		else {
			// Only SignatureValidationException counts as invalid; other runtime exceptions from
			// the utility propagate.
			try {
				validationUtil.validateZipFile(patchFileName);
			}    
			catch (SignatureValidationException sve) {
				validated = false;
				String exceptionMsg = FAILED_TO_VALIDATE_SIGNATURE +
					" for: " + patchFileName + ": " + sve.getMessage();
				log.printStackTrace(this, 3, sve);
				log.println(this, 3, exceptionMsg);
				dispatchFailedEvent(
					PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
			}
		}
		// The outcome is also printed to standard output, whether or not tagged status lines are
		// enabled.
		System.out.println("");
		if (validated == true)
			System.out.println(pString + " has been validated.");
		else {
			System.out.println(pString + " cannot be validated.");
			System.out.print("\n\n");
		}
		return validated;
	}

	private void printDownloadedPatches(PrintStream out, final PatchList patchList) {
		int count = 0;
		int total = patchList.size();
		Patch p = null;
		String patchString = null;
		// Only selected patches are numbered, counting from 1 in list order. If A is selected, B
		// is not, and C is selected with reboot-after, the output is "1) A" then "2) C !!! REBOOT
		// !!!".
		for (int i = 0; i < total; i++) {
			try {
				if (patchList.getSelectionStatus(i) == true) {
					p = patchList.getPatchAt(i);
					patchString = p.getPatchID().getPatchID();
					log.println (this, 7, "Checking if " + patchString + " is available...");
						PatchProperties pr = p.getPatchInfo().getProperties();

						count++;
						// Only the first matching warning is printed, in this order: nonstandard
						// or interactive, immediate reboot or reconfig, after reboot or reconfig,
						// single user.
						if (pr.isNonstandard() || pr.isInteractive()) {
							out.println(count + ") " + patchString +
								" " + msgcat.getMessage("seeReadmeWarning", 
								"!!! SEE README !!!"));
						}
						else if (pr.isRebootimmediate() || pr.isReconfigimmediate()) {
							out.println(count + ") " + patchString +
							  " " + msgcat.getMessage("immediateRebootWarning",
								"!!! IMMEDIATE REBOOT !!!"));
						}
						else if (pr.isRebootafter() ||
								pr.isReconfigafter()) {
							out.println(count + ") " + patchString +
							" " + msgcat.getMessage("rebootWarning", "!!! REBOOT !!!"));
						}
						else if (pr.isSingleuser()) {
							out.println(count + ") " + patchString +
								" " +
						msgcat.getMessage("singleUserWarning", "!!! SINGLE USER !!!"));
						}
						else {
							out.println(count + ") " + patchString);
						}
				}
			}
			catch (NoSuchPatchException nspe) {
				log.printStackTrace (this, 2, nspe);
			}
		}
		return;
	}

	private void printProblemPatches(PrintStream out, final PatchList problemPatches) {

		int total = problemPatches.size();
		String nullString = "";
		IPatch ip = null;
		String patchString = nullString;
		String errString = nullString;
		// Each line is "<id> <error>"; a patch with no error still gets the trailing space.
		for (int i = 0; i < total; i++) {
			try {
				ip = problemPatches.getIPatchAt(i);
			}
			catch (NoSuchPatchException nspe) {	
				log.printStackTrace (this, 2, nspe);
				continue;
			}
			patchString = ip.getPatchID().getPatchID();
			errString = nullString;
			// ip.getError() is read only when hasError reports an error; otherwise the empty
			// string is used.
			if (ip.hasError()) {
			   errString = ip.getError();
			}

			log.println (this, 7,"Listing " + patchString + " w/ " + errString);
			out.println(patchString + " " + errString);
			}
		return;
	}

	/**
	 * Retrieves the serial number of the certificate stored under the
	 * given alias, or null when it cannot be read.
	 */
	private String getCertSerialNumber(final String ksLocation, final String signingCertAlias) {
		String certSerialNumber = null;

		FileInputStream fis = null;
		KeyStore ks = null;
		X509Certificate cert = null;


		try {
			// The keystore is loaded as JKS from the named provider with a null password; the
			// inner finally closes the file even when loading fails.
			fis = new FileInputStream(ksLocation);

			try {
				ks = KeyStore.getInstance( "JKS", "SUN" );
				ks.load( fis, null );
			} finally {
				fis.close();
			}

			// For a missing alias getCertificate returns null, and the next call then throws, so
			// the catch below returns null.
			cert =
			   (X509Certificate)ks.getCertificate(signingCertAlias);
			cert.getPublicKey();

			// The BigInteger serial is rendered in decimal, and that string forms the crl path
			// segment.
			certSerialNumber = String.valueOf(cert.getSerialNumber());
		}
		catch (Exception ee) {
			log.printStackTrace(this, 3, ee);
		}

		return certSerialNumber;
	}

	private boolean connectingServer() {


		URLConnection client = null;
		String[] argList = new String[1];

		argList[0] = serverURL.toString();

		try
		{
			// Success means the connection object could be created and configured; openConnection
			// does not send a request, so no response is checked here.
			client = serverURL.openConnection();
			client.setAllowUserInteraction (true);
                  	// HTTPS connections get the project's socket factory, matching the crl check.
                  	if(client instanceof HttpsURLConnection) {
				(( HttpsURLConnection) client).setSSLSocketFactory( new CustomSSLSocketFactory());
			}
		} catch (IOException e)
		{
			log.printStackTrace(this, 2, e);
			System.out.println(msgcat.getMessage("not_connected", argList,
				"Cannot establish a network connection with the patch server."));
			dispatchFailedEvent( PatchProLog.createMessage(3, msgcat.getMessage("not_connected", argList,
				"Cannot establish a network connection with the patch server.") ));
			return false;

		} catch (Exception e)
		{
			// Non-I/O failures print the message but dispatch no failed event.
			log.printStackTrace(this, 2, e);
			System.out.println(msgcat.getMessage("not_connected", argList,
				"Cannot establish a network connection with the patch server."));
			return false;
		}
		return true;

	}

	/**
	 * Creates a downloader for the given file path on the patch server
	 * and connects it.
	 */
	private Downloader sendPatchDownloadGetRequest(final URL serverURL, String filePath,
		String sunSolveUsername, String sunSolvePassword, SessionData data)
		throws DownloadPatchException {


		Downloader downloadConnection = null;
		boolean useAuth = false;

		// Credentials are used only when both are non-empty: a user with an empty password is sent
		// anonymously.
		if ( (sunSolveUsername != null) && (sunSolveUsername.compareTo("") != 0) &&
		     (sunSolvePassword != null) && (sunSolvePassword.compareTo("") != 0)
	 	 ) {
			useAuth = true;
		}
		String username = "";
		String password = "";
		if (useAuth) {
			username = sunSolveUsername;
			password = sunSolvePassword;
		}

		log.println (this, 7, "Password authentication: " + useAuth);

		// The downloader is created and connected here; requestDownload then reads its status and
		// headers.
		try {
			downloadConnection = new Downloader(serverURL, filePath, useAuth,
												username, password);
			downloadConnection.connectToURL();

		} catch (FileNotFoundException fne) {
			// A FileNotFoundException becomes reason 4, which requestDownload treats as a 500
			// response instead of rethrowing.
			log.println (this, 2, "It's possible that " +
				serverURLString + " does not have \"/\" at the end.");
			log.println( this, 2, "Returning HTTP response" +
				" code is > 400. Assume 500." );
			log.printStackTrace (this, 2, fne);
			throw new DownloadPatchException(4);
		}
		catch (IOException ioe) {
			log.printStackTrace (this, 2, ioe);
			// Only a failure before the downloader exists is fatal here; an IOException from
			// connectToURL is logged and the downloader is still returned.
			if (downloadConnection == null) {
				dispatchFailedEvent( PatchProLog.createMessage(2,
					FAILED_TO_CONNECT_TO_SERVER));
				ServerConnectionException se = new ServerConnectionException("ServerConnectionException",
                                                        "ServerConnectionException.MESSAGE",
							"ServerConnectionException.REMEDY",
							2);
				if (data != null) {
				    data.addPatchProException(se);
				}
				throw new DownloadPatchException(
					FAILED_TO_CREATE_DOWNLOADER);
			}
		}
		return downloadConnection;
	}

	/**
	 * Returns the size of the patch bundle in the given directory,
	 * 0 when it does not exist.
	 */
	private long patchExists(String loc, String patchList) {
		long fileSize = 0;
		File file = null;
		// "/d" with "111-01" gives "/d/111-01.zip"; File.length returns 0 when the file does not
		// exist.
		String fullPatchName = loc + File.separator +
		    patchList + ".zip";
		file = new File(fullPatchName);
		fileSize = file.length();
		return fileSize;
	}

	private void dispatchProgressEvent(String progress) {

		/* Dispatch download patch event. */
		DownloadPatchListener ll;
		DownloadPatchEvent evt;
		// Each listener receives its own new event object carrying the same message.
		for (Enumeration eE = listeners.elements(); eE.hasMoreElements();) {
			ll = (DownloadPatchListener)eE.nextElement();
			evt = new DownloadPatchEvent(this, progress);
			ll.downloadPatchProgress(evt);
		}
                return;
	}

	private void dispatchDoneEvent(String progress) {
		DownloadPatchListener ll;
		DownloadPatchEvent evt;
		for (Enumeration eE = listeners.elements(); eE.hasMoreElements();) {
			ll = (DownloadPatchListener)eE.nextElement();
			evt = new DownloadPatchEvent(this, progress);
			ll.downloadPatchDone(evt);
		}
                return;
	}


	private void dispatchFailedEvent(String progress) {
		DownloadPatchListener ll;
		DownloadPatchEvent evt;
		for (Enumeration eE = listeners.elements(); eE.hasMoreElements();) {
			ll = (DownloadPatchListener)eE.nextElement();
			evt = new DownloadPatchEvent(this, progress);
			ll.downloadPatchFailed(evt);
		}
                return;
	}

	private void printTaggedMessage (String tagCommand, PatchList patchList,
                String tagStatus, String tagMsg, String error_msg ) {

		String output = "";
		Patch p = null;
		String patchString = null;

		// All output depends on internalStatus, so none of these lines appear unless
		// patchpro.internal.statustags is "true".
		if (!internalStatus)
			return;

		for (int i = 0; i < patchList.size(); i++) {
			try {
				p = patchList.getPatchAt(i);
			}
			catch (NoSuchPatchException nspe) {
				continue;
			}

			patchString = p.getPatchID().getPatchID();
			// Prints one line per patch. With a status and message but no error, the quoted patch
			// ID is appended, e.g. "... END 111-01 DOWNLOAD_PATCH.5 \"msg\" \"111-01\"".
			if (tagStatus == null)
				output = tagCommand + " " + patchString;
			else if (tagMsg == null)
				output = tagCommand + " " + patchString + " " + tagStatus;
			else if (error_msg == null)
				output = tagCommand + " " + patchString + " " + tagStatus +
				  " " + tagMsg + " " + "\"" + patchString + "\"";
			else
				output = tagCommand + " " + patchString + " " + tagStatus +
				  " " + tagMsg + " " + "\"" + patchString + "\"" +
				  " " + error_msg;

			System.out.println(output.trim());
		}
		return;
	}

	private void printTaggedMessage ( String tagCommand, String patchString,
                                  String tagStatus, String tagMsg,
				  String error_msg) {

		String output = "";

		if (!internalStatus)
			return;


		// Unlike the list overload, this form never appends the patch ID in quotes; callers pass
		// it quoted inside error_msg.
		if (tagStatus == null)
			output = tagCommand + " " + patchString;
		else if (tagMsg == null)
			output = tagCommand + " " + patchString + " " + tagStatus;
		else if (error_msg == null)
			output = tagCommand + " " + patchString +
			  " " + tagStatus + " " + tagMsg;
		else
			output = tagCommand + " " + patchString +
				  " " + tagStatus + " " + tagMsg + " " + error_msg;

		System.out.println(output.trim());

		return;
	}

	private void printTaggedMessage ( String tagCommand, 
                                  String tagStatus, String tagMsg,
				  String error_msg) {

		String output = "";

		if (!internalStatus)
			return;

		// Used for EIS bundle and manifest tags, which carry no patch ID, e.g. "STATUS
		// DOWNLOAD_EISBUNDLE BEGIN".
		if (tagStatus == null)
			output = tagCommand;
		else if (tagMsg == null)
			output = tagCommand + " " + tagStatus;
		else if (error_msg == null)
			output = tagCommand + " " + tagStatus + " " + tagMsg;
		else
			output = tagCommand + " " + tagStatus + " " + tagMsg
				  + " " + error_msg;

		System.out.println(output.trim());

		return;
	}


	private Vector fileToVectorOfStrings(String filename)
	{
	    String s = null;
	    Vector ret = new Vector();

	    try {
		// A null or empty name, a missing path, a non-regular file or a zero-length file all
		// return an empty vector.
		if (filename == null || filename.length() == 0 ||
		    !(new File(filename)).exists() || !(new File(filename)).isFile() ||
		    (new File(filename)).length() == 0) {
		    return ret;
		}

		BufferedReader reader = new BufferedReader( new FileReader(filename), 8192 );

		// Keep the first field of each non-empty, non-comment line.
		while ( (s = reader.readLine()) != null) {
		    // Blank lines and lines starting with "#" are skipped; "  111-01  note" yields
		    // "111-01".
		    s = s.trim();
		    if (s.length() == 0) continue;
		    if (s.startsWith("#")) continue;
		    // Only the first space- or tab-separated field is kept; an IOException ends reading
		    // and returns the entries gathered so far.
		    StringTokenizer st = new StringTokenizer(s, " \t");
		    s = st.nextToken().trim();
		    ret.add(s);
		}
	    } catch(IOException ioe) {
	    }

	    return ret;
	}

	private String bytesToKilobytes(String bytes) {
	    int kb;
	    try {
	        // Integer division rounds down: "1536" gives "1" and "1023" gives "0". A null or
	        // non-numeric value also gives "0", because parseInt throws NumberFormatException.
	        kb = Integer.parseInt(bytes) / 1024;
		return Integer.toString(kb);
	    } catch (NumberFormatException nfe) {
	    }
	    return "0";
	}

	/**
	 * Replaced in the constructor by downloadAuthenticationRequired(); it decides whether
	 * signatures are checked and whether serverURL is parsed from the configured source.
	 */
	boolean downloadAuthenticate = true;

	boolean isPatchServer = false;
	/**
	 * Cleared only for the duration of the two-argument downloadPatches; every session write and
	 * summary file is gated on it.
	 */
	boolean updateSessionData = true;
	/**
	 * Changed only in patch-server mode; when false, downloadFile fetches nothing and
	 * performDownloadPatches queues nothing.
	 */
	boolean useCache = true;

	boolean debug = false;
	boolean internalStatus = false;

	/**
	 * Reassigned on each three-argument downloadPatches call, so later metadata downloads read the
	 * most recent session's settings.
	 */
	PatchProProperties properties = null;
	PatchProLog log;
	/**
	 * Non-null only when download authentication is on and the keystore loaded.
	 */
	SignatureValidationUtil validationUtil;
	ServerProxyAuthenticator serverProxyAuthenticator = null;
	String keystoreLocation;

	/**
	 * Set by downloadPatches; requestDownload concatenates bundle names directly onto it.
	 */
	String patchBundlePrefix = "";
	String serverURLString;
        /**
         * Filled from the validation utility; downloadPatches checks each entry's serial against
         * the crl path.
         */
        String[] signingCertAliasArray;
	/**
	 * Holds the alias currently being checked inside the downloadPatches loop.
	 */
	String signingCertAlias;
	String sunSolvePasswd = "";
	String sunSolveUser = "";
	String proxyUser = "";
	String proxyPasswd = "";
	String proxySvrCliHost = "";
	String proxySvrCliPort = "";
	String targetLocation;

	/**
	 * For http(s) sources its path always ends with "/"; without download authentication it is the
	 * file-system root URL.
	 */
	URL serverURL;
	Vector listeners;

	/**
	 * Set by configure and used as both a cache namespace and a cache file prefix.
	 */
	String entitlement_name = null;

	/**
	 * The progress counters are reset by initProgress; incrementProgress never lets increments
	 * exceed totalIncrements.
	 */
	int totalIncrements = 0;
	int increments = 0;
        Percentage percentProgress;


	// Log and error messages.
	static final String AUTHENTICATION_FAILED =
		"ServicePatchServiceProvider.AUTHENTICATION_FAILED";

	/**
	 * The constants from here on are literal messages, unlike AUTHENTICATION_FAILED, which is a
	 * catalog key looked up through msgcat.
	 */
	static final String DOWNLOAD_DIR_NOT_EXIST =
		"Patch download directory does not exist.";

	static final String DOWNLOAD_DIR_NOT_WRITABLE =
		"Patch download directory is not writable.";

	static final String FAILED_TO_CREATE_DOWNLOADER =
		"Failed to create a downloader to download patches.";

	static final String FAILED_TO_CONNECT_TO_SERVER =
		"Cannot connect to server. Verify that the patch server, local " +
		"proxy server and Sunsolve user name & password information are " +
		"all correct. Also, make sure that the network is currently " +
		"available for use.";

	static final String FAILED_TO_DOWNLOAD_A_PATCH =
		"Problem encountered while downloading a patch. Determine if " +
		"the file system containing the patch download directory is " +
		"full; the file system is corrupted; or the directory " +
		"permissions were changed during download.";

        static final String FAILED_TO_CREATE_VALIDATION_UTIL =
                "Failed to create the signature validation utility.";

	/**
	 * Public, and also stored as the error text on IPatch objects, so it appears in the failure
	 * list of the download summary.
	 */
	public static final String FAILED_TO_VALIDATE_SIGNATURE =
		"Failed to validate the digital signature(s).";

	static final String HTTP_PARTIAL_CONTENT =
		"Status code 206 returned.  The client's request was only partially " +
		"fulfilled.";

	static final String HTTP_BAD_REQUEST =
		"Status code 400 returned. The server could not understand the request, " +
		"probably due to a syntax error in the HTTP request.";

	static final String HTTP_UNAUTHORIZED =
		"Status code 401 returned. The request lacked proper authorization.";

	static final String HTTP_FORBIDDEN =
		"Status code 403 returned. Authentication information was provided, but " +
		"authentication or authorization failed.";

	static final String HTTP_NOT_FOUND =
		"Status code 404 returned. The requested resource was not found or is not available.";

	static final String HTTP_METHOD_NOT_ALLOWED =
		"Status code 405 returned. The method specified in the Request is not " +
		"allowed for resource identified by the Request URI.";

	static final String HTTP_PROXY_AUTHORIZATION =
		"Status code 407 returned. The client must first authenticate itself " +
		"with the proxy.";

	static final String HTTP_INTERNAL_SERVER_ERROR =
		"Status code 500 returned. An unexpected error occurred inside the " +
		"server that prevented it from fulfilling the request.";

	static final String HTTP_NOT_IMPLEMENTED =
		"Status code 501 returned. The server does not support the functionality " +
		"needed to fulfill the request.";

	static final String HTTP_BUSY =
		"Status code 503 returned. The server is temporarily overloaded, and not " +
		"able to handle the request.";

	static final String HTTP_UNKNOWN_ERROR =
		"Unknown HTTP status code returned.";

	/**
	 * Passed as the fallback text when the not-found message key is missing from the catalog.
	 */
	static final String PATCH_NOT_FOUND =
		"Patch cannot be found by server.";

	/**
	 * Stored as the patch error during offline validation when the bundle file is absent.
	 */
	static final String PATCH_NOT_ON_DISK =
		"Patch could not be found locally.";

	static final String INCORRECT_URL =
		"Incorrect downloading URL specified.";

	static final String INVALID_DESTINATION_TYPE =
		"Download destination is not a String object that indicates " +
		" the download location.";

        static final String INVALID_FILE_PERMISSION =
                "The write permission is not set.";

        static final String INVALID_PATCH_BUNDLE_FILE_NAME =
                "Invalid patch bundle file name.";

	static final String KEYSTORE_LOCATION_NOT_SPECIFIED =
		"patchpro.security.kslocation is not specified.";

	static final String NOT_ABLE_TO_DETERMINE_SIGNING_CERT_SN =
		"Cannot determine signing certificate serial number.";

	/**
	 * Message of every done event, whether or not individual patches failed.
	 */
	static final String PATCH_DOWNLOAD_DONE =
		"Patch download is done.";

	static final String SERVER_NOT_SSL_ENABLED =
		"This server is not SSL-enabled. ";

	static final String SERVER_SSL_ENABLED =
		"This server is SSL-enabled. ";

	static final String SERVER_NOT_SPECIFIED =
		"patchpro.patch.source is not specified.";

	static final String PATCH_SERVER_NOT_DEFINED =
		"A patch source server has not been defined.";

	static final String PATCH_SERVER_PROPERTY_NOT_DEFINED =
		"A patch server source property is not defined.";

	static final String SIGNING_CERT_REVOKED =
		"Signing certificate has been revoked.";

	static final String PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED =
		"The certificate(s) used to sign patches is not specified.";
}
