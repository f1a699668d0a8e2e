package com.sun.web.console.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class handles physical storage and retrieval of Registration 
 * Notifications and provides some utility functions.
 * Implemented in a flat file format.
 *
 */
public class ConsoleConfigRegnot
{
    /**
     * Notifications are stored as regdir/appname/id.reg, with regdir/appname/id.bkp holding the
     * previous copy only while write() replaces it.
     */
    private final static String FS            = File.separator;
    private final static String BKP_FILETYPE  = ".bkp";
    private final static String REG_FILETYPE  = ".reg";
    /**
     * Used to strip the suffix from listed file names, e.g. "mail.reg" (length 8) minus 4 gives
     * the id "mail".
     */
    private final static int REG_FILETYPE_LEN = REG_FILETYPE.length();
    private final static String REG_HEADER    = " registration notification";

    private String regdir;

    /**
     * Constructor.
     * @param regdir the physical directory containing parsed notifications
     */
    public ConsoleConfigRegnot(String regdir){
        this.regdir = regdir;
    }

    /**
     * Check to see if a registration notification exists
     * @param appname the name of the application
     * @param id the notification id to check for existence
     * @return true if the notification exists, false otherwise
     */
    public boolean exists(String appname, String id) {
        String notificationfile;
        File f;
        boolean exists = false;

        // Only the file's presence is checked; its contents are not read or validated.
        notificationfile = regdir+FS+appname+FS+id+REG_FILETYPE;

        f = new File(notificationfile);
        if (f.exists()) {
            exists = true;
        }
        return exists;
    }

    /**
     * Read the requested registration notification
     * @param appname the name of the application associated with the notification
     * @param id the notification id to fetch
     * @throws FileNotFoundException if the notification does not exist
     * @throws ConsoleConfigException on retrieval errors or invalid notification
     * @return a set of properties for the notification
     */
    public Properties read(String appname, String id) 
        throws FileNotFoundException, ConsoleConfigException {

        String notificationfile;
        File f;
        Properties regnotprops;
        FileInputStream ins = null;
        ConsoleConfigException exc = null;
        long lastmod = 0;

        notificationfile = regdir+FS+appname+FS+id+REG_FILETYPE;
        f = new File(notificationfile);
        if (!f.exists()) {
            throw new FileNotFoundException(notificationfile);
        }

        regnotprops = new Properties();
        try {
            // The modification time (ms since the epoch) is read before opening and becomes the
            // "timestamp" property.
            lastmod = f.lastModified();
            ins = new FileInputStream(f);
            regnotprops.load(ins);
        }
        catch (Exception e) {
            // The failure is held until the stream is closed, so a bad file never leaves a handle
            // open.
            exc = new ConsoleConfigException("reg_err_07",
                                             id, appname, e.getLocalizedMessage());
        }
        if (ins != null) {
            try { ins.close(); } catch (Exception e) {}
        }
        if (exc != null) throw exc;

        // Force in standard properties...
        regnotprops.setProperty("appname", appname);
        regnotprops.setProperty("id", id);
        // These overwrite any same-named keys from the file; write() strips all four again, so
        // they always come from the path and file time.
        regnotprops.setProperty("timestamp", Long.toString(lastmod));
        regnotprops.setProperty("notification", notificationfile);

        // Validate contents before returning...
        if (validate(regnotprops) == false) {
            // appname and id are always set by this point, so only type and the type-specific keys
            // can fail here; validate may also add order=0 to a loginmodule.
            throw new ConsoleConfigException("reg_err_08", id, appname);
        }

        return regnotprops;
    }
        
    /**
     * Retrieve all the registration notification IDs.
     * @throws ConsoleConfigException if no notifications are defined or cannot be read
     * @return an array of notification IDs
     */
    public String[] listAllIds() throws ConsoleConfigException {
        //  Read the contents of the regnot directory
        //  Return an array containing a list of IDs
        File dir;
        String list[];
        ArrayList lookup;
        String item = null;
        int i;

        String ids[] = null;
        // The application subdirectories of regdir are scanned. A missing or non-directory regdir
        // throws, but an empty directory returns an empty array.
        dir = new File(regdir);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new ConsoleConfigException("reg_err_09", regdir);
        }

        // Read in the list of file names and remove the suffix
        lookup = new ArrayList();
        list = dir.list();
        for (i = 0; i < list.length; i++) {
            String[] files = new File(dir, list[i]).list();
            for (int j = 0; files != null && j < files.length; j++) {
                item = files[j];
                if (item.endsWith(REG_FILETYPE)) {
                    lookup.add(item.substring(0, item.length() - REG_FILETYPE_LEN));
                }
            }
        }
        ids = (String [])lookup.toArray(new String [lookup.size()]);
        return ids;
    }

    /**
     * Retrieve all the registration notification IDs and create a sectionalized
     * set of properties with all notifications in corresponding sections.
     * @throws ConsoleConfigException on general errors
     * @return a set of properties with all notifications in corresponding sections
     */
    public SectionedProperties loadAll() throws ConsoleConfigException {
        //  Collect the application subdirectories of the regnot directory
        File dir;
        File appdir;
        String list[];
        ArrayList applications;
        Properties prop;
        String appname;
        String item = null;
        int i;

        dir = new File(regdir);
        applications = new ArrayList();
        // A missing regdir is not an error here; it gives an empty result.
        if (dir.exists() && dir.isDirectory()) {
            list = dir.list();
            if (list != null && list.length > 0) {
                for (i = 0; i < list.length; i++) {
                    appname = regdir+FS+list[i];
                    appdir = new File(appname);
                    // Only subdirectories count as applications; plain files in regdir are
                    // ignored.
                    if (appdir.isDirectory()) {
                        applications.add(list[i]);
                    }
                }
            }
        }

        SectionedProperties sprops = new SectionedProperties();

        // If there are no applications, return an empty set
        if (applications.size() <= 0) {
            return sprops;
        }

        // Read in the list of file names and remove the suffix
        Iterator itr = applications.iterator();
        while (itr.hasNext()) {
            appname = (String)itr.next();
            dir = new File(regdir+FS+appname);
            list = dir.list();
            if (list != null && list.length > 0) {
                for (i = 0; i < list.length; i++) {
                    item = list[i];
                    if (item.endsWith(REG_FILETYPE)) {
                        try {
                            // A file that cannot be read or fails validation is logged and
                            // skipped, so one bad notification does not stop the rest from
                            // loading.
                            prop = read(appname,item.substring(0, item.length() - REG_FILETYPE_LEN));
                            sprops.setBlock(getKey(prop), prop);
                        }
                        catch (Exception e) {
                            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, 
                                                 "Error reading regnot", item, appname, e.getMessage());
                        }
                    }
                }
            }
        }
        return sprops;
    }

    /**
     * Persist the given registration notification.
     * @param prop the notification to store
     * @throws ConsoleConfigException on fetching or storing notification
     */
    public void write(Properties prop)
        throws ConsoleConfigException {

        String appname = prop.getProperty("appname");
        String id = prop.getProperty("id");
        String type = prop.getProperty("type");
        String datadir;
        File mydir;
        File backup;
        File current;
        FileOutputStream outs = null;
        ConsoleConfigException exc = null;

        // Needs appname, id and type in prop. Validation may add order=0 to a loginmodule, and
        // that default is then stored.
        if (validate(prop) == false) {
            throw new ConsoleConfigException("reg_err_10", id, appname);
        }

        // Remove non-persisted properties...
        prop.remove("id");
        prop.remove("appname");
        prop.remove("timestamp");
        prop.remove("notification");

        // Make sure the application directory exists...
        datadir = regdir+FS+appname;
        mydir = new File(datadir);
        if (!mydir.exists()) {
            // mkdirs also creates regdir itself if it does not exist yet.
            try { mydir.mkdirs(); }
            catch (Exception e) {
                throw new ConsoleConfigException("reg_err_11", appname, e.getLocalizedMessage());
            }
        }

        // Swap out any current definition
        backup  = new File(datadir+FS+id+BKP_FILETYPE);
        current = new File(datadir+FS+id+REG_FILETYPE);
        if (current.exists()) {
            try {
                // Any leftover backup is deleted first so the current file can be renamed onto
                // that name.
                if (backup.exists()) backup.delete();
                current.renameTo(backup);
            }
            catch (Exception e) {
                throw new ConsoleConfigException("reg_err_12", id, appname, e.getLocalizedMessage());
            }
        }

        // Actually write data (with error recovery in-lined)...
        try {
            outs = new FileOutputStream(current);
            // store() prefixes the comment with "#", so a webapp notification starts with "##
            // webapp registration notification".
            prop.store(outs, "# "+type+REG_HEADER);
        }
        catch (Exception e) {
            exc = new ConsoleConfigException("reg_err_12", id, appname, e.getMessage());
        }

        // Cleanup by closing the writer, then removing the backup file or restoring it on failure
        if (outs != null) {
            try { outs.close(); } catch (Exception e) {}
        }
        if (backup.exists()) {
            try {
                if (exc == null) {
                    backup.delete();
                } else {
                    current.delete();
                    backup.renameTo(current);
                }
            }
            catch (Exception e) {}
        }
        if (exc != null) throw exc;
    }

    /**
     * Remove the requested registration notification and any backups. 
     * Will throw an exception if the notification file cannot be removed
     * @param appname the name of the application associated with the notification
     * @param id the notification id to remove
     * @throws ConsoleConfigException on file removal errors
     */
    public void remove(String appname, String id) throws ConsoleConfigException {

        String notificationfile;
        String target;
        File f;

        notificationfile = regdir+FS+appname+FS+id;

        target = notificationfile+REG_FILETYPE;
        f = new File(target);
        if (f.exists()) {
            boolean deleted;
            try {
                // File.delete reports failure by returning false, so this catch only sees runtime
                // errors such as a SecurityException.
                deleted = f.delete();
            }
            catch (Exception e) {
                throw new ConsoleConfigException("reg_err_13", id, appname, e.getMessage());
            }
            if (!deleted) {
                throw new ConsoleConfigException("reg_err_13", id, appname, target);
            }
        }

        target = notificationfile+BKP_FILETYPE;
        f = new File(target);
        if (f.exists()){
            // A leftover backup is removed quietly; failures here are ignored.
            try { f.delete(); } catch (Exception e) {}
        }
    }

    /**
     * Sort a set of notifications in place by their key
     * (type-appname-id), ignoring case.
     * @param props the set of properties to order
     */
    public void sort(Properties props[]) {
        Properties temp;
        int i;
        int j;

        // Simple bubble sort on the notification keys
        int len = props.length;
	// Adjacent swaps over n passes give a stable O(n^2) sort. An empty or one-element array is
	// left unchanged.
	for (i = 0; i < len; i++) {
            for (j = 0; j < len-1; j++) {
                if (getKey(props[j]).compareToIgnoreCase(getKey(props[j+1])) > 0) {
                    temp       = props[j];
                    props[j]   = props[j+1];
                    props[j+1] = temp;
                }
            }
        }
    }

    /**
     * Get all the notifications of the requested type
     * @param props the source set of properties to select from
     * @param type the type (key value) we should select for
     * @return properties array of notifications with the selected type
     */
    public Properties[] select(Properties props[], String type) {
        ArrayList selslist;

        // Get all items of given type
        selslist = new ArrayList();
        for (int i = 0; i < props.length; i++) {
            String proptype = props[i].getProperty("type");
            // Entries with no type are skipped. Matching ignores case, and a null type selects
            // nothing.
            if (proptype != null && proptype.equalsIgnoreCase(type)) {
                selslist.add(props[i]);
            }
        }
        return (Properties[])selslist.toArray(new Properties[selslist.size()]);
    }

    /**
     * Validate a notification is well formed
     * @param props the notification to check
     * @return boolean return true if the notification is well formed, false otherwise
     */
    public boolean validate(Properties props) {

        boolean error   = true;
        String type;

        if (!error) return false;
        // These three keys are required for every type; an empty value counts as missing.
        error = badProp("appname", props);
        if (error) return false;
        error = badProp("id", props);
        if (error) return false;
        error = badProp("type", props);
        if (error) return false;

        type = props.getProperty("type");
        if (type.equalsIgnoreCase("webapp")) {
            error = badProp("context", props);
            if (error) return false;
            error = badProp("location", props);
            if (error) return false;
        }
        else if (type.equalsIgnoreCase("jar")) {
            error = badProp("location", props);
            if (error) return false;
        } 
        else if (type.equalsIgnoreCase("loginmodule")) {
            error = badProp("class", props);
            if (error) return false;
            error = badProp("behavior", props);
            if (error) return false;
            error = badProp("service", props);
            if (error) return false;
            // The order of LoginModules defaults to 0 if not actually supplied 
            error = badProp("order", props);
            // validate changes props: a missing or empty order is set to "0".
            if (error) props.setProperty("order", "0");
        } 
        else if (type.equalsIgnoreCase("jvmoptions")) {
            // Can have any number of options... so none required. Also need
            // to be able to add options by repeating the same property name
        } 
        else {
            // Any unrecognised type makes the notification invalid.
            return false;
        }
        return true;
    }

    /**
     * Return the key associated with the notification
     * @param notification the notification to get the key from
     * @return the key associated with the notification
     */
    public String getKey(Properties notification){
        // E.g. type "jar", appname "console", id "lib_x" gives "jar-console-lib_x". A missing
        // value appears as the text "null".
        return (new StringBuffer())
                .append(notification.getProperty("type"))
                .append("-")
                .append(notification.getProperty("appname"))
                .append("-")
                .append(notification.getProperty("id"))
                .toString();
    }

    /**
     * This function is the default means to convert a possible value from the
     * API into a valid registration notification id
     * @param type the type to use
     * @param location the location to use
     * @return a valid registration notification id
     */
    public static String getId(String type, String location) {
        String ret = null;
            
        // Null input returns null, and so do types other than webapp, jar and loginmodule.
        if (type == null || location == null) {
            return ret;
        }

        if (type.equalsIgnoreCase("webapp")) {
            ret = location;
        }
        else if (type.equalsIgnoreCase("jar")) {
            String mylocation = location;

            // If the file pathname begins with a drive letter and :,
            // remove it.
            if (mylocation.length() > 2 && mylocation.charAt(1) == ':') {
                mylocation = mylocation.substring(2);
            }

            // If the file pathname begins with a leading separator character, 
            // remove that leading separator.
            if (mylocation.startsWith(FS)) {
                mylocation = mylocation.substring(1);
            }

            // If the file pathname ends with .jar, remove that file suffix.
            if (mylocation.endsWith(".jar")) {
                // 4 is the length of ".jar". The suffix check is case-sensitive.
                mylocation = mylocation.substring(0, (mylocation.length() - 4));
            }

            ret = mylocation.replace(File.separatorChar, '_');
        }
        else if (type.equalsIgnoreCase("loginmodule")) {
            // Login module class name: dots become underscores
            ret = location.replace('.', '_');
        }
        return ret;
    }

    /**
     * Returns true when the key is absent or its value is empty.
     */
    private boolean badProp(String key, Properties reg) {
        boolean bad = true;
        String testvalue = reg.getProperty(key);
        if (testvalue !=  null && testvalue.length() > 0) {
            bad = false;
        }
        return bad;
    }
}
