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
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.SoftwareVersion;
import com.sun.patchpro.util.SunOSZipFileHandler;
import com.sun.patchpro.util.ZipFileHandlerFailedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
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
 * Fields set during a download call, such as patchBundlePrefix, properties, the progress counters
 * and updateSessionData, stay on the instance, so each later call starts from whatever the
 * previous call left behind unless it resets them.
 */
public class ServerPatchServiceProvider implements 
    PatchServiceProvider {
    
    /**
     * Placeholder patch info with empty properties, filled in at the end of the constructor;
     * performValidationOnDownloadedPatches pairs it with a PatchID to record a bundle already on
     * disk, so those records carry no real patch properties.
     */
    PatchInfoImpl genPatchInfo = null;
    
    /**
     * Returns the directory prefix set by the latest downloadPatches call, which ends in a file
     * separator. It is the empty string until then, and requestDownload joins returned zip names
     * straight onto it.
     */
    public String getPatchBundlePrefix() {
	return patchBundlePrefix;
    }
    
    /**
     * Listeners are kept in a Vector and guarded by its monitor. Adding the same listener twice
     * makes it receive every event twice, and removeElement drops only the first matching entry.
     */
    public void addDownloadPatchListener(com.sun.patchpro.model.DownloadPatchListener dl) {
	synchronized (listeners) {
	    listeners.addElement(dl);
	}
    }
    
    public void removeDownloadPatchListener(com.sun.patchpro.model.DownloadPatchListener dl) {
	synchronized (listeners) {
	    listeners.removeElement(dl);
	}
    }
    
    /**
     * Missing properties become empty strings rather than null, and the constructor relies on
     * that: an empty proxy user or password means no proxy authenticator is installed, and an
     * empty host or port means no proxy system properties are set. Passwords are stored here but
     * not printed or logged. The entitlement name feeds getCacheDirectory and
     * getEntitlementCacheFile, so it must be set before either of them runs.
     */
    public void configure(PatchProProperties config){
	sunSolveUser = config.getProperty("patchpro.sun.user", "");
	sunSolvePasswd = config.getProperty("patchpro.sun.passwd", "");
	proxyUser = config.getProperty("patchpro.proxy.user", "");
	proxyPasswd = config.getProperty("patchpro.proxy.passwd", "");
        entitlement_name = config.getProperty("patchpro.entitlement.name", "entitlement");
	
	proxySvrCliHost = config.getProperty("patchpro.proxy.host", "" );
	proxySvrCliPort = config.getProperty("patchpro.proxy.port", "" );
	if (debug) {
	    System.out.println("Effective proxy host : "+"\""+proxySvrCliHost+"\"");
	    System.out.println("Effective proxy port : "+"\""+proxySvrCliPort+"\"");
	    System.out.println("Effective proxy user : "+"\""+proxyUser+"\"");
	}
	log.println(this,7,"SunSolve user: "+sunSolveUser);
	log.println(this,7,"Proxy user: "+proxyUser);
	log.println(this,7,"Proxy host for LPS and Client is: "+proxySvrCliHost);
	log.println(this,7,"Proxy port for LPS and client is: "+proxySvrCliPort);
	
    }
    
    /**
     * Normalizes the name to a zip file under the Database folder before delegating. For example,
     * "foo" becomes "Database/foo.zip", while "Database/foo.zip" is kept as it is.
     */
    public File downloadPatchDB(String name)
        throws DownloadPatchDBException, NotSupportedException, PatchProException { 
        
	String DBS_DIR = "Database" + File.separator;

	String pnam = name;
	String[] file_extension = {".zip"};
	int flen;
	
	// The prefix test uses the platform separator, so on Unix a name that already starts with
	// "Database/" is not prefixed a second time.
	if (pnam.startsWith(DBS_DIR)) {
		// No need to prepend the directory
	}
	else
		pnam = DBS_DIR + name;
	
	// Only a trailing ".zip" counts. For "foo.zip.bak" the last ".zip" is found, but the substring
	// from there is ".zip.bak", so ".zip" is appended and the name becomes
	// "Database/foo.zip.bak.zip".
	flen = pnam.lastIndexOf(".zip");
	if (     (flen != -1) && (file_extension[0].equals(pnam.substring(flen)))     ){
		pnam = pnam;
	} else {
		pnam = pnam + ".zip";
	}
	

	// The normalized name is both the name posted to the server and the key of the cached file
	// under the Database cache directory.
	return downloadDatabaseFile(pnam);
	
   }
	    
	    
    /**
     * Defaults a null or empty name to "patchprodb" and posts the downloadPatchDB action. Its
     * cache type is the lowercase "database", which getCacheDirectory does not match against
     * "Database". The file therefore lands directly in the cache home on a client, or in Misc on a
     * patch server, and its age limits are read from properties keyed with "database".
     */
    public File downloadOldPatchDB(String name)
	throws DownloadPatchDBException, 
	NotSupportedException, PatchProException { 

	
	if (name == null || name.equals(""))
	    name = "patchprodb"; 
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadOldPatchDB: ARG databaseName is " + name);
	}
	
	File f = getCacheFile(name,"database");
	downloadFile(name,f,"downloadPatchDB","database");
	
	if (debug) {
	    System.out.println("... ... ... Download of database file should be successful");
	}
	return f;
    }
    
    
    
    /**
     * Downloads a category file into the category cache directory and returns the cached path. The
     * returned File is the same path whether or not a download happened, because downloadFile only
     * creates the parent directory when useCache is false.
     */
    public File downloadCategoryFile(String name) 
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException{
	String tempDirName = new String("");

	String catfile = name;
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadCategoryFile: ARG categoryName is " + catfile);
	}
	
	File cachedCategory = getCacheFile(catfile, "category");
	
	if (debug)
	    System.out.println("... ... ...  Path to cached category file is : " + cachedCategory.getAbsolutePath());
	
	// The last argument selects the cache-age properties; on a client, for example, these are
	// patchpro.cache.old.age.days.category and patchpro.cache.dead.age.days.category.
	downloadFile(catfile,cachedCategory,"getFile","category");
	
	if (debug)
	    System.out.println("... ... ... Download of category file should be successful");

	return cachedCategory;
	
    }
    
    /**
     * Follows the same flow as downloadCategoryFile, but uses the collection cache directory and
     * the collection age properties.
     */
    public File downloadCollectionFile(String name) 
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException{
	    
	String colfile = name;
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadCollectionFile: ARG collectionName is " + colfile);
	}

	File cachedCollection = getCacheFile(colfile, "collection");

	if (debug)
	    System.out.println("... ... ...  Path to cached collection file is : " + cachedCollection.getAbsolutePath());
	
	downloadFile(colfile,cachedCollection,"getFile","collection");
	
	if (debug)
	    System.out.println("... ... ... Download of collection file should be successful");

	return cachedCollection;
    }
    
    // Gets an xml file
    public File downloadXmlFile(String name)
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException{

   	// Uses the xml cache directory. The cached file name is the URL-encoded server URL followed by
   	// this name, so the same name fetched from different servers does not collide.
   	String xmlfile = name;
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadXmlFile: ARG xmlName is " + xmlfile);
	}
	
	File cachedXml = getCacheFile(xmlfile, "xml");

		
	if (debug)
	    System.out.println("... ... ...  Path to cached xml file is : " + cachedXml.getAbsolutePath());
	
	downloadFile(xmlfile,cachedXml,"getFile","xml");
	
	if (debug)
	    System.out.println("... ... ... Download of xml file should be successful");

	return cachedXml;
	
    }
	    
     /**
      * The type "manifest" has no branch in getCacheDirectory, so the cached file sits directly in
      * the cache home on a client and in Misc on a patch server.
      */
     public File downloadEISManifestFile(String name)
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException{

   	String manifestfile = name;
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadEISManifestFile: ARG manifestName is " + manifestfile);
	}
	
	File cachedManifest = getCacheFile(manifestfile,"manifest");
		
	if (debug)
	    System.out.println("... ... ...  Path to cached manifest file is : " + cachedManifest.getAbsolutePath());
	
	downloadFile(manifestfile,cachedManifest,"getFile","manifest");
	
	if (debug)
	    System.out.println("... ... ... Download of manifest file should be successful");

	return cachedManifest;
	
    }   
    
    /**
     * The type "eis" likewise has no directory of its own and shares the cache home or Misc with
     * the other unmatched types; the cached files stay apart only through their encoded names.
     */
    public File downloadEISBundleFile(String name)
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException{

   	String bundlefile = name;
	
	if (debug)
            System.out.println("... ServerPatchServiceProvider.downloadEISBundleFile: ARG bundleName is " + bundlefile);
	
	File cachedBundle = getCacheFile(bundlefile,"eis");
		
	if (debug)
	    System.out.println("... ... ...  Path to cached bundle file is : " + cachedBundle.getAbsolutePath());
	
	downloadFile(bundlefile,cachedBundle,"getFile","eis");
	
	if (debug)
	    System.out.println("... ... ... Download of bundle file should be successful");

	return cachedBundle;
	
    }   
    
    // Gets the TLP metadata file
    public File downloadTLPMetadataFile(String name)
        throws DownloadDocumentFileException, NotSupportedException, PatchProException
    {

        // The tlp type also falls through to the cache home or Misc, and its age limits are read
        // from properties keyed with "tlp".
        String metadatafile = name;
        
        if (debug)
            System.out.println("... ServerPatchServiceProvider.downloadTLPMetadataFile: ARG metadataName is " + metadatafile);
        
        File cachedMetadata = getCacheFile(metadatafile,"tlp");
                
        if (debug)
            System.out.println("... ... ...  Path to cached metadata file is : " + cachedMetadata.getAbsolutePath());
        
        downloadFile(metadatafile,cachedMetadata,"getFile","tlp");
        
        if (debug)
            System.out.println("... ... ... Download of metadata file should be successful");

        return cachedMetadata;
        
    }   

    // Gets the withdrawn metadata file and extracts it next to the cached zip
    public File downloadWithdrawnMetadataFile(String name)
        throws DownloadDocumentFileException, NotSupportedException, PatchProException
    {
        // Unlike the other metadata downloads, this one also unpacks the zip after fetching it.
        String metadatafile = name;
        
        if ( debug )
            System.out.println("... UnifiedServerPatchServiceProvider.downloadWithdrawnMetadataFile : ARG metadataName is " 
                    + metadatafile);
        
        File cachedMetadata = getCacheFile( metadatafile, "withdrawn" );
                
        if ( debug )
            System.out.println( "... ... ...  Path to cached metadata file is : " 
                    + cachedMetadata.getAbsolutePath() );
        
        downloadFile( metadatafile, cachedMetadata, "getFile", "withdrawn" );
        
        try
        {
            // Extracts into the directory that holds the cached zip, so the unpacked files sit
            // beside it. The returned File is still the zip, not an extracted entry. Extraction
            // runs even when downloadFile fetched nothing because useCache is false.
            new SunOSZipFileHandler().extract( cachedMetadata.getParent(),
                    cachedMetadata.getParent(), cachedMetadata.getName() );
        }
        catch ( ZipFileHandlerFailedException zffe )
        {
            // The extraction failure is rethrown as the declared document exception, with the
            // original kept as its cause so its stack trace is preserved.
            DownloadDocumentFileException dfe
                = new DownloadDocumentFileException( zffe.getMessage() );
            dfe.initCause( zffe );
            throw dfe;
        }
        
        return cachedMetadata;
    }
    
    /** 
     * Downloads a database file from the patch server into the cache.
     */
    public File downloadDatabaseFile(String name) 
    	 throws DownloadDocumentFileException, NotSupportedException, PatchProException {
          	
	// downloadPatchDB calls this with an already normalized "Database/..." name. The whole name is
	// URL-encoded, so "Database/foo.zip" becomes "Database%2Ffoo.zip": part of the file name, not
	// a subfolder, under the Database cache directory.
	String dbfile = name;
	
	if (debug){
            System.out.println("... ServerPatchServiceProvider.downloadDatabaseFile: ARG databaseName is " + dbfile);
	}
	
	File cachedDatabase = getCacheFile(dbfile, "Database");

	if (debug)
	    System.out.println("... ... ...  Path to cached collection file is : " + cachedDatabase.getAbsolutePath());
	
	downloadFile(dbfile,cachedDatabase,"getFile","Database");

	if (debug)
	    System.out.println("... ... ... Download of Database file should be successful");
	
	return cachedDatabase;
    }
    
    /**
     * gets the location of cache file for Detectors.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given detector file name.
     */
    public File getDetectorCacheFile(String name) throws ConfigException {
      
	// This getter and the cache-file getters that follow only compute a path through getCacheFile.
	// They neither download nor create anything, and they throw ConfigException when the cache
	// directory is not absolute.
	return getCacheFile(name, "detectors" );
    }

    /**
     * gets the location of cache file for ReadMe.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given ReadMe file name.
     */
    public File getReadMeCacheFile(String name) throws ConfigException {
      
	return getCacheFile(name, "readme" );
    }

    /**
     * gets the location of cache file for Collection.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given Collection file name.
     */
    public File getCollectionCacheFile(String name) 
	throws ConfigException {
	
	return getCacheFile(name, "collection" );
    }
    
 
    /**
     * gets the location of cache file for XML.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given XML file name.
     */
    public File getXmlCacheFile(String name) 
	throws ConfigException {
	
	return getCacheFile(name, "xml" );
    }
    
    /**
     * gets the location of cache file for EIS.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given EIS bundle file name.
     */
    public File getEISBundleCacheFile(String name) 
	throws ConfigException {
	
	return getCacheFile(name, "eis" );
    }
        
    /**
     * gets the location of cache file for EIS Manifest.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given EIS Manifest file name.
     */
    public File getEISManifestCacheFile(String name) 
	throws ConfigException {
	
	return getCacheFile(name, "manifest" );
    }
    
    /**
     * gets the location of cache file for TLP metadata.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given TLP metadata file name.
     */
    public File getTLPMetadataCacheFile(String name)
    	throws ConfigException {
	    
       	return getCacheFile(name, "tlp");
    }
    
    /**
     * gets the location of cache file for Category.
     *
     * @throws ConfigException if the configuration of PPRO is incorrect.
     * @return File for the given Category file name.
     */
    public File getCategoryCacheFile(String name) 
	throws ConfigException {
	
	return getCacheFile(name, "category" );
    }

    /*
     * Downloads the realization detectors file into the cache.
     */
    public File downloadRealizationDetectors( String name )
	throws DownloadRealizationException, NotSupportedException, PatchProException {
	

	// Null or empty names fall back to "pprodetectors". The detectors type has no directory of its
	// own in getCacheDirectory.
	if (name == null || name.equals("")){
	    name = "pprodetectors";
	}
	File f = getCacheFile(name, "detectors" );
	downloadFile( name, f,"downloadRealizationDetectors","detectors" );
	return f;
    }
    
    /**
     * Resets the counters for a new patch download run. The total is the number of patches, and
     * each patch later adds one increment. A new Percentage object replaces the old one, so a
     * caller still holding the result of an earlier getProgress does not see the new run.
     */
    private void initProgress(int total) {
	totalIncrements = total;
	increments = 0;
	percentProgress = new Percentage(0);
    }
    
    /**
     * Adds increments without going past the total, converts the count to a whole percent and
     * notifies progress listeners. With 25 patches and 10 increments so far, the percent is
     * (10/25)*100 = 40. Once the total is reached, further calls return early and send no event.
     */
    private void incrementProgress(int incs) {
	if (increments >= totalIncrements) {
	    return;
	}
	increments += incs;
	if (increments > totalIncrements) {
	    increments = totalIncrements;
	}
	// With a zero total the early return above already fires, because 0 >= 0, so this division
	// never runs with a zero divisor.
	int percent = (int) (((float) increments / totalIncrements ) * 100);
	// If setPercentage throws NumberFormatException, the meter keeps its old value, but the
	// progress event below is still dispatched.
	try {
	    percentProgress.setPercentage(percent);
	} catch (NumberFormatException nfe) {
	    //We just won't update the meter.
	}
	dispatchProgressEvent(msgcat.getMessage("progress.message.downloading", "Downloading updates"));
	return; 
    }
    
    
    /**
     * Builds the cache path for a name and a type. The directory comes from getCacheDirectory, and
     * the file name is the URL-encoded server URL, a slash, the name and an optional tail
     * property. The caller only gets a File; nothing is created on disk here.
     */
    private File getCacheFile(String name, String cacheDescription) 
	throws ConfigException { 

	/*
	 ** An optional 'tail' defined for this file type is appended
	 ** to the name of the cache file.
	 */
	String tail = properties.getProperty("patchpro.cache."
					     +cacheDescription+".tail", "");
	// Guards against a null tail, which string concatenation would otherwise turn into the text
	// "null" inside the file name.
	if (null == tail)
	    tail = "";
	
	File cacheDir = getCacheDirectory(isPatchServer, cacheDescription);
	// A relative cache directory is refused, because the resulting path would depend on the
	// working directory. The patchpro.cache.directory or patchsvr.cache.location property must
	// therefore be absolute.
	if (!cacheDir.isAbsolute()) {
	    throw new ConfigException(cacheDir+" is not an absolute path");
	}
	File cacheFile = new File(cacheDir, URLEncoder.encode(serverURL+"/"+name+tail));
	log.println(this, 7, "cacheFile is: "+cacheFile);	
	return cacheFile;
    }

    /**
     * Maps a type to a directory under the cache home. The patch server home comes from
     * patchsvr.cache.location and the client home from patchpro.cache.directory, each with a spool
     * default. Seven types get their own subfolder; any other type goes to Misc on a patch server
     * and to the home directory itself on a client.
     */
    private File getCacheDirectory(boolean pps, String dirtype) {
	String userdir = null;
	String HTTP_CACHE = "";
	String homeDir;
	
        if (pps) {
	    String patchppspath = File.separator+"var"+File.separator+"sadm"+File.separator+"spool"+File.separator+"patchsvr";
	    
	    homeDir = properties.getProperty("patchsvr.cache.location", patchppspath);	

	} else {
	    String pproPath = File.separator+"var"+File.separator+"sadm"+File.separator+"spool"+File.separator+"cache";
            homeDir = properties.getProperty("patchpro.cache.directory",pproPath);
	    
	}
	
	File cacheDir;
	// The separator is appended first, so an unmatched client type yields a path that ends in the
	// separator, and File treats that path as the home directory itself.
	HTTP_CACHE = homeDir + File.separator;
	  
	// compareTo(...) == 0 is an exact, case-sensitive match. So "readme" maps to the ReadMe
	// folder, but "database" does not match "Database".
	if (dirtype.compareTo("readme") == 0) {
	    HTTP_CACHE = HTTP_CACHE +  "ReadMe" ;
	} else if (dirtype.compareTo("collection") == 0) {
	    HTTP_CACHE = HTTP_CACHE +  "collection" ;
	} else if (dirtype.compareTo("category") == 0) {
	    HTTP_CACHE = HTTP_CACHE +  "category";
	} else if (dirtype.compareTo("Database") == 0) {
	    HTTP_CACHE = HTTP_CACHE +  "Database";
	} else if (dirtype.compareTo("withdrawn") == 0) {
	    HTTP_CACHE = HTTP_CACHE +  "withdrawn";
	} else if (dirtype.compareTo(entitlement_name) == 0) {
	    HTTP_CACHE = HTTP_CACHE +  entitlement_name;
	} else if (dirtype.compareTo("xml") == 0) {
	    HTTP_CACHE = HTTP_CACHE + "xml";
	} else if (pps) {	
	    HTTP_CACHE = HTTP_CACHE + "Misc";
	}
	cacheDir = new File(HTTP_CACHE);
	
			
	return cacheDir;
    }
    
    /**
     * Fetches one file into cacheFile through a CachingDownloader, using per-type old and dead
     * ages, and wraps setup and download failures in PatchProException. When useCache is false,
     * nothing happens beyond creating the parent directory.
     */
    void downloadFile(String name,
			      File cacheFile,
			      String action,
			      String type) throws PatchProException {

	// The parent directories are created up front, even when useCache is false and nothing will be
	// downloaded.
	cacheFile.getParentFile().mkdirs();
	if (debug)
	{
	    System.out.println("... ServerPatchServiceProvider.downloadFile arguments");
	    System.out.println("... \tname : " + name);
	    System.out.println("... \tpath to cache file  : " + cacheFile.getAbsolutePath());
	    System.out.println("...    action : " + action);
	    System.out.println("...    propKey : " + type);
    	}
   	if (useCache) {
	    if (debug)
   		System.out.println("... ... ... useCache is true. Thus, proceed to download");
	    
    	    // Both ages default to 2 days; the properties below can override them for each type.
    	    int oldAgeDays = 2;
    	    int deadAgeDays = 2;
    
	    // Patch servers read patchsvr.<type>.cache.old.age and patchsvr.<type>.cache.dead.age;
	    // clients read patchpro.cache.old.age.days.<type> and the matching dead-age key. A
	    // non-numeric value makes Integer.parseInt throw NumberFormatException out of this method.
	    if (isPatchServer) {
	    	oldAgeDays = Integer.parseInt(properties.getProperty("patchsvr."+type+".cache.old.age","2"));
	    	deadAgeDays = Integer.parseInt(properties.getProperty("patchsvr."+type+".cache.dead.age","2"));
	    	if (debug)
		    System.out.println("... ... ... is a PatchServer : " + oldAgeDays + "," + deadAgeDays);
	    } else {
	    	oldAgeDays = Integer.parseInt(properties.getProperty("patchpro.cache.old.age.days."+type,"2"));
	    	deadAgeDays = Integer.parseInt(properties.getProperty("patchpro.cache.dead.age.days."+type,"2"));
	    	if (debug)
		    System.out.println("... ... ... is not a PatchServer : " + oldAgeDays + "," + deadAgeDays);
	    }

	    // Entitlement ages are capped at 14 days: a configured old age of 30 becomes 14, while 7
	    // stays 7. The cap applies to both the old and the dead age.
	    if (type.equals("entitlement")) {
	    	if (oldAgeDays > 14)
		    oldAgeDays = 14;
	    	if (deadAgeDays > 14)
		    deadAgeDays = 14;
	  	if (debug)
		    System.out.println("oldAge and deadAge are now:  " + oldAgeDays +","+ deadAgeDays);
	    }

	    boolean review = false;
	    
	    // The POST body names the action and the file, for example
	    // "action=getFile&name=Database%2Ffoo.zip&version=2.1". The name is URL-encoded so that
	    // slashes and spaces travel as one parameter value.
	    String urlParams = "action="+action+
		"&name="+URLEncoder.encode(name)+
		"&version=2.1";
	    
	    if (debug)
		System.out.println("... ... ... POST String : " + urlParams);

	    log.println(this,7,"POST String: "+urlParams);
	    CachingDownloader cd;
	    // Postage support is passed to the downloader disabled, with an empty host name and script
	    // name.
	    boolean postageEnabled = false;
	    String postageHostname = "";
	    String postageScriptName = "";
	    try {
		// A FileNotFoundException from the constructor is reported as the name not being found at
		// serverURL; any other IOException is wrapped as it is.
		cd = new CachingDownloader(name, 
					   serverURL, 
					   urlParams, 
					   postageEnabled,
					   postageHostname,
					   postageScriptName,
					   cacheFile,
					   CachingDownloader.days(oldAgeDays),
					   CachingDownloader.days(deadAgeDays),
					   review);
	    } catch (FileNotFoundException fnf) {
		log.printStackTrace(this,3,fnf);
		throw new PatchProException(new FileNotFoundException(name+": not found at " + serverURL));
	    } catch (IOException ioe) {
		log.println(this, 3, "ServerPatchServiceProvider.downloadFile: Unable to create cache downloader.");
		log.printStackTrace(this,3,ioe);
		throw new PatchProException(ioe);
	    }
	    
	    try {
		if (debug)
		    System.out.println("... ... ... Calling downloader.getValidCache");
	    	// An IOException from getValidCache is logged together with the cache path and
	    	// rethrown wrapped in PatchProException.
	    	cd.getValidCache();
		if (debug)
		    System.out.println("... ... ... Returning from downloader.getValidCache");
	    } catch (IOException ioe) {
		log.println(this, 3, "ServerPatchServiceProvider.downloadFile: Unable to download to "+cacheFile.getPath()+".");
		throw new PatchProException(ioe);
	    }
	} else {
	    	if (debug)
		    System.out.println("... ... ... useCache is false. Download not necessary.");

	}
    }


    /** 
     * downloads the software entitlement file 
     * @return the local cache file of the entitlement file 
     * @param zipname file name for zip in db 
     */
    public File downloadEntitlementFile(String zipname) 
	throws DownloadEntitlementFileException, NotSupportedException, PatchProException { 
	
	// A null zip name becomes empty. The name is only sent in the POST body; the cache file name
	// does not depend on it.
	if (zipname == null)
	    zipname = "";
	
	File f = getEntitlementCacheFile(zipname);
	downloadFile(zipname,f,"getEntitlement","entitlement");
	
	return f;
    }
    
    
    
    /**
     * Returns the local location of the NOT the unzipped document file. Returns
     * the local location of the downloaded zip file.
     */
    public File getEntitlementCacheFile(String zipname)
	throws ConfigException {
	
	// The cache file is named by role: entitlement_name+"_lps" on a patch server, or
	// entitlement_name+"_client" otherwise. Every zipname therefore maps to the same cached file,
	// stored in the entitlement folder.
	if(isPatchServer)
	    return getCacheFile(entitlement_name+"_lps",entitlement_name);
	else
	    return getCacheFile(entitlement_name+"_client",entitlement_name);
    }
    
    /** 
     * This method returns an array of PatchBundleInfo objects from a segmented PatchList
     * and also does the patch downloads.
     */
    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patches) 
	throws PatchProException { 
	// Downloads the list when caching is on, ignoring download failures. It then reports one
	// bundle entry per readable patch, giving the zip's size in the patch directory, or -1 when
	// the zip is missing or empty.
	File pfile = null;
	String cache=null;
	
	// A patch server keeps bundles under <patchsvr.cache.location>/Patches; a client uses
	// patchpro.download.directory as it is given.
	if (isPatchServer) {
	    cache = properties.getProperty("patchsvr.cache.location")+File.separator+"Patches";
	} else {
	    cache = properties.getProperty("patchpro.download.directory");
	}
	
	// Only DownloadPatchException and NotSupportedException are swallowed, so the sizes below
	// reflect whatever reached the disk. Other PatchProException subtypes still propagate to the
	// caller.
	if (useCache) {
	    try {
		downloadPatches(patches, cache);
	    } catch (DownloadPatchException dpe) {
	    	// swallow exception
	    } catch (NotSupportedException nse) {
		// swallow exception
	    }
	}
	long length=0;
	// This first array is replaced below by one sized to the entries actually collected, which is
	// smaller when some patches could not be read from the list.
	PatchBundleInfo[] bundles = new PatchBundleInfo[ patches.size()];
	Vector vb = new Vector(patches.size());
	for (int i=0; i<patches.size(); i++) {
	    Patch p = null;
	    try {
		p = patches.getPatchAt(i);
	    } catch (com.sun.patchpro.patch.NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
		continue;
	    }
	    String name = p.getPatchID().getPatchID();
	    // patchExists returns File.length, which is 0 for a missing file, so a missing zip and an
	    // empty zip are both reported with size -1.
	    length = patchExists(cache,name);
	    
	    if (length > 0){
				
		vb.addElement(new PatchBundleInfo(name,name+".zip",length));
	    }
	    else
		vb.addElement(new PatchBundleInfo(name,name+".zip",-1L));
	    
	    
	}
	
	Object[] o = vb.toArray();
	bundles=new PatchBundleInfo[o.length];
	for(int i=0;i < o.length;i++){
	    bundles[i] = (PatchBundleInfo) o[i];
	}	
	return bundles;
    }
    
    /**
     * The destination is the patch bundle prefix string, which is empty until downloadPatches has
     * run.
     */
    public Object getDownloadDestination() {
	return getPatchBundlePrefix();
    }
    
    /** Creates the CRL POST lookup request first. **/
    public boolean isCertificateRevoked(String serialNumber) throws NotSupportedException {	
	// Posts action=isCertificateRevoked with the URL-encoded serial number to serverURL, then
	// reads the answer from the status code and a completion header. A connection or write
	// failure, or any status other than 200, returns true, and downloadPatches then stops the
	// download.
	StringBuffer sb = new StringBuffer();
	StringBuffer urlParams = new StringBuffer();
	urlParams.append("action=isCertificateRevoked");
	urlParams.append("&serialNumber="+URLEncoder.encode(serialNumber));
	log.println(this,7,"CRL checking post string: "+urlParams);
	URLConnection urlConn = null;
	int rc = -1;
	
	try {
	    urlConn = serverURL.openConnection();
	    // HTTPS connections get the CustomSSLSocketFactory before the body is written, because
	    // writing the body opens the connection.
	    if(urlConn instanceof HttpsURLConnection){
		((HttpsURLConnection) urlConn).setSSLSocketFactory(new CustomSSLSocketFactory());
	    }
	    urlConn.setDoOutput(true);
	    
	    // Getting the output stream opens the connection, and closing the writer completes the
	    // body before the response is read.
	    PrintWriter pw = new PrintWriter(urlConn.getOutputStream());
	    pw.print(urlParams);
	    pw.close(); 

	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	    return true;
	}
	
	try {
	    // If reading the status throws, rc stays -1, and the check below treats that like any
	    // other non-200 status.
	    rc = ((HttpURLConnection) urlConn).getResponseCode();
	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	}
	
	// Non-200 statuses are logged through httpResponseCode2Str; for example, 404 logs the
	// HTTP_NOT_FOUND text. The method then returns true.
	if (rc != HttpURLConnection.HTTP_OK) {
	    // What's the problem?
	    String rcErrString = httpResponseCode2Str(rc);
	    log.println(this, 2, rcErrString);
	    return true;
	}
	
	// With a 200 status, the result depends on the patchproServiceCompletionCode header. A value
	// of 200 returns true, and so does a missing header, because 200 is the default. Any other
	// number returns false.
	if (urlConn.getHeaderFieldInt("patchproServiceCompletionCode", HttpURLConnection.HTTP_OK) == HttpURLConnection.HTTP_OK){
	    return true;
	} else {
	    return false;
	}

    }
    
    
    /**
     * Directory prefix for patch zips. Once downloadPatches sets it through setPatchBundlePrefix,
     * it ends in the file separator.
     */
    String patchBundlePrefix = "";
    private LocalizedMessages msgcat;

    /**
     * AUTHENTICATION_FAILED is a message key that is looked up in msgcat with inline default text.
     * The other constants are plain texts used directly in logs, listener events and exception
     * messages.
     */
    static final String AUTHENTICATION_FAILED = "ServicePatchServiceProvider.AUTHENTICATION_FAILED";
    static final String DOWNLOAD_DIR_NOT_EXIST = "Patch download directory does not exist.";
    static final String DOWNLOAD_DIR_NOT_WRITABLE = "Patch download directory is not writable.";
    static final String FAILED_TO_CREATE_DOWNLOADER = "Failed to create a downloader to download patches.";
    static final String FAILED_TO_CONNECT_TO_SERVER = "Cannot connect to server. Verify that the patch server, local proxy server and Sunsolve user name & password information are all correct. Also, make sure that the network is currently available for use.";    
    static final String FAILED_TO_DOWNLOAD_A_PATCH = "Problem encountered while downloading a patch. Determine if the file system containing the patch download directory is full; the file system is corrupted; or the directory permissions were changed during download.";
    static final String FAILED_TO_CREATE_VALIDATION_UTIL = "Failed to create the signature validation utility.";
    static public final String FAILED_TO_VALIDATE_SIGNATURE = "Failed to validate the digital signature(s).";
    /**
     * These HTTP texts are what httpResponseCode2Str returns for the matching status codes; any
     * other code maps to HTTP_UNKNOWN_ERROR.
     */
    static final String HTTP_PARTIAL_CONTENT = "Status code 206 returned.  The client's request was only partially fulfilled.";
    static final String HTTP_BAD_REQUEST = "Status code 400 returned. The server could not understand the request, probably due to a syntax error in the HTTP request.";
    static final String HTTP_UNAUTHORIZED = "Status code 401 returned. The request lacked proper authorization.";
    static final String HTTP_FORBIDDEN = "Status code 403 returned. The request was understood, but the server is not willing to fulfill it.";
    static final String HTTP_NOT_FOUND = "Status code 404 returned. The requested resource was not found or is not available.";
    static final String HTTP_INTERNAL_SERVER_ERROR = "Status code 500 returned. An unexpected error occurred inside the server that prevented it from fulfilling the request.";
    static final String HTTP_NOT_IMPLEMENTED = "Status code 501 returned. The server does not support the functionality needed to fulfill the request.";
    static final String HTTP_UNKNOWN_ERROR = "Unknown HTTP status code returned.";
    static final String PATCH_NOT_FOUND = "Patch cannot be found by server.";
    static final String PATCH_NOT_ON_DISK = "Patch could not be found locally.";
    static final String INCORRECT_URL = "Incorrect downloading URL specified.";
    static final String INVALID_DESTINATION_TYPE = "Download destination is not a String object that indicates  the download location.";
    static final String INVALID_FILE_PERMISSION = "The write permission is not set.";
    static final String INVALID_PATCH_BUNDLE_FILE_NAME = "Invalid patch bundle file name.";
    static final String KEYSTORE_LOCATION_NOT_SPECIFIED = "patchpro.security.kslocation is not specified.";
    static final String NOT_ABLE_TO_DETERMINE_SIGNING_CERT_SN = "Cannot determine signing certificate serial number.";
    static final String PATCH_DOWNLOAD_DONE = "Patch download is done.";
    static final String SERVER_NOT_SSL_ENABLED = "This server is not SSL-enabled. ";
    static final String SERVER_SSL_ENABLED = "This server is SSL-enabled. ";
    static final String SERVER_NOT_SPECIFIED = "patchpro.patch.source is not specified.";
    static final String PATCH_SERVER_NOT_DEFINED = "A patch source server has not been defined.";
    static final String PATCH_SERVER_PROPERTY_NOT_DEFINED = "A patch server source property is not defined.";
    static final String SIGNING_CERT_REVOKED = "Signing certificate has been revoked.";
    static final String PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED = "The certificate(s) used to sign patches is not specified.";
    
    /**
     * Whether patch signatures and signing certificates are checked. When false, the constructor
     * skips the keystore setup and points serverURL at a file: URL instead of the configured
     * source.
     */
    boolean downloadAuthenticate = true;
    /**
     * Selects patch-server behaviour: the patchsvr property names, the Patches subfolder, and Misc
     * for unmatched cache types.
     */
    boolean isPatchServer = false;
    
    /**
     * The two-argument downloadPatches clears this flag for the duration of its call, so that
     * paths reached with a null SessionData skip every session update, and restores it afterwards.
     */
    boolean updateSessionData = true;
    /**
     * When false, downloadFile skips fetching, and patches that are not on disk are never put into
     * a request segment. Only a patch server can set it to false, through patchsvr.use.cache.
     */
    boolean useCache = true;
    boolean debug = false;
    /**
     * Enables the tagged STATUS lines printed by both printTaggedMessage overloads.
     */
    boolean internalStatus = false;
    
    /**
     * Shared configuration. downloadPatches replaces it with the session's properties when a
     * session is given, which also changes cache paths and age limits for later calls.
     */
    PatchProProperties properties = null;
    PatchProLog log;
    SignatureValidationUtil validationUtil;
    /**
     * Installed as the JVM default Authenticator when proxy credentials are set;
     * performDownloadPatches resets its retry count before each segment.
     */
    ServerProxyAuthenticator serverProxyAuthenticator = null;
    
    String keystoreLocation;
    
    String serverURLString;
    String[] signingCertAliasArray;
    String signingCertAlias;
    String sunSolvePasswd = "";
    String sunSolveUser = "";
    String proxyUser = "";
    String proxyPasswd = "";
    String proxySvrCliHost = "";
    String proxySvrCliPort = "";
    String targetLocation;
    /**
     * Normalized server URL. An http(s) URL gets a trailing slash, and with authentication off the
     * URL is file:/ instead.
     */
    URL serverURL;
    
    Vector listeners;
    
    /*
    ** Name of the entitlement file type, read from
    ** "patchpro.entitlement.name" (default "entitlement").
    */
    String entitlement_name = null;
    
    /*
    ** Used to update the progress listeners.
    */
    int totalIncrements = 0;
    int increments = 0;
    /**
     * Progress of the current run. initProgress replaces it, and it is null before the first patch
     * download.
     */
    Percentage percentProgress;

    /*
    ** Number of patches requested from the server in one download request.
    */
    static final int SEGMENTED_PATCHLIST_SIZE = 10;
    
    /**
     * Builds the provider from the shared properties. It reads the debug and status flags, sets up
     * credentials and proxy values, loads the signing keystore when authentication is required,
     * selects the server URL, and sets JVM-wide agent, trust store and proxy settings.
     * ServerPatchServiceProviderException is thrown when a required alias, source or URL is
     * missing or invalid.
     */
    public ServerPatchServiceProvider() throws ServerPatchServiceProviderException, PatchProException {
	
	properties = PatchProProperties.getInstance();  
	debug = (PatchProProperties.getInstance().getProperty("patchpro.debug", "false").equals("true")) ? true : false;
	/*
	 ** Status tags are only printed when internal status tags are enabled.
	 */
	internalStatus = ((properties.getProperty("patchpro.internal.statustags", "false")).
			  compareTo("true") == 0) ? true : false;
	log = PatchProLog.getInstance();

	listeners = new Vector();
	// configure runs before the authentication setup because it fills in the proxy fields that the
	// end of this constructor uses.
	configure(properties);
	
	msgcat = new LocalizedMessages( properties.getLocale() );
	
	downloadAuthenticate = properties.downloadAuthenticationRequired();
	if(downloadAuthenticate) {
	    String aliases = properties.getProperty("patchpro.security.patch.signingcert.alias");
	    String alias;
	    if (aliases == null) {
		log.println(this, 2, PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED);
		throw new ServerPatchServiceProviderException(PATCH_SIGNING_CERTIFICATE_ALIAS_NOT_DEFINED);
	    }
	    // Signing certificate aliases are colon-separated: "a:b" yields {"a","b"}, and an empty
	    // string yields an empty array.
	    StringTokenizer st = new StringTokenizer(aliases,":");

	    String[] signerarray = new String[st.countTokens()];
	    for (int i=0; i<signerarray.length; i++){
		signerarray[i] = st.nextToken();
	    }
	    
	    // The keystore location serves both signature validation and, for https sources, the JVM
	    // trust store set further down.
	    keystoreLocation = properties.getProperty( "patchpro.security.kslocation" );
	    try{
	    	// If the validator cannot be built, the failure is logged and rethrown with the
	    	// validator's message.
	    	validationUtil = new SignatureValidationUtil( keystoreLocation, signerarray );
	    } catch (SignatureValidationException sve) {
	    	alias = "Failed to create the signature validation utility. " + sve.getMessage();
		log.printStackTrace(this, 2, sve);
		log.println(this, 3, alias);
		dispatchFailedEvent(log.createMessage(2,FAILED_TO_CREATE_VALIDATION_UTIL));
		throw new ServerPatchServiceProviderException(sve.getMessage());
	    }
	    // The aliases come back from the validator itself; downloadPatches reads each one's serial
	    // number and asks the server whether it is revoked.
	    signingCertAliasArray = validationUtil.getCertificateAliases();
	    // This resets debug from patchpro.debug.default, replacing the value read from
	    // patchpro.debug at the top of the constructor.
	    debug = (properties.getProperty("patchpro.debug.default", "false").equals("true")) ? true : false;
	}
	// Need to know if the server being communicated with is a patch server or a patch ppro server.
	String is = properties.getProperty("patchpro.ispatchserver");
	isPatchServer = (is.equals("true")) ? true : false;

	if (isPatchServer) {
	    String source = properties.getProperty("patchsvr.source.url");
	    if(source == null)
		source = properties.getProperty("patchsvr.source.0.url");
	    if(source == null){
		log.println(this,2,PATCH_SERVER_PROPERTY_NOT_DEFINED);
		throw new ServerPatchServiceProviderException(10);
	    }
	    StringTokenizer toke = new StringTokenizer(source,",");
	    if(toke.hasMoreElements()){
		serverURLString = toke.nextToken();
	    } else {
		log.println(this,2,PATCH_SERVER_NOT_DEFINED);
		throw new ServerPatchServiceProviderException(9);
	    }
	    
	    // Only a patch server reads patchsvr.use.cache to set useCache; clients keep the default
	    // of true.
	    String cache = properties.getProperty("patchsvr.use.cache");
	    useCache = (cache.equals("true")) ? true : false;
	} else {
	    serverURLString = properties.getProperty("patchpro.patch.source");
	}
	
	log.println(this, 7, "Patch source locations: "+serverURLString);
	log.println(this, 7, "serverURLString: "+serverURLString+"");
	log.println(this, 7, "isPatchServer: "+isPatchServer+"");
	
	if (null == serverURLString) {
	    log.println(this,2,SERVER_NOT_SPECIFIED);
	    throw new ServerPatchServiceProviderException(3);
	}
	
	serverURL = null;
	if (downloadAuthenticate) {
	    // For an https source, the keystore becomes the JVM-wide trust store, which applies to
	    // every later TLS connection in the process.
	    if (serverURLString.indexOf("https") == 0) {
		log.println(this, 7, SERVER_SSL_ENABLED+" "+serverURLString);
		System.setProperty("javax.net.ssl.trustStore", keystoreLocation);
	    } else if (serverURLString.indexOf("http") == 0) {
		log.println(this, 7, SERVER_NOT_SSL_ENABLED+" "+serverURLString);
	    }
	    
	    try {
		serverURL = new URL(serverURLString);

		/*
		** An http(s) server URL must end with "/".
		*/
		if(     (! serverURLString.endsWith("/") )  &&  ((serverURL.getProtocol()).equalsIgnoreCase("https") || (serverURL.getProtocol()).equalsIgnoreCase("http"))     ){
		    serverURL = new URL(serverURL.getProtocol(),serverURL.getHost(),serverURL.getPort(),serverURL.getFile()+"/");
		}
		
		if (debug) {
		    System.out.println("Server URL protocol: "+serverURL.getProtocol());
		    System.out.println("Server URL host: "+serverURL.getHost());
		    System.out.println("Server URL port: "+serverURL.getPort());
		    System.out.println("Server URL File: "+serverURL.getFile());
		}
	    } catch (MalformedURLException mue) {
		log.printStackTrace(this, 2, mue);
		throw new ServerPatchServiceProviderException(8);
	    }
	} else {
	    try {
		// Without authentication, the server URL is "file:" plus the platform separator, which is
		// "file:/" on Unix.
		serverURL = new URL("file:" + File.separator);
	    } catch (MalformedURLException mue) {
		log.printStackTrace(this, 2, mue);
	    }
	}
	
	SoftwareVersion pp_version = new SoftwareVersion();
	String patchproVersionStr = pp_version.getUserAgentVersion();
	// The user agent string is set for both protocols as JVM-wide system properties.
	System.setProperty("https.agent", patchproVersionStr);
	System.setProperty("http.agent", patchproVersionStr);
	
	// Authorizing the proxy server
	
	if (proxyUser != null && proxyUser.compareTo("") != 0 && proxyPasswd != null && proxyPasswd.compareTo("") != 0)
	{
	    // Proxy authentication is installed only when both the user and the password are
	    // non-empty, and it becomes the default Authenticator for the whole JVM.
	    serverProxyAuthenticator = new ServerProxyAuthenticator(proxyUser,proxyPasswd);
	    Authenticator.setDefault(serverProxyAuthenticator);
	}

	// Setting the properties for the http and https proxy server
	if (!proxySvrCliHost.equals("") && !proxySvrCliPort.equals("") )
	{
	    // The proxy host and port apply to both http and https, and are set only when both values
	    // are non-empty.
	    System.setProperty("https.proxyHost", proxySvrCliHost);
	    System.setProperty("https.proxyPort", proxySvrCliPort);
            System.setProperty("http.proxyHost", proxySvrCliHost);
            System.setProperty("http.proxyPort", proxySvrCliPort);
	}
	
	genPatchInfo = new PatchInfoImpl();
	genPatchInfo.setProperties(new PatchProperties(""));
    }
    
    
    /** 
     * Downloads list of patches.
     * @param patches patch list to download
     * @param destination download patch location.
     */
    public void downloadPatches(PatchList patches, Object destination) 
	throws DownloadPatchException, NotSupportedException, PatchProException {  

	// Runs the three-argument form without a session. It clears updateSessionData so that no
	// session method is called, and restores the flag in the finally block even when the download
	// throws.
	updateSessionData = false;
	try {
	    downloadPatches(patches, destination, (SessionData) null);
	} finally {
	    updateSessionData = true;
	}
    }

    /** 
     * Downloads list of patches and updates the client session data information
     * @param patches patch list to download
     * @param destination download patch location.
     * @param session client session data
     */
    public void downloadPatches(PatchList patches, Object destination, SessionData session)
	throws DownloadPatchException, NotSupportedException, PatchProException {
	
	String patchlocation;
	
	// A null or empty list finishes at once with a done event and no network traffic.
	if (patches == null || patches.size() <= 0) {
	    dispatchDoneEvent(log.createMessage(7,PATCH_DOWNLOAD_DONE));
	    return;
	}
	
	// The session's properties replace the shared field for this call and for every later call,
	// until another call replaces them again.
	if (session != null) {
	    properties = session.getProperties();
	} else {
	    properties = PatchProProperties.getInstance();
	}
	boolean download = false;
	// Downloading happens only when connectingServer can open and write to the server. Otherwise
	// the method falls back to validating whatever is already on disk.
	if (connectingServer()) {	// get signing certificates alias & serial numbers
	    int size = patches.size();
	    download = true;
	    log.println(this, 7, "Network connected.");
	    String[] serialNumber = new String[signingCertAliasArray.length];

	    // Each signing alias is checked in turn. The first alias whose serial number cannot be
	    // read, or whose certificate the server reports as revoked, aborts the whole call before
	    // any patch is requested.
	    for (int i=0; i<signingCertAliasArray.length; i++) {
		String CA = signingCertAliasArray[i];
		signingCertAlias = CA;
		serialNumber[i] = getCertSerialNumber(keystoreLocation, CA); // get serial number from the cert alias
		// A null serial number means getCertSerialNumber could not read the keystore or the alias.
		// BEGIN and END tags are printed for every patch, then DownloadPatchException with reason
		// 5 is thrown.
		if (serialNumber[i] == null) {
		    printTaggedMessage("STATUS DOWNLOAD_PATCH BEGIN",patches, null, null, null);
		    printTaggedMessage("STATUS DOWNLOAD_PATCH END", patches,
				       "DOWNLOAD_PATCH.5",
				       "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_BAD_CERT",
							      "Request to download update {0} failed. Update download requests are not possible since the signing certificate is not valid.")+"\"",
				       null);
		    throw new DownloadPatchException(5); 
		}
		// verify serial number by sending CGI request
		try {
		    // isCertificateRevoked also returns true on any network or HTTP failure, so a server
		    // that cannot answer stops the download with reason 6.
		    if (isCertificateRevoked(serialNumber[i])) {
			log.println(this, 2, SIGNING_CERT_REVOKED+": "+serialNumber[i]);
			printTaggedMessage("STATUS DOWNLOAD_PATCH BEGIN",patches, null, null, null);
			printTaggedMessage("STATUS DOWNLOAD_PATCH END", patches,
					   "DOWNLOAD_PATCH.5",
					   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_BAD_CERT",
								  "Request to download update {0} failed. Update download requests are not possible since the signing certificate is not valid.")+"\"",
					   null);
			throw new DownloadPatchException(6);
		    }
		} catch (NotSupportedException nse) {
		    log.printStackTrace(this, 2, nse);
		    throw nse;
		}
	    } // end for loop
	} else {
	    // Offline runs print a notice to standard output and continue to the validation path
	    // below.
	    log.println(this, 7, "Network not connected.");
	    System.out.println("... " +
			       msgcat.getMessage("using_local_data","Trying to use local data to service request.")+"\n");
	}
	
	//Object destination may be an output stream
	//For example: ByteArrayOutputStream
	boolean performDataStream = false;
	OutputStream oStream = null;
	// An OutputStream destination means the bundles are first written to the configured download
	// directory, then copied into the stream at the end of this method.
	if (destination instanceof OutputStream) {
	    log.println(this, 7, "Detected output stream...");
	    patchlocation = null;
	    // A patch server uses <patchsvr.cache.location>/Patches and a client uses
	    // patchpro.download.directory, each defaulting to /var/tmp.
	    if(isPatchServer)
		patchlocation = properties.getProperty("patchsvr.cache.location","/var/tmp") + File.separator + "Patches";
	    else
		patchlocation = properties.getProperty("patchpro.download.directory","/var/tmp");
	    performDataStream = true;
	    log.println(this, 7, "What is downloadDir: " + patchlocation);
	}
	else if (destination instanceof String) {
	    patchlocation = (String) destination;
	} else {
	    // Any other destination type is rejected with a failed event. When session data is being
	    // updated, an InvalidPatchDownloadDirectoryException is also recorded.
	    dispatchFailedEvent(log.createMessage(2, INVALID_DESTINATION_TYPE));
	    log.println(this, 2, "Download destination is not a String object that indicates  the download location.");
	    if (updateSessionData) {
		session.addPatchProException (new InvalidPatchDownloadDirectoryException ("InvalidPatchDownloadDirectoryException",
											  "InvalidPatchDownloadDirectoryException.MESSAGE",
											  "InvalidPatchDownloadDirectoryException.REMEDY",
											  2));
	    }
	    throw new DownloadPatchException(INVALID_DESTINATION_TYPE);
	}
	
	// A location containing "%" is expanded as a timestamp pattern by
	// PatchServiceUtil.generateTimeStampedString. In both branches the prefix ends in the
	// separator.
	if (patchlocation.indexOf("%") != -1) {
	    setPatchBundlePrefix(PatchServiceUtil.generateTimeStampedString(patchlocation) + File.separator);
	} else {
	    setPatchBundlePrefix(patchlocation+File.separator);
	}
	
	if (download) { // only when the network is connected, do downloading
	    // Do patch download
	    log.println(this, 7, "Invoking performDownloadPatches.");
	    performDownloadPatches(patches, session);
	    
	} else {  		// do patch validation only without downloading
	    log.println(this, 7, "Invoking performValidationOnDownloadedPatches.");
	    performValidationOnDownloadedPatches(patches, session);
	}
	
	// Streaming copies each requested zip from patchlocation into the caller's stream, in list
	// order and back to back with no separators. A zip missing on disk is skipped without any
	// report.
	if(performDataStream) {
	    int dataStreamSize = 1024*100;
	    int bytesRead = 0;
	    int totalBytesRead = 0;
	    byte[] dataStream = null;
	    // One buffer of 1024*100 = 102400 bytes is reused for every file.
	    byte[] dataBuffer = new byte[dataStreamSize];
	    FileInputStream fi = null;
	    String streamPatchFile = null;
	    
	    for (int i = 0; i < patches.size(); i++) {
		//write each patch file to the stream
		try {
		    streamPatchFile = patches.getPatchAt(i).getPatchID().getPatchID();
		} catch (NoSuchPatchException nspe) {
		    log.println(this, 2, "Should never receive NoSuchPatchException here.");
		    log.printStackTrace(this, 2, nspe);
		    continue;
		}
		String requestedPatch = patchlocation+File.separator +
		    streamPatchFile+".zip";
		log.println(this, 7, "Requested patch file name: " + requestedPatch);
		try {
		    fi = new FileInputStream(requestedPatch);
		    while ( (bytesRead = fi.read(dataBuffer)) != -1) {
			((OutputStream)destination).write(dataBuffer, 0, bytesRead);
		    }
		    fi.close();
		} catch (FileNotFoundException fnfe) {
		    // Missing patch files are skipped
		} catch (IOException ioe) {
		    // Any other read or write error ends the streaming with DownloadPatchException,
		    // leaving the caller's stream partly written.
		    log.printStackTrace(this, 2, ioe);
		    throw new DownloadPatchException("I/O error: " + ioe.getMessage());
		} finally {
		    // The finally block closes the file even after the normal close, then sets fi to null
		    // so that the next iteration does not close the same stream again.
		    if (fi != null) {
			try {
			    fi.close();
			} catch (IOException cioe) {
			    log.printStackTrace(this, 2, cioe);
			}
			fi = null;
		    }
		}
		
	    }
	}
	return;
    }
    
    
    /** get cancelled patches */
    private PatchList getCancelledPatches(PatchList copiedPs, int whatToTake) {
	// Returns the patches from index whatToTake to the end of copiedPs as a new list. When
	// whatToTake equals the list size, the result is empty and a message says the cancel came
	// after the download.
	PatchListImpl newPList = new PatchListImpl();
	IPatch aPatch;
	PatchList subListedPatchList = null;
	int ppSize    = copiedPs.size();
        int subpListSize = ppSize;
	if (whatToTake == ppSize)
	    System.out.println( msgcat.getMessage("cancel_after_download",
	  "Cancel request received after download of updates.") );
	
	for (int i = whatToTake; i < subpListSize; i++) {
	    try {
		aPatch = (IPatch)copiedPs.getPatchAt(i);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
		continue;
	    }
	    newPList.addIPatch(aPatch);
	}
	return newPList;
    }
    
    /**
     * Returns the Percentage created by the latest initProgress, or null before any download run.
     */
    public Percentage getProgress() { 
	return percentProgress;
    }
    
    /**
     * Offline path. For each requested patch, it checks that the zip exists in the bundle
     * directory and, when authentication is on, validates its signature. The session then records
     * the patch as unavailable, already present or corrupt. The directory must already exist,
     * since it is not created here.
     */
    private void performValidationOnDownloadedPatches(PatchList patchList, SessionData session)
	throws DownloadPatchException, NotSupportedException, PatchProException {
	
	File patchDir = new File(getPatchBundlePrefix());
	if (!patchDir.exists()) {
	    log.println(this, 2, DOWNLOAD_DIR_NOT_EXIST);
	    if (updateSessionData) {
		session.addPatchProException (new PatchDownloadDirectoryAccessException ("PatchDownloadDirectoryAccessException",
											 "PatchDownloadDirectoryAccessException.MESSAGE",
											 "PatchDownloadDirectoryAccessException.REMEDY",
											 2));
	    }
	    throw new DownloadPatchException(DOWNLOAD_DIR_NOT_EXIST );
	}
	
	int i;
	int size = patchList.size(); 
	String patchName = "";
	String pathToPatch = "";
	for (i=0; i<size; i++) {
	    try {
		patchName = patchList.getPatchAt(i).getPatchID().getPatchID();
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,3,nspe);
		continue;
	    }
	    // The prefix already ends in a separator, so this path contains a doubled separator, which
	    // java.io.File normalizes away.
	    pathToPatch = getPatchBundlePrefix() + File.separator +patchName + ".zip";
	    
	    File one = new File(pathToPatch);
	    // A missing zip is recorded as unavailable with PATCH_NOT_ON_DISK; the patch is looked up
	    // again by its ID so it can be wrapped in an IPatch that carries the error.
	    if (!one.exists()) {
		
		Patch p = null;
		try {
		    p = patchList.getPatchByPatchID(new PatchID(patchName));
		    IPatch aPatch = new IPatch(p);
		    String errString = PATCH_NOT_ON_DISK;
		    aPatch.setError(errString);
		    if (updateSessionData) {
			session.addPatchUnavailable(aPatch);
		    }
		    log.println(this, 7, "Added patch " + p.getPatchID().getPatchID() + " to the problem list. ErrString: " + errString);
		    if (updateSessionData) {
		    	session.addPatchProException (new PatchNotAvailableException ("PatchNotAvailableException",
											      "PatchNotAvailableException.MESSAGE",
											      "PatchNotAvailableException.REMEDY", 3));
		    }
		} catch (NoSuchPatchException nspe) {
		    log.println(this,2, "There exists no patch failing signaturevalidation");
		    log.printStackTrace(this, 3, nspe);
		} catch (MalformedPatchException mpe) {
		    log.println(this,4,"PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
		    log.printStackTrace(this, 3, mpe);
		}
		
	    } else {	// PatchPro found this patch bundle on the disk
		
		boolean b = false;
		
		// When authentication is off, b stays false, so the bundle is handled by the
		// failed-validation branch below.
		if (downloadAuthenticate) {
		    b = validatePatchBundle(patchName, pathToPatch);
		    log.println(this, 7, "Validation of local patch "+pathToPatch+" is done");
		}
		if (b) {	// patch validated
		    if (updateSessionData) {
			try {
			    PatchID anID = new PatchID(patchName);
			    // A present, valid bundle is recorded with genPatchInfo, the shared empty patch
			    // info, rather than the list's own patch; any exception raised while building it
			    // is only logged.
			    session.addPatchAlreadyPresent(new PatchImpl(genPatchInfo, anID));
			} catch (Exception pe) {
			    log.printStackTrace(this, 3, pe);
			}
		    }
		    log.println(this, 7, "The patch "+pathToPatch+" has been validated");
		} else {	// patch failed validation
		    
		    Patch p = null;
		    try {
			p = patchList.getPatchByPatchID(new PatchID(patchName));
			IPatch aPatch = new IPatch(p);
			String errString = FAILED_TO_VALIDATE_SIGNATURE;
			aPatch.setError(errString);
			if (updateSessionData) {
			    session.addPatchCorruptOnDownload(aPatch);
			}
			log.println(this, 7, "Added patch " + p.getPatchID().getPatchID() + " to the list. ErrString: " + errString);
			if (updateSessionData) {
			    session.addPatchProException (new PatchSignatureValidationException ("PatchSignatureValidationException",
												 "PatchSignatureValidationException.MESSAGE",
												 "PatchSignatureValidationException.REMEDY", 2));
			}
		    } catch (NoSuchPatchException nspe) {
			log.println(this,2, "There exists no patch failing signaturevalidation");
			log.printStackTrace(this, 3, nspe);
		    } catch (MalformedPatchException mpe) {
			log.println(this,4,"PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
			log.printStackTrace(this, 3, mpe);
		    }
		}
	    }
	}
	
	// The done event fires after every patch has been checked, and the summary file is written
	// only when session data is being updated.
	dispatchDoneEvent(log.createMessage(7,PATCH_DOWNLOAD_DONE));
	
	if (updateSessionData) {
	    createDownloadSummaryFile(session, patchList, patchDir.getPath());
	}
    }
    
    /**
     * Posts one patchDownload request for the selected patches of a segment, and retries once
     * without credentials after a 401. It then reads from the response headers which zips follow
     * in the body and which patches were rejected. Each returned zip is copied from the shared
     * body stream into a .tmp file, signature-checked and renamed, and every outcome is recorded.
     */
    private void requestDownload(PatchList patchList, SessionData session)
	throws DownloadPatchException, NotSupportedException {
	StringBuffer patches = new StringBuffer();
	StringBuffer urlParams = new StringBuffer();
	String table[] = null;
	String patchID;
	
	// Each selected patch adds one patchId parameter, so two patches give
	// "action=patchDownload&version=2.1&patchId=123456-01&patchId=123457-02".
	urlParams.append("action=patchDownload&version=2.1");
	
	// The label lets a failed lookup skip to the next index. Unselected patches are left out of
	// the request but still take part in the comparisons below against the returned list.
	p:
	for (int i = 0; i < patchList.size(); i++) {
	    try {
		if (patchList.getSelectionStatus(i)) {
		    patchID = patchList.getPatchAt(i).getPatchID().getPatchID();
		    
		    printTaggedMessage("STATUS DOWNLOAD_PATCH BEGIN",patchID, null, null, null);
		    log.println(this, 7, "Adding "+patchID+" to the POST list...");
		    
		    patches.append(patchID).append(" ");
		    urlParams.append('&');
		    urlParams.append("patchId=").append(URLEncoder.encode(patchID));
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
		continue p;
	    }
	}
	
	log.println(this, 7, "Post String: " + urlParams);
	
	int statcode = -1;
	Downloader downloader = null;
	try {	
	    // First try is to download using existing SunSolve user & password info.
	    downloader = sendPatchDownloadPostRequest(serverURL, urlParams.toString(), this.sunSolveUser,
						      this.sunSolvePasswd, session);
	    // The first attempt uses the configured server account. A reason-4 failure, which
	    // sendPatchDownloadPostRequest raises on FileNotFoundException, becomes status 500 and
	    // falls through to the error handling below. Any other reason marks the whole segment
	    // unavailable and is rethrown.
	    statcode = downloader.getResponseCode();
	} catch (DownloadPatchException dpe) {
	    if (dpe.getReasonCode() == 4) {
		statcode = HttpURLConnection.HTTP_INTERNAL_ERROR;

		// We cannot find the patch on server b/c of an unknown HTTP response code (code 4)
		printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchList, 
			       "DOWNLOAD_PATCH.4",
			       "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_UNKNOWN_HTTP_RESPONSE_CODE",
					      "Request to download update {0} failed. The HTTP response code is unknown.")+"\"",
			       null);
		log.println(this, 3, "Request to download update failed. The HTTP response code is unknown.");
		
	    } else {
		
		// We cannot find the patch on server b/c a network/new server/etc error
		printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchList, 
				   "DOWNLOAD_PATCH.6",
				   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
							  "Request to download update {0} failed. The HTTP response code is {1}.")+"\"",
				   "\"" + statcode + "\"");
		log.println(this, 3, "Request to download update {0} failed. The HTTP response code is: " + statcode);
		if (updateSessionData) {
		    session.addPatchesUnavailable(patchList, msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR));
		}
		throw dpe;
	    }
	}
	
	/*
	** A 401 (unauthorized) means the current SunSolve credentials
	** were rejected, so the request is posted again with empty
	** username and password strings, so that public patches can
	** still be downloaded.
	*/
	if (statcode == HttpURLConnection.HTTP_UNAUTHORIZED) {	/* 401 */
	    // The warning reaches listeners as a failed event, but the method continues and retries
	    // with empty credentials.
	    dispatchFailedEvent(log.createMessage(4, msgcat.getMessage(AUTHENTICATION_FAILED,
								       "The patch server failed to authenticate the request based on the current SunSolve user/password setting. Only public (non-contract) patches will be downloaded.")));
	    log.println(this, 4, "Current SunSolve credential setting caused 401 response.");
	    
	    // Second try is to download patches using "guest" username & password
	    statcode = -1;
	    try {
		// The retry mirrors the first attempt. A second 401 is not retried again and ends in the
		// bad-status branch below.
		downloader = sendPatchDownloadPostRequest(serverURL, urlParams.toString(), "", "", session);
		statcode = downloader.getResponseCode();
	    } catch (DownloadPatchException dpe) {
	    	if (dpe.getReasonCode() == 4) {
		
			// now, we can't find the patch on server b/c of unknown HTTP response code
		    printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchList, 
				       "DOWNLOAD_PATCH.4",
				       "\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_UNKNOWN_HTTP_RESPONSE_CODE",
							"Request to download update {0} failed.  The HTTP response code is unknown.") + "\"",
		    null);
			statcode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} else {
                    printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchList, 
					   "DOWNLOAD_PATCH.6",
					   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
								  "Request to download update {0} failed. The HTTP response code is {1}.")+"\"",
					   "\"" + statcode + "\"");
		    if (updateSessionData) {
			session.addPatchesUnavailable(patchList, msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR));
		    }
		    throw dpe;
		}
	    }
	}
	
	log.println(this, 7, "HTTP response code: "+statcode);
	
	// Both 200 and 206 continue. Any other status records a BadHttpResponseException and marks the
	// segment unavailable when session data is on, then throws with the status text.
	if (statcode == HttpURLConnection.HTTP_OK || statcode == HttpURLConnection.HTTP_PARTIAL) {
	    // everything is good, don't do anything but continue
	} else {
	    String rcErrString = httpResponseCode2Str(statcode);
	    log.println(this, 4, rcErrString);
	    if (updateSessionData) {
		session.addPatchProException (new BadHttpResponseException ("BadHttpResponseException",
									   BadHttpResponseException.getBadHttpResponseExceptionMessage(statcode),
									   BadHttpResponseException.getBadHttpResponseExceptionRemedy(statcode),
									   2));
		printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchList,
				   "DOWNLOAD_PATCH.6",
				   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE",
							  "Request to download update {0} failed. The HTTP response code is {1}.")+"\"",
				   "\"" + statcode + "\"");
		session.addPatchesUnavailable(patchList, msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR));
	    }
	    
	    throw new DownloadPatchException(rcErrString);
	}
	
	// Response headers describe the body. patchFiles lists "name&size" entries separated by "|",
	// rejects lists "patchID&code" entries the same way, and requiredSize is only logged. For
	// example, "123456-01.zip&20480|123457-02.zip&1024" means a 20480-byte zip followed by a
	// 1024-byte zip.
	String patchesReturnedString = downloader.getHeaderField("patchFiles");
	String patchesError = downloader.getHeaderField("rejects");
	String requiredSizeHeader = downloader.getHeaderField("requiredSize");
	
	log.println(this, 7, "Patches returned: " + patchesReturnedString);
	
	log.println(this, 7, "Patches rejected: " +patchesError);
	
	log.println(this, 7, "Patches required sizes: " +requiredSizeHeader);
	
	// The Downloader itself is the response input stream. Every zip is read from this one buffered
	// stream in header order, so each copy must consume exactly its announced size.
	BufferedInputStream bis = new BufferedInputStream(downloader);
	
	int numPatchesReturned;
	
	// patchesReturnedString is null when the server sent no patchFiles header
	if (patchesReturnedString == null) {
	    // A missing header is treated like an empty list, which leads to the branch that reports
	    // every patch as unavailable.
	    log.println(this, 4, "patchFiles is null.");
	    patchesReturnedString = "";
	}
	
	// Create token for returned patches
	StringTokenizer patchesreturned = new StringTokenizer(patchesReturnedString,"|");
	// Get number of returned patches
	numPatchesReturned = patchesreturned.countTokens();
	
	// Arrays of patch IDs (xxxxxx-xx), patch file names (patch ID + zip file extension), full paths to patch files and file sizes
	String[]  patchArray  = new String[numPatchesReturned];
	// The four arrays share one index. patchArray holds the ID without ".zip", fullPatchArray the
	// file name, fullPath the prefix plus the name, and patchSize the byte count.
	String[]  fullPatchArray  = new String[numPatchesReturned];
	String[]  fullPath = new String[numPatchesReturned];
	int[]  patchSize = new int[numPatchesReturned];
	int      index = 0;
	
	while (patchesreturned.hasMoreTokens()) {
	    String patch = patchesreturned.nextToken();
	    StringTokenizer patchAttrib = new StringTokenizer(patch,"&");
	    String name = patchAttrib.nextToken();
	    // A returned name with a directory part, such as "../x.zip", would point outside the
	    // bundle directory. The stream is closed and the whole segment fails before anything is
	    // written.
	    if (!isPlainFileName(name)) {
		log.println(this, 3, INVALID_PATCH_BUNDLE_FILE_NAME + ": " + name);
		try {
		    bis.close();
		} catch (IOException ioe) {
		    log.printStackTrace(this,2,ioe);
		}
		throw new DownloadPatchException(INVALID_PATCH_BUNDLE_FILE_NAME + ": " + name);
	    }
	    // The ID is everything before the first ".zip", so "123456-01.zip" gives "123456-01".
	    patchArray[index] = name.substring(0,name.indexOf(".zip"));
	    fullPath[index] = patchBundlePrefix+name;
	    fullPatchArray[index] = name;
	    // Sizes are parsed as int, so a missing or non-numeric size ends the method with an
	    // unchecked exception.
	    patchSize[index] = Integer.parseInt(patchAttrib.nextToken());
	    index++;
	} // End of Returned Patches Token Loop
	
	// Reject codes reported by the server, keyed by patch ID
        StringTokenizer errortokens = null;
	// Rejects are keyed by patch ID. For example, "123458-01&2" stores the code "2", which
	// getErrorMessageKey maps to download.patch.not.exist.
	Properties errors = new Properties();
	
	if(patchesError != null && !(patchesError.equals("")))  {
	    errortokens = new StringTokenizer(patchesError,"|");
	    String token, patchname;
	    StringTokenizer patchAttrib;
	    
	    while(errortokens.hasMoreTokens()){
		token = errortokens.nextToken();
		patchAttrib = new StringTokenizer(token,"&");
		patchname = patchAttrib.nextToken();
		errors.setProperty(patchname,patchAttrib.nextToken());
	    }
	}
	
	log.println(this, 7, "Number of patches returned: " + numPatchesReturned);
	for(int i=0;i < numPatchesReturned; i++){
	    log.println(this, 7, "PatchID: "+fullPath[i]+"\tSize: "+patchSize[i]+"");
	    log.println(this, 7, "The patch returned by server is PatchID: "+fullPath[i]+"\tSize: " + patchSize[i]);
	}
	// Patches the server did not return are counted as progress at once, so that together with the
	// single increment each returned zip adds below, every patch in the segment advances the meter
	// once.
	if(numPatchesReturned != patchList.size())
	    incrementProgress(patchList.size() - numPatchesReturned);
	String errString = "";
	// When nothing is returned, every patch in the segment is reported unavailable. The message
	// uses the key from getErrorMessageKey for its reject code, with PATCH_NOT_FOUND as the
	// fallback text. The method returns after closing the stream.
	if (numPatchesReturned == 0) {
		Patch p = null;
		IPatch aPatch = null;
		PatchID aid = null;
		String patchid = "";
		// Report all the patches are unavailable
		for (int i = 0; i < patchList.size(); i++) {
		    try {
				p = patchList.getPatchAt(i);
			    aPatch = new IPatch(p);
			    aid = aPatch.getPatchID();
				patchid = aid.getPatchID();
				errString = errors.getProperty(patchid);
				errString = msgcat.getMessage(getErrorMessageKey(errString),new String[] {patchid},PATCH_NOT_FOUND);
					printTaggedMessage("STATUS DOWNLOAD_PATCH END",patchid,
				       "DOWNLOAD_PATCH.1",
						"\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_PATCH_NOT_FOUND",
								"Download of update {0} failed. Update was not found on the server {1}.") + "\"",
						" \""+patchid+"\"" + " \""+serverURLString+"\"");
			    aPatch.setError(errString);
			    if (updateSessionData) {
				session.addPatchUnavailable(aPatch);
			    }
			} catch (NoSuchPatchException nspe) {
			    // Should never happen
			    log.printStackTrace(this,2,nspe);
			}
		}
		try {
		    bis.close();
		} catch (IOException ioe) {
		    log.printStackTrace(this,2,ioe);
		}
		return;
	}
	
	Patch p = null;
	
	String newPNam = "";
	// Matches each requested patch against the returned names. A match records the patch as
	// downloaded before its bytes are read. A patch that finds no match by the last returned name
	// is reported as not found, with its reject message.
	for (int i = 0; i < patchList.size(); i++) {
	    try {
		p = patchList.getPatchAt(i);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
		continue;
	    }
		
	    String pnam = p.getPatchID().getPatchID();
	    newPNam = pnam + ".zip";
	
	    for (int j = 0; j < numPatchesReturned; j++) {
		if (newPNam.equals(fullPatchArray[j])) {
		    if (updateSessionData) {
			try {
			    session.addPatchDownloaded(pnam);
			} catch (MalformedPatchException mpe) {
			    log.println(this, 3, "Malformed patch string "+pnam+"");
			    // We just throw out patch we couldn't download
			    printTaggedMessage("STATUS DOWNLOAD_PATCH END", 
				       pnam, 
				       "DOWNLOAD_PATCH.2",
				       "\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_MALFORMED_PATCH_STRING",
							    "Request to download update {0} failed. The  format of the update ID is invalid.") + "\"",
				       " \""+pnam+"\"");
			}
		    }
		    break;
		} else {
		    // The not-found report fires only at the last comparison, where j+1 ==
		    // numPatchesReturned, so it is issued once for each missing patch.
		    if (j+1 == numPatchesReturned) {
			IPatch aPatch = null;
			PatchID aid = null;
			try {
			    p = patchList.getPatchByPatchID(new PatchID(pnam));
			    aPatch = new IPatch(p);
			    String error = errors.getProperty(pnam);
			    errString = msgcat.getMessage(getErrorMessageKey(error),new String[] {pnam},PATCH_NOT_FOUND);
				printTaggedMessage("STATUS DOWNLOAD_PATCH END",pnam,
			       "DOWNLOAD_PATCH.1",
					"\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_PATCH_NOT_FOUND",
							 "Download of update {0} failed. Update was not found on the server {1}.") + "\"",
					"\""+pnam + "\"" + " \""+serverURLString+"\"");
			    aPatch.setError(errString);
			    if (updateSessionData) {
				session.addPatchUnavailable(aPatch);
				session.addPatchProException (new PatchNotFoundException ("PatchNotFoundException", errString, "PatchNotFoundException.REMEDY", 2));
			    }
			    log.println(this, 3, errString);
			} catch (NoSuchPatchException nspe) {
			    log.println(this, 3, "There exists no patch in the patch listto be downloaded.");
			    log.println(this, 3, nspe.getMessage());
			    log.printStackTrace(this,3,nspe);
			} catch (MalformedPatchException mpe) {
			    log.println(this,4,"ServerPatchServiceProvider.requestDownload(): Malformed patch ID on appliedPatch. " + mpe.getMessage());
			    log.printStackTrace(this,4,mpe);
			    printTaggedMessage("STATUS DOWNLOAD_PATCH END",
               pnam, 
               "DOWNLOAD_PATCH.2",
               "\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_MALFORMED_PATCH_STRING",
                        "Request to download update {0} failed. The format of the update ID is invalid.") + "\"",
               "\""+pnam+"\"");
			}
		    }
		}
	    }
	    
	}
	// Buffer size used to copy each patch out of the download stream
	int bytes_to_read = downloader.getBufferLength();
	p  = null;
	// The copy buffer uses the downloader's buffer length, or 8192 bytes when that length is zero
	// or negative.
	if (bytes_to_read <= 0) {
	    bytes_to_read = 8192;
	}
	byte[] readBufferBytes = new byte[bytes_to_read];
	int      localIndex = 0;
	int      readCount = 0;
	int bytesRead=0;
	int bytes_to_be_read=0;
	
	// The bundle directory is created if needed; performDownloadPatches has already checked that
	// it is writable.
	File f = new File(patchBundlePrefix);
	if(!f.exists() ){
	    f.mkdirs();
	}
	File fpatch;
	FileOutputStream fos = null;
	// Once one zip fails the free-space check, every later zip in this segment is skipped without
	// being read, and the stream is closed at the end of the method.
	boolean dontDownloadMore = false;
	// Write to file if there is enough freespace
	
	// Getting the handle of cancellation manager
	CancelManager cm = CancelManager.getInstance();
	
	// Every returned zip advances the progress meter once, whether it is written, skipped for lack
	// of space or skipped because of a cancel request.
	for (int i=0; i<numPatchesReturned; i++) {
	    bytes_to_be_read = bytesRead = readCount = 0;
	    // Bytes go to a .tmp file first, so a partial or unvalidated download never sits under the
	    // final zip name.
	    String patchFile = fullPath[i]+".tmp";
	    
	    log.println(this, 7, patchFile);
	    incrementProgress(1);
	    
	    fpatch = new File(patchFile);
	    
	    // Check for cancel request for a user specific patch download before downloading each patch
	
	    if (cm.isCancelRequested()){
		// On a cancel request, this zip is not read and only its cancel status tag is printed.
		printTaggedMessage("STATUS DOWNLOAD_PATCH END", 
			       patchArray[i], 
			       "DOWNLOAD_PATCH.253",
			       "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_CANCELLED",
					      "Download of update {0} was cancelled.")+"\"",
			       " \""+patchArray[i]+"\"");
	    	    
	    
	    } else {
	    
		// check available free space for this patch before downloading
		if (!dontDownloadMore) {
		    // The space check asks for twice the announced size, for example 40960 bytes for a
		    // 20480-byte zip.
		    if (!Downloader.checkFreeSpace(fpatch,patchSize[i]*2)) {
			dontDownloadMore = true;
			printTaggedMessage("STATUS DOWNLOAD_PATCH END", 
                    patchArray[i], 
                    "DOWNLOAD_PATCH.255",
				       "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_GENERIC_ERROR",
						      new Object[] {
							  new Integer(18)
						      },
						      "Utility used to download the update failed with exit code {0}.")+"\" ",
				       " \""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE",
					      "Not enough file system space to perform  patch download.")+"\"");
		    } else {
			boolean locked = false;
			try {
			    // Locking reserves the patch. If lock returns false, CannotReservePatchException
			    // skips this zip with a failed event, and locked stays false so the finally block
			    // does not unlock it.
			    p = patchList.getPatchByPatchID(new PatchID(patchArray[i]));
			    if (!p.lock()) {
				throw new CannotReservePatchException("Unable to reserve patch "+patchArray[i]+" for the download process.");
			    }
			    locked = true;
			    
			    // Any stale .tmp file is removed and recreated empty before writing starts.
			    fpatch.delete();
			    fpatch.createNewFile();
			    log.println(this, 7, "Created " + patchFile);
			    fos = new FileOutputStream(fpatch);
			    readCount = 0;
			    bytes_to_be_read = patchSize[i] - readCount;
			    // Full buffers are read while at least one buffer's worth remains, and the tail is
			    // read in a second loop. With 20480 bytes and an 8192-byte buffer, two full reads
			    // leave 4096 bytes for the second loop. Short reads simply loop again. End of
			    // stream stops both loops and leaves a short file.
			    while (bytes_to_be_read >= bytes_to_read) {
				bytesRead = bis.read(readBufferBytes, 0, bytes_to_read);
				if (bytesRead == -1) {
				    break;
				}
				readCount = readCount + bytesRead;
				bytes_to_be_read = patchSize[i] - readCount;
				fos.write(readBufferBytes, 0, bytesRead);
			    }
			    
			    // The tail read is capped at the remaining count, so the next zip's bytes in the
			    // shared stream are not consumed.
			    while (bytes_to_be_read > 0) {
				bytesRead = bis.read(readBufferBytes, 0, Math.min(bytes_to_be_read, bytes_to_read));
				if (bytesRead == -1) {
				    break;
				}
				readCount = readCount + bytesRead;
				bytes_to_be_read = patchSize[i] - readCount;
				fos.write(readBufferBytes, 0, bytesRead);
			    }
			    
			    fos.close();
			    
			    boolean b = true;
			    
			    // Without authentication, b stays true and the zip is accepted as written.
			    if (downloadAuthenticate) {
				b = validatePatchBundle(patchArray[i], patchFile);
				log.println(this, 7, "The downloader validation is done");
			    }
			    
			    // Any older zip with the same name is deleted before the .tmp file is renamed to
			    // it, and the success tag follows.
			    if (b) {	// patch validated, move temp file to real file
				log.println(this, 7, "The patch bundle is validated");
				File temp = new File(fullPath[i]);
				temp.delete();
				fpatch.renameTo(temp);
				printTaggedMessage("STATUS DOWNLOAD_PATCH END",
						   patchArray[i],
						   "DOWNLOAD_PATCH.0",
						   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_SUCCESS",
									  "Request to download update {0} was successful.")+"\"",
						   " \""+patchArray[i]+"\"");
			    } else {	// failed validation
				
				Patch p_v = null;
				try {
				    p_v = patchList.getPatchByPatchID(new PatchID(patchArray[i]));
				    IPatch aPatch = new IPatch(p_v);
				    aPatch.setError("Failed to validate the digital signature(s).");
				    if (updateSessionData) {
					session.addPatchCorruptOnDownload(aPatch);
				    }
				    log.println(this, 7, "Added patch " + p_v.getPatchID().getPatchID() + " to the list. ErrString: " + FAILED_TO_VALIDATE_SIGNATURE);
				    
				    printTaggedMessage("STATUS DOWNLOAD_PATCH END",
						   patchArray[i],
						   "DOWNLOAD_PATCH.3",
						   "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_FAILED_TO_VALIDATE",
									  "Request to download update {0} failed. It could not pass the digital signature validation process.")+"\"",
						   "\""+patchArray[i]+"\"");
				    
				    // A bundle that fails validation also removes any existing final zip of that
				    // name; the .tmp file is deleted in the finally block.
				    File temp = new File(fullPath[i]);
				    temp.delete();
				    temp=null;
				    
				    log.println(this, 3, "Failed to validate the digital signature(s).");
				    if (updateSessionData) {
					session.addPatchProException (new PatchSignatureValidationException ("PatchSignatureValidationException",
													     "PatchSignatureValidationException.MESSAGE",
													     "PatchSignatureValidationException.REMEDY", 2));
				    }
				} catch (NoSuchPatchException nspe) {
				    log.println(this,2, "There exists no patch failing signaturevalidation");
				    log.printStackTrace(this, 3, nspe);
				} catch (MalformedPatchException mpe) {
				    log.println(this,4,"PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
				    log.printStackTrace(this, 3, mpe);
				}
			    }
			    
			    // isCancelEnabled only chooses which log line is written; it does not change what
			    // was saved.
			    if (!downloader.isCancelEnabled()) {
				//finished downloading
				log.println(this, 6, "Downloading done.");		
				
			    } else {
				log.println(this, 6, "Downloading canceled.");			
			    }
			} catch (CannotReservePatchException cpe) {
			    String err_string = cpe.getMessage();
			    log.printStackTrace(this, 3, cpe);
			    log.println(this, 3, err_string);
			    dispatchFailedEvent(log.createMessage(3,err_string));
			} catch (FileNotFoundException fe) {
			    String err_string = INVALID_PATCH_BUNDLE_FILE_NAME+": "+patchFile;
			    log.printStackTrace(this, 3, fe);
			    log.println(this, 3, err_string);
			    dispatchFailedEvent(log.createMessage(3, INVALID_PATCH_BUNDLE_FILE_NAME));
			} catch (SecurityException se) {
    			String err_string = INVALID_FILE_PERMISSION+": "+patchFile;
			    log.printStackTrace(this, 3, se);
			    log.println(this, 3, err_string);
			    dispatchFailedEvent(log.createMessage(3, INVALID_FILE_PERMISSION));
			    se.printStackTrace();
			} catch (IOException ioe) {
			    // An I/O error stops the whole segment with DownloadPatchException, while the
			    // other caught failures only skip the current zip and report a failed event.
			    log.printStackTrace(this, 3, ioe);
				    if (updateSessionData) {
					session.addPatchProException (new PatchDownloadIOException ("PatchDownloadIOException",
												    "PatchDownloadIOException.MESSAGE",
												    "PatchDownloadIOException.REMEDY", 2));
			    }
			    throw new DownloadPatchException("I/O error: " + ioe.getMessage());
			} catch (Exception e) {		// any other exceptions
			    log.printStackTrace(this, 3, e);
			    if (updateSessionData) {
				session.addPatchProException(new PatchDownloadIOException ("PatchDownloadIOException",
											   "PatchDownloadIOException.MESSAGE",
											   "PatchDownloadIOException.REMEDY", 2));
			    }
			    dispatchFailedEvent(log.createMessage(3, FAILED_TO_DOWNLOAD_A_PATCH));
			} finally {
			    // Cleanup runs for every outcome. The output stream is closed, the .tmp file is
			    // deleted (after a successful rename it no longer exists), and the lock is
			    // released only if it was taken.
			    if (fos != null) {
				try {
				    fos.close();
				} catch (IOException cioe) {
				    log.printStackTrace(this, 3, cioe);
				}
				fos = null;
			    }
			    fpatch.delete();
			    if (locked) {
				p.unlock();
			    }
			}
		    }
		} else {
		    // Zips after the first one that lacked space land here and each gets the same
		    // insufficient-space tag.
		    printTaggedMessage("STATUS DOWNLOAD_PATCH END", 
			       patchArray[i], 
			       "DOWNLOAD_PATCH.255",
			       "\"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_GENERIC_ERROR",
						new Object[] {
						    new Integer(18)
						},
						"Utility used to download the update failed with exit code {0}.") +  "\" ",
			       " \"" + msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE",
					  "Not enough file system space to perform  patch download.") +  "\"");
		}
	     } // Cancel
	} // for
	
	// if free space is not enough PatchPro doesn't download more patches
	if (dontDownloadMore){
	    // After the loop, a single log line and a single failed event summarize the space problem.
	    log.println(this, 3, msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE", "Not enough file system space to perform  patch download."));
	    dispatchFailedEvent(log.createMessage(3,msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_ISSUFFICIENT_FREESPACE", "Not enough file system space to perform  patch download.")));
	}
	try {
	    bis.close();
	} catch (IOException ioe) {
	    log.printStackTrace(this,2,ioe);
	}
    }
    
     /**
      * Online path. It ensures the bundle directory exists and is writable, records the patches
      * already on disk, and groups the missing ones into segments by list position. It calls
      * requestDownload for each segment and checks for cancellation after each one. Afterwards it
      * logs what the session marks as downloaded and writes the summary file.
      */
     private void performDownloadPatches(PatchList patchList, SessionData session) 
    	throws DownloadPatchException, NotSupportedException, PatchProException {
	
	File f = new File(getPatchBundlePrefix());
	if(!f.exists() ){
	    f.mkdirs();
	}
	// An unwritable directory aborts before any request is sent, with a failed event and, when
	// session data is on, a directory access exception.
	if(!f.canWrite()){
	    dispatchFailedEvent(log.createMessage(2,DOWNLOAD_DIR_NOT_WRITABLE));
	    log.println(this,2,DOWNLOAD_DIR_NOT_WRITABLE);
	    if (updateSessionData) {
		session.addPatchProException (new PatchDownloadDirectoryAccessException ("PatchDownloadDirectoryAccessException",
											"PatchDownloadDirectoryAccessException.MESSAGE",
											"PatchDownloadDirectoryAccessException.REMEDY",
											2));
	    }
	    throw new DownloadPatchException(DOWNLOAD_DIR_NOT_WRITABLE);
	}
	
	int patchcount = patchList.size();
	
	/*
	** The patchList is split into segments of patches that are
	** not yet on disk; each segment is requested separately.
	*/
	
	Vector listSegments = new Vector();
	PatchListImpl segment = new PatchListImpl();
	int segindex=0;
	
	// The total is the full list size, which includes patches already on disk; those never advance
	// the meter.
	initProgress(patchcount);
	for (int i=0; i<patchcount; i++) {
	    try {
		IPatch ip = new IPatch(patchList.getPatchAt(i));
		File fpatch = new File(f, ip.getPatchID().getPatchID()+".zip");
		// A bundle already on disk is never requested again; it is only recorded as already
		// present.
		if (fpatch.exists()) {    // patch bundle already exists on disk
     		    if (updateSessionData) {
			String[] info = new String[1];
			info[0] = ip.getPatchID().getPatchID();
			session.addPatchAlreadyPresent(ip);
		    }
		} else {
		    // Missing bundles join a segment only when caching is on, and each keeps its selection
		    // status at the segment's own index.
		    if (useCache) {
			segment.addIPatch(ip);
			segment.setSelectionStatus(segindex, patchList.getSelectionStatus(i));
			segindex++;
		    }
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,3, nspe);
	    }
	    
	    // Segments are cut by position in the full list, every SEGMENTED_PATCHLIST_SIZE entries. A
	    // segment therefore holds at most ten patches, and fewer when some patches in that stretch
	    // are already on disk. With 23 missing patches, the cuts at indexes 9 and 19 give two
	    // segments of 10, and the remainder step below adds 3.
	    if ((i+1)%SEGMENTED_PATCHLIST_SIZE == 0 && segment.size()!=0 ){
		listSegments.addElement(segment);
		segment = new PatchListImpl();
		segindex = 0;
	    }
	}
	
	/*
	** Add the last, partial segment.
	*/
	
	if (patchcount%SEGMENTED_PATCHLIST_SIZE!=0  && segment.size()!=0 ) {
	    // The remainder is added only when the list size is not a multiple of ten; otherwise the
	    // last cut in the loop has already taken it.
	    listSegments.addElement(segment);
	}
	
	int k = 0;
	CancelManager cm = CancelManager.getInstance();
	for (int i=0; i<listSegments.size(); i++) {
	    try {
		// This condition matches the one under which the constructor created
		// serverProxyAuthenticator, so the authenticator is non-null here.
		if (proxyUser != null && proxyUser.compareTo("") != 0 && proxyPasswd != null && proxyPasswd.compareTo("") != 0) {
		    /* 
		     ** Reset in case the password authentication used for SunSolve
		     ** login has consumed the limited number available for the proxy
		     ** server.
		     */
		    serverProxyAuthenticator.resetRetryAttempts ();
		}
		
		requestDownload( (PatchList) listSegments.elementAt(i), session);
		
	    } catch (DownloadPatchException cpe) {
	    	/*
	    	** A failed segment is logged and the remaining
	    	** segments are still downloaded.
	    	*/
		log.printStackTrace(this,4,cpe);
	    }
	    if (debug) {
		System.out.println("Checking cancellation after each *patch list segment* download.");
	    }
	    // k sums the sizes of the segments handled so far, and getCancelledPatches uses it as the
	    // start index into the full list when the remaining patches are reported as cancelled.
	    k = k + ((PatchList)listSegments.elementAt(i)).size();
	    if (cm.isCancelRequested()){
		// The install cancel tags are printed only when patchpro.install.request is set, and
		// before the download cancel handling.
		if(properties.getProperty("patchpro.install.request") != null){
		    cm.printTaggedMessage("STATUS INSTALL BEGIN", 
			    "STATUS INSTALL END", 
			    patchList, 
			    "INSTALL.253",
			    "\""+msgcat.getMessage("tagstatusmsg.INSTALL_CODE_CANCELLED",
						   "Installation of update {0} was cancelled.")+"\"",
			    null);
		}
			
		
		cm.doExitIfCancelRequested("STATUS DOWNLOAD_PATCH BEGIN" , 
				       "STATUS DOWNLOAD_PATCH END" ,
				       getCancelledPatches(patchList, k),
				       "DOWNLOAD_PATCH.253",
				       "\""+msgcat.getMessage("tagstatusmsg.DOWNLOAD_PATCH_CODE_CANCELLED",
						      "Download of update {0} was cancelled.")+"\"",
				       null);
	    }
	    
	}    
	dispatchDoneEvent(log.createMessage(7,PATCH_DOWNLOAD_DONE));
	
	// The downloaded IDs are joined with ", " into one string, for example "123456-01, 123457-02",
	// for a single summary log line.
	if (session != null) {
	    PatchList pl = session.getPatchesDownloaded();
	    if (pl.size() != 0) {
		Patch m = null;
		String pnameStr = "";
		for (int i=0; i<pl.size(); i++) {
		    try {
			m = pl.getPatchAt(i);
			if (i==pl.size()-1) {
			    pnameStr = pnameStr+m.getPatchID().getPatchID();
			} else {
			    pnameStr = pnameStr+m.getPatchID().getPatchID()+", ";
			}
		    } catch (NoSuchPatchException nspe) {
			log.printStackTrace(this,2,nspe);
		    }
		}
		// The log level is forced to 6 around the summary line so that the line is written, and
		// the previous level is restored right after.
		String verbosityLevel = properties.getProperty("patchpro.log.level");
		properties.setProperty("patchpro.log.level", "6");
		log.println(this, 6, "List of patches downloaded from " + serverURL.getHost() + ": " + pnameStr);
		properties.setProperty("patchpro.log.level", verbosityLevel);
		if (debug) {
		    System.out.println("List of patches downloaded from " + serverURL.getHost() + ": " + pnameStr);
		}
	    }
	}
	
	// The summary file is written only when session data is being updated, because it reads the
	// session's not-downloaded list.
	if (updateSessionData) {
	    createDownloadSummaryFile(session, patchList, getPatchBundlePrefix());
	}
	
    }

    /*************************************************************
     ** Maps a reject code sent by the server to a message key.
     ** 
     ** @param    value  String : the reject code, may be null
     ** @return   String the message key
     ** 
     *************************************************************/
     private String getErrorMessageKey(String value) {
         // A null code maps to 0 and therefore to the default key, while a non-numeric code throws
         // NumberFormatException. Codes 1 to 4 have their own keys, so "3" gives
         // download.contract.patch and "7" gives download.unidentified.error.
         int errorReason;	// Record to distinguish between different error codes.
	 if (value == null) {
	     errorReason = 0;
	 } else {
	     errorReason = Integer.parseInt(value);
	 }
         
         String key;
         
         switch(errorReason){
             case 1:
                 key = "download.unexpected.error";
                 break;
             case 2:
                 key = "download.patch.not.exist" ;
                 break;
             case 3:
                 key = "download.contract.patch";
                 break;
             case 4:
                 key = "download.duplicate.patch";
                 break;
	         
	         default:
	     		key = "download.unidentified.error";
         }
         return key;
     }

    /** This method is to create a summary file for Patches downloaded; and including 
     * a brief installation instruction and also explanation of the fields .
     * The file name is time stamped and written at patchlocation, or at /var/tmp/
     * if patchlocation is not writable.
     */ 
    private void createDownloadSummaryFile(SessionData session, PatchList patches, String patchlocation) 
	    throws PatchProException {

	File patchSummary = null;
	FileOutputStream fos = null;
	String errString = "";
        String p_name = "";
        String fname = "";
	String fparent = "";
	//Check if there is a patch folder
        File fpatch = new File(patchlocation);
	// Falls back to /var/tmp/ when the bundle directory cannot be written; canWrite is also false
	// when the directory does not exist.
	if(!fpatch.canWrite()) {
		fparent = "/var/tmp/";
	} else {
		fparent = patchlocation;
	}

	// The file name comes from a timestamp pattern expanded by PatchServiceUtil, starting with
	// patchpro_dnld_ and ending in .txt.
	fname = fparent + File.separator + PatchServiceUtil.generateTimeStampedString("patchpro_dnld_'%Y.%m.%d@%T:%Z'") + "." + "txt";
	
        patchSummary = new File(fname);
	log.println (this, 7, "Dnld summary file: " + patchSummary.getPath());
	// An existing file with the same name is replaced.
	if (patchSummary.exists()) {
	    patchSummary.delete();
	}

	try {
	    // Failure to create the file is raised as PatchProException and stops the summary.
	    fos = new FileOutputStream(patchSummary);
	} catch (FileNotFoundException ee) {
	    // We want people to know this.
	    throw new PatchProException("Can't create "+ee.getMessage());
	}

	PrintStream p = new PrintStream(fos);
	PatchList problems = session.getPatchesNotDownloaded();
	// When no patch failed, the header and the ordered list of selected patches with their
	// warnings are written. Otherwise only the failed patches and their errors are listed.
	if (problems.size() == 0) {
	    // everything is fine
	    p.println(msgcat.getMessage("readmeHeader", "This patch bundle was generated by PatchPro.\n\nPlease refer to the README file for each patch for installation\ninstructions.  To properly patch your system, the following patches\nshould be installed in the listed order:\n\n"));
	    printDownloadedPatches(p, patches);
	} else {
	    // problems occured
	    p.println(msgcat.getMessage("readmeFailedHeader", "This collection of patches is incomplete due to problems in downloading.\nIt is advisable to retry the download later and see if the\nremaining patches can be downloaded. If they can, then the new download\nsummary file will show the patches required and the order in which to\ninstall them. The patches failing to install are listed here:\n\n"));
	    printProblemPatches(p, problems);
	}
	// A failure to close the file is raised as the unchecked PatchProRuntimeException.
	try {
	    fos.close();
	} catch (IOException ioe) {
	    throw new PatchProRuntimeException(ioe);
	}
	p.close();
    }

    /**
     * Validates a zip with the signature utility and reports the result on standard output as well
     * as through the log and the listeners. Returns false when no validation utility exists, which
     * is the case when authentication was off at construction.
     */
    private boolean validatePatchBundle(String patchID, String patchFile) {
    	boolean noProblemDetected = true;

    	log.println(this, 7, "Entered downloader validatePatchBundle()");
		
	// The validation utility only exists when download authentication is required
	if (validationUtil == null) {
	    log.println (this, 3, FAILED_TO_CREATE_VALIDATION_UTIL);
	    dispatchFailedEvent(log.createMessage(3, FAILED_TO_CREATE_VALIDATION_UTIL));
	    return false;
	}

	try{
	    validationUtil.validateZipFile(patchFile);
	} catch (SignatureValidationException sve) {
	    noProblemDetected = false;
	    String errString = FAILED_TO_VALIDATE_SIGNATURE + " for: " + patchFile + ": " + sve.getMessage();

	    log.printStackTrace(this,3,sve);
	    log.println (this, 3, errString);
	    dispatchFailedEvent(log.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
	}

	System.out.println("");
	if (noProblemDetected) {
	    System.out.println(patchID+" has been downloaded.");
	} else {
	    System.out.println(patchID+" cannot be validated.");
	    System.out.print("\n\n");
	}

	return noProblemDetected;
    }    


    /**
     * Numbers only the selected patches and prints at most one warning per patch, by precedence:
     * see README for nonstandard or interactive patches, then immediate reboot for immediate
     * reboot or reconfigure, then reboot for reboot or reconfigure after, then single user.
     */
    private void printDownloadedPatches(PrintStream outstream, PatchList pl) {
	IPatch aPatch;
	PatchProperties patchinfo;
	int size = pl.size();
	/*
	** Using a separate count so that unselected patches don't
	** wind up creating gaps in the enumeration.
	*/
	int count = 0;
	String pname = "";
	for (int i=0; i<size; i++) {
	    try {
		if (pl.getSelectionStatus(i)) {
		    Patch tp = pl.getPatchAt(i);
		    pname = tp.getPatchID().getPatchID();
		    log.println(this, 7, "Checking if " + pname + " is available...");
		    patchinfo = tp.getPatchInfo().getProperties();
		    count++;
		    if (!patchinfo.isNonstandard() && !patchinfo.isInteractive()) {
			if (!patchinfo.isRebootimmediate() && !patchinfo.isReconfigimmediate()) {
			    if (!patchinfo.isRebootafter() && !patchinfo.isReconfigafter()) {
				if (patchinfo.isSingleuser()) {
				    outstream.println(count+") "+pname+" "+
						      msgcat.getMessage("singleUserWarning","!!! SINGLE USER !!!"));
				} else {
				    outstream.println(count+") "+pname);
				}
			    } else {
				outstream.println(count+") "+pname+" "+
						  msgcat.getMessage("rebootWarning","!!! REBOOT !!!"));
			    }
			} else {
			    outstream.println(count+") "+pname+" "+
					      msgcat.getMessage("immediateRebootWarning","!!! IMMEDIATE REBOOT !!!"));
			}
		    } else {
			outstream.println(count+") "+pname+" "+
					  msgcat.getMessage("seeReadmeWarning","!!! SEE README !!!"));
		    }
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
	    }
	}

    }



    private void printProblemPatches(PrintStream outstream, PatchList pl) {
	int size = pl.size();
	IPatch aPatch;
	String pname = "";
	String errString = "";
        for (int i = 0; i < size; i++) {
	    try {
		aPatch = pl.getIPatchAt(i);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this,2,nspe);
		continue;
	    }
	    pname = aPatch.getPatchID().getPatchID();
	    // Patches without an error are listed by their ID alone.
	    errString = (aPatch.hasError())?aPatch.getError():"";
	    log.println(this, 7, "Listing "+pname+" w/ "+errString);
	    outstream.println(pname+" "+errString);
	}
    }
    
    /** 
     * Returns the decimal representation of the serial number of the certificate with the given alias.
     * If fails, null will be returned.
     * @param csl keystore location
     * @param al certificate alias
     */
    private String getCertSerialNumber(String csl, String al) {
	
	// Reads the JKS keystore at csl and returns the certificate serial number for the alias as a
	// decimal string. Any failure, including an alias with no certificate (the lookup then returns
	// null and the next call throws), is logged and gives null.
	FileInputStream in = null;
	KeyStore keyStore = null;
	String snumberInDecimal = null;
	try {
	    in = new FileInputStream( csl );
	    try {
		keyStore = KeyStore.getInstance( "JKS", "SUN" );
		// Loading with a null password skips the keystore integrity check, so no keystore password
		// is needed.
		keyStore.load( in, null );
	    } finally {
		in.close();
	    }
	    X509Certificate x509 = (X509Certificate) keyStore.getCertificate( al );
	    x509.getPublicKey();
	    // The BigInteger string form is decimal; for example, a serial of 0x1234 is returned as
	    // "4660".
	    snumberInDecimal = String.valueOf(x509.getSerialNumber());
	} catch ( Exception e ) {
	    
	    log.printStackTrace( this, 3, e );

	}
	
	return snumberInDecimal;
	
    }
    
    /** 
     * Checks whether a connection to the patch server can be opened and written to.
     */
    private boolean connectingServer() {				// check if connecting serverURL correctly
	// Tests reachability by opening a connection to serverURL and writing an empty body. A true
	// result means the output stream could be opened, not that the server accepted a request.
	// Every failure prints a not-connected message, and an IOException also sends a failed event.
	PatchProProperties props = null;
	int statcode = -1;
	URLConnection urlConn = null;
	PrintWriter p = null;
	String sourceSvr[] = new String[1];
	sourceSvr[0] = serverURL.toString();
	try {
	    
	    urlConn = serverURL.openConnection();
	    urlConn.setAllowUserInteraction(true);
	
	    if( urlConn instanceof HttpsURLConnection )
		((HttpsURLConnection)urlConn).setSSLSocketFactory(new CustomSSLSocketFactory());
	
	    urlConn.setDoOutput(true);

	} catch (IOException ioe) {
	    log.printStackTrace(this,2,ioe);
	    System.out.println(msgcat.getMessage("not_connected", sourceSvr, "Cannot establish a network connection with the patch server."));
	    dispatchFailedEvent(log.createMessage(3, msgcat.getMessage("not_connected", sourceSvr, "Cannot establish a network connection with the patch server.")));	    
	    return false;
	} catch (Exception e) {
            log.printStackTrace(this,2,e);

	    System.out.println(msgcat.getMessage("not_connected",sourceSvr, "Cannot establish a network connection with the patch server."));
	    return false;
	}	
	
	try {	    
	    
	    // For http(s), getting the output stream is what actually connects, so failures to reach
	    // the server surface here.
	    p = new PrintWriter(urlConn.getOutputStream());
	    p.print("");
	    p.flush();
	    
	    // A writer error is only logged, and the method still returns true.
	    if (p.checkError()) {
		log.println(this, 4, "PrinterWriter error!");
	    }
	    
	    p.close();
	    return true;
	    
	} catch (IOException ioe) {
	    log.printStackTrace(this,2,ioe);
	    System.out.println(msgcat.getMessage("not_connected",sourceSvr, "Cannot establish a network connection with the patch server."));
	    dispatchFailedEvent(log.createMessage(3, msgcat.getMessage("not_connected", sourceSvr, "Cannot establish a network connection with the patch server.")));
	    return false;
            } catch (Exception e) {
		log.printStackTrace(this,2,e);
		System.out.println(msgcat.getMessage("not_connected",sourceSvr, "Cannot establish a network connection with the patch server."));
		return false;
            }
    }
    
    /**
     * Posts urlParams with empty credentials and returns the Downloader only for status 200 or
     * 206. Reason 4 from the post is treated as status 500 and, like any other bad status, thrown
     * with its status text.
     */
    private Downloader sendServerRequest(URL server, String urlParams)
	throws DownloadPatchException
    {
	int statcode = -1;
	PatchProProperties props = null;
	Downloader downloader = null;

	try {
	    downloader = sendPatchDownloadPostRequest(server, urlParams, "", "", null /* session */);
	    statcode = downloader.getResponseCode();
	} catch  (DownloadPatchException dpe) {
	    if (dpe.getReasonCode() == 4) {
		// now, we can't find the patch on server b/c of unknown HTTP response code
		statcode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		
	    } else {
		throw dpe;	// throw all others exceptions
	    }
    	}
				
	log.println(this, 7, "HTTP response code: "+statcode);
			
	if (statcode == HttpURLConnection.HTTP_OK || statcode == HttpURLConnection.HTTP_PARTIAL) { /* 200 or 206 */
				// everything is good, don't do anything but continue
	} else {
		String rcErrString = httpResponseCode2Str(statcode);
	    	log.println(this, 4, rcErrString);
		throw new DownloadPatchException(rcErrString);
	}
	
	return downloader;
    }
    
    /**
     * Creates a Downloader for the POST and connects it. Credentials are used only when both the
     * user and the password are non-empty. A FileNotFoundException while connecting becomes reason
     * code 4. An IOException thrown before the Downloader exists becomes a connection failure,
     * recorded in the session when one is given.
     */
    private Downloader sendPatchDownloadPostRequest(URL server, String urlParams, String user, String password,
						    SessionData session)
	throws DownloadPatchException {
	
	Downloader downloader = null;
	boolean authEnabled = false;					
	String authUser = "";
	String authPassword = "";
	
	if ((user != null && user.compareTo("") != 0) && (password != null && password.compareTo("") != 0)) {
	    authEnabled = true;
	}
	
	//Set Auth if not null and not empty.
	if (authEnabled) {
	    authUser = user;
	    authPassword = password;	
	}
	log.println(this, 7, "Password authentication: " + authEnabled); 
	
	try {
	    downloader = new Downloader(server, urlParams, authEnabled, authUser, authPassword);
	    downloader.connectToURL();
	} catch (FileNotFoundException fnfe) {
	    log.println(this, 2, "It's possible that "+serverURLString+" does not have \"/\" at the end.");
	    log.println(this, 2, "Returning HTTP response code is > 400. Assume 500.");
	    log.printStackTrace(this, 2, fnfe);
	    throw new DownloadPatchException(4);	// big HTTP problem here
	} catch (IOException ioe) {
	    log.printStackTrace(this,2,ioe);
	    
	    // Unable to connect to server
	    if (downloader == null) {
		// When the Downloader was created but connecting threw some other IOException, the
		// exception is only logged, and the Downloader is returned to the caller.
		dispatchFailedEvent(log.createMessage(2, FAILED_TO_CONNECT_TO_SERVER));
		ServerConnectionException se = new ServerConnectionException ("ServerConnectionException",
									      "ServerConnectionException.MESSAGE",
									      "ServerConnectionException.REMEDY", 2);
		if (session != null) {
		    session.addPatchProException (se);
		}
		throw new DownloadPatchException(FAILED_TO_CREATE_DOWNLOADER);
	    }
	}
	
	return downloader;
    }
    
    /** 
     * Returns the size of the patch bundle in dir,
     * or 0 if it does not exist.
     * @param dir patch bundle directory
     * @param pname patch ID
     */
    
    private long patchExists(String dir,String pname){
	// File.length returns 0 for a missing file, so 0 means the zip is missing or empty.
	long length=0;
	
	String path = dir+File.separator+pname+".zip";
	File f = new File(path);
	
	length = f.length();
	
	return length;
    }
    
    private void setPatchBundlePrefix(String pref) {
	patchBundlePrefix = pref;
    }
    
    /** 
     * Returns true if the name denotes a single file name without any
     * directory component.
     */
    private boolean isPlainFileName(String name) {
	// Accepts "123456-01.zip". Rejects "", ".", "..", "../x.zip" and "a/b.zip" on any platform,
	// since '/' is tested as well as the platform separator; the final getName comparison catches
	// any remaining path form.
	return name.length() > 0
	    && !name.equals(".") && !name.equals("..")
	    && name.indexOf('/') == -1
	    && name.indexOf(File.separatorChar) == -1
	    && new File(name).getName().equals(name);
    }
    
    /** 
     * Returns a description of the given HTTP response code.
     */    
    private String httpResponseCode2Str(int rc) {
	
	// Returns a fixed description for each known code. The -1 left by a failed status read falls
	// to HTTP_UNKNOWN_ERROR.
	String msg = "";
	
	switch (rc) {
	case HttpURLConnection.HTTP_PARTIAL:	/* case 206 */
	    msg = HTTP_PARTIAL_CONTENT;
	    break;
	case HttpURLConnection.HTTP_BAD_REQUEST:	/* case = 400 */
	   
	    msg = HTTP_BAD_REQUEST;
	    break;
	case HttpURLConnection.HTTP_UNAUTHORIZED:	/* case 401 */
	    msg = HTTP_UNAUTHORIZED;
	    break;
	case HttpURLConnection.HTTP_FORBIDDEN:	/* case 403 */
	    msg = HTTP_FORBIDDEN;
	    break;
	case HttpURLConnection.HTTP_NOT_FOUND:	/* case 404 */
	    msg = HTTP_NOT_FOUND;
	    break;
	case HttpURLConnection.HTTP_INTERNAL_ERROR:	/* case 500 */
	    msg = HTTP_INTERNAL_SERVER_ERROR;
	    break;
	case HttpURLConnection.HTTP_NOT_IMPLEMENTED: /* case 501 */
	    msg = HTTP_NOT_IMPLEMENTED;
	    break;
	default:
	    msg = HTTP_UNKNOWN_ERROR;
	}
	
	return msg;
	
    }
    
    /**
     * Events are delivered on the caller's thread in registration order, with a new
     * DownloadPatchEvent for each listener.
     */
    private void dispatchProgressEvent(String info) {
	Enumeration e = listeners.elements();
	while (e.hasMoreElements()) {
	    DownloadPatchListener dl = (DownloadPatchListener) e.nextElement();
	    dl.downloadPatchProgress(new DownloadPatchEvent(this,info));
	}
    }
    
    private void dispatchDoneEvent(String info) {
	Enumeration e = listeners.elements();
	while (e.hasMoreElements()) {
	    DownloadPatchListener dl = (DownloadPatchListener) e.nextElement();
	    dl.downloadPatchDone(new DownloadPatchEvent(this,info));
	}
    }
    
    private void dispatchFailedEvent(String info) {
	Enumeration e = listeners.elements();
	while(e.hasMoreElements()) {
	    DownloadPatchListener dl = (DownloadPatchListener) e.nextElement();
	    dl.downloadPatchFailed(new DownloadPatchEvent(this,info));
	}
    }
    
    /**
     * Prints one line only when internal status tags are on, dropping every part from the first
     * null argument onward. With tag3 null, only "tag1 value1" is printed. A full call prints all
     * five parts separated by spaces, trimmed at both ends.
     */
    private void printTaggedMessage (String tag1, String value1, String tag3, String message2, String messagekey) {
	String contentline = "";
	
	if (internalStatus) {
	    
	    contentline =
		(tag3 == null)?tag1+" "+value1:
		(message2 == null)?tag1+" "+value1+" "+tag3:
		(messagekey == null)?tag1+" "+value1+" "+tag3+" "+message2:
		tag1+" "+value1+" "+tag3+" "+message2+" "+messagekey;
	    
	    System.out.println(contentline.trim());
	}
    }
    
    /**
     * The list form prints one line per readable patch. After message2 it appends the patch ID in
     * quotes: with tag3 "DOWNLOAD_PATCH.5", message "msg" and patch 123456-01, the line ends in
     * 123456-01 DOWNLOAD_PATCH.5 "msg" "123456-01".
     */
    private void printTaggedMessage (String tag1, PatchList pl, String tag3, String message2, String messagekey) {
	String contentline = "";
	
	if (internalStatus) {
	    String value1 = "";

	    for (int i=0; i<pl.size(); i++) {
		Patch patch;
		try {
		    patch = pl.getPatchAt(i);
		} catch (NoSuchPatchException nspe) {
		    continue;
		}
		value1 = patch.getPatchID().getPatchID();
		
		contentline =
		    (tag3 == null)?tag1+" "+value1:
		    (message2 == null)?tag1+" "+value1+" "+tag3:
		    (messagekey == null)?tag1+" "+value1+" "+tag3+" "+message2+" \""+value1+"\"":
		    tag1+" "+value1+" "+tag3+" "+message2+" \""+value1+"\" "+messagekey;
		
		System.out.println(contentline.trim());
	    }	
	}
    }
    
}
