package com.sun.web.console.config;

import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;
import com.sun.web.util.ProductImageUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Compares the saved registration cache with current module information and decides which jars,
 * login modules, webapps and JVM options to deploy, undeploy or re-cache. loadCache must succeed
 * before the resolve and deploy methods run, since they use cache.
 */
public class ConsoleConfigRegistrationResolver
{
    private static final String FS = File.separator;

    private static final String BKP_FILETYPE = ".bkp";
    private static final int    REG_FILETYPE_LEN =
	             ".reg".length();
    private static final int    REG_PROP_OPTION_PREFIX_LEN =
	             "option_".length();
    private static final String CACHE_HEADER = "Registration cache - ";

    private Properties env;
    private String conf_dir;
    private String prereg_dir;
    private String cache_dir;
    private String cache_path;
    private String cache_temp;
    private String cache_back;

    private SectionedProperties cache = null;
    private Properties[] addWebappList = null;
    private Properties[] remWebappList = null;
    private Properties[] modWebappList = null;


    /**
     * Instantiates a new ConsoleConfigRegistrationResolver object.
     *
     * @param env The configuration information object.
     */
    public ConsoleConfigRegistrationResolver(Properties env) {

	this.env = env;

	// Example: console_conf "/etc/console" and console_instance "main" give conf_dir
	// "/etc/console/main". prereg, regcache/registry.properties, regcache/cache.tmp and
	// regcache/cache.bkp lie below it.
	conf_dir = new StringBuffer()
	    .append(this.env.getProperty("console_conf"))
	    .append(FS)
	    .append(this.env.getProperty(
		"console_instance")).toString();
	prereg_dir = new StringBuffer().append(conf_dir)
	    .append(FS).append("prereg")
	    .toString();
	cache_dir = new StringBuffer().append(conf_dir)
	    .append(FS).append("regcache")
	    .toString();
	cache_path = new StringBuffer().append(cache_dir)
	    .append(FS).append("registry.properties")
	    .toString();
	cache_temp = new StringBuffer().append(cache_dir)
	    .append(FS).append("cache.tmp")
	    .toString();
	cache_back = new StringBuffer().append(cache_dir)
	    .append(FS).append("cache.bkp")
	    .toString();
    }


    /**
     * Load and return the saved registration cache.
     *
     * @return  a SectionedProperties object containing
     *          the previously-saved registration cache data;
     *          empty if no cache file exists.
     *
     * @throws ConsoleConfigException  If the cache file could
     *         not be loaded.
     */
    public SectionedProperties loadCache()
	throws ConsoleConfigException
    {
	FileInputStream fis = null;
	ConsoleConfigException err = null;
	File cacheFile = new File(cache_path);

	// A missing cache file gives an empty cache, not an error.
	cache = new SectionedProperties();

	if (cacheFile.exists()) {
	    try {
		fis = new FileInputStream(cacheFile);
		cache.load(fis);
	    } catch (Exception e) {
		// After a read failure cache is null, so storeCache does nothing and the resolve methods
		// cannot run.
		cache = null;
		err = new ConsoleConfigException("reg_err_01",
		    e.getLocalizedMessage());
	    }
	}

	// The stream is closed before any error is thrown; errors on close are ignored.
	if (fis != null) {
	    try {
		fis.close();
	    } catch (Exception e) {
	    }
	}

	if (err != null) {
	    throw err;
	}

	return (cache);
    }


    /**
     * Store the current registration cache.
     * (Create a backup file before storing any data changes.)
     *
     * @throws ConsoleConfigException  If the cache could not be written.
     */
    public void storeCache()
	throws ConsoleConfigException
    {
	// Nothing is written if no cache was loaded or if the load failed.
	if (cache == null) {
	    return;
	}

	File file = new File(cache_dir);
	if (!file.exists()) {
	    try {
		file.mkdirs();
	    } catch (Exception e) {
		throw new ConsoleConfigException(
		    "reg_err_02", e.getLocalizedMessage());
	    }
	}

	FileOutputStream fos = null;
	File tmpFile = new File(cache_temp);
	SimpleDateFormat df = new SimpleDateFormat(
	    "EEE, d MMM yyyy, HH:mm:ss");
	String tStamp = new StringBuffer().append(CACHE_HEADER)
		.append(df.format(new Date())).toString();

	try {
	    // Store as temp file to allow for a backup of
	    // the cache file before it gets overwritten.
	    if (tmpFile.exists()) {
		tmpFile.delete();
	    }
	    fos = new FileOutputStream(tmpFile);
	    cache.store(fos, tStamp);
	    fos.close();
	    fos = null;
	} catch (Exception e) {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (Exception ce) {
		}
	    }
	    throw new ConsoleConfigException(
		"reg_err_03", e.getLocalizedMessage());
	}

	// Move the new cache data file to the cache file
	// with the proper name but, prior to this, create
	// a backup of the cache file.
	File bkpFile = new File(cache_back);
	File cacheFile = new File(cache_path);
	// The new data is complete in the temp file before the old cache is renamed to the backup.
	// Only one backup is kept, and it replaces the previous one.
	if (cacheFile.exists()) {
	    try {
		if (bkpFile.exists()) {
		    bkpFile.delete();
		}
		cacheFile.renameTo(bkpFile);
	    } catch (Exception e) {
		throw new ConsoleConfigException(
		    "reg_err_04", e.getLocalizedMessage());
	    }
	}
	try {
	    // The temp file takes the cache name last, so the cache path is only ever replaced by a
	    // fully written file.
	    tmpFile.renameTo(cacheFile);
	} catch (Exception e) {
	    throw new ConsoleConfigException(
		"reg_err_05", e.getLocalizedMessage());
	}
    }


    /**
     * Load and return the current web applications list.
     * Construct a new cache for this list in the same format
     * as the previously-saved registration cache.
     *
     * @param service The ConfigService instance.
     *
     * @return  a SectionedProperties object containing the web apps list
     *          in the registration cache format.
     *
     * @throws ConsoleConfigException
     *         If the web modules could not be listed.
     */
    public SectionedProperties loadWebappCache(ConsoleConfigService service)
	throws ConsoleConfigException
    {
	SectionedProperties webCache = new SectionedProperties();

	ConsoleConfigWebModule[] modules = service.listWebModules();

	// A null or empty module list gives an empty cache.
	if ((modules != null) && (modules.length > 0)) {
	    ConsoleConfigLog.trace(new StringBuffer()
		.append("Loaded web modules: ")
		.append(modules.length).toString());
	    for (int i = 0; i < modules.length; i++) {
		Properties prop = convertFromWebModule(modules[i]);
		// Keys are built the same way as in modInfoCache, so findAddBlocks and the others can
		// compare webapps by key.
		webCache.setBlock(getBlockKey(prop), prop);
	    }
	}

	return (webCache);
    }


    /**
     * Determine if there are changes to the shared jars list and
     * update the registration cache accordingly.
     *
     * @param modInfoCache The SectionedProperties object containing all
     *                     jar information.
     *
     * @return The updated shared jars list; an empty array if only
     *         the cache changed; or null if there has been no change.
     *
     * @throws ConsoleConfigException
     *         The message key for an invalid parameter setting.
     */
    public String[] resolveJars(
	    ConsoleConfigService service, SectionedProperties modInfoCache)
	throws ConsoleConfigException
    {
	String[] deploy = null;

	boolean updateCache = false;
	// cache must already be loaded by loadCache. Jar blocks are those whose key starts with
	// "jar-", the type part of the block key.
	SectionedProperties oldJars = cache.select(
		"jar-");

	// Determine if there are any new, removed or updated jar files
	ArrayList add = findAddBlocks(modInfoCache, oldJars);
	ArrayList remove = findRemoveBlocks(modInfoCache, oldJars);
	ArrayList modify = findUpdateBlocks(modInfoCache, oldJars);

	if ((add.size() + remove.size() + modify.size()) == 0) {
	    return (deploy);
	}

	// Records the jar locations before the cache is changed, so they can be compared with the
	// locations afterwards. Only the keys matter; "x" is a placeholder value.
	HashMap cacheJars = new HashMap();
	Iterator iter = oldJars.blockNames();
	while (iter.hasNext()) {
	    Properties prop = oldJars.getBlock((String)iter.next());
	    cacheJars.put(prop.getProperty(
		"location"), "x");
	}

	// Get the current time in milliseconds.
	// The time is tagged to the jar file and saved in the registration cache.
	String tstamp = Long.toString(System.currentTimeMillis());

	// Add jar paths to the cache for new and updated jars.
	if (add.size() > 0) {
	    Iterator addIter = add.iterator();
	    String addId = null;
	    while (addIter.hasNext()) {
		addId = (String)addIter.next();
		ConsoleConfigLog.trace(new StringBuffer()
		    .append("Resolve jars, adding new jar: ")
		    .append(addId).toString());
		Properties prop = modInfoCache.getBlock(addId);

		// Only if this jar's path is able to be validated
		// does this jar get cached.
		if (validateJarPath(prop)) {
		    // The cached timestamp becomes the time of this run. The jar counts as modified later
		    // only if its source timestamp is newer than this.
		    prop.setProperty("timestamp", tstamp);
		    cache.setBlock(addId, prop);
		    updateCache = true;
		}
	    }
	}

	// Remove jar paths (and jar SectionedProperties objects)
	// for removed jars; system jars are kept.
	if (remove.size() > 0) {
	    Iterator remIter = remove.iterator();
	    String remId = null;

	    while (remIter.hasNext()) {
		remId = (String)remIter.next();
		ConsoleConfigLog.trace(new StringBuffer()
		    .append("Resolve jars, removing jar: ")
		    .append(remId).toString());

		Properties prop = oldJars.getBlock(remId);

		String reserved = prop.getProperty(
		    "system");
		// System jars stay in the cache even when modInfoCache no longer lists them.
		if ((reserved != null) &&
		    reserved.equalsIgnoreCase(
			"true")) {
		    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
			"reg_err_16", prop.getProperty(
			    "id"));
		    continue;
		}

		cache.removeBlock(remId);
		updateCache = true;
	    }
	}

	// Update jars for modified jar paths;
	// replace the cached block for each valid modified jar.
	if (modify.size() > 0) {
	    Iterator modIter = modify.iterator();
	    String modId = null;

	    while (modIter.hasNext()) {
		modId = (String)modIter.next();
		ConsoleConfigLog.trace(new StringBuffer()
		    .append("Resolve jars, replacing jar: ")
		    .append(modId).toString());

		Properties prop = modInfoCache.getBlock(modId);
		if (validateJarPath(prop)) {
		    prop.setProperty("timestamp", tstamp);
		    cache.setBlock(modId, prop);
		    updateCache = true;
		}
	    }
	}

	// Do a check to determine if there have been any actual
	// changes to the jar paths list; if there are changes,
	// return the updated list; otherwise return an empty
	// list if the cache was updated, or null.
	boolean listChanged = false;

	// Create a map of the updated cached jar paths
	HashMap cacheJars_new = new HashMap();
	SectionedProperties newJars = cache.select(
	    "jar-");
	iter = newJars.blockNames();
	while (iter.hasNext()) {
	    Properties prop = newJars.getBlock((String)iter.next());
	    cacheJars_new.put(prop.getProperty(
		"location"), "x");
	}

	// Assume there are changes to the jar path list if
	// the old jar list cache size is different from
	// the new jar cache size.
	if (cacheJars.size() != cacheJars_new.size()) {
	    listChanged = true;
	} else {
	    Set newSet = cacheJars_new.keySet();
	    String[] keys = new String[newSet.size()];
	    newSet.toArray(keys);
	    for (int i = 0; i < keys.length; i++) {
		if (cacheJars.get(keys[i]) == null) {
		    listChanged = true;
		    break;
		}
	    }
	}

	// null means nothing changed. An empty array means only the cache needs saving, and
	// deploySharedJars does that for a zero-length array.
	if (!listChanged) {
	    if (updateCache) {
		deploy = new String[0];
	    } else {
		deploy = null;
	    }
	} else {
	    // The returned list holds every cached jar location, not only the changed ones.
	    Set set = cacheJars_new.keySet();
	    deploy = new String[set.size()];
	    set.toArray(deploy);
	}

	return (deploy);
    }


    /**
     * Determine if there are changes to the LoginModule list.
     * If there are changes to this list, the new list will
     * be returned and the registration cache updated.
     *
     * @param modInfoCache The SectionedProperties object containing all
     *                     login module information.
     *
     * @return  The updated login module list or null if
     *          no change to the login module list.
     *
     * @throws ConsoleConfigException
     *         The message key for an invalid parameter setting.
     */
    public Properties[] resolveLoginModules(
	    SectionedProperties modInfoCache)
	throws ConsoleConfigException
    {
	Properties[] modList = null;

	// Determine if there are any new, removed or updated login modules
	SectionedProperties oldModules = cache.select(
	    "loginmodule-");
	ArrayList add = findAddBlocks(modInfoCache, oldModules);
	ArrayList remove = findRemoveBlocks(modInfoCache, oldModules);
	ArrayList modify = findUpdateBlocks(modInfoCache, oldModules);

	if ((add.size() + remove.size() + modify.size()) == 0) {
	    return (modList);
	}

	// Get the current time in milliseconds.
	// The time is tagged to the login module file
	// and saved in the registration cache.
	String tstamp = Long.toString(System.currentTimeMillis());

	// Add login modules for new login modules.
	if (add.size() > 0) {
	    Iterator addIter = add.iterator();
	    String addId = null;
	    while (addIter.hasNext()) {
		addId = (String)addIter.next();
		Properties prop = modInfoCache.getBlock(addId);
		// Login modules are cached without any path check, each stamped with this run's time.
		// Unlike jars, removals get no system check.
		prop.setProperty("timestamp", tstamp);
		cache.setBlock(addId, prop);
	    }
	}

	// Remove login modules for removed login modules.
	if (remove.size() > 0) {
	    Iterator remIter = remove.iterator();
	    String remId = null;
	    while (remIter.hasNext()) {
		remId = (String)remIter.next();
		cache.removeBlock(remId);
	    }
	}

	// Update login modules for modified login modules.
	if (modify.size() > 0) {
	    Iterator modIter = modify.iterator();
	    String modId = null;
	    while (modIter.hasNext()) {
		modId = (String)modIter.next();
		Properties prop = modInfoCache.getBlock(modId);
		prop.setProperty("timestamp", tstamp);
		cache.setBlock(modId, prop);
	    }
	}

	// Since there have been some changes to the list of login modules
	// (add, remove, and/or modify operations have been performed
	// on previously cached login module blocks), assume that
	// the resultant login modules list
	// has really changed and can be returned.
	SectionedProperties newModules = cache.select(
	    "loginmodule-");

	// Returns every cached login module, not only the changed ones. If all were removed, the array
	// is empty rather than null.
	ArrayList l = new ArrayList();
	Iterator iter = newModules.blockNames();
	while (iter.hasNext()) {
	    Properties prop = newModules.getBlock((String)iter.next());
	    l.add(prop);
	}

	// Return the updated set of login modules.
	modList = new Properties[l.size()];
	l.toArray(modList);

	return (modList);
    }


    public boolean resolveWebapps(
	    ConsoleConfigService service,
	    SectionedProperties modInfoCache)
	throws ConsoleConfigException
    {
	boolean changed = false;

	// Load the web apps list
	SectionedProperties oldWebApps = loadWebappCache(service);

	// Calculate which web apps are to be added, removed or replaced.
	ArrayList add = findAddBlocks(modInfoCache, oldWebApps);
	ArrayList remove = findRemoveBlocks(modInfoCache, oldWebApps);
	ArrayList modify = findUpdateBlocks(modInfoCache, oldWebApps);

	// Fix modify list: to replace a webapp, the old webapp
	// is removed and then added with the new information.
	String[] updateList = new String[modify.size()];
	modify.toArray(updateList);
	for (int i = 0; i < updateList.length; i++) {
	    String key = updateList[i];
	    Properties prop = oldWebApps.getBlock(key);

	    // System web apps should not be redeployed
	    String value = prop.getProperty(
		"system");
	    if ((value != null) &&
		value.equalsIgnoreCase(
		    "true")) {
		ConsoleConfigLog.log(ConsoleConfigLog.WARN,
		    new StringBuffer()
		    .append("Cannot redeploy a system web application: ")
		    .append(key).toString());
	    } else {
		// do the replace: remove old webapp; add new one
		remove.add(key);
		add.add(key);
	    }
	    modify.remove(key);
	}

	// Verify the web apps's paths for the remaining
	// unchanged web apps.
	Iterator iter = oldWebApps.blockNames();
	String key = null;
	String value = null;
	while (iter.hasNext()) {
	    key = (String)iter.next();

	    // skip blocks we're already planning to remove
	    if (remove.indexOf(key) != -1) {
		continue;
	    }

	    // validate the web app's path
	    Properties prop = oldWebApps.getBlock(key);
	    if (!validateWebappPath(prop)) {
		// if there's an error in the path, regular
		// webapps can be removed; system webapps are kept
		value = prop.getProperty("system");
		if ((value != null) &&
		    value.equalsIgnoreCase("true")) {
		    continue;
		} else {
		    remove.add(key);
		}
	    }
	}

	// Also, verify that for each web app to be added,
	// the web app's path is a valid path.
	String[] addList = new String[add.size()];
	add.toArray(addList);
	for (int i = 0; i < addList.length; i++) {
	    // only webapps with valid paths can be added
	    if (!validateWebappPath(modInfoCache.getBlock(addList[i]))) {
		add.remove(addList[i]);
	    }
	}

	// Before running the undeploy for the web apps to be removed,
	// make sure that only regular web apps are undeployed.
	if (remove.size() > 0) {
	    iter = remove.iterator();
	    while (iter.hasNext()) {
		key = (String)iter.next();
		Properties prop = oldWebApps.getBlock(key);
		value = prop.getProperty("system");
		if ((value != null) &&
		    value.equalsIgnoreCase("true")) {
		    ConsoleConfigLog.log(ConsoleConfigLog.WARN,
			new StringBuffer()
			.append(
			    "Cannot remove a system web application: ")
			.append(key).toString());
		    iter.remove();
		}
	    }
	}

	// Record the web apps for the add/remove/replace operations.
	addWebappList = setWebappList(add, modInfoCache);
	remWebappList = setWebappList(remove, oldWebApps);
	modWebappList = setWebappList(modify, modInfoCache);

	// If any web apps to be added, removed or replaced,
	// set the return status to 'true'.
	if ((add.size() + remove.size() + modify.size()) > 0) {
	    changed = true;
	}

	return (changed);
    }


    /**
     * Prepend a path to the native library paths set in the server,
     * unless it is already set.
     *
     * @param jvmOption The native library path to be added
     *
     * @return The new native library paths, or null if the path
     *         is already set.
     */
    public String[] resolveNativeLibraryPaths(
	ConsoleConfigService service, String jvmOption)
	throws ConsoleConfigException
    {
	String[] nativeLibs = null;

	// Get current native library paths
	String[] oldNativeLibs = service.getNativeLibraryPaths();
	int len = 0;
	if (oldNativeLibs != null) {
	    len = oldNativeLibs.length;
	}

	boolean found = false;
	for (int i = 0; i < len; i++) {
	    if (jvmOption.equals(oldNativeLibs[i])) {
		found = true;
		break;
	    }
	}

	// Returns null when jvmOption is already present as an exact match. Otherwise it goes first:
	// old ["/a", "/b"] and "/c" give ["/c", "/a", "/b"]. A null current list gives a one-element
	// array.
	if (!found) {
	    nativeLibs = new String[len + 1];
	    nativeLibs[0] = jvmOption;
	    for (int i = 0; i < len; i++) {
		nativeLibs[i+1] = oldNativeLibs[i];
	    }
	}

	return (nativeLibs);
    }



    /**
     * Determine if there are changes to the jvm options;
     * if there are changes to the jvm options, return an array
     * of the cached and the current jvm options; otherwise, return null.
     *
     * @param jvmOptions The current set of jvm options for the server.
     *
     * @return An array of ArrayList of current cached jvm options and
     *         a list of updated JVM options or null
     *         if the update affects no change in the jvm options.
     *
     * @throws ConsoleConfigException
     *         The message key for an invalid parameter setting.
     */
    public ArrayList[] resolveJvmOptions(ArrayList jvmOptions)
	throws ConsoleConfigException
    {
	ArrayList[] options = null;

	ArrayList cacheOptions = getCachedJvmOptions();
	// Here updateCache true means the lists match: same size, and every cached option appears in
	// jvmOptions in any order. For example, cached [-Da, -Db] and current [-Db, -Da] match, so
	// null is returned.
	boolean updateCache = (cacheOptions.size() == jvmOptions.size());

	// Determine if there were any changes to the jvm options
	if (updateCache) {
	    for (int i = 0; i < cacheOptions.size(); i++) {
		String option = (String)cacheOptions.get(i);
		if (!jvmOptions.contains(option)) {
		    // Found difference between the two jvm options lists
		    updateCache = false;
		    break;
		}
	    }
	}

	// If there were changes to the jvm options,
	// return an array containing the cached and current jvm options.
	if (!updateCache) {
	    // Index 0 holds the cached options, index 1 the current ones.
	    options = new ArrayList[2];
	    options[0] = cacheOptions;
	    options[1] = jvmOptions;
	}

	return (options);
    }


    /**
     * Accessor method to get the web apps to be deployed.
     *
     * @return The deploy web apps list.
     */
    public Properties[] getDeployWebapps() {
	return (addWebappList);
    }


    /**
     * Accessor method to get the web apps to be undeployed.
     *
     * @return The web apps to be removed.
     */
    public Properties[] getUndeployWebapps() {
	return (remWebappList);
    }


    /**
     * Accessor method to get the web apps to be redeployed/reloaded.
     *
     * @return The web apps list.
     */
    public Properties[] getReloadWebapps() {
	return (modWebappList);
    }


    /**
     * Save the shared jars to runtime environment (instance
     * of web container) and save the registration cache.
     *
     * @param jars  The Array of shared jars to be set in the runtime
     *              environment; null if unchanged.
     *
     * @return  false, if no jars were set in the runtime environment;
     *          true, if the runtime jars were set.
     *
     * @throws ConsoleConfigException The message key for an invalid parameter
     *         setting. Value can be null.
     */
    public boolean deploySharedJars(
	    ConsoleConfigService service, String[] jars)
	throws ConsoleConfigException
    {
	boolean status = false;

	// null means no change, so the cache is not saved. A zero-length array saves the cache without
	// touching the server's jars.
	if (jars != null) {
	    if (jars.length > 0) {
		status = true;
		service.setSharedJars(jars);
		ConsoleConfigLog.trace("Updated shared jar files");
	    }
	    // update the registration cache.
	    storeCache();
	}

	return (status);
    }


    /**
     * Install the login modules for each login service
     * in the web container configuration and save the
     * registration cache.
     *
     * @param modules The List of LoginModule properties;
     *                may contain zero to many login modules.
     *
     * @return True if any login modules were set;
     *         false if the list was null or empty.
     *
     * @throws ConsoleConfigException The message key for an invalid parameter
     *         setting. Value can be null.
     */
    public boolean deployLoginModules(
	    ConsoleConfigService service, Properties[] modules)
	throws ConsoleConfigException
    {
	boolean status = false;

	if (modules != null) {
	    // A zero-length array sets no definitions but still saves the cache.
	    if (modules.length > 0) {
		status = true;

		// Login modules are organized by service
		ArrayList lst = new ArrayList();
		// Only neighbouring entries with the same service are merged. A service that appears again
		// later is listed, and its definition created, a second time.
		String curr = "";
		for (int i = 0; i < modules.length; i++) {
		    String service_name = modules[i].getProperty(
			"service");
		    if (!curr.equals(service_name)) {
			lst.add(service_name);
			curr = service_name;
		    }
		}

		// Add the set of login modules for each service name
		Iterator iter = lst.iterator();
		while (iter.hasNext()) {
		    String service_name = (String)iter.next();
		    service.createLoginServiceDefinition(
			service_name,
			selectLoginModules(service_name, modules));
		    ConsoleConfigLog.log(ConsoleConfigLog.INFO,
			new StringBuffer()
			.append("Updated login modules for ")
			.append(service_name)
			.append(" service")
			.toString());
		}
	    }

	    // update the registration cache.
	    storeCache();
	}

	return (status);
    }


    /**
     * Deploy the specified web modules in the web container.
     *
     * @param modules The array of WebModule Property objects.
     *
     * @return True if any web modules were given to deploy;
     *         false if the list was null or empty.
     *
     * @throws ConsoleConfigException If a system web module
     *         could not be deployed.
     */
    public boolean deployWebModules(
	    ConsoleConfigService service, Properties[] modules)
	throws ConsoleConfigException
    {
	boolean status = false;

	if ((modules != null) && (modules.length > 0)) {
	    Properties prop = null;
	    status = true;

	    // Add web modules; errors for regular web modules are
	    // logged, errors for system web modules are fatal.
	    for (int i = 0; i < modules.length; i++) {
		prop = modules[i];
		try {
		    deployWebModule(service, prop);
		} catch (ConsoleConfigException e) {
		    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
			"reg_err_17", prop.getProperty(
			    "context"), e.getMessage());
		    String value = prop.getProperty("system");
		    if ((value != null) &&
			value.equalsIgnoreCase("true")) {
			ConsoleConfigException ee = new ConsoleConfigException(
			    "reg_err_18");
			ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ee);
			throw (ee);
		    }
		}
	    }
	}

	return (status);
    }


    /**
     * Undeploy the list of applications specified.
     *
     * @param service The ConfigService instance.
     * @param cacheList The cached web applications list to be undeployed.
     *
     * @return  false, if the list was null or empty;
     *          true, otherwise.
     */
    public boolean undeployWebModules(
	    ConsoleConfigService service, Properties[] cacheList)
	throws ConsoleConfigException
    {
	boolean status = false;

	if ((cacheList != null) && (cacheList.length > 0)) {
	    Properties prop = null;
	    status = true;

	    // Undeploy all the web apps in the web cache list.
	    for (int i = 0; i < cacheList.length; i++) {
		prop = cacheList[i];
		try {
		    undeployWebModule(service, prop);
		} catch (ConsoleConfigException e) {
		    String context = prop.getProperty(
			"context");
		    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
			new ConsoleConfigException("reg_err_19", context, e.getMessage()));
		}
	    }
	}

	return (status);
    }


    /**
     * Reload (redeploy) the list of applications specified.
     *
     * @param service The ConfigService instance.
     * @param cacheList The cached web applications list to be redeployed.
     *
     * @return  false, if the list was null or empty;
     *          true, otherwise.
     */
    public boolean reloadWebModules(
	    ConsoleConfigService service, Properties[] cacheList)
	throws ConsoleConfigException
    {
	boolean status = false;

	if ((cacheList != null) && (cacheList.length > 0)) {
	    Properties prop = null;
	    status = true;

	    // Redeploy all the web apps in the web cache list.
	    for (int i = 0; i < cacheList.length; i++) {
		prop = cacheList[i];
		try {
		    reloadWebModule(service, prop);
		} catch (ConsoleConfigException e) {
		    String context = prop.getProperty(
			"context");
		    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
			new ConsoleConfigException("reg_err_20", context, e.getMessage()));
		}
	    }
	}

	return (status);
    }


    /**
     * Deploy a web module.
     * If the web app is "legacy", generate product-specific
     * images for the branding resources from its app.xml file.
     *
     * @param properties Properties object containing information about
     *                   the web module to be deployed.
     *
     * @throws ConsoleConfigException The message key for an invalid parameter
     *         setting. Value can be null.
     */
    public void deployWebModule(
	    ConsoleConfigService service, Properties properties)
	throws ConsoleConfigException
    {
	// appname must not be null, since it is compared with "legacy" below. The module is stamped
	// with the deploy time, which replaces any timestamp in properties.
	String name = properties.getProperty("appname");
	String context = properties.getProperty("context");
	// deploy this web module
	ConsoleConfigWebModule wm = convertToWebModule(properties);

	// Tag web modules with the time in milliseconds.
	wm.setTimestamp(System.currentTimeMillis());

	// The "legacy" match ignores case. Images are generated before the module is deployed.
	if (name.equalsIgnoreCase("legacy")) {
	    // Generate product images for the branding resources.
	    // This is done only for legacy applications.
	    generateProductImages(
		context, properties.getProperty(
		    "location"));
	}

	service.deployWebModule(wm);
	ConsoleConfigLog.log(ConsoleConfigLog.INFO,
	    "reg_err_21",  context);
    }


    /**
     * Undeploys a web module.
     *
     * @param properties Properties object containing information about
     *                   the web module to be undeployed.
     *
     * @throws ConsoleConfigException If the web module is a system
     *         web module or could not be undeployed.
     */
    public void undeployWebModule(
	    ConsoleConfigService service, Properties properties)
	throws ConsoleConfigException
    {
	String context = properties.getProperty(
	    "context");

	// Boolean.valueOf treats only "true", in any case, as true; a missing flag means a regular
	// app.
	boolean isSystem = Boolean.valueOf(
	    properties.getProperty("system"))
		.booleanValue();

	// do not undeploy system apps
	if (isSystem) {
	    // undeployWebModules logs this refusal and continues with the next app.
	    throw new ConsoleConfigException(new StringBuffer()
		.append("Can not remove, ")
		.append(context)
		.append(" is a system app")
		.toString());
	}

	service.undeployWebModule(context);
	ConsoleConfigLog.log(ConsoleConfigLog.INFO,
	    "reg_err_22", context);
    }


    /**
     * Redeploy the specified web module.
     *
     * @param properties Properties object containing information about
     *                   the web module to be reloaded.
     *
     * @throws ConsoleConfigException The message key for an invalid parameter
     *         setting. Value can be null.
     */
    public void reloadWebModule(
	    ConsoleConfigService service, Properties  properties)
	throws ConsoleConfigException
    {
	// reload the context path
	String context = properties.getProperty("context");
	service.reloadWebModule(context);
	ConsoleConfigLog.log(ConsoleConfigLog.INFO,
	    "reg_err_23", context);
    }


    /**
     * Set the specified native library paths in the web container runtime.
     * Note, the set paths replaces all the previously set library paths.
     *
     * @param paths The array of native library paths to be set.
     *
     * @return  a boolean value indicating if any native library paths
     *          were set in the web container runtime.
     *
     * @throws ConsoleConfigException
     *         The message key for an invalid parameter setting.
     *         Value can be null.
     */
    public boolean deployNativeLibraryPaths(
	    ConsoleConfigService service, String[] paths)
	throws ConsoleConfigException
    {
	boolean status = false;

	// null paths leave the server untouched; otherwise the service's result is returned.
	if (paths != null) {
	    status = service.setNativeLibraryPaths(paths);
	}

	return (status);
    }


    /**
     * Set the JVM options specified in the arrays of options to be
     * removed and added. The server's other "-D" options are appended
     * to addOptions, except those listed in removeOptions, and the
     * result is deployed to the runtime environment.
     * The addOptions are then saved in the registration cache.
     *
     * @param removeOptions The list of JVM options to be removed.
     * @param addOptions    The list of JVM options to be added.
     *
     * @return  the status returned by the service on setting
     *          the JVM options.
     *
     * @throws ConsoleConfigException The message key for an invalid parameter
     *         setting. Value can be null.
     */
    public boolean deployJvmOptions(
	    ConsoleConfigService service, ArrayList removeOptions, ArrayList addOptions)
	throws ConsoleConfigException
    {
	ArrayList serverOptions = new ArrayList();

	// Retrieve other server options from the runtime configuration and
	// set them back after updating the JVM options.
	try {
	    String[] svrOptions = service.getJvmOptions();
	    if ((svrOptions != null) && (svrOptions.length > 0)) {
		for (int i = 0; i < svrOptions.length; i++) {
		    serverOptions.add(svrOptions[i]);
		}
	    }
	} catch (Exception e) {
	    ConsoleConfigException ce = new ConsoleConfigException("reg_err_24",
		e.getMessage());
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ce);
	    throw (ce);
	}

	// Append other server options to the list of jvm options to be saved.
	ArrayList options = (ArrayList)addOptions.clone();

	// Drop the "-D" options to be removed from the server options.
	if (removeOptions.size() > 0) {
	    Iterator iter = removeOptions.iterator();
	    while (iter.hasNext()) {
		String jvmOption = (String)iter.next();
		if (jvmOption.startsWith("-D")) {
		    int index = serverOptions.indexOf(jvmOption);
		    if (index >= 0) {
			serverOptions.remove(index);
		    }
		}
	    }
	}

	// Server options that do not start with "-D" are not carried over. Example: add [-Dx=1],
	// remove [-Dy=2] and server [-Dy=2, -Dz=3, -Xmx512m] give [-Dx=1, -Dz=3].
	if (serverOptions.size() > 0) {
	    Iterator iter1 = serverOptions.iterator();
	    while (iter1.hasNext()) {
		String serverOption = (String)iter1.next();
		if (serverOption.startsWith("-D")) {
		    // Ignore duplicate server option specifications.
		    if ((options.indexOf(serverOption)) < 0) {
			options.add(serverOption);
		    }
		}
	    }
	}

	// Deploy the JVM options to the runtime configuration.
	String[] optionsList = new String[options.size()];
	options.toArray(optionsList);

	// Set the options and return the status on
	// setting the JVM options.
	boolean status = false;
	try {
	    status = service.setJvmOptions(optionsList);
	    ConsoleConfigLog.log(ConsoleConfigLog.INFO, "Updated Java options");
	} catch (Exception e) {
	    ConsoleConfigException ce = new ConsoleConfigException("reg_err_25",
		e.getMessage());
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, ce);
	    throw (ce);
	}

	// Set the current options to be saved to the console cache
	setCachedJvmOptions(addOptions);

	// Update the registration cache.
	storeCache();

	return (status);
    }


    /**
     * Utility method to convert ConsoleConfigWebModule object to a Properties
     * object. All information from the ConsoleConfigWebModule object is
     * stored in the Properties object. If this information is
     * missing from the ConsoleConfigWebModule object, the information is
     * set to a default value.
     *
     * @param module  The ConsoleConfigWebModule object to be converted.
     *
     * @return a Properties object containing module data.
     */
    public Properties convertFromWebModule(ConsoleConfigWebModule module)
    {
	String type = "webapp";
	String context = module.getContextPathName();
	String appname = module.getAppName();
	String debug = "0";
	String time = "0";
	String enable = "false";
	String isSystem = "false";
	String isDefault = "false";

	// Set values from the web module "as-is".
	try {
	    debug = Integer.toString(module.getDebugLevel());
	} catch (Exception e) {
	}
	try {
	    time = Long.toString(module.getTimestamp());
	} catch (Exception e) {
	}

	// Clean up values from the web module
	if (context.startsWith("/")) {
	    context = context.substring(1);
	}

	// Create a default value for the web app name
	if ((appname == null) || (appname.length() == 0)) {
	    appname = context;
	}

	// The flags default to "false"
	if (module.isEnabled()) {
	    enable = "true";
	}
	if (module.isSystem()) {
	    isSystem = "true";
	}
	if (module.isDefault()) {
	    isDefault = "true";
	}

	Properties prop = new Properties();
	prop.setProperty("type", type);
	prop.setProperty("id", context);
	prop.setProperty("appname", appname);
	prop.setProperty("context", context);
	prop.setProperty("location", module.getLocation());
	prop.setProperty("debug", debug);
	prop.setProperty("timestamp", time);
	prop.setProperty("system", isSystem);
	prop.setProperty("default", isDefault);
	prop.setProperty("enabled", enable);
	// Must come after appname and id are set, since the notification path is built from them.
	prop.setProperty("notification", getNotificationProp(prop));

	return (prop);
    }


    /**
     * Utility method to convert a Properties object to a
     * ConsoleConfigWebModule object.
     * All available information is also set in the ConsoleConfigWebModule
     * object.
     *
     * @param prop  Properties object representing a WebModule.
     *
     * @return a ConsoleConfigWebModule object.
     */
    public ConsoleConfigWebModule convertToWebModule(Properties prop)
    {
	int debugLevel = 0;
	long timestamp = 0L;
	boolean enable = true;
	boolean isSystem = false;
	boolean isDefault = false;
	String value;

	// Set values from the web app as-is.
	try {
	    debugLevel = Integer.parseInt(
		prop.getProperty("debug"));
	} catch (Exception e) {
	}

	try {
	    timestamp = Long.parseLong(
		prop.getProperty("timestamp"));
	} catch (Exception e) {
	}

	value = prop.getProperty("enabled");
	if (value != null) {
	    enable = value.equalsIgnoreCase("true");
	}

	value = prop.getProperty("system");
	if ((value != null) &&
	    value.equalsIgnoreCase("true")) {
	    isSystem = true;
	}

	value = prop.getProperty("default");
	if ((value != null) &&
	    value.equalsIgnoreCase("true")) {
	    isDefault = true;
	}

	// Create the ConsoleConfigWebModule object with available information
	ConsoleConfigWebModule wm = new ConsoleConfigWebModuleImpl();

	wm.setContextPathName(
	    prop.getProperty("context"));
	wm.setLocation(
	    prop.getProperty("location"));
	wm.setAppName(
	    prop.getProperty("appname"));
	wm.setDebugLevel(debugLevel);
	wm.setTimestamp(timestamp);
	wm.setEnabled(enable);
	wm.setSystem(isSystem);
	wm.setDefault(isDefault);

	return (wm);
    }


    /**
     * Utility method to convert a Properties object to a
     * ConsoleConfigLoginModule object.
     * All available information is also set in the ConsoleConfigLoginModule
     * object.
     *
     * @param prop  Properties object representing a LoginModule.
     *
     * @return a ConsoleConfigLoginModule object.
     */
    public ConsoleConfigLoginModule convertToLoginModule(Properties prop)
    {
	int order = 0;

	// Set values from the loginmodule as-is.
	try {
	    // A missing or unparsable order leaves 0.
	    order = Integer.parseInt(
		prop.getProperty("order"));
	} catch (Exception e) {
	}

	String serviceName = prop.getProperty(
		"service");
	String className = prop.getProperty(
		"class");
	String behavior = prop.getProperty(
		"behavior");

	ConsoleConfigLoginModule lm = new ConsoleConfigLoginModuleImpl(
	    serviceName, className, behavior);
	lm.setServiceOrder(order);

	// Copy the "option_" properties as login module options.
	Enumeration e = prop.propertyNames();
	String key;
	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    if (key.startsWith(
		"option_")) {
		// Strips the 7-character "option_" prefix, so "option_debug" becomes option "debug".
		lm.setOption(key.substring(REG_PROP_OPTION_PREFIX_LEN),
		    prop.getProperty(key));
	    }
	}

	return (lm);
    }


    // ================================================================
    // Private Methods
    // ================================================================

    /**
     * Utility method to get the list of new blocks
     * in the modInfoCache that are not present in
     * the registration cache.
     *
     * @param modInfoCache  The SectionedProperties object containing all
     *                      information retrieved prior to this method call.
     * @param regCache      The SectionedProperties object containing all
     *                      registration information at start up.
     *
     * @return  list of new block id's to add.
     */
    private ArrayList findAddBlocks(
	SectionedProperties modInfoCache,
	SectionedProperties regCache)

    {
	ArrayList list = new ArrayList();
	Iterator iter = modInfoCache.blockNames();
	while (iter.hasNext()) {
	    String blockName = (String)iter.next();
	    if (!regCache.containsKey(blockName)) {
		list.add(blockName);
	    }
	}

	return (list);
    }


    /**
     * Utility method to get the list of blocks
     * in the regCache that are no longer present in
     * the modInfoCache.
     *
     * @param modInfoCache  list of Properties objects containing all data
     *                      retrieved prior to this method call.
     * @param regCache      list of Properties objects for all registration
     *                      information at start up.
     *
     * @return  list of old block id's to remove.
     */
    private ArrayList findRemoveBlocks(
	SectionedProperties modInfoCache,
	SectionedProperties regCache)
    {
	ArrayList list = new ArrayList();
	Iterator iter = regCache.blockNames();
	while (iter.hasNext()) {
	    String blockName = (String)iter.next();
	    if (!modInfoCache.containsKey(blockName)) {
		list.add(blockName);
	    }
	}

	return (list);
    }


    /**
     * Utility method to get the list of modified blocks for the
     * modInfoCache; blocks with a more recent time stamp than
     * the blocks stored in the registration cache.
     *
     * @param modInfoCache  list of Properties objects containing all data
     *                      retrieved prior to this method call.
     * @param regCache      list of Properties objects for all registration
     *                      information at start up.
     *
     * @return  list of id's for the updated modules in the modInfoCache.
     */
    private ArrayList findUpdateBlocks(
	    SectionedProperties modInfoCache,
	    SectionedProperties regCache)

    {
	ArrayList list = new ArrayList();

	Properties modProp = null;
	long cacheTime, modCacheTime;

	Iterator iter = modInfoCache.blockNames();
	while (iter.hasNext()) {
	    modProp = null;
	    String blockName = (String)iter.next();
	    // Blocks absent from regCache are new, not modified; findAddBlocks reports them.
	    if (!regCache.containsKey(blockName)) {
		continue;
	    }

	    // Determine if the block was modified
	    // by looking at the time tagged info.
	    // The property key value for the timestamp is identical
	    // for both items that are being compared; it is only
	    // retrieved from different property objects.
	    try {
		cacheTime = Long.parseLong(
		    modInfoCache.getProperty(blockName,
			"timestamp"));
		modCacheTime = Long.parseLong(
		    regCache.getProperty(blockName,
			"timestamp"));
	    } catch (Exception e) {
		// A missing or unparsable timestamp on either side is logged, and the block counts as
		// unchanged.
		ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "Bad time stamp", blockName);
		continue;
	    }

	    // Only a strictly newer timestamp in modInfoCache marks the block as modified. An equal or
	    // older stamp leaves it unchanged.
	    if (cacheTime > modCacheTime) {
		list.add(blockName);
	    }
	}

	return (list);
    }


    /**
     * Private sub-method to obtain the JVM options
     * saved in the registration cache.
     *
     * @return  an ArrayList of the cached JVM options.
     */
    private ArrayList getCachedJvmOptions()
    {
	return (ConsoleConfigUtil.getJvmOptions(
		cache.getBlock("jvmoptions-console-jvmoptions")));
    }

    /**
     * Private sub-method to save the JVM options in the section
     * of the registration cache reserved for JVM options.
     *
     * @param addOptions An ArrayList of JVM options to be cached
     */
    private void setCachedJvmOptions(ArrayList addOptions)
    {
	// Must use the specific block key for JVM options.
	String blockKey = "jvmoptions-console-jvmoptions";

	// The block key "jvmoptions-console-jvmoptions" is the type-appname-id form of the fields set
	// below, and getCachedJvmOptions reads the same key.
	Properties jvmOptions = new Properties();
	jvmOptions.setProperty("type",
	    "jvmoptions");
	jvmOptions.setProperty("id",
	    "jvmoptions");
	jvmOptions.setProperty("appname",
	    "console");
	jvmOptions.setProperty("timestamp",
	    Long.toString(System.currentTimeMillis()));
	jvmOptions.setProperty("notification", "");

	String key = null;
	String value = null;
	Iterator iter = addOptions.iterator();
	int index = 1;
	while (iter.hasNext()) {
	    value = (String)iter.next();
	    // Null or empty options are skipped and the numbering stays contiguous: [-Da, "", -Db]
	    // gives value_1=-Da and value_2=-Db.
	    if ((value != null) && (value.length() > 0)) {
		key = "value_" + index;
		jvmOptions.setProperty(key, value);
		index++;
	    }
	}

	cache.setBlock(blockKey, jvmOptions);
    }


    /**
     * Private method used by resolveJars to determine if a jar is
     * valid - the jar should be a legal path to a directory
     * or a legal path to a jar file itself.
     * Jar paths are stored in canonical form.
     *
     * @param properties The console properties set class containing
     *                   cached jar properties.
     *
     * @return True if the jars path is valid.
     */
    private boolean validateJarPath(Properties properties)
    {
	String path, value;
	boolean valid = true;

	try {
	    value = properties.getProperty(
		"location");
	    if (value == null) {
		throw new Exception("(null path)");
	    }

	    File jarPath = new File(value);
	    if (!jarPath.isAbsolute()) {
		throw new Exception("(not absolute path)");
	    }
	    path = jarPath.getPath();
	    // Only paths ending in ".jar" are canonicalized and written back to "location". A
	    // directory path is checked but stored as given.
	    if (path.endsWith(".jar")) {
		if (path.endsWith("*.jar")) {
		    // canonicalize the directory part of the wildcard path
		    String cleanup = path.substring(0, (path.length() - 5));
		    File f = new File(cleanup);
		    path = f.getCanonicalPath();
		    // make sure this new path is set for the
		    // caching of the jar property.
		    value = path + File.separator + "*.jar";
		    properties.setProperty(
			"location", value);
		} else {
		    File f = new File(value);
		    path = f.getCanonicalPath();
		    // make sure this new path is set for the
		    // caching of the jar property.
		    properties.setProperty(
			"location", path);
		}
	    }

	    // A path still ending in ".jar" must be an existing file; any other path must be an
	    // existing directory. A trailing separator is trimmed unless the path is only that
	    // separator.
	    if (path.endsWith(".jar")) {
		File jarFile = new File(path);
		valid = jarFile.exists() && jarFile.isFile();
	    } else {
		if (path.endsWith(FS) && (path.length() > 1)) {
		    path = path.substring(0, (path.length() - 1));
		}
		File jarFile = new File(path);
		valid = jarFile.exists() && jarFile.isDirectory();
	    }
	} catch (Exception e) {
	    valid = false;
	    path = e.getMessage();
	}

	if (!valid) {
	    String appname = properties.getProperty(
		"appname");
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "reg_err_14",
		properties.getProperty("id"),
		appname, path);
	}

	return (valid);
    }


    /**
     * Private method used to evaluate if the web app's
     * saved location is a valid path.
     *
     * @param properties The console properties set class containing
     *                   cached web app properties.
     *
     * @return True if the web application path is valid.
     */
    private boolean validateWebappPath(Properties properties)
    {
	String path, value;
	boolean valid = true;

	try {
	    value = properties.getProperty(
		"location");

	    if (value == null) {
		throw new Exception("(null path)");
	    }

	    File webappPath = new File(value);
	    if (!webappPath.isAbsolute()) {
		throw new Exception("(not absolute path)");
	    }

	    File f = new File(value);
	    path = f.getCanonicalPath();
	    // make sure this new path is set for the
	    // caching of the web app property.
	    properties.setProperty(
		"location", path);

	    // Both ".war" and ".WAR" count as archives and must be existing files; any other path must
	    // be an existing directory.
	    if (path.endsWith(".war") || path.endsWith(".WAR")) {
		File warFile = new File(path);
		valid = warFile.exists() && warFile.isFile();
	    } else {
		if (path.endsWith(FS) && (path.length() > 1)) {
		    path = path.substring(0, (path.length() - 1));
		}
		File pathFile = new File(path);
		valid = pathFile.exists() && pathFile.isDirectory();
	    }
	} catch (Exception e) {
	    valid = false;
	    path = e.getMessage();
	}

	if (!valid) {
	    String appname = properties.getProperty(
		"appname");
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR, "reg_err_15",
		properties.getProperty("context"),
		appname, path);
	}

	return (valid);
    }


    /**
     * Utility method to generate product-specific applications' images
     * for the branding resources, using the app.xml file.
     *
     * @param app_name  Name of the web application (context).
     * @param war_path  Full path to the web application location.
     */
    private void generateProductImages(
	    String app_name, String war_path)
	throws ConsoleConfigException
    {
	String console_home = env.getProperty("console_home");

	// Look for app.xml in WEB-INF first, then at the top
	// of the web application directory.
	String app_xml = war_path + FS +
	    "WEB-INF" +
	    FS + "app.xml";
	// The fallback path is used without checking that it exists.
	if (!new File(app_xml).exists()) {
	    app_xml = war_path + FS +
		"app.xml";
	}
	String icon_path =
	    war_path + FS + "/com_sun_web_ui/images/";

	// Image creation errors are only logged, so deployment goes on.
	try {
	    // Create 'all' images processible by the image utility.
	    new ProductImageUtility(console_home, null)
		.createImagesFromAppxml("all", app_xml, icon_path);
	} catch (Exception e) {
	    ConsoleConfigLog.log(ConsoleConfigLog.ERROR,
		"reg_err_06", app_name, e.getMessage());
	}
    }


    /**
     * Private method to initialize the new/delete/replace
     * web apps list.
     *
     * @param apps     an arraylist of id's of new/delete/replace webapps.
     * @param modules  the source list of web module Properties
     *                 wherein the id's are located
     *
     * @return the Properties[] array of web application records.
     */
    private Properties[] setWebappList(
	    ArrayList apps, SectionedProperties modules)
    {
	// An empty id list gives a zero-length array, never null.
	Properties[] webappList = new Properties[apps.size()];
	if (apps.size() > 0) {
	    Iterator iter = apps.iterator();
	    int i = 0;
	    while (iter.hasNext()) {
		String key = (String)iter.next();
		webappList[i] = modules.getBlock(key);
		i++;
	    }
	}

	return (webappList);
    }


    /**
     * Private sub-method to select and sort the login modules
     * for the specified service name.
     *
     * @param serviceName  The name of the service to select.
     * @param modules      The login module Properties to select from.
     *
     * @return array of ConsoleConfigLoginModule objects.
     */
    private ConsoleConfigLoginModule[] selectLoginModules(
	    String serviceName, Properties[] modules)
    {
	TreeMap treeMap = new TreeMap();
	for (int i = 0; i < modules.length; i++) {
	    if (serviceName.equals(modules[i].getProperty(
		"service"))) {
		// Modules of one service with the same sort key share one TreeMap entry, so only the last
		// of them is kept.
		treeMap.put(getLoginSortKey(modules[i]), modules[i]);
	    }
	}

	Collection c = treeMap.values();
	ConsoleConfigLoginModule[] list =
	    new ConsoleConfigLoginModule[c.size()];
	Iterator iter = c.iterator();
	int index = 0;
	Properties prop = null;
	while (iter.hasNext()) {
	    prop = (Properties)iter.next();
	    list[index] = convertToLoginModule(prop);
	    index++;
	}

	return (list);
    }


    /**
     * Sub-method to generate a unique name for the notification property.
     *
     * @param module  The module Properties object.
     *
     * @return the absolute path to the pre-registration file
     *         for the specified module.
     */
    private String getNotificationProp(Properties module)
    {
	String appname = module.getProperty(
	    "appname");
	String id = module.getProperty(
	    "id");

	// Example: appname "myapp" and id "myapp" give prereg_dir followed by "myapp", a separator and
	// "myapp.reg".
	return (new StringBuffer()
	    .append(prereg_dir).append(FS)
	    .append(appname).append(FS)
	    .append(id).append(".reg")
	    .toString());
    }


    /**
     * Sub-method to generate a unique name based on the type, app and id
     * of the module.
     *
     * @param module  The module Properties object.
     *
     * @return the block key for the specified module.
     */
    private String getBlockKey(Properties module)
    {
	String type = module.getProperty(
	    "type");
	String appname = module.getProperty(
	    "appname");
	String id = module.getProperty(
	    "id");

	// Example: type "webapp", appname "myapp" and id "myapp" give "webapp-myapp-myapp". The type
	// comes first so that cache.select("jar-") or "loginmodule-" picks blocks by type.
	return (new StringBuffer()
	    .append(type).append("-")
	    .append(appname).append("-")
	    .append(id)
	    .toString());
    }


    /**
     * Sub-method to generate a sort key for the loginmodule object
     * based on login service value and optional serviceOrder.
     *
     * @param module  The module Properties object.
     *
     * @return the sort key for the specified module.
     */
    private String getLoginSortKey(Properties module)
    {
	String service = module.getProperty(
	    "service");
	String serviceOrder = module.getProperty(
	    "order");

	int value = 0;
	try {
	    value = Integer.parseInt(serviceOrder);
	} catch (Exception e) {
	}

	if (value <= 0) {
	    value = 9999;
	}
	value = value + 10000;

	// Adding 10000 and dropping the first digit pads the order to four digits, so the TreeMap
	// sorts orders as numbers. Order 3 gives 10003 and "0003"; order 12 gives "0012". A missing,
	// unparsable or non-positive order becomes 9999 and sorts last within its service. Only orders
	// 1 to 9999 keep their value: 10000 gives 20000 and "0000".
	String num = Integer.toString(value).substring(1);

	return (new StringBuffer()
	    .append(service).append("-")
	    .append(num).toString());
    }
}
