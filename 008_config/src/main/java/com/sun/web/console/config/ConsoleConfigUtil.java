package com.sun.web.console.config;

import com.sun.web.util.TemplateCallback;
import com.sun.web.util.TemplateRewriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static helpers of the console configuration: properties and files, external commands,
 * JVM options, product and user checks, the console ping, system registrations, certificates
 * and the JAAS login configuration.
 */
public class ConsoleConfigUtil {

    private static final String FS = File.separator;
    // environment variable handing store passwords to keytool
    private static final String STOREPASS_ENV = "CONSOLE_CONFIG_STOREPASS";
    private static final int PING_TIMEOUT = 5000; // milliseconds

    private ConsoleConfigUtil() {
    }

    /**
     * Loads the configuration of a console instance, conf/instance/config.properties.
     */
    public static Properties getEnvProperties(String conf, String instance)
            throws ConsoleConfigException {
        return new ConsoleConfigFactory().loadEnv(conf, instance);
    }

    /**
     * Loads a properties file; a missing file gives empty properties.
     */
    public static Properties loadProperties(String file) throws IOException {
        Properties props = new Properties();
        if (new File(file).exists()) {
            FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        return props;
    }

    /**
     * Writes props to file with the optional header, creating the file's directory.
     */
    public static void storeProperties(String file, Properties props, String header)
            throws ConsoleConfigException {
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                props.store(out, header);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ConsoleConfigException("util_err_01", file, e.getLocalizedMessage());
        }
    }

    /**
     * Copies every property of src, defaults included, into dest; src values win. A null src
     * changes nothing.
     */
    public static void mergeProperties(Properties src, Properties dest) {
        if (src == null) {
            return;
        }
        for (Iterator i = src.stringPropertyNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            dest.setProperty(name, src.getProperty(name));
        }
    }

    /**
     * Copies a file, replacing dest and creating its directory.
     */
    public static void copyFile(String src, String dest) throws ConsoleConfigException {
        try {
            File d = new File(dest).getAbsoluteFile();
            d.getParentFile().mkdirs();
            Files.copy(Paths.get(src), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ConsoleConfigException("util_err_02", src, dest,
                e.getLocalizedMessage());
        }
    }

    /**
     * Copies a binary file such as a jar; same as copyFile.
     */
    public static void copyBinaryFile(String src, String dest) throws ConsoleConfigException {
        copyFile(src, dest);
    }

    /**
     * Deletes a file or a directory with its contents.
     */
    public static void deleteFile(File f) throws ConsoleConfigException {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteFile(children[i]);
            }
        }
        if (!f.delete() && f.exists()) {
            throw new ConsoleConfigException("util_err_03", f.getPath());
        }
    }

    /**
     * Returns the lines of a text file.
     */
    public static String[] readFile(String file) throws ConsoleConfigException {
        try {
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)
                .toArray(new String[0]);
        } catch (IOException e) {
            throw new ConsoleConfigException("util_err_04", file, e.getLocalizedMessage());
        }
    }

    /**
     * Writes lines to a text file, replacing it.
     */
    public static void writeFile(String file, String[] lines) throws ConsoleConfigException {
        try {
            Files.write(Paths.get(file), Arrays.asList(lines), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConsoleConfigException("util_err_01", file, e.getLocalizedMessage());
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().indexOf("windows") >= 0;
    }

    /**
     * Runs a command given as one line of blank-separated words, logs its output and returns
     * its exit code.
     */
    public static int execCommand(String cmd) throws ConsoleConfigException {
        StringTokenizer tk = new StringTokenizer(cmd);
        String[] words = new String[tk.countTokens()];
        for (int i = 0; i < words.length; i++) {
            words[i] = tk.nextToken();
        }
        return exec(words, null, null);
    }

    /**
     * Runs a command with the added environment (or none), its output going to the log or to
     * the file out.
     * @return the command's exit code
     */
    public static int exec(String[] cmd, File out, Map vars)
            throws ConsoleConfigException {
        ConsoleConfigLog.trace("exec: " + String.join(" ", cmd));
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (vars != null) {
                pb.environment().putAll(vars);
            }
            if (out != null) {
                pb.redirectOutput(out);
            } else {
                pb.redirectErrorStream(true);
            }
            Process p = pb.start();
            p.getOutputStream().close();
            BufferedReader r = new BufferedReader(new InputStreamReader(
                (out != null) ? p.getErrorStream() : p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                ConsoleConfigLog.trace("  " + line);
            }
            return p.waitFor();
        } catch (Exception e) {
            throw new ConsoleConfigException("util_err_05", cmd[0], e.getLocalizedMessage());
        }
    }

    /**
     * Splits a line of JVM options at blanks outside double quotes.
     */
    public static ArrayList parseOptions(String options) {
        ArrayList list = new ArrayList();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        char[] chars = (options + " ").toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (cur.length() > 0) {
                    list.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        return list;
    }

    /**
     * Returns options with each of added replacing the option that sets the same thing (the
     * same -D property, -XX flag or -Xmx/-Xms/-Xss/-Xmn size), the others appended.
     */
    public static ArrayList mergeJvmOptions(ArrayList options, ArrayList added) {
        ArrayList merged = new ArrayList(options);
        for (Iterator it = added.iterator(); it.hasNext();) {
            Object o = it.next();
            String key = optionKey((String) o);
            int i = 0;
            while (i < merged.size() && !optionKey((String) merged.get(i)).equals(key)) {
                i++;
            }
            if (i < merged.size()) {
                merged.set(i, o);
            } else {
                merged.add(o);
            }
        }
        return merged;
    }

    // the part of an option naming what it sets, e.g. -Dx for -Dx=1, -XX:Foo for -XX:+Foo
    private static String optionKey(String opt) {
        if (opt.startsWith("-XX:")) {
            opt = "-XX:" + opt.substring(4).replaceFirst("^[+-]", "");
        } else if (opt.matches("-Xm[xsn].*|-Xss.*")) {
            return opt.substring(0, 4);
        }
        int eq = opt.indexOf('=');
        return (eq > 0 && opt.startsWith("-")) ? opt.substring(0, eq) : opt;
    }

    /**
     * Returns the JVM options of a jvmoptions registration or cache block, its value_1,
     * value_2, ... properties in number order; none for null.
     */
    public static ArrayList getJvmOptions(Properties props) {
        ArrayList list = new ArrayList();
        if (props == null) {
            return list;
        }
        final String prefix = ConsoleConfigConstants.REG_PROP_VALUE + "_";
        List keys = new ArrayList();
        for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
            String k = (String) i.next();
            if (k.startsWith(prefix) && k.substring(prefix.length()).matches("\\d+")) {
                keys.add(k);
            }
        }
        Collections.sort(keys, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(
                    Integer.parseInt(((String) a).substring(prefix.length())),
                    Integer.parseInt(((String) b).substring(prefix.length())));
            }
        });
        for (int i = 0; i < keys.size(); i++) {
            list.add(props.getProperty((String) keys.get(i)));
        }
        return list;
    }

    /**
     * Checks the Java of javaHome with "bin/java -version", reading both the "java version" and
     * the "openjdk version" forms.
     *
     * @return 0 if it is at least MIN_JAVA_VERSION, else 1
     * @throws ConsoleConfigException if the version cannot be run or read
     */
    public static int checkJavaVersion(String javaHome) throws ConsoleConfigException {
        String[] cmd = {javaHome + FS + ConsoleConfigConstants.JAVA_CMD_PATH,
            ConsoleConfigConstants.JAVA_VERSION_OPTION};
        String version = null;
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                int q = line.indexOf('"');
                if (version == null && q > 0 && line.substring(0, q).trim().matches(
                        "(" + ConsoleConfigConstants.JAVA_VERSION_KEY + "|openjdk version)")) {
                    version = line.substring(q + 1, line.lastIndexOf('"'));
                }
            }
            p.waitFor();
        } catch (Exception e) {
            throw new ConsoleConfigException("util_err_05", cmd[0], e.getLocalizedMessage());
        }
        if (version == null) {
            throw new ConsoleConfigException("util_err_06", javaHome);
        }
        ConsoleConfigLog.trace("java version of " + javaHome + ": " + version);
        int[] have = versionNumbers(version);
        int[] need = versionNumbers(ConsoleConfigConstants.MIN_JAVA_VERSION);
        for (int i = 0; i < need.length; i++) {
            int h = (i < have.length) ? have[i] : 0;
            if (h != need[i]) {
                return (h > need[i]) ? 0 : 1;
            }
        }
        return 0;
    }

    // "1.5.0_06" gives {5, 0}, "17.0.2" gives {17, 0, 2}
    private static int[] versionNumbers(String v) {
        v = v.split(ConsoleConfigConstants.MICRO_SEPARATOR + "|-|\\+")[0];
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        String[] parts = v.split("\\.");
        int[] n = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String d = parts[i].replaceAll("\\D.*", "");
            n[i] = d.isEmpty() ? 0 : Integer.parseInt(d);
        }
        return n;
    }

    /**
     * Checks the products the console needs: the Java of java_home and the container
     * installation in container_home.
     */
    public static void checkSupportingProducts(Properties env) throws ConsoleConfigException {
        String javaHome = env.getProperty(ConsoleConfigConstants.JAVA_HOME_PROP,
            System.getProperty("java.home"));
        if (checkJavaVersion(javaHome) != 0) {
            throw new ConsoleConfigException("util_err_07", javaHome,
                ConsoleConfigConstants.MIN_JAVA_VERSION);
        }
        String home = env.getProperty(ConsoleConfigConstants.CONTAINER_HOME_PROP);
        if (home == null || !new File(home.trim()).isDirectory()) {
            throw new ConsoleConfigException("util_err_08", String.valueOf(home));
        }
    }

    /**
     * Tells whether user is an account of this system ("id" knows it; on Windows only the
     * current user is known).
     */
    public static boolean isValidUser(String user, Properties env) {
        if (isWindows()) {
            return user.equalsIgnoreCase(System.getProperty("user.name"));
        }
        try {
            return user.trim().length() > 0 && exec(new String[] {"id", user}, null, null) == 0;
        } catch (ConsoleConfigException e) {
            ConsoleConfigLog.log(ConsoleConfigLog.ERROR, e);
            return false;
        }
    }

    /**
     * Asks the console's version page over HTTP on console_unsecurehost (default 127.0.0.1) and
     * console_httpport.
     *
     * @return STAT_SERVER_RUNNING on 200, STAT_SERVER_UNAVAIL on another answer,
     *         STAT_SERVER_REFUSED when nothing listens, else STAT_SERVER_UNKNOWN
     */
    public static int pingConsole(Properties env) {
        String host = env.getProperty(ConsoleConfigConstants.UNSECURE_HOST_PROP,
            ConsoleConfigConstants.UNSECURE_HOST_DEFAULT).trim();
        HttpURLConnection conn = null;
        try {
            int port = Integer.parseInt(
                env.getProperty(ConsoleConfigConstants.CONSOLE_HTTP_PORT_PROP, "").trim());
            URL url = new URL("http", host, port, ConsoleConfigConstants.CONSOLE_PING_URI);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(PING_TIMEOUT);
            conn.setReadTimeout(PING_TIMEOUT);
            int rc = conn.getResponseCode();
            ConsoleConfigLog.trace("ping " + url + ": " + rc);
            return (rc == HttpURLConnection.HTTP_OK) ? ConsoleConfigConstants.STAT_SERVER_RUNNING
                : ConsoleConfigConstants.STAT_SERVER_UNAVAIL;
        } catch (ConnectException e) {
            return ConsoleConfigConstants.STAT_SERVER_REFUSED;
        } catch (Exception e) {
            ConsoleConfigLog.trace("ping failed", e);
            return ConsoleConfigConstants.STAT_SERVER_UNKNOWN;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the system registrations tplDir/prereg/app/id.reg to the instance's prereg folder,
     * replacing each %%key%% by the env property key.
     */
    public static void copySystemRegnots(final Properties env, String tplDir)
            throws ConsoleConfigException {
        File src = new File(tplDir, ConsoleConfigConstants.PREREG_DIRNAME);
        String dest = env.getProperty(ConsoleConfigConstants.CONSOLE_CONF_PROP) + FS
            + env.getProperty(ConsoleConfigConstants.INSTANCE_NAME_PROP) + FS
            + ConsoleConfigConstants.PREREG_DIRNAME;
        File[] apps = src.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        if (apps == null) {
            return;
        }
        TemplateRewriter trw = new TemplateRewriter();
        TemplateCallback cbk = new TemplateCallback() {
            public String substitute(String key) {
                return env.getProperty(key);
            }
        };
        for (int i = 0; i < apps.length; i++) {
            File app = apps[i];
            File[] regs = app.listFiles(new FilenameFilter() {
                public boolean accept(File d, String n) {
                    return n.endsWith(ConsoleConfigConstants.REG_FILETYPE);
                }
            });
            for (int j = 0; j < regs.length; j++) {
                File reg = regs[j];
                String to = dest + FS + app.getName() + FS + reg.getName();
                try {
                    trw.copyTemplate(reg.getPath(), to, cbk);
                } catch (IOException e) {
                    throw new ConsoleConfigException("util_err_02", reg.getPath(), to,
                        e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Exports the certificate alias of a JKS keystore to cFile.
     * @return keytool's exit code
     */
    public static int exportJKSCertificate(String keytool, String alias, String cFile,
            String keystore, String password) throws ConsoleConfigException {
        Hashtable vars = new Hashtable();
        vars.put(STOREPASS_ENV, password);
        return exec(new String[] {keytool, "-exportcert", "-noprompt", "-alias", alias,
            "-file", cFile, "-keystore", keystore, "-storepass:env", STOREPASS_ENV},
            null, vars);
    }

    /**
     * Imports cFile as the trusted certificate alias of a JKS trust store, which is created if
     * needed; an older entry of that alias is replaced.
     * @return keytool's exit code
     */
    public static int importJKSCertificate(String keytool, String alias, String cFile,
            String truststore, String password) throws ConsoleConfigException {
        Hashtable vars = new Hashtable();
        vars.put(STOREPASS_ENV, password);
        if (new File(truststore).exists()) {
            exec(new String[] {keytool, "-delete", "-alias", alias, "-keystore", truststore,
                "-storepass:env", STOREPASS_ENV}, null, vars);
        }
        return exec(new String[] {keytool, "-importcert", "-noprompt", "-alias", alias,
            "-file", cFile, "-keystore", truststore, "-storetype", "JKS",
            "-storepass:env", STOREPASS_ENV}, null, vars);
    }

    /**
     * Exports the certificate alias of the NSS database in dbDir to cFile with certutil.
     * @return certutil's exit code
     */
    public static int exportNSSCertificate(String certutil, String alias, String cFile,
            String dbDir) throws ConsoleConfigException {
        return exec(new String[] {certutil, "-L", "-d", dbDir, "-n", alias, "-r"},
            new File(cFile), null);
    }

    /**
     * Writes the JAAS login entry serviceName, its modules in service order, into path/fName,
     * replacing an older entry of that name and keeping the others.
     */
    public static void addLoginServiceDefinition(String serviceName,
            ConsoleConfigLoginModule[] modules, String path, String fName)
            throws ConsoleConfigException {
        String file = path + FS + fName;
        List lines = new ArrayList();
        if (new File(file).exists()) {
            boolean skip = false;
            String[] old = readFile(file);
            for (int i = 0; i < old.length; i++) {
                String line = old[i];
                String t = line.trim();
                if (!skip && (t.equals(serviceName) || t.startsWith(serviceName + " ")
                        || t.startsWith(serviceName + "{"))) {
                    skip = true;
                }
                if (!skip) {
                    lines.add(line);
                } else if (t.endsWith("};")) {
                    skip = false;
                }
            }
        }
        ConsoleConfigLoginModule[] sorted = modules.clone();
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(((ConsoleConfigLoginModule) a).getServiceOrder(),
                    ((ConsoleConfigLoginModule) b).getServiceOrder());
            }
        });
        lines.add(serviceName + " {");
        for (int j = 0; j < sorted.length; j++) {
            ConsoleConfigLoginModule lm = sorted[j];
            StringBuilder b = new StringBuilder("    ").append(lm.getClassName())
                .append(' ').append(lm.getControlFlag());
            String[] names = lm.getOptionNames();
            for (int i = 0; names != null && i < names.length; i++) {
                b.append("\n        ").append(names[i]).append("=\"")
                    .append(lm.getOption(names[i])).append('"');
            }
            lines.add(b.append(';').toString());
        }
        lines.add("};");
        new File(path).mkdirs();
        writeFile(file, (String[]) lines.toArray(new String[0]));
    }
}
