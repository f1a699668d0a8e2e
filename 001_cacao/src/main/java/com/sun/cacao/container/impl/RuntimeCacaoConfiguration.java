package com.sun.cacao.container.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * a child class of <code>CacaoConfiguration</code> used to handle static or
 * typically dynamic  <code>Administration Domain</code>  configuration
 * properties.  Unlike <code>CacaoConfiguration</code> instances, instances of
 * this class always directly manipulate the unique runtime properties file
 * (hence the name <code>RuntimeCacaoConfiguration</code>) so managing the
 * creation of the runtime properties file is not the caller's responsibility.
 *
 * Like <code>CacaoConfiguration</code>'s instance also <code>RuntimeCacaoConfiguration</code>
 * support a set of <code>get/set</code> method pairs allowing a caller to retrieve
 * or to set a current <code>Administration Domain</code> property.
 *
 * Property name-value are stored as <code>String</code> and have the same syntax and
 * constraint of java <code>Properties</code> instances
 *
 * @see CacaoConfiguration
 */
public class RuntimeCacaoConfiguration  implements CacaoConfiguration {

    /**
     * name of the runtime Cacao environment dynamic properties file
     */
    public final static String CACAO_RUNTIME_CONFIG_FILE = "runtime.properties";
    /**
     * runtime property key associated to the current Cacao run directory path-name
     */
    public final static String CACAO_RUN_DIR_KEY = "com.sun.cacao.run.dir";


    /**
     * prefix used to generate temporary file names
     */
    private final static String RUNTIME_TMP_PREFIX = "rtc";

    /**
     * the logger instance used for tracing purpose.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao.container.impl.runtime.properties");

    /**
     * a java <code>File</code> instance pointing to the  runtime properties
     * file hosting the administration domain properties that during the
     * container session may change and so finally are volatile in respect to
     * the set of properties hosted by the <code>CacaoConfiguration</code>
     * instance.
     */
    private File runtimeProperties = null;
     /**
     * support object used for synchronized
     */
    private Object synch = new Object();
    
    /**
     * locates a runtimeProperties from a given directory path or an cacaoadm cacao directory instance
     * construction 
     * @param dirPathname  pathname of the configuration dir
     * @return a <code>File</code> object pointing to a runtime property file file  if a file
     * can be found given the "saved" properties or  <code>null</code> otherwise
     */
    private File locateRuntimePropertiesFromDirectory (String dirPathname) {
        // Declared outside the try so the warning below can still name the directory when the path
        // was built but turned out unusable.
        String cacaoVarDir = null; 
        File result = null;
        try {
            // get the cacaoConf related to dirPathname
            RelocatableCacaoConfiguration rcc = 
                new RelocatableCacaoConfiguration (dirPathname);

            // get the cacao_runtime associated path-name
            cacaoVarDir = rcc.getProperty(CACAO_RUN_DIR_KEY);
            result = new File (cacaoVarDir + File.separatorChar 
                + CACAO_RUNTIME_CONFIG_FILE);
        } catch  (Exception e)  {
            // Any failure while loading the configuration or reading the run directory key yields
            // null instead of propagating.
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Cannot construct path to properties file: "
                    + e.getMessage()); 
            }
            result = null;
        }
        // Note:file can be null or not null but in any case I have to
        // determine the file existence
        if (result != null) {
            // A file that does not exist yet still counts as located. Only a path that exists but
            // is not a regular file, such as a directory, is rejected.
            if (result.exists()) {
                if (!result.isFile()) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Cannot locate runtime property file ["
                            + result.toString() + "] in " + cacaoVarDir);
                    }
                    result = null;
                }
            } else {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("runtime properties file not present yet.");
                    }
            }
        }
        return result;
    }
    /**
     * locates a runtimeProperties using data indicated by customer
     * (a String file pathname, a configuration directory or a <code>Map</code> instance)  even if
     * the file doesn't exist. This is because a runtime properties file
     * containing  the <code>Administrative Domain</code> dynamic  properties data
     *  may not be present  a startup time.
     *
     * @param filename Pathname of the runtime properties file
     * @param configurationDirectory pathname of the configuration directory
     * @param userMap properties in <code>Map</code> form
     * @return a <code>File</code> object pointing to a runtime property file file  if a file
     * can be found given the "saved" properties or  <code>null</code> otherwise
    */
    private File locateRuntimeProperties(String filename, String configurationDirectory,
        Map userMap)  {
        // Lookup order is explicit filename, then configuration directory, then the map's config
        // dir entry, then the cacao.config.dir system property. A non-null filename or directory
        // decides alone and never falls through to the later sources.
        File resultFile = null;
        
       if (filename != null) {
            resultFile = new File(filename);
            if (resultFile.exists()) {
                if (!resultFile.isFile()) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("specified filePathname ["
                            + filename + "] is not a file");
                    }
                    // file exist but it is not a file
                    return null;
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("specified filePathname ["
                        + filename + "] does not exist");
                }
            }
            // A missing file is returned as is. It comes into being on the first successful
            // setProperty, when the temporary file is renamed onto this path.
            return resultFile;
        } else if (configurationDirectory != null) {
            resultFile = locateRuntimePropertiesFromDirectory (configurationDirectory);
            // Null here only means the path could not be built or names something that is not a
            // regular file.
            if (resultFile == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Cannot construct path to properties file."); 
                }
                // the configuration directory given doesn't lead to a usable file
                return null;
            } 
            // got a file so the search is over
            return resultFile;
        }
        
        // Reached only when both filename and configurationDirectory are null.
        String configDir = null;

        // user sent a map but looking for the entry if doesn't correspond
        // to have found the correspondent file we are forced to go on
        if (userMap != null) {
            // first try using the configuration directory indicated
            // by the map
            if (userMap.containsKey("com.sun.cacao.config.dir")) {
                // The entry must hold a String; any other type throws ClassCastException out of
                // the constructor.
                configDir = (String) userMap.get("com.sun.cacao.config.dir");
                resultFile = locateRuntimePropertiesFromDirectory (configDir);
                // If the map's directory gives no usable file, the system property is still tried.
                if (resultFile != null) {
                    return resultFile;
                }
            }
        }

        // second try using the cacao configuration directory given
        // as system property
        configDir = System.getProperty("cacao.config.dir");
        // The system property is the last source, so its result is final, null or not.
        if (configDir != null) {
            resultFile = locateRuntimePropertiesFromDirectory (configDir);
            return resultFile;
        }
        
       // Null makes every constructor throw IllegalArgumentException.
       return null;
    }

    /**
     * construction 
     * @param filePathname  pathname of the configuration file to be read
     * @throws IllegalArgumentException  if can't indicate  a runtime property file
     */
    public RuntimeCacaoConfiguration(File filePathname){
        String filepath = null;
        try {
            // A null argument or an I/O error resolving the path both end up as
            // IllegalArgumentException.
            filepath = filePathname.getCanonicalPath();
        } catch (Exception e) {
            throw (new IllegalArgumentException(
                "Cannot get absolute path of [" + filePathname + "]"));
        }
        // Only a path that exists but is not a regular file gives null here; a missing file is
        // accepted.
        runtimeProperties = locateRuntimeProperties (filepath, null, null);
        if (runtimeProperties == null) {
            throw (new IllegalArgumentException(
                "Cannot find runtime properties file using user pathname")
            );
            
        }
       if (logger.isLoggable(Level.FINE)) {
            logger.fine("Runtime configuration used : [" + runtimeProperties.toString() +"]");
        }
    }
    
    /**
     * construction 
     * @param map  a map containing the configuration directory property.
     * This <code>map</code> is supposed to be used in order to locate the
     * runtime configuration file during the container life cycle and for further property set
     * . The method is able to recover the runtime configuration file
     *  even if this doesn't physically exist
     *
     * @throws IllegalArgumentException if can't indicate  a runtime property file
     * and a runtime properties file containing  the  <code>administrative domain</code>
     * dynamic properties data
     */
    public RuntimeCacaoConfiguration(Map map) {
        // A null map skips the map lookup, so only the cacao.config.dir system property is
        // consulted.
        runtimeProperties = locateRuntimeProperties (null, null, map);
        if (runtimeProperties == null) {
            throw (new IllegalArgumentException(
                "Cannot find runtime properties file using user map")
            );
            
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Runtime configuration used : [" + runtimeProperties.toString() +"]");
        }
    }
    
    /**
     * construction 
     * @param configurationDirectory  pathname of the directory containing the runtime
     * configuration file and more in general all the  Cacao configuration files.
     * This <code>configurationDirectory</code>  is supposed to be used in order to locate the
     * runtime configuration file during the container life cycle and for further property set.
     *
     * @throws IllegalArgumentException if can't indicate  a runtime property file
     * and a runtime properties file containing  the  <code>administrative domain</code>
     * dynamic properties data
     */
    public RuntimeCacaoConfiguration (String configurationDirectory)  {
        // A null directory falls through to the system property lookup.
        runtimeProperties = locateRuntimeProperties (null, configurationDirectory, null);
        if (runtimeProperties == null) {
            throw (new IllegalArgumentException(
                "Cannot find runtime properties file using user configuration directory")
            );
            
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Runtime configuration used : [" + runtimeProperties.toString() +"]");
        }
    }

    /**
     * gets a copy of all current properties contained in the runtime properties file
     *
     * @return a <code>Properties</code> object instance containing all the <code>Administration Domain</code>
     * runtime properties or <code>null</code> if the system is non
     * capable to give the the <code>Administration Domain</code> properties
     */
    @Override
    public synchronized Properties getProperties() {
        // A missing file is a normal state before the first set and yields an empty set, not null.
        Properties result = new Properties ();
        FileInputStream fi = null;
        boolean everythingOk = false;
       
       // if  no file found always returns an empty list
       boolean goOnLoad = true;
       try {
            fi = new FileInputStream (this.runtimeProperties);
       } catch (FileNotFoundException fnf) {
            // an existing file that cannot be opened is a read error, not an empty set
            everythingOk = !this.runtimeProperties.exists();
            goOnLoad = false;
       } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Caught exception while getting all runtimes properties :" + e.getMessage());
            }
       }
       
       if (goOnLoad) {
            try {
                // getting runtime properties file content
                result.load (fi);
                everythingOk = true;
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Caught exception while getting all runtimes properties :"+e.getMessage());
                }
            }
       }     
            
       if (fi != null) {
            try {
                fi.close(); 
            } catch (Exception e) {
                // do nothing
            }
        }
        // Null means a read error, kept distinct from the empty set for a missing file.
        // setProperty relies on this to abort instead of overwriting the file with an incomplete
        // set.
        return (everythingOk ? result : null);
    }

    /**
     * gets the value of  a <code>Administration Domain</code> property (the property can be
     * both static or dynamic)
     *
     * @param propertyName name of the property to retrieve
     * @return a <code>String</code> object instance representing the value the given property or
     * <code>null</code> if the given property is not hosted or if any error occurs
     */
    @Override
    public synchronized String getProperty(String propertyName){
        // The two-argument overload takes the same monitor again, which is allowed because Java
        // monitors are reentrant.
        return getProperty (propertyName, null);
    }

     /**
     * gets the value of the <code>Administrative Domain</code> static or dynamic
     * property   whose  name matches  the String passed as first arguments.
     * If there is not match the second argument String is returned as result.
     * 
     * @param propertyName name of the property to retrieve
     * @param defaultValue default value associated to the property if the property
     *   is not found
     * @return  the String representing the value the given property
     * 
     */
    @Override
    public synchronized String getProperty(String propertyName, String defaultValue){
       Properties rtProps = new Properties ();
       String result = null;
       boolean everythingOk = false;
       boolean goOnLoad = true;
       FileInputStream fi = null;
       // if  no file found always returns the default value
       try {
            // The file is re-read on every call, so values written by setProperty are seen at
            // once.
            fi = new FileInputStream (this.runtimeProperties);
       } catch (FileNotFoundException fnf) {
            everythingOk = true;
            goOnLoad = false;
       } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Caught exception while getting all runtimes properties :" + e.getMessage());
            }
       }
       
       if (goOnLoad) {
            try {
                // getting runtime properties file content
                rtProps.load (fi);
                result = rtProps.getProperty(propertyName);
                everythingOk = true;
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Caught exception while getting runtimes properties :"+e.getMessage());
                }
            }
       }     
            
       if (fi != null) {
            try {
                fi.close(); 
            } catch (Exception e) {
                // do nothing
            }
        }
        // A missing file, a read error and an absent key all return defaultValue.
        return (everythingOk && result != null) ? result : defaultValue;
    }

        /**
     * reload properties values contained by a different property file. 
     * This operation is unsupported on <code>RuntimeCacaoConfiguration</code> instances
     *
     * @param filename name of the file from which properties are reloaded
     * @throws UnsupportedOperationException always because dynamic Administrative Domain configuration
     *  does not allows this operation
     */
    @Override
    public void reLoadProperties(String filename) {
        // Always throws; the runtime file is fixed at construction.
        throw (new UnsupportedOperationException ("Not supported on runtimes configuration"));
    }

    /**
     * generate  temporary ( runtime ) internal properties file
     *
     */
    private File createTmpStream () {
        File tmpFile = null;

        try {
            // create a temporary file
            tmpFile = File.createTempFile(RUNTIME_TMP_PREFIX, null, this.runtimeProperties.getParentFile());
            // Removes leftovers only at a normal JVM exit; setProperty deletes the file itself
            // when it finishes.
            tmpFile.deleteOnExit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Caught exception while creating temp file:"+e.getMessage());
            }
        }
        // Null on failure, which makes setProperty abort before touching the runtime file.
        return tmpFile;
    }
    /**
     * utility method used to move the tmp rtc file to the runtime properties file.
     * Has the same behavior as java File renameTo() method but in
     * this place has an additional capability 'i.e. eventually move dest aside
     * and retry to rename the source if a first time the destination rename fails,
     * putting dest back if the retry fails too
     */
    private boolean doFileMove (File src, File dest) {
        boolean renameDiag = false;
        try {
             // renameTo can refuse to replace an existing destination on some platforms, hence
             // moving it aside and the single retry below.
             renameDiag = src.renameTo(dest);
              if (! renameDiag) {
                // try to move the runtime properties file aside and rename again
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("cannot rename ["+src.toString()+
                        "] to ["+dest.toString()+"]");
                }
                File backup = File.createTempFile(RUNTIME_TMP_PREFIX, null, dest.getParentFile());
                backup.delete();
                if (!dest.renameTo(backup)) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("cannot move aside ["+dest.toString()+"]");
                    }
                }
                // now retry the temporary file rename
                renameDiag = src.renameTo(dest);
                if (! renameDiag) {
                    //make a diag..
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("cannot still rename ["+src.toString()+
                            "] to ["+dest.toString()+"]");
                    }
                    // put the previous runtime properties file back
                    backup.renameTo(dest);
                } else {
                    backup.delete();
                }
             }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Caught exception while moving temp file to runtime property file:"+e.getMessage());
            }
        }
        // False if both attempts fail or an exception is thrown.
        return renameDiag;
    }
   /**
     * dynamically modifies the value of  a property. The property can  also be
     * is not contained in the static property defined in the RuntimeCacaoConfiguration.
     *
     * @param propertyName name of the property
     * @param propertyValue new value  to set or <code>null</code> to remove
     * the property from the internal <code>Administration Domain</code> property list
     * @return a <code>String</code> object instance representing the old value
     * of the property. If the old value is <code>null</code>, the method returns
     * <code>null</code> result has to be interpreted as the property has not
     * not already defined.
     */
    @Override
    public synchronized Object setProperty(String propertyName, String propertyValue) {
        // The temporary file is created before the current values are read, so a failure there
        // aborts with nothing changed.
        Object result = null;
        boolean everythingOk = false;
        boolean alreadyClosed = false;
        FileOutputStream fo = null;
        
        File tmpConfiguration    = createTmpStream();
        if (tmpConfiguration == null) {
            // something wrong error already loggeed
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error during temp properties creation, set "
                    +"of runtime property aborted");
            }
            return null;
         }
        // Calls the synchronized getProperties under the same monitor, so within this instance the
        // read, modify and write happen as one step. An empty set from a missing file proceeds;
        // only null aborts.
        Properties currentConfiguration = getProperties();
         if (currentConfiguration == null) {
            // something wrong  error already loggeed
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error during load of current runtime property, set "
                    +"of runtime property  aborted");
            }
            tmpConfiguration.delete();
            return null;
            
        }
        // A null value removes the key. Both branches return the previous value, or null when
        // there was none.
        if (propertyValue  != null) {
            result = currentConfiguration.setProperty(propertyName, propertyValue);
        }  else {
            // the value shall be removed
            result = currentConfiguration.remove(propertyName);
        }

        // Logged before the write, so this line appears even if storing or moving later fails.
        logger.info("property [" +propertyName+"] set to ["
            +propertyValue+"]");
        
        try {
             fo = new FileOutputStream (tmpConfiguration);
             currentConfiguration.store(fo, null);
             // The stream is closed before the rename so all bytes are written and no open handle
             // holds the file during the move.
             fo.flush();
             fo.close();
             // Prevents a second close in the finally block.
             alreadyClosed = true;            
             // everything ok at this point now have to
             // move the temporary runtimeproperties file
             // if moving of temporary  runtime properties
             // fails then the runtime properties file
             // is not compromised
             everythingOk = doFileMove (tmpConfiguration, this.runtimeProperties);
        }  catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Caught exception while storing runtimes properties to temp file:" 
                    + e.getMessage());
            }
        } finally {
            if (fo != null) {
                try {
                    if (!alreadyClosed) {
                        fo.close();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            // After a successful move the temporary file no longer exists, so this only removes it
            // after a failed write or move.
            if (tmpConfiguration.exists()) {
                tmpConfiguration.delete();
            }
        }
        
        // Null means failure or no previous value; callers cannot tell the two apart.
        return (everythingOk ? result : null);
    }
}
