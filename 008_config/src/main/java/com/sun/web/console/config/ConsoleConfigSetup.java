package com.sun.web.console.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * This class handles physical filesystem building necessary for the runtime
 * configuration registry. It is responsible for handling all manipulation
 * of the configuration directory.
 *
 */
public class ConsoleConfigSetup
{
    /**
     * Layout under conf_dir (console_conf/console_instance): prereg/console, prereg/legacy,
     * regcache, default.properties, service.properties and .pswd.
     */
    private final static String FS             = File.separator;
    private final static String SYSTEM_SUBDIR  = "system";
    private final static String CONSOLE_SUBDIR = "console";
    private final static String LEGACY_SUBDIR  = "legacy";
    private final static String PREREG_SUBDIR  = "prereg";
    private final static String CACHE_SUBDIR   = "regcache";

    private final static String CONSOLE_TGTDIR = PREREG_SUBDIR+FS+CONSOLE_SUBDIR;

    private final static String DEFAULT_PROPS_TPL  = "default_properties.tpl";
    private final static String SERVICE_PROPS_TPL  = "service_properties.tpl";

    private final static String DEFAULT_PROPS_FILE = "default.properties";
    private final static String SERVICE_PROPS_FILE = "service.properties";

    private final static String CONFIG_HEADER      =
                                " Console instance configuration properties";

    public static final String DEFAULT_ADMINNAME = "admin";
    public static final String DEFAULT_PASSWORD  = "changeit";

    private Properties env = null;
    private String conf_dir = null;
    private String prereg_dir = null;
    private String console_dir = null;
    private String template_dir = null;

    /**
     * Constructor.
     * @param envproperties the set of installation properties
     */
    public ConsoleConfigSetup(Properties envproperties) {
        env = envproperties;
        // A missing property is joined into the path as the text "null".
        this.conf_dir = env.getProperty("console_conf")+FS+
                        env.getProperty("console_instance");
        this.prereg_dir = conf_dir+FS+PREREG_SUBDIR;
        this.console_dir = conf_dir+FS+CONSOLE_TGTDIR;
        this.template_dir = env.getProperty("console_home")+FS+"templates";
    }

    /**
     * Creates the configuration directory structure for a new 
     * console instance.  Should be cognizent to what this function
     * can destroy. This function also copies template files to the
     * appropriate configuration areas.
     * @throws ConsoleConfigException on errors related to the configuration directory structure
     */
    public void setupConfiguration() throws ConsoleConfigException {

        String dirname = null;

        // Create directory structure
        try {
            // mkdir creates one level only, so conf_dir must already exist, and prereg has to be
            // made before prereg/console and prereg/legacy. mkdir returns false on failure rather
            // than throwing.
            dirname = conf_dir+FS+PREREG_SUBDIR;
            File d = new File(dirname);
            if (!d.exists()) {
                d.mkdir();
            }
            dirname = conf_dir+FS+CACHE_SUBDIR;
            File c = new File(dirname);
            if (!c.exists()) {
                c.mkdir();
            }
            dirname = conf_dir+FS+PREREG_SUBDIR+FS+CONSOLE_SUBDIR;
            File con = new File(dirname);
            if (!con.exists()) {
                con.mkdir();
            }
            dirname = conf_dir+FS+PREREG_SUBDIR+FS+LEGACY_SUBDIR;
            File lgcy = new File(dirname);
            if (!lgcy.exists()) {
                lgcy.mkdir();
            }
        }
        catch (Exception e) {
            throw new ConsoleConfigException("Error creating dir", dirname, e.getLocalizedMessage());
        }

        // Construct default.properties from template
        String s = template_dir+FS+SYSTEM_SUBDIR+FS+DEFAULT_PROPS_TPL;
        String t = conf_dir+FS+DEFAULT_PROPS_FILE;
        // copyTemplate deletes an existing target first, so running setup again overwrites these
        // files.
        copyTemplate(s, t);

        // Construct service.properties from template
        s = template_dir+FS+SYSTEM_SUBDIR+FS+SERVICE_PROPS_TPL;
        t = conf_dir+FS+SERVICE_PROPS_FILE;
        copyTemplate(s, t);

        // Copy all registration notifications from template
        String tempdir = template_dir+FS+CONSOLE_SUBDIR;
        String tgtdir = conf_dir+FS+CONSOLE_TGTDIR;
        File td = new File(tempdir);
        // A missing template directory is skipped. Only .reg files are copied, and each keeps its
        // name.
        if (td.exists()) {
            String slist[] = td.list();
            for (int j = 0; j < slist.length; j++) {
                String sfile = slist[j];
                if (sfile.endsWith(".reg")) {
                    s = tempdir+FS+sfile;
                    t = tgtdir+FS+sfile;
                    copyTemplate(s, t);
                }
            }
        }
    }

    /**
     * Initialize the password database
     * @param amname the administrator username
     * @param ampass the administrator password
     * @param cmname the keystore password, defaults to DEFAULT_PASSWORD
     * @param cmpass the truststore password, defaults to DEFAULT_PASSWORD
     * @throws ConsoleConfigException on storing database error
     */
    public void setupPasswords(String amname, String ampass, String cmname, String cmpass)
        throws ConsoleConfigException {

        // Null arguments fall back to the public defaults.
        String adminname = amname != null ? amname : DEFAULT_ADMINNAME;
        String adminpass = ampass != null ? ampass : DEFAULT_PASSWORD;
        String msgid     = cmname != null ? cmname : DEFAULT_PASSWORD;
        String msgpass   = cmpass != null ? cmpass : DEFAULT_PASSWORD;
        String pswdfile  = conf_dir+FS+".pswd";

        // Get password data
        ConsoleConfigPasswordManager pfile = new ConsoleConfigPasswordManager(pswdfile);
        pfile.load();

        // Add admin user to the user information file
        pfile.setValue("admin_name", adminname);
        pfile.setValue("admin_pswd", adminpass);

        pfile.setValue(ConsoleConfigPasswordManager.KEYSTORE_PSWD_ALIAS, msgid);
        pfile.setValue(ConsoleConfigPasswordManager.TRUSTSTORE_PSWD_ALIAS, msgpass);

        // Persist and return
        pfile.save(true);
    }

    /**
     * Undo the work done by setupConfiguration.
     * It may not be able to clean up all that it created, so something
     * is better than nothing.
     * Removes the pre-registrations, the cache and the configuration files;
     * the configuration directory itself is removed only if removeconfig is true.
     * @param removeconfig if true, remove the entire configuration directory structure
     * @throws ConsoleConfigException on general errors
     */
    public void destroyConfiguration(boolean removeconfig) throws ConsoleConfigException {

        String dirname = null;
        String myname = null;

        // First drop all pre-registrations and the cache.
        dirname = conf_dir+FS+PREREG_SUBDIR;
        // Each removal has its own try, so one failure does not stop the later steps. Errors are
        // printed, not thrown.
        try {
            recursiveRemove(dirname);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        dirname = conf_dir+FS+CACHE_SUBDIR;
        try {
            recursiveRemove(dirname);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Remove gross configuration files if they exist
        try {
            myname = conf_dir+FS+DEFAULT_PROPS_FILE;
            File d = new File(myname);
            if (d.exists()) {
                d.delete();
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            myname = conf_dir+FS+SERVICE_PROPS_FILE;
            File c = new File(myname);
            if (c.exists()) {
                c.delete();
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            myname = conf_dir+FS+".pswd";
            File p = new File(myname);
            if (p.exists()) {
                p.delete();
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Finally remove the entire configuration tree to finish up
        if (removeconfig) {
            try {
                recursiveRemove(conf_dir);
            }
            catch (Exception e) {}
        }
    }
        
    /**
     * Copy a template file, replacing all known macros with live
     * values as found in the properties file
     * @param templatefile the template file to use
     * @param targetfile the template based file to be created
     * @throws ConsoleConfigException on errors reading and creating the new configuration
     */
    public void copyTemplate(String templatefile, String targetfile) throws ConsoleConfigException {

        FileInputStream ins = null;
        InputStreamReader in = null;
        BufferedReader sin = null;
        FileOutputStream outs = null;
        PrintWriter wout = null;

        String currentline;

        File from = new File(templatefile);
        if (!from.exists()) {
            throw new ConsoleConfigException("tpl_err_02", templatefile);
        }
        File to = new File(targetfile);
        // The target is removed first so the copy always starts from an empty file.
        if (to.exists()) {
            try { to.delete(); }
            catch (Exception e) {
                throw new ConsoleConfigException("tpl_err_04", targetfile, e.getLocalizedMessage());
            }
        }

        // Open templatefile to copy from
        try {
            ins = new FileInputStream(from);
            in = new InputStreamReader(ins, "UTF-8");
            sin = new BufferedReader(in);
        }
        catch (FileNotFoundException e) {
            throw new ConsoleConfigException("tpl_err_02", templatefile);
        }
        catch (Exception e) {
            throw new ConsoleConfigException("tpl_err_05", templatefile, e.getLocalizedMessage());
        }

        // Open targetfile to copy into
        try {
            outs = new FileOutputStream(to);
            wout = new PrintWriter(outs);
        }
        catch (Exception e) {
            try { sin.close(); } catch (Exception x) {}
            throw new ConsoleConfigException("tpl_err_06", targetfile, e.getLocalizedMessage());
        }

        // Copy the file line by line replacing all values within two % as necessary
        try {
            int insex     = 0;
            int outsex    = 0;
            String before = null;
            String key    = null;
            String replace = null;
            String result = null;
            while ((currentline = sin.readLine()) != null) {
                result = "";
                // Each "%%key%%" is replaced by env's value for key. E.g. with
                // console_home=/opt/c, "home=%%console_home%%/bin" becomes "home=/opt/c/bin". A
                // text with no closing "%%", or a "%%" at the very end of the line, is copied
                // unchanged.
                while ((insex = currentline.indexOf("%%")) != -1 && insex+2 < currentline.length())
                {
                    outsex = currentline.indexOf("%%", insex+2);
                    if (outsex != -1) {
                        before = currentline.substring(0, insex);
                        key = currentline.substring(insex+2, outsex);
                        if (outsex+2 < currentline.length()) {
                            currentline = currentline.substring(outsex+2);
                        }
                        else {
                            currentline = "";
                        }
                        replace = null;
                        if (key.length() > 0) {
                            replace = env.getProperty(key);
                        }
                        if (replace == null) {
                            // An unknown or empty key stays as written. It is appended to result
                            // rather than put back into currentline, so the loop cannot find it
                            // again.
                            replace = "%%"+key+"%%";
                        }
                        result = result + before + replace;
                    }
                    else {
                        break;
                    }
                }
                wout.println(result+currentline);
            }
        }
        catch (Exception e) {
            try { sin.close(); } catch (Exception x) {}
            wout.close();
            throw new ConsoleConfigException("tpl_err_07", templatefile, e.getLocalizedMessage());
        }
        try { sin.close(); ins.close(); } catch (Exception e) {}
        // Errors closing the target are reported because the output may not be complete; errors
        // closing the template are ignored.
        try { wout.close(); outs.close(); } catch (Exception e) {
            throw new ConsoleConfigException("tpl_err_08", targetfile, e.getLocalizedMessage());
        }
        if (wout.checkError()) {
            throw new ConsoleConfigException("tpl_err_08", targetfile, "write failed");
        }
    }

    private void recursiveRemove(String relpath) {
        File d = new File(relpath);
        // A missing path or a plain file is left untouched.
        if (!d.exists() || !d.isDirectory()) return;

        String flist[] = d.list();
        if (flist.length > 0) {
            for (int i = 0; i < flist.length; i++) {
                String myname = relpath+FS+flist[i];
                d = new File(myname);
                if (d.isDirectory()) {
                    try {
                        // Children are emptied first because File.delete cannot remove a non-empty
                        // directory; d then refers to the emptied child, which is deleted below.
                        recursiveRemove(myname);
                    }
                    catch (Exception e) {}
                }
                try {
                    d.delete();
                }
                catch (Exception e) {
                    System.out.println("Error removing: "+myname);
                }
            }
        }
        try {
            d = new File(relpath);
            d.delete();
        }
        catch (Exception e) {
            System.out.println("Error removing: "+relpath);
        } 
    }

    private Properties loadConfigProperties() throws ConsoleConfigException {
        Properties mdata;
        FileInputStream ins = null;
        ConsoleConfigException exc = null;
        String s = conf_dir+FS+"config.properties";

        mdata = new Properties();
        try {
            // A missing config.properties throws. The exception is deferred until the stream is
            // closed.
            ins = new FileInputStream(s);
            mdata.load(ins);
        }
        catch(Exception e) {
            exc = new ConsoleConfigException("Error loading config props: ", e.getLocalizedMessage());
        }
        if (ins != null) {
            try { ins.close(); } catch (Exception e) {}
        }
        if (exc != null) throw exc;
        return mdata;
    }

    private void saveConfigProperties(Properties mdata) throws ConsoleConfigException {
        String t = conf_dir+FS+"config.properties";
        String e = conf_dir+FS+"temp.properties";
        String b = conf_dir+FS+"backup.properties";
        File tmpfile = new File(e);
        File tgtfile = new File(t);
        File bkpfile = new File(b);
        FileOutputStream outs = null;
        ConsoleConfigException exc = null;

        // Write to a temporary file first, then swap it in for the current file
        try {
            if (tmpfile.exists()) {
                tmpfile.delete();
            }
            outs = new FileOutputStream(tmpfile);
            mdata.store(outs, CONFIG_HEADER);
            outs.close();
            outs = null;
            if (tgtfile.exists()) {
                bkpfile.delete();
                tgtfile.renameTo(bkpfile);
            }
            tmpfile.renameTo(tgtfile);
        }
        catch (Exception exception) {
            exc = new ConsoleConfigException("Error storing config file: ", exception.getLocalizedMessage());
        }
        // The backup is deleted at the end in every case.
        if (bkpfile.exists()) {
            try { bkpfile.delete(); } catch (Exception x) {}
        }
        if (outs != null) {
            try { outs.close(); } catch (Exception x) {}
        }
        if (exc != null) throw exc;
    }
}
