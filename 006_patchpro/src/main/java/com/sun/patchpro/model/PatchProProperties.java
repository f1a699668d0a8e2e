/*
 * Holds a run's settings as one shared Properties object, built on first use, whose defaults layer
 * is filled from the KNOWN table, so getProperty on any listed name yields at least its default.
 * Per-host overrides sit in a table keyed by host address: setHostSpecificProperty fills it, and
 * getHostSpecificProperties layers one host's values over the shared instance in a new object.
 * Every policy check goes through allows, which splits the interactive or non-interactive policy
 * string into words and looks for one of them. getPropertyInfo reads descriptions and the secret
 * flag from the same table.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.util.InstallationParameters;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The settings of a run: one shared instance whose defaults hold a value for every key the tool
 * reads, changed by -C, a configuration file (-c) or -D, plus per-host settings. The install
 * policy names, per mode, the patch properties that may be installed without asking:
 * patchpro.interactive.policy and patchpro.noninteractive.policy, each a list of the words
 * install, pointpatch, interactive, singleuser, rebootimmediate, reconfigimmediate, rebootafter
 * and reconfigafter.
 */
public class PatchProProperties extends Properties {
    /**
     * Settings a user may name with -C: name, default value, description. A name ending in
     * "passwd" is secret.
     */
    private static final String[][] KNOWN = {
        {"patchpro.backout.directory", "", "Directory for the backout data of installed patches"},
        {"patchpro.baseline.directory", "/var/sadm/spool/patchpro/baseline", "Directory for baseline data"},
        {"patchpro.cancel.enable", "false", "Whether a line \"cancel\" on standard input cancels the run"},
        {"patchpro.debug", "false", "Debug output"},
        {"patchpro.detectors.name", "detectors", "Name of the detectors"},
        {"patchpro.download.directory", "/var/sadm/spool", "Directory patches are downloaded to"},
        {"patchpro.entitlement.name", "entitlement", "Name of the entitlement document"},
        {"patchpro.internal.statustags", "false", "Print status tags"},
        {"patchpro.host.root", "/", "Root folder of the host whose installed packages and patches are read"},
        {"patchpro.interactive.policy", "install pointpatch interactive singleuser rebootimmediate reconfigimmediate rebootafter reconfigafter", "Patch types installed in interactive mode"},
        {"patchpro.ispatchserver", "false", "Whether this host is a patch server"},
        {"patchpro.liveupgrade.destbootenv", "", "Boot environment to install into"},
        {"patchpro.liveupgrade.luactivate", "luactivate", "Live-upgrade command activating a boot environment"},
        {"patchpro.liveupgrade.lumake", "lumake", "Live-upgrade command filling a boot environment"},
        {"patchpro.log.file", "/var/tmp/patchpro.log", "Log file"},
        {"patchpro.log.level", "5", "Log level (0-7, 7 logs most)"},
        {"patchpro.metadata.directory", "/var/sadm/spool/patchpro/metadata", "Directory for patch metadata"},
        {"patchpro.motd.last.message", "0", "Serial of the last message of the day read"},
        {"patchpro.noninteractive.policy", "install rebootafter reconfigafter", "Patch types installed in non-interactive mode"},
        {"patchpro.patch.download.authenticate", "true", "Whether downloaded patches must be signed"},
        {"patchpro.patch.install.authenticate", "true", "Whether installed patches must be signed"},
        {"patchpro.patch.install.debug", "false", "Debug output of the patch install"},
        {"patchpro.patchadd.command", "/usr/sbin/patchadd", "OS command adding a patch"},
        {"patchpro.patch.sequester.directory", "/var/spool/pkg/patchproSequester", "Directory for patches not installed"},
        {"patchpro.patch.source", "http://127.0.0.1:8008/", "URL of the update server"},
        {"patchpro.patchset", "patchdb", "Name of the patch database"},
        {"patchpro.proxy.host", "", "Web proxy host"},
        {"patchpro.proxy.passwd", "", "Web proxy password"},
        {"patchpro.proxy.port", "", "Web proxy port"},
        {"patchpro.proxy.user", "", "Web proxy user"},
        {"patchpro.report.motd.messages", "false", "Whether messages of the day are reported"},
        {"patchpro.security.kslocation", null, "Keystore holding the patch signing certificates"},
        {"patchpro.security.patch.signingcert.alias", "patchsigning", "Aliases of the signing certificates, separated by ':'"},
        {"patchpro.sun.passwd", "", "Update server password"},
        {"patchpro.sun.user", "", "Update server user"},
        {"patchsvr.cache.location", "/var/sadm/spool/patchsvr", "Cache directory of the patch server"},
        {"patchsvr.use.cache", "false", "Whether the patch server serves from its cache"},
    };

    /**
     * Built on the first getInstance call and kept afterwards; the constructor is private, so
     * outside this class getInstance is the only way to reach a PatchProProperties.
     */
    private static PatchProProperties instance = null;
    /**
     * Maps a host address string to a Properties holding only that host's own values; both methods
     * that touch it are synchronized.
     */
    private Hashtable hostProperties = new Hashtable();

    /**
     * Values set on this object shadow the defaults, and a lookup that misses falls through to
     * them; the KNOWN defaults and the per-host layering both rest on this chain.
     */
    private PatchProProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * Synchronized so that two threads making the first call at the same time still build only one
     * instance.
     */
    public static synchronized PatchProProperties getInstance() {
        if (instance == null) {
            Properties defaults = new Properties();
            // The keystore lies in the configuration directory.
            String keystore = InstallationParameters.getInstance().getConfigDirectoryPath()
                + File.separator + "keystore";
            // Every KNOWN row becomes a default. The only row with a null default,
            // patchpro.security.kslocation, gets the path "keystore" inside the configuration
            // directory instead.
            for (int i = 0; i < KNOWN.length; i++) {
                // The null has to be replaced because Properties, a Hashtable, rejects null values
                // with a NullPointerException.
                defaults.setProperty(KNOWN[i][0], KNOWN[i][1] != null ? KNOWN[i][1] : keystore);
            }
            instance = new PatchProProperties(defaults);
        }
        return instance;
    }

    /**
     * Ignores every setting and gives the JVM's default locale.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Searches KNOWN by exact name. The value counts as secret when the name ends in "passwd", so
     * patchpro.proxy.passwd and patchpro.sun.passwd are secret and patchpro.proxy.user is not. A
     * name missing from the table throws, even if a value was set for it on this object.
     */
    public PropertyInfo getPropertyInfo(String name) throws PatchPropertyNotFoundException {
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i][0].equals(name)) {
                return new PropertyInfo(KNOWN[i][2], name.endsWith("passwd"));
            }
        }
        throw new PatchPropertyNotFoundException("Unknown setting: " + name);
    }

    /**
     * Sets a value that applies only to the host with the given address.
     */
    public synchronized void setHostSpecificProperty(String host, String name, String value) {
        // The key is whatever address string the caller passes, while getHostSpecificProperties
        // looks up host.getAddress(). Both must use the same form or the override is never found.
        Properties p = (Properties) hostProperties.get(host);
        if (p == null) {
            p = new Properties();
            hostProperties.put(host, p);
        }
        p.setProperty(name, value);
    }

    /**
     * The settings seen for host: its own values over this instance's. Without any of its own
     * this instance is returned.
     */
    public synchronized PatchProProperties getHostSpecificProperties(Host host) {
        Properties p = (Properties) hostProperties.get(host.getAddress());
        if (p == null) {
            // No copy is made: the caller gets the shared object itself.
            return this;
        }
        // The defaults of the new object are this instance, so a name the host leaves unset falls
        // through to this instance's values and then to the KNOWN defaults. Later changes to this
        // instance still show through.
        PatchProProperties result = new PatchProProperties(this);
        // Copies the host's values now, so a setHostSpecificProperty call made after this returns
        // does not reach the returned object.
        result.putAll(p);
        return result;
    }

    public boolean installAuthenticationRequired() {
        // Only the exact string "true" enables the check; "TRUE" or "yes" count as false. The key
        // always has a default, so equals is never called on null.
        return getProperty("patchpro.patch.install.authenticate").equals("true");
    }

    public boolean downloadAuthenticationRequired() {
        return getProperty("patchpro.patch.download.authenticate").equals("true");
    }

    public boolean keystoreIsPresent() {
        String ks = getProperty("patchpro.security.kslocation");
        // True only for an existing regular file; a missing path or a directory gives false.
        return ks != null && new File(ks).isFile();
    }

    /**
     * This and the seven methods below differ only in the policy word they pass to allows.
     */
    public boolean installIsAllowed(boolean interactive) {
        return allows(interactive, "install");
    }

    public boolean mayPointpatch(boolean interactive) {
        return allows(interactive, "pointpatch");
    }

    public boolean mayInteractive(boolean interactive) {
        return allows(interactive, "interactive");
    }

    public boolean maySingleuser(boolean interactive) {
        return allows(interactive, "singleuser");
    }

    public boolean mayRebootimmediate(boolean interactive) {
        return allows(interactive, "rebootimmediate");
    }

    public boolean mayReconfigimmediate(boolean interactive) {
        return allows(interactive, "reconfigimmediate");
    }

    public boolean mayRebootafter(boolean interactive) {
        return allows(interactive, "rebootafter");
    }

    public boolean mayReconfigafter(boolean interactive) {
        return allows(interactive, "reconfigafter");
    }

    private boolean allows(boolean interactive, String word) {
        // An unset policy falls back to "", which allows nothing. With the defaults,
        // non-interactive mode allows only install, rebootafter and reconfigafter.
        String policy = getProperty(interactive
            ? "patchpro.interactive.policy" : "patchpro.noninteractive.policy", "");
        // Blanks and commas both separate words, so "install,rebootafter" and "install
        // rebootafter" read the same. The match is exact and case-sensitive, so "Install" grants
        // nothing.
        StringTokenizer st = new StringTokenizer(policy, " ,");
        while (st.hasMoreTokens()) {
            if (st.nextToken().equals(word)) {
                return true;
            }
        }
        return false;
    }
}
