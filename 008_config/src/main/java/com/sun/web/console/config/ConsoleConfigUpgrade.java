package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This is to check for upgraded release and loader and to do
 * required migration tasks
 */
public class ConsoleConfigUpgrade {	
	
	/**
	 * Field initializers run in textual order, so prefix is set before the path fields below use
	 * it. Off Windows it is "", which makes each path absolute, for example "/var/opt/webconsole".
	 */
	private String prefix = getInstallDir();	
    private final String FS = File.separator;    
    public  String PLUS21_REG_DB_PATH =
		prefix + FS + "var" + FS + "opt"  + FS + "webconsole";    
	public  String PLUS21_WEBAPPS_DIR = PLUS21_REG_DB_PATH + 
			FS + "webapps";	
	
	 // Legacy Application name
    public static final String DEFAULT_APPNAME    =  "legacy";    
    // 2.1+ database names
    public static String LEGACY_PLUGIN_DB  = "registered_plugins";
    public static String LEGACY_JAR_DB     = "registered_jars";
    public static String LEGACY_MODULE_DB  = "registered_modules";
	
    public static String COMMENT_CHAR	   = "#";
	/**
	 * "|" is a regex metacharacter, so readers escape it with a backslash before split.
	 */
	public static String DB_FIELD_SEPARATOR = "|";
	
	// for upgrade from 2.1/2.0
	public String UPGRADE_CACHE_PATH = prefix + FS + "var" + FS + "opt" 
		+ FS + "webconsole"+ FS + ".upgrade";	
    public String UPGRADE_MODULE_FILE = prefix + FS + "var" + FS + "opt" 
		+ FS + "webconsole"+ FS + ".upgradeLoginModules";
	public String UPGRADE_FILE = prefix + FS + "usr" + FS + "lib" + FS
		+ "webconsole"+ FS + ".upgrade";	
	
	// For deferred registrations
	public String DEFER_FILE_PATH = "private" + FS + "deferredRegistrations" 
				+ FS + ".reg";
	public String DEFER_CACHE_PATH = prefix + FS + "var" + FS + "opt" 
		+ FS + "webconsole"+ FS + ".reg";	
 	
	// legacy 2.1+ properties file, merged into the instance service properties
	public String PROP_FILE_21_PLUS = prefix + FS + "etc" 
	+ FS + "opt"  + FS + "webconsole"  + FS + "webconsole";	

	
	// for migrating bootstrap files
	public String  SMREG_CMD = "bin" + FS + "smreg"; 
	public String  BAT_EXT = ".bat";	
	public String  ADD_CMD = "add"; 
    public String  DASH_A = "-a"; 
    public String  DASH_X = "-x";
	public String  DASH_Q = "-q"; 
    public String  DASH = "-"; 
	
	
   public final String JAR_SUFFIX             = ".jar"; 
   /**
    * Each exclusion list entry starts with this delimiter, and lookups search for delimiter plus
    * name. The match is still a substring test, so a name that is the leading part of a listed
    * entry also matches.
    */
   public final String EXCLUDE_DELIM          = " "; 
   // space separated exclude JARs and plugins and modules
   public String EXCLUDE_PLUGINS     =	" com.sun.web.console"  +
								EXCLUDE_DELIM + "com.sun.web.ui" + 
								EXCLUDE_DELIM + "com.sun.web.admin.example";
   public String EXCLUDE_MODULES     = 
    EXCLUDE_DELIM + "com.sun.management.services.authentication.PamLoginModule" +
	EXCLUDE_DELIM + "com.sun.management.services.authentication.RbacRoleLoginModule";
   
   
   public String EXCLUDE_JARS        =  
   EXCLUDE_DELIM + "com_sun_management_services_api.jar" +
   EXCLUDE_DELIM + "com_sun_management_services_impl.jar" +
   EXCLUDE_DELIM + "com_sun_management_console_impl.jar" +
   EXCLUDE_DELIM +  "com_sun_management_webcommon.jar" +
   EXCLUDE_DELIM +  "com_iplanet_jato_jato.jar" +
   EXCLUDE_DELIM +  "com_sun_management_solaris_impl.jar" +
   EXCLUDE_DELIM +  "com_sun_management_solaris_implx.jar" +
   EXCLUDE_DELIM +  "com_sun_management_cc.jar" +
   EXCLUDE_DELIM +  "com_sun_management_linux_impl.jar" +
   EXCLUDE_DELIM +  "com_sun_management_linux_implx.jar" +
   EXCLUDE_DELIM + "com_sun_management_hpux_impl.jar" +
   EXCLUDE_DELIM + "com_sun_management_hpux_implx.jar"; 
	
	// upgrade type
   public final int NO_UPGRADE = 0;
   /**
    * These upgrade codes are case labels in performUpgrade, so each must stay final with a
    * constant initializer or that switch no longer compiles.
    */
   public final int UPGRADE_10 = 10;
   public final int UPGRADE_20 = 20;
   public final int UPGRADE_21 = 21;
   public final int ERR_UPGRADE = -1;
   
   public final int MAX_PLUGIN_DBS = 3;
   
   private final String UNIX_FS = "/";
   private final String WIN_FS = "\\";
   
   private final String WEBINF_LIB = 
		"WEB-INF" + FS + "lib";
   
   Properties configProperties = null;
	
	/**
	 * Off Windows this returns "". On Windows it returns console_home from the file named by
	 * com.sun.web.console.conf, or "" if loading fails or the key is absent.
	 */
	private String getInstallDir()
	{
		String osName = System.getProperty("os.name", ""); 
		if(osName != null) 
		{
			// The match is case-insensitive, so "Windows Server" matches.
			if ( !(osName.toLowerCase().indexOf("windows") > -1))
			{
				return "";
			}						
		}
		
		
		String confFile = System.getProperty("com.sun.web.console.conf");
		configProperties = null;
		
		try {
			
			configProperties = 
		ConsoleConfigUtil.getEnvProperties(confFile, "console");			
		}catch (Exception ex)
		{
			return "";
		}
		 		
		 return configProperties.
		 getProperty("console_home", "");					
	}
	
	
	/**
	* If the Property value is 'NULL' or ""
	* throw ConsoleConfigException.
	* @param   value    	property value
	* @param   param    	message parameter
	* @param   msgKey    	message key
	* @throws  ConsoleConfigException  
	*/
	 private void checkProp(String value, String param, String msgKey) 
		throws ConsoleConfigException {
		if ((value == null) || (value.length() == 0))  {
			ConsoleConfigException cex = 
			new ConsoleConfigException(msgKey, param);
			ConsoleConfigLog.log(ConsoleConfigLog.ERROR, cex);
			throw cex;
		}
	}
   
    
	
    /**
    * Check if the legacy db files are present under the given dir
    * @param aDir directory name
    * @param props Console configuration properties
    * @return File[] array of legacy dbs	
    * @throws ConsoleConfigException ConsoleConfigException
    */
    private File[] getRegDBs(String aDir, Properties props) 
			throws ConsoleConfigException
    {
		// The array is fixed at the three recognised names, and a listing holds each name at most
		// once. Slots not filled stay null, so callers must skip null entries.
		File[] regDB = new File[MAX_PLUGIN_DBS]; 
		int count = 0;		
		// get console upgrade home property
		String upgradeHome =
				props.getProperty("console_upgrade_home", "");										
				
		File reg = new File(upgradeHome + aDir);
		
        // Check if the Dir exists (Empty Dir check)	  
		if ( reg.isDirectory() )
		{			
			String[] subDirs = reg.list();			
			// check the name of directories
			for (int i = 0; i < subDirs.length; i++) { 
			    // Only exact names are kept, and their order follows the directory listing.
			    if ((subDirs[i].equals(LEGACY_MODULE_DB)) ||
					(subDirs[i].equals(LEGACY_PLUGIN_DB)) ||
					(subDirs[i].equals(LEGACY_JAR_DB)))					
				{
			     regDB[count] =
				 new File(upgradeHome + FS + aDir + 
						FS + subDirs[i]);		
				 count++;
				}
			}						
		}		
		
		// Return regDB
		if (count > 0) {
			// A non-null result always has length MAX_PLUGIN_DBS, even when only one database was
			// found.
			return regDB;
		} else {
			return null;
		}
	}
	
	private File[] getLegacyDBs(Properties props) 
		throws ConsoleConfigException
	{		
		// Check if plus21 databases are present
        // We're defining this also as part of legacy
        File[]  regdb  = getRegDBs (PLUS21_REG_DB_PATH, props);
        // getRegDBs returns null or a full-size array, so null alone means no 2.1+ databases.
        if ((regdb != null) && (regdb.length > 0)) 
		{
            return regdb;            
        } 
		return null;        
	}
	
	/*
	* Get the Instance path of console
	* @param props property list
	* @return String Instance Path
	*/
	 private String getInstancePath(Properties props) 
	  throws ConsoleConfigException
	  {
		     // default console
			String instance =
            props.getProperty(
                        "console_instance", "");						
			
			String consoleConfDir = props.getProperty(
	"console_conf", "");
			  
			if (consoleConfDir.equals("")) {
			   throw new ConsoleConfigException("driver_err_35");	
			}
			
			// Example: console_conf "/etc/opt/webconsole" and instance "console" give
			// "/etc/opt/webconsole/console". An empty instance leaves a trailing separator.
			return consoleConfDir +
						FS + instance;
		}
	
	/**
    * Create Registeration file from loginmodule line 2.1+
    * @param tokens is tokens from line in 2.1+ db file
    * @param instanceRegDir Instance prereg Dir   
    * @throws ConsoleConfigException ConsoleConfigException
    */
   private void createModuleRegnot(String[] tokens, String instanceRegDir) 
		throws ConsoleConfigException
    {		
		// Login module lines are service|class|behavior with optional options; any other field
		// count is skipped silently.
		if (!((tokens.length >= 3) && (tokens.length <= 4))) {
			return;
		}
		String svc = tokens[0];
		String klass = tokens[1];
		String bhvr = tokens[2];
		String options = null;
		ConsoleConfigRegnot reg;		
		if (tokens.length == 4) {
			options = tokens[3];
		}
		
		//check in the login module exclusion list
		if (EXCLUDE_MODULES.indexOf(EXCLUDE_DELIM + klass) != -1)
			{
				return; // skip don't create registration file for these
			}
		
		//create registration file in the prereg directory
		Properties prop = new Properties();
				
		prop.setProperty("appname",
			DEFAULT_APPNAME);
		// replaceAll takes a regex, so the dot is escaped. For example, "com.foo.Mod" becomes
		// "com_foo_Mod".
		prop.setProperty("id", klass.replaceAll("\\.", "_"));
		// type
		prop.setProperty("type", "loginmodule");
		
		//klass
		prop.setProperty("class", klass);
		
		//svc
		prop.setProperty("service", svc);
		
		//behavior
		prop.setProperty("behavior", bhvr);		
		
		// if options present Parse the options and put them   
		// in properties file 
		// in the format like
		// class= "com.sun.web.security.WebSecurityLoginModule"
        // options="cacert=/etc/opt/SUNWwbsvr/plugins/https/config/wpcacert.txt" 
		if (options != null)
		{
			// Pairs are split on quote-space, so every pair but the last keeps only its opening
			// quote. For example, a="x" b="y" becomes a="x and b="y". A value containing "=" gives
			// more than two parts and is dropped.
			String[] optionPairs = options.split("\" ");
			if (optionPairs != null)
			{
			for (int i = 0; i < optionPairs.length; i++)  {
				String value = null;
				String[] optionPair = null; 
				optionPair = optionPairs[i].split("=");
				if ((optionPair != null) && (optionPair.length == 2))
				{
					// replace quotes and trim white space
					value = optionPair[1].replaceAll("\"", " ");
					value = value.trim();
					prop.setProperty("option_" + optionPair[0].trim(), value);			
				}
			  }
			}	
		}
		
		reg = new ConsoleConfigRegnot(instanceRegDir);
		reg.write(prop); 						
	 					
    }
	
    /**
    * Create Registeration file for Jar and Returns Jar properties.
    * This properties are used to copy plugin jars
    * @param tokens
    * @throws ConsoleConfigException ConsoleConfigException
    */
	// JAR_DB="registered_jars";
	//  * Indexes:
	//  *      (0) Registration scope
	//  *      (1) Jar file name
	//  *      (2) Full path to jar file
    private Properties createJarRegnot(String[] tokens, String instanceRegDir)
			throws ConsoleConfigException, IOException
	{
		
		// Jar lines must be exactly scope|name|path.
		if (tokens.length != 3) {
			return null;
		}
		
		String scope = tokens[0];
				
		String jarFileName = tokens[1];
		
		// get the path
		String jarPath = tokens[2];
		
		//check in the jar exclusion list
		if (EXCLUDE_JARS.indexOf(EXCLUDE_DELIM + jarFileName) != -1)
			{
				return null; // skip don't create registration file for these
			}
        
        //get location remove "
		String location = jarPath.replaceAll("\"", "");
        
        // create registration file once and 
		// return the properties for plugin jar
		Properties prop = new Properties();
        
        prop.setProperty("appname",
			DEFAULT_APPNAME);
        
			// Example: "c:\opt\foo.jar" becomes "c:\opt\foo", then "c:_opt_foo", then "_opt_foo".
			// The cut is at the first ".jar" in the path, not necessarily the suffix.
			String id = location;
			if (id.endsWith(JAR_SUFFIX))
			{
				// cut .jar off
				id = id.substring(0, id.indexOf(JAR_SUFFIX)); 
			} 
			// 1. Replace / with _ and 
			// 2. Replace backslash with _
			id  = id.replace(UNIX_FS.charAt(0), '_');
			id  = id.replace(WIN_FS.charAt(0), '_');
			
			// 3. Replace drive letters like c: or d: by empty string
			id = id.replaceAll ( "[a-zA-Z]:", "" );
			
	     prop.setProperty("id", id);
		
		// type
		prop.setProperty("type", "jar");
		
		// location
		prop.setProperty ( "location"   , location);
		
		
		
		ConsoleConfigRegnot reg = new ConsoleConfigRegnot(instanceRegDir);
		
		// ALL means don't copy
		if(scope.equals("ALL"))
		{
			reg.write(prop);
		}		
		
		// set scope name here for application based deploy 
		prop.setProperty ( "scope"	  , scope);
		prop.setProperty ( "name" , jarFileName);
		
		// return the properties 
		// which contain jar and scope which will be 
		// used by the calling method to copy JAR 
		// to application context directory
		return prop;
   }
	
	/**
	* Delete legacy plugin directory
	* @param tokens
	* @throws ConsoleConfigException ConsoleConfigException
	*/
	private void deleteLegacyPluginDir(String[] tokens)
		throws ConsoleConfigException
	{
		// Delete original legacy dir
        // foo/addressbook|com.foo.addressbook.AddressBookMgr
        // ldap|com.foo.LdapAdmin
        try {
        
        // get first token
        // create plugin directory
        String plugin = tokens[0];        
        String pluginPath = PLUS21_WEBAPPS_DIR +
                                FS + plugin; 
			// check to see is value is valid
        // delete dir if exist - not worry if not exists
			if ((plugin != null) && (plugin.length() > 0))
			{
            File pluginDir = new File(pluginPath);
            // Only a writable existing directory is deleted; anything else is logged and
            // processing continues.
            if (pluginDir.exists() && pluginDir.isDirectory()
                        && pluginDir.canWrite()) 
            {
                ConsoleConfigUtil.deleteFile(pluginDir);
                                        
            } else {
                // Log warning
                ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_51", pluginPath);                    
            }
		} else
		{
			// error 
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_51", pluginPath);
		}
        } catch (ConsoleConfigException cex) {
        
     ConsoleConfigLog.log(ConsoleConfigLog.ERROR,cex);
        
        }
		
	}
	
	/*
 Run the smreg command to register a legacy web application:
 smreg -q add -a -x <application> <location>
*/
	private void smreg(String[] tokens, Properties props)
		throws ConsoleConfigException
	{
		// Plugin lines need exactly five fields. processSectionedProperties pads its webapp tokens
		// with two empty strings to pass this check.
		if (tokens.length != 5) {
			return;
		}
		
		String fileName  = tokens[0];
		String scope     = tokens[1];		
		String jarName   = tokens[2];
				
		String appbase = scope;
		
		// breaks on the "_" to get the plugin name
		int index = appbase.indexOf("_");
		if ( index != -1)
		{
		appbase = appbase.substring(0, index);
		}
		
		// check in the exclusion list 
		// list has "com.sun.web.console"
		if (EXCLUDE_PLUGINS.indexOf(EXCLUDE_DELIM + appbase) != -1)
			{
				return; // skip don't register these
			}
		
		// get the path for smreg
		// check for windows OS and get smreg Path
		// includes smreg.bat for windows
		String smreg =
		props.getProperty("console_home") + FS +
		SMREG_CMD;
	    String osName = System.getProperty("os.name", "");
		if (osName != null) {
			if (osName.toLowerCase().indexOf("windows") > -1) {
			smreg += BAT_EXT;
			}						
		}	
		
/* Run command--perform the registrations.
*/
String cmdStr = new String(smreg + " " + DASH_Q + " " +
ADD_CMD + " " +
DASH_A  + " "  + DASH_X + " "  + fileName + " " + jarName);

int status = -1;
status = ConsoleConfigUtil.execCommand(cmdStr);

// A nonzero status is only traced, so the upgrade goes on with the next line.
if (status != 0) {
     ConsoleConfigLog.trace(status + "returned executing the command :\n\t"
     +cmdStr);
 }
}
		
	/**
	* Upgrade 2.1+ and 2.0 properties to 2.1
    * @param props Console configuration properties
    * @throws ConsoleConfigException ConsoleConfigException
    */
	private void upgrade21PlusProps(Properties props)
	   throws ConsoleConfigException
	{
		// Get the Instance
	  String instancePath = getInstancePath(props);
	  
	  String seriverPropFile = instancePath + 
						 FS + "service.properties";
	  
	  File legProp = new File(PROP_FILE_21_PLUS);
		// try catch and silent error message
      
		try { //catch all
		// If the legacy file is absent, nothing changes. If the instance file is empty, the merge
		// is skipped and the file is rewritten from the legacy values alone.
		if (legProp.exists())             
		{	// load the properties for service
			Properties legPropValues = 
			ConsoleConfigUtil.loadProperties(PROP_FILE_21_PLUS);            
            
           Properties instancePropValues = 
                ConsoleConfigUtil.loadProperties(seriverPropFile);
           if(!(instancePropValues.isEmpty()))  {
                ConsoleConfigUtil.mergeProperties(
                        instancePropValues, legPropValues);
           }
		   if(!(legPropValues.isEmpty()))  {                
	   ConsoleConfigUtil.storeProperties(seriverPropFile, 
                            legPropValues,null); 
           }               
		}
		
		} catch (Exception ex) {
			 // Failures, including a missing service file, are logged and not rethrown.
			 ConsoleConfigLog.trace("Error merging properties " , ex);
			ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
			"driver_err_55",seriverPropFile);			
		}
		
	}
        
	/**
    * Upgrade 2.1+ registration
    * @param files array of registration files
    * @param props Console configuration properties
    * @throws ConsoleConfigException ConsoleConfigException
    */
   private void upgrade21Plus(File[] files, Properties props)
			throws ConsoleConfigException {

		//2.1 scoped jars
		ArrayList jars = new ArrayList();
        // Get the Instance
       String instancePath = getInstancePath(props);
       String instancePreReg = instancePath + 
                     FS + "prereg";
					 
		// properties
		Properties regProp = null;
		
		// String name for file
		String name = null;	
	   
		if ((files != null) && (files.length > 0)) {
			// Reading dbfiles 2.1 + format
			BufferedReader br = null;
			try {
				String record = new String();
				String[] tokens = null;
				for (int i = 0; i < files.length; i++) 
				{
					if (files[i] != null) 
					{
					br = new BufferedReader(new FileReader(files[i].getPath()));
                    // get the name of file    
                        name = files[i].getName();    
						while ((record = br.readLine()) != null)  {
							// Only lines with "#" in the first column are comments. A blank line
							// gives one empty token: the module and jar handlers drop it by count,
							// and the plugin branch logs it as an invalid directory.
							if (record.startsWith(COMMENT_CHAR)) {
								continue;
							} else {
								// split the fields on the field separator
								tokens = record.split(
									new StringBuffer().
								append("\\").
								append(DB_FIELD_SEPARATOR).
								toString());
								if ((tokens != null) && 
										(tokens.length > 0)) {									
									// select right handling based on db type
									if (name.equals(LEGACY_MODULE_DB)) {
										createModuleRegnot(tokens, instancePreReg);
									} else if (name.equals(LEGACY_JAR_DB)) {										
										// createJarRegnot may return null, which isAppScopedJar
										// treats as not app scoped.
										regProp = 
							createJarRegnot(tokens, instancePreReg);
											
										// validate the regProp 
										// to to see if it is 
										// application based deploy
										if(isAppScopedJar(regProp))
										{
										// add it to the list
										jars.add(
											getContextForAppScopedJar(
											files[i].getPath(), 
											regProp));
										}										
									} else if (name.equals(LEGACY_PLUGIN_DB)) {
										// The old plugin directory is removed before smreg
										// re-registers the same line.
										deleteLegacyPluginDir(tokens);
										smreg(tokens, props);
									}													
								}
							}
						
						}
					br.close();
					} // not null
				}					
                // Step 3: migrate application based jar scopes					
					for(int i = 0; i < jars.size(); i++) 
					{
						 // now call jar copy command	
						 // pass instance
						copyAppScopedJar((Properties)jars.get(i), props);
					}
							
			} catch(Exception ex) {
				ConsoleConfigLog.trace("Error running smreg " , ex);
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
				"driver_err_42");
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Returns true when the marker file is missing or older than the source, and stamps the marker
	 * with the source time before the caller processes anything. For example, a source at 1000 and
	 * a marker at 900 sets the marker to 1000 and returns true; the next run sees equal times and
	 * returns false. A missing source always returns false.
	 */
	private boolean checkTimestamp(File src, File dest)
			throws ConsoleConfigException {
		long timestamp = 0;
		boolean upgrade = false;

		// Check upgrade src file existence
		if (!src.isFile()) {
			return upgrade;
		}
		
		// Get the time stamp for the source file
		timestamp = src.lastModified();
		
		// Check if the To be migrated file exists
		if (dest.isFile()) {
			
			// Equal times count as already migrated.
			if (dest.lastModified() < timestamp) {
				dest.setLastModified(timestamp);
				upgrade = true;
			}
		} else {
			try {
				// If the marker appears between the isFile check and createNewFile, this is
				// reported as driver_err_36 like any other failure.
				if (!dest.createNewFile()) {
					throw new ConsoleConfigException(
							"driver_err_36");
				}
				dest.setLastModified(timestamp);
				upgrade = true;
			} catch (Exception ex) {
				throw new ConsoleConfigException(
						"driver_err_36");
			}
		}
		return upgrade;
	}
	
    /**
    * Handles 2.0 and Migration of Preregistration and Deferred Bootstraping
    * @param src sectioned File
	* @param props property list    
    */
    private void processSectionedProperties(File src, Properties props) 
	{	
		// IO and configuration errors are logged as driver_err_39 and skip the rest of the file.
		try {
		ArrayList jars = new ArrayList();	
		String instancePath = getInstancePath(props);
		
		String instancePreReg = instancePath + 
						 FS + "prereg";
		
		SectionedProperties sp = new SectionedProperties();
		InputStream in = null;
		
		// Open the original 2.0 configuration file
		in = new FileInputStream(src);
		try {
			sp.load(in);
		} finally {
			in.close();
		}
		
		// Instance where props needs to be copied 
		Properties consolePlugInProps =  null;
        
        Iterator csForSrc = sp.blockNames();
		while (csForSrc.hasNext()) {
		    String appName =  (String) csForSrc.next();
			
			Properties props2 = null;
			
			// type of the section
			String appType = null;
			
			// validate appID
			if (appName != null)
			{
				// the type is the part of the block name before the dash
				int dashIndex = appName.indexOf(DASH);
				appType = (dashIndex != -1) ? appName.substring(0, dashIndex) : null;	
				
				if (appType != null)
				{
					// trims the space to get the exact type
					appType = appType.trim();
				} else {
					ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
				 "driver_err_39");
					continue;
				}
			} else {
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
				 "driver_err_39");
				continue;
			}
				
		    props2 = sp.getBlock(appName);
			
			if (props2 == null) {
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
				 "driver_err_39");
				continue;
			}
			
			// For a webapp, context serves as both application name and scope, and location is
			// passed as the path to register.
			if (appType.equals(
				"webapp")) { // Migration
				
				//  will set name and context to same
				
			  // Check for mandatory params for webapp
				String ctxname = 
					props2.getProperty
						("location");
				
				String cntxt = 
					props2.getProperty
						("context");
				
				if (ctxname != null &&
					cntxt != null) {
					 String[] tokens = {cntxt, cntxt, ctxname, "","" };
					
                     // just call smreg					 
					 smreg(tokens, props);														
				} else {
					ConsoleConfigLog.log(ConsoleConfigLog.ERROR,"driver_err_39");
					continue;
				}									
			} else if (appType.equals
					("jar")) { // JAR
                String jarLoc= props2.getProperty(
				"location");
                    if (jarLoc != null) {
                        //jar id location, has to be unique
                        String id = jarLoc;
                        if (id.endsWith(JAR_SUFFIX)) {
                          id = id.substring(0, id.indexOf(
                            JAR_SUFFIX));
                        }
                        // Only the platform separator is replaced here, unlike createJarRegnot,
                        // which also maps both separators and drive letters. For example,
                        // "/opt/foo.jar" becomes "_opt_foo".
                        props2.setProperty("id",id.replace(File.separatorChar, '_'));
                        props2.setProperty( "type", appType);
                        props2.setProperty("appname",
                        DEFAULT_APPNAME);
                        ConsoleConfigRegnot reg =
                        new ConsoleConfigRegnot(instancePreReg);				
                        reg.write(props2);
                        
                    } else {
                        //log error
                        ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                                         "driver_err_39");
                    }
			} else if (appType.equals
			("loginmodule")) {// class       
              String klassName = props2.getProperty("class");
            if (klassName != null)
                  {
                      // klass name is unique as only one klass name
                    props2.setProperty("id",klassName.replace('.', '_'));
                    props2.setProperty( "type", appType);
                    props2.setProperty("appname",
                    DEFAULT_APPNAME);      
                   ConsoleConfigRegnot reg = new ConsoleConfigRegnot(instancePreReg);
                    reg.write(props2);             
                  } else {
                 ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
                                         "driver_err_39");
                  }
			} else if (appType.equals(
					"property")) { // Merge it					
				// Properties(props2) keeps props2 as defaults, not as entries: getProperty and
				// propertyNames see them, but keySet, size and isEmpty do not.
				if (consolePlugInProps == null) {
					consolePlugInProps= new 
					Properties(props2);
				} else {
					ConsoleConfigUtil.mergeProperties
						(props2,consolePlugInProps);
				}
			}
		}
		
		for(int i = 0; i < jars.size(); i++) {
			// now call jar copy command	
			// pass instance
			copyAppScopedJar((Properties)jars.get(i), props);
		}

		// Step 3 : Merge properties in service property file
		String seriverPropFile = instancePath + FS + 
				"service.properties";
		Properties serviceProp = 
		ConsoleConfigUtil.loadProperties(seriverPropFile);
		
		ConsoleConfigUtil.mergeProperties(consolePlugInProps,serviceProp);
		ConsoleConfigUtil.storeProperties(seriverPropFile, 
					serviceProp,null);
		} catch (IOException ioe) {
		  ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
		  			"driver_err_39");				
		} catch(ConsoleConfigException cex) {
		   ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
		  			"driver_err_39");
		}
	}
	
    /**
     * Precedence: any 2.1+ database wins. Otherwise the 1.0 module file decides 1.0, whether or
     * not .upgrade exists. Otherwise .upgrade alone means 2.0. If none of these exist, there is no
     * upgrade.
     */
    private int determineUpgradeSource
        (
            File[]  regdb, 
            File    regFile,  
            File    oldModuleDB
        )
			throws ConsoleConfigException
    {
        // Upgrade from 2.1 / 2.0
        if  ( regdb != null ) 
		{
            return UPGRADE_21;
        }
	
		if 	( (regdb == null) && (regFile.isFile()) && 
				(!oldModuleDB.isFile()))
       
        {
            return UPGRADE_20;
        }
        // Upgrade from 1.0
        if( (regdb == null) && (oldModuleDB.isFile()))
        {
            return UPGRADE_10;
        }

        // No upgrade
        return NO_UPGRADE;
    }
		   
	/**
	 * Returns false for null input or a missing scope (the latter is logged). Any scope other than
	 * "ALL" is app scoped.
	 */
	private boolean isAppScopedJar(Properties aProp) {
         
        // if scope != ALL then do copy
        boolean result = false;
		
		// null input
		if (aProp == null) 
		{
			return result;
		}
		
        String scope = aProp.getProperty("scope");
        
        if (scope == null) {
              ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_52");
        } else {
            if (!(scope.equals("ALL"))) {
				// base on context
				result = true;
			}
        }
        
        return result;
    }

    // Copy an application scoped jar into the WEB-INF/lib
    // directory of its context under the console appbase
    private void copyAppScopedJar( 
		Properties aProp,
		Properties props)
    {
        try {
            // Perform the following steps for performing copy of plugin jar
            String scope        = aProp.getProperty("scope", "");
            // use the plugin context if known, else the scope
            String contxt       = aProp.getProperty("context", "");
			if (contxt.equals(""))
			{
				contxt = scope;
			}
					
			String jarFile      = aProp.getProperty(
                                "name");
			
			
			// get the console_appbase data
			String appbasedir = props.getProperty
				("console_appbase",
					null);
			
			if (appbasedir == null) {
				// error and return
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_01",
				"console_appbase");					
				return;
			}			
            
            // Perform pre-copy sanity checking first...
            // --------------------------------
            // Make sure that jar file to be copied
            // exists
            
            String location = aProp.getProperty(
                                "location");
            if (location == null) {
                   
               // Log warning
			   ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_53");
			   return;                   
            }
            
            File srcJar = new File (location);        
                    
            // If original jar doesn't exist, bypass copy 
            if (!srcJar.isFile ()) 
                {
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_54", location);
				return;
                }
            
            // --------------------------------
            // Make sure target directory exists
                    
            File chkDir = new File(appbasedir + FS + contxt 
							+ FS + WEBINF_LIB);
                    
            // The target directory is never created here; it must already exist.
            if (!chkDir.isDirectory()) 
            {
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_57",
				chkDir.getPath());
                return;
            }
                    
            // Perform actual file copy
            // --------------------------------
            String toBeJar = chkDir.getPath() + FS + 
				((jarFile == null) ?
								srcJar.getName() : jarFile);
			
			ConsoleConfigUtil.copyBinaryFile(srcJar.getPath(),  toBeJar);                            
        
		}
        catch (Exception e) 
        {       
			ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_59");
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            return;                            
         }       
     
    }
	
	// called before copying jars so that we get 
	// information about whats the context for this  
	// application based plugin	
	private Properties getContextForAppScopedJar 
		(String jarFilePath, Properties aProp)  
	{					
		// get the dir name	
		String pluginRegDBPath =  null;		 			
		// jarFilePath is the registered_jars database itself; its sibling registered_plugins is
		// read. For example, ".../x/registered_jars" leads to ".../x/registered_plugins".
		File jarFile = new File(jarFilePath);		
		if ((jarFilePath != null) && (! jarFilePath.equals("")))
		{
			pluginRegDBPath = jarFile.getParent()
					+ FS + LEGACY_PLUGIN_DB;
			
			File pluginDB = new File (pluginRegDBPath);
			// check if it exists
			
			if (pluginDB != null && pluginDB.isFile())
			{
				BufferedReader br = null;
                String record = new String();
                String[] tokens = null;
				
				// get scope for the jar
				String scope = aProp.getProperty(
				"scope", "");
                
				try	{
                    // look up the plugin whose scope matches the jar scope
                    br = new BufferedReader(new FileReader(pluginDB.getPath()));
                        // The first plugin line whose second field equals the jar scope supplies
                        // the context from its first field. If none matches or reading fails, no
                        // context is set and copyAppScopedJar falls back to the scope.
                        while ((record = br.readLine()) != null)  {
                            if (record.startsWith(COMMENT_CHAR)) {
                                continue;
                            } else {
                                tokens = record.split(
									new StringBuffer().append("\\"). append(DB_FIELD_SEPARATOR).toString());
                                if ((tokens != null) && 
                                        (tokens.length > 1)) {									 
									  String context =  tokens[0];
                                      String scopeDB = tokens[1];
									  if (scopeDB.equals(scope))
									  {
										  // setContext
										  aProp.setProperty("context",
											context);
										  break;
									  }
								}
							}
                        }
                    br.close();
				} catch(Exception ex)
				{
                // IGNORE
				}
                            
			}
		}
		// set app scope if it exists
		// in property
		return aProp;
	}	
        
    // Upgrade function
    public void performUpgrade(Properties props) 
			throws ConsoleConfigException {
					
	// Only the instance named "console" is upgraded; an empty name is skipped too.
	String instnce = props.getProperty(
	"console_instance", "");
	
	if (instnce.equals("")) {
	// return from here as it is not console instance
		return;
	}else if (!instnce.equals("console")) {
		// return from here as it is not console instance
		return;
	}
    
	File[] regdbs = 
		getLegacyDBs(props);       

        File oldModuleRegFile = new File (
                        UPGRADE_MODULE_FILE);
        
        File regFile = new File(UPGRADE_FILE);
        
        int source = determineUpgradeSource (regdbs, regFile, oldModuleRegFile);
        
        // Migrate old data if needed
        switch(source)
        {
            case UPGRADE_21: 
			// Registrations are migrated before the legacy properties are merged.
			upgrade21Plus(regdbs, props);
			upgrade21PlusProps(props);			
			break;

            case UPGRADE_10:
            case UPGRADE_20:
                // Both 1.0 and 2.0 process the .upgrade file only when it is newer than its cache
                // marker; a 1.0 source also processes the login-module file on every run, with no
                // timestamp check.
                if(checkTimestamp(regFile, new File (UPGRADE_CACHE_PATH)))
                    processSectionedProperties(regFile, props);            
                if (source == UPGRADE_10)
                    processSectionedProperties(oldModuleRegFile, props);
                break;
            case NO_UPGRADE:                        
            default:
                break;
        }
    }	    
	
   // Migrate new deferred objects        
	public void registerDeferredObjects(Properties props) 
		throws ConsoleConfigException
	{
		
		String instnce =
		props.getProperty("console_instance", "");
		if (instnce.equals("")) {
		return;
		}else if (!instnce.equals("console")) {
		// return from here as it is not console instance
		return;
		}
		
		// get console home property reading
		String console_home = 
			props.getProperty("console_home", "");
			
			// Without console_home the deferred file cannot be located, so this only logs.
			if (console_home.equals("")) {
			    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_46", "console_home");
				ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "driver_err_39");
			}else 
			{			
			   // The deferred file lives under console_home, while its timestamp marker lives
			   // under the var tree.
			   File deferredReg = new File(
						console_home + FS + DEFER_FILE_PATH);    
				if (checkTimestamp(deferredReg, new File(DEFER_CACHE_PATH)))
				{            
				  processSectionedProperties(deferredReg, props);
				}		
			}
	}    

}
