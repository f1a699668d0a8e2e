package com.sun.cacao.container.impl;

import com.sun.cacao.common.utils.impl.ContainerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the CacaoConfiguration interface and manages a group 
 * of properties (java.util.Properties).
 */
public class RelocatableCacaoConfiguration implements CacaoConfiguration {
    
    /**
     * This string define the tail of the CACAO configuration file
     * <code>cacao.properties</code>.
     * It must be appened to a string defining the configuration directory
     */
    public static final String CACAO_CONFIG_FILE_SUFFIX = "/private/cacao.properties";

    /**
     * The classpath resource holding the default flags
     */
    private static final String CONTAINER_PROPERTIES_RESOURCE = "com/sun/cacao/container/Container.properties";

    /**
     *  The relocation property name
     */
    private static final String CACAO_RELOC_RT_PROP = 
        "com.sun.cacao.relocation.rt.basedir.flag";

    /**
     *  The relocation property flag for replacement
     */
    public static String relocationRtPropFlag = null;

    /**
     *  The relocation property name
     */
    private static final String CACAO_RELOC_ETC_PROP = 
        "com.sun.cacao.relocation.etc.basedir.flag";

    /**
     *  The relocation property flag for replacement
     */
    public static String relocationEtcPropFlag = null;

    /**
     *  The instance name property name
     */
    private static final String CACAO_INSTANCE_NAME_PROP = 
        "com.sun.cacao.instance.name.flag";

    /**
     *  The instance name flag for replacement
     */
    public static String instanceNamePropFlag = null;
    
    /*
     * Load the default properties from a resource.
     */
    static {
	// Runs once when the class loads. If any read fails, the exception is swallowed and the three
	// flags stay null.
	loadDefaultProperties();
    }
    /**
     * The source from which we loaded the properties. Stored only
     * for information purpose.
     */
    private String propertiesLoadSource = null;

    /**
     * This lock guards properties, alreadyLoaded and propertiesLoadSource in the accessors and in
     * reload.
     */
    private Object synch = new Object();

    private boolean alreadyLoaded = false;

    /**
     * Properties loaded.
     */
    private Properties properties = null;

    private Logger logger = Logger.getLogger("com.sun.cacao.container.impl.properties");
    /**
     * Create a RelocatableCacaoConfiguration and load the properties from
     * the located configuration.
     */
    public RelocatableCacaoConfiguration() {

	// Every constructor either loads or throws, so alreadyLoaded is true once construction
	// finishes.
	if ( ! loadProperties()) {
	    throw new IllegalArgumentException("Cannot load default properties");
	}
	alreadyLoaded = true;

    }

    /**
     * Create a RelocatableCacaoConfiguration and load the properties in the
     * given directory.
     */ 
    public RelocatableCacaoConfiguration(String configDir) {

	boolean res = false;
	if (configDir != null) {
	    // For example "/opt/x" is read as "/opt/x/private/cacao.properties". A null configDir
	    // leaves res false and throws.
	    res = loadProperties(new File(configDir+CACAO_CONFIG_FILE_SUFFIX));
	}

	if ( res == false ) {
	    throw new IllegalArgumentException("Cannot load properties");
	}
	// Set here because loadProperties(File) does not record a source.
	propertiesLoadSource = configDir+CACAO_CONFIG_FILE_SUFFIX;
	alreadyLoaded = true;
    }
    
    /**
     * Create a RelocatableCacaoConfiguration and load the properties in the
     * given file.
     */ 
    public RelocatableCacaoConfiguration(File propertyFile) {

	if ( ! loadProperties(propertyFile)) {
	    throw new IllegalArgumentException("Cannot load properties");
	}
	propertiesLoadSource = new String(propertyFile.getAbsolutePath());
	alreadyLoaded = true;

    }

    /**
     * Load the default properties
     */
    private static void loadDefaultProperties() {

	InputStream stream = null;
	try {
	    // A missing resource gives a null stream. Properties.load then throws, which is caught
	    // below, and the flags are left null.
	    stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(
		CONTAINER_PROPERTIES_RESOURCE);
	    Properties resourceProps = new Properties();
            resourceProps.load(stream);

	    relocationRtPropFlag = resourceProps.getProperty(CACAO_RELOC_RT_PROP);
	    relocationEtcPropFlag = resourceProps.getProperty(CACAO_RELOC_ETC_PROP);
	    instanceNamePropFlag = resourceProps.getProperty(CACAO_INSTANCE_NAME_PROP);

	    stream.close();
	}
	catch ( Exception e ) {
	    if ( stream != null ) {
		try {
		    stream.close();
		}
		catch (Exception e1) {
		}
	    }
	}
    }

    /**
     * The CACAO configuration is located in this order:
     * <ul>
     * <li> the file given by the unsupported -Dcacao.properties
     * <li> the directory given by -Dcacao.config.dir
     * </ul>
     *
     * If none of these way gives a configuration location
     * it used one of the default location (prefered first):
     * <ul>
     * <li> 1) /etc/cacao/instances/default/private/cacao.properties
     * <li> 2) /etc/opt/sun/cacao2/instances/default/private/cacao.properties
     * <li> 3) /etc/opt/sun/cacao/instances/default/private/cacao.properties
     * </ul>
     *
     * @return Returns a InputStream that points to the properties
     *         defining the CACAO configuration.
     */
    private InputStream locateProperties() {

	InputStream res = null;
	InputStream stream = null;
	String configDir = null;


	// Lookup precedence is the cacao.properties file, then cacao.config.dir, then the default
	// paths. A cacao.properties file that cannot be opened falls through to the next step.
	String propFilePath = System.getProperty("cacao.properties");
        if (propFilePath != null) {
            logger.fine("unsupported system property: cacao.properties " +
		"please update your code to use cacao.config.dir");
            try {
                res = new FileInputStream(propFilePath);
		propertiesLoadSource = "UNSUPPORTED cacao.property system property : "+ propFilePath;
                return res;
            }
            catch (Exception e) {
                if ( logger.isLoggable(Level.WARNING) ) {
                    logger.log(Level.WARNING, "Cannot load configuration from directory as specified in {0}", propFilePath);
                }
            }
        }

	// configDir is always null at this point. It is read from the system property only here.
	if ( configDir == null) {
	    configDir = System.getProperty("cacao.config.dir");
	}

	if (configDir != null) {
	    try {
		res = new FileInputStream(configDir+CACAO_CONFIG_FILE_SUFFIX);
		propertiesLoadSource = "System properties";
	    }
	    catch (Exception e) {
		if ( logger.isLoggable(Level.WARNING) ) {
		    logger.log(Level.WARNING,
			 "Cannot load configuration from directory as specified " +
			 "in system property : {0}",
			 configDir);
		}
	    }
	    // Once cacao.config.dir is set, the default paths are never tried, even if its file cannot
	    // be opened; null is returned.
	    return res;
	}

	logger.fine("cacao configuration not specified, using default install location path");
	final String[] CONFIG_DIR_SEARCH_PATH = {
	    "/etc/cacao/instances/default",
	    "/etc/opt/sun/cacao2/instances/default",
	    "/etc/opt/sun/cacao/instances/default",
	};

	// The first path that opens wins. If none opens, res stays null.
	for (int i=0; i < CONFIG_DIR_SEARCH_PATH.length; i++) {
	    try {		
		res = new FileInputStream(CONFIG_DIR_SEARCH_PATH[i]+
					  CACAO_CONFIG_FILE_SUFFIX);
	    }
	    catch (Exception e) {
		continue;
	    }
	    break;
	}	
	
	if (res == null) {
	    logger.log(Level.INFO, "Cannot load configuration file from default location path");
	}

	return res;
    }
     
    /**
     * Init the properties: trim them, perform variable replacement, etc.
     */
    private void initProperties() {
        // The order matters. Trimming comes first, so base dirs and flags match without stray
        // whitespace. Instance-name replacement comes last, so values produced by relocation are
        // also translated.
        trimProperties();
        relocatePathProperties();
        translateProperties();
    }

    /**
     * Trim leading and tailing whitespace from the existing properties
     */
    private void trimProperties() {
        if ( properties == null ) {
            return;
        }
        // Only the values of existing keys are replaced; no keys are added or removed during the
        // walk.
        Enumeration e = properties.propertyNames();
        while ( e.hasMoreElements() ) {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            if ( value != null )
            properties.setProperty(name, value.trim());
        }
    }
    
    /**
     * Replace the instance name flag in the property values with the
     * current instance name.
     */
    private void translateProperties() {
        if ( properties == null ) {
            return;
        }
        // Without cacao.instance.name, nothing is replaced and the flag stays in the values
        // literally.
        String currentInstanceName = properties.getProperty("cacao.instance.name");
        if ( currentInstanceName == null ) {
            return;
        }
        Enumeration e = properties.propertyNames();
        while ( e.hasMoreElements() ) {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            if ( value != null ) {
                properties.setProperty(name, ContainerUtils.stringReplaceAll(value,
                        instanceNamePropFlag, currentInstanceName));
            }
        }
    }
    
    /**
     * Load the properties from an InputStream. Once the load is performed the
     * properties in memory are modified according to the installation
     * location.
     */
    private boolean loadProperties(InputStream stream) {
        // A new set is filled first and replaces the old one only on success, so a failed
        // reload keeps the earlier properties.
        Properties loaded = new Properties();
        try {
            loaded.load(stream);
        } catch (Exception e) {
            if ( logger.isLoggable(Level.WARNING) ) {
                logger.log(Level.WARNING, "Caught exception while loading properties : {0}",
                        e.getMessage());
            }
            return false;
        }
        properties = loaded;
        // Post-processing runs only after a successful load.
        initProperties();
        return true;
    }

    /**
     * Load the properties from a file. Once the load is performed the
     * properties in memory are modified according to the installation
     * location.
     */
    private boolean loadProperties(File propFile) {
        
        FileInputStream f = null;
        boolean res = false;
        
        try {
            // Any open or read failure is logged and reported as false rather than thrown.
            f = new FileInputStream(propFile.getPath());
            res = loadProperties(f);
            f.close();
        }
        catch (Exception e) {
            if ( logger.isLoggable(Level.WARNING) ) {
		logger.log(Level.WARNING, "Cannot open input on <{0}>: {1}", 
			   new Object[] {propFile.getPath(), e.getMessage()});
            }
            return false;
        }
        return res;
    }
    
    /**
     * Locate the configuration and load the properties from it.
     */
    private boolean loadProperties() {
        
        InputStream inputStream = null;
        boolean result = false;
        
        try {
            inputStream = locateProperties();
            
            if ( inputStream == null ) {
                if ( logger.isLoggable(Level.WARNING) ) {
                    logger.warning("Cannot load configuration file");
                }
                return false;
            }
            
            result = loadProperties(inputStream);
            inputStream.close();
        }
        
        catch (Exception e) {
            return false;
        }
        return result;
    }
    
    /**
     * <ul>
     * <li> 1) relative path found in value are prepended with the rt install
     * values.
     * <li> 2) relative path found in value are prepended with the etc install
     * values.
     *</ul>
     */
    private void relocatePathProperties() {
        if ( properties == null ) {
            return;
        }
        
        // Base dirs default to "/" when absent and are read after trimming.
        String rtPathPrefix =
            properties.getProperty("cacao.install.rt.base.dir", "/");
        
        String etcPathPrefix =
            properties.getProperty("cacao.install.etc.base.dir", "/");
        
        Enumeration e = properties.propertyNames();
        while ( e.hasMoreElements() ) {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            if ( value != null ) {
                // The rt flag is tried first. The etc prefix is used only when rt relocation
                // yields null, so each value is relocated at most once.
                String relocValue =
                    ContainerUtils.relocatePath(rtPathPrefix, value,
                        relocationRtPropFlag);
                if ( relocValue != null ) {
                    properties.setProperty(name, relocValue);
                }
                else {
                    relocValue =
                        ContainerUtils.relocatePath(etcPathPrefix, value,
                            relocationEtcPropFlag);
                    if ( relocValue != null ) {
                        properties.setProperty(name, relocValue);
                    }
                }
                
            }
        }
    }
    
    /**
     * Retrieve the value of the property specified by the argument.
     * @return the value or null if not defined.
     */
    public String getProperty(String propertyName) {
	String property = null;
	synchronized (synch) {
	    // The flag is set whether or not loadProperties succeeds, so the lazy load is attempted at
	    // most once.
	    if (!alreadyLoaded) {
		loadProperties();
		alreadyLoaded = true;
	    }
	    property = this.properties.getProperty(propertyName);
	}
	return property;
    }
    
    /**
     * Retrieve the value of the property specified by the argument.
     * If not defined, then given default value is returned.
     * @param propertyName.
     * @param defaultValue
     * @return the value or the default value if not defined.
     */
    public String getProperty(String propertyName, String defaultValue) {
	String property = null;
	synchronized (synch) {
	    if (!alreadyLoaded) {
		loadProperties();
		alreadyLoaded = true;
	    }
	    property = this.properties.getProperty(propertyName, defaultValue);
	}
	return property;
    }
    
    /**
     * Retrieve the properties of this configuration.
     * @return the properties.
     */ 
    public Properties getProperties() {
	Properties properties = null;
	synchronized (synch) {
	    if (!alreadyLoaded) {
		loadProperties();
		alreadyLoaded = true;
	    }
	    // The live object is returned, so callers that modify it bypass this lock.
	    properties = this.properties;
	}
	return properties;
    }
    
    /**
     * Set (or change) a property.
     * @return the value of the old value replaced if any.
     */
    public Object setProperty(String propertyName, String propertyValue) {
	Object val = null;
	synchronized (synch) {
	    if (!alreadyLoaded) {
		loadProperties();
		alreadyLoaded = true;
	    }
	    // The old value is read before the overwrite so it can be returned; it is null for a new
	    // key.
	    val = this.properties.getProperty(propertyName);
	    this.properties.setProperty(propertyName, propertyValue);
	}
	return val;
    }
    
    /**
     * Human readable String representation of the configuration
     */
    public String toString() {
        StringBuffer msg = null;
        synchronized (synch) {
		if ( properties == null ) {
		    return new String("No properties loaded");
		}
		msg = new StringBuffer();
		// With no recorded source, only the properties are shown.
		if ( propertiesLoadSource != null ) {
		    msg.append("Properties loaded from "+propertiesLoadSource+":");
		}
		msg.append(properties.toString());
	}
	return msg.toString();
    }
    
    /*
     * Internal method that performs the reload.
     */
    private void doReLoad(File f) {
	synchronized (synch) {
	    // The load runs under the lock, so the accessors never observe the new set while it is
	    // being filled.
	    if ( loadProperties(f) == false ) {
		throw new IllegalArgumentException("Cannot load properties from "
						   + f.getAbsolutePath());
	    }
	    
	    propertiesLoadSource = new String(f.getAbsolutePath());
	    alreadyLoaded = true;
	}
    }
    
    /**
     * Reload the properties specified in a given configuration.
     * @param configDir the location of the configuration on disk.
     */ 
    public void reLoadProperties(String configDir) {
	
	// A null configDir is concatenated as the text "null", giving "null/private/cacao.properties".
	doReLoad(new File(configDir+CACAO_CONFIG_FILE_SUFFIX));
    }
    
}
