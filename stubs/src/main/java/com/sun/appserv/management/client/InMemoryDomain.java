/*
 * Stand-in for the application server's domain behind the admin API: the configuration
 * objects are dynamic proxies over HashMaps of attributes (getX/setX read and write attribute X),
 * the deployment manager sends its completion notifications. Every call fails once the
 * connector is closed, as calls on remote proxies do.
 */
package com.sun.appserv.management.client;

import com.sun.appserv.management.DomainRoot;
import com.sun.appserv.management.config.*;
import com.sun.appserv.management.deploy.DeploymentMgr;
import com.sun.appserv.management.deploy.DeploymentSourceImpl;
import com.sun.appserv.management.deploy.DeploymentStatus;
import com.sun.appserv.management.j2ee.J2EEDomain;
import com.sun.appserv.management.j2ee.J2EEServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

final class InMemoryDomain {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    final String user;
    final String password;
    final DomainRoot root;
    final JMXConnector connector = new Connector();
    private volatile boolean open;
    private final Map<String, String> vars = new HashMap<>();
    private final Map webModules;

    InMemoryDomain(String user, String password) {
        this.user = user;
        this.password = password;
        vars.put("com.sun.aas.instanceRoot",
            System.getProperty("java.io.tmpdir") + File.separator + "domain");
        vars.put("com.sun.aas.hostName", "localhost");
        vars.put("path.separator", File.pathSeparator);

        Map http = new HashMap();
        http.put("http-listener-1", node(HTTPListenerConfig.class, "Name", "http-listener-1",
            "Address", "0.0.0.0", "Port", "8080", "AcceptorThreads", "1", "Enabled", true,
            "SecurityEnabled", false, "DefaultVirtualServer", "server"));
        http.put("http-listener-2", node(HTTPListenerConfig.class, "Name", "http-listener-2",
            "Address", "0.0.0.0", "Port", "8181", "AcceptorThreads", "1", "Enabled", true,
            "SecurityEnabled", true, "DefaultVirtualServer", "server"));
        Map vs = new HashMap();
        vs.put("server", node(VirtualServerConfig.class, "Name", "server",
            "HTTPListeners", "http-listener-1,http-listener-2", "Hosts", "${com.sun.aas.hostName}",
            "State", "on", "DocRoot", "${com.sun.aas.instanceRoot}/docroot",
            "LogFile", "${com.sun.aas.instanceRoot}/logs/access"));
        Map iiop = new HashMap();
        iiop.put("orb-listener-1", node(IIOPListenerConfig.class, "Address", "0.0.0.0"));
        Object java = node(JavaConfig.class, "ClasspathSuffix", "", "JVMOptions", new String[] {
            "-Dcom.sun.enterprise.taglibs=appserv-jstl.jar,jsf-impl.jar",
            "-Dcom.sun.enterprise.taglisteners=jsf-impl.jar"});
        Map configs = new HashMap();
        configs.put("server-config", node(ConfigConfig.class,
            "HTTPServiceConfig", node(HTTPServiceConfig.class, "HTTPListenerConfigMap", http,
                "VirtualServerConfigMap", vs),
            "IIOPServiceConfig", node(IIOPServiceConfig.class, "IIOPListenerConfigMap", iiop),
            "JavaConfig", java));
        Object server = node(StandaloneServerConfig.class, "Name", "server");
        Map servers = new HashMap();
        servers.put("server", server);
        webModules = new HashMap();
        webModules.put("admingui", node(WebModuleConfig.class, "Name", "admingui",
            "ContextRoot", "/asadmin", "ObjectType", "system-admin", "Enabled", false,
            "Location", "${com.sun.aas.instanceRoot}/applications/admingui", "Description", ""));
        Map j2ee = new HashMap();
        j2ee.put("server", node(J2EEServer.class, "Name", "server",
            "serverVersion", "Application Server 9.1", "RunningApps", new HashSet()));
        root = (DomainRoot) node(DomainRoot.class,
            "DomainConfig", node(DomainConfig.class, "ConfigConfigMap", configs,
                "ServerConfigMap", servers, "StandaloneServerConfigMap", new HashMap(servers),
                "WebModuleConfigMap", webModules),
            "DeploymentMgr", new Deployer(),
            "J2EEDomain", node(J2EEDomain.class, "ServerMap", j2ee));
    }

    private Object node(Class<?> type, Object... kv) {
        Node n = new Node();
        for (int i = 0; i < kv.length; i += 2) {
            n.a.put((String) kv[i], kv[i + 1]);
        }
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, n);
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("not connected to the domain");
        }
    }

    /** a configuration object: its attributes and the few operations the console calls */
    private final class Node implements InvocationHandler {
        final Map<String, Object> a = new HashMap<>();

        private Map map(String name) {
            return (Map) a.computeIfAbsent(name, k -> new HashMap());
        }

        public Object invoke(Object p, Method m, Object[] args) {
            String n = m.getName();
            if (m.getDeclaringClass() == Object.class) {
                return n.equals("equals") ? (Object) (p == args[0])
                    : n.equals("hashCode") ? (Object) System.identityHashCode(this)
                    : String.valueOf(a.get("Name"));
            }
            checkOpen();
            switch (n) {
            case "isTemplateString":
                return args[0] != null && VAR.matcher((String) args[0]).find();
            case "resolveTemplateString":
                Matcher mt = VAR.matcher((String) args[0]);
                StringBuffer sb = new StringBuffer();
                while (mt.find()) {
                    String v = vars.getOrDefault(mt.group(1), System.getProperty(mt.group(1)));
                    mt.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : mt.group()));
                }
                return mt.appendTail(sb).toString();
            case "createDeployedItemRefConfig":
                Object ref = node(DeployedItemRefConfig.class, "Name", args[0], "Enabled", true);
                map("DeployedItemRefConfigMap").put(args[0], ref);
                return ref;
            case "removeDeployedItemRefConfig":
                if (map("DeployedItemRefConfigMap").remove(args[0]) == null) {
                    throw new IllegalArgumentException("no reference to " + args[0]);
                }
                return null;
            case "createHTTPListenerConfig":
                Map o = (Map) args[5];
                return create("HTTPListenerConfigMap", node(HTTPListenerConfig.class,
                    "Name", args[0], "Address", args[1], "Port", String.valueOf(args[2]),
                    "DefaultVirtualServer", args[3], "AcceptorThreads", o.get("AcceptorThreads"),
                    "Enabled", Boolean.valueOf((String) o.get("Enabled")),
                    "SecurityEnabled", Boolean.valueOf((String) o.get("SecurityEnabled"))));
            case "createVirtualServerConfig":
                o = (Map) args[2];
                return create("VirtualServerConfigMap", node(VirtualServerConfig.class,
                    "Name", args[0], "Hosts", args[1], "HTTPListeners", o.get("HTTPListeners"),
                    "State", o.get("State"), "DocRoot", o.get("property.docroot"),
                    "LogFile", o.get("property.accesslog")));
            case "startApp":
            case "stopApp":
                if (!webModules.containsKey(args[0])) {
                    throw new IllegalArgumentException("no module " + args[0]);
                }
                Set running = (Set) a.get("RunningApps");
                if (n.equals("startApp")) {
                    running.add(args[0]);
                } else {
                    running.remove(args[0]);
                }
                return null;
            default:
            }
            if (n.startsWith("set") && args != null && args.length == 1) {
                a.put(n.substring(3), args[0]);
                return null;
            }
            if (n.startsWith("get") && args == null) {
                if (m.getReturnType() == Map.class) {
                    return map(n.substring(3));
                }
                Object v = a.get(n.substring(3));
                return (v == null && m.getReturnType() == boolean.class) ? Boolean.FALSE : v;
            }
            throw new UnsupportedOperationException(n);
        }

        private Object create(String mapName, Object cfg) {
            String name = cfg.toString();
            if (map(mapName).putIfAbsent(name, cfg) != null) {
                throw new IllegalArgumentException(name + " exists");
            }
            return cfg;
        }
    }

    /** deploys a directory or file as a web module of the domain */
    private final class Deployer extends NotificationBroadcasterSupport implements DeploymentMgr {
        private final Set tokens = new HashSet();
        private long seq;

        public synchronized Object initDeploy() {
            checkOpen();
            Object token = "deploy-" + (++seq);
            tokens.add(token);
            return token;
        }

        public void startDeploy(Object token, Map source, Map plan, Map opts) {
            checkOpen();
            synchronized (this) {
                if (!tokens.remove(token)) {
                    throw new IllegalArgumentException("unknown deployment " + token);
                }
            }
            String path = (String) source.get(DeploymentSourceImpl.FILE_KEY);
            String name = (String) opts.get("X-DeploymentMgr.Name");
            String ctx = (String) opts.get("X-DeploymentMgr.ContextRoot");
            DeploymentStatus st;
            if (path == null || !new File(path).exists()) {
                st = new DeploymentStatus(DeploymentStatus.STATUS_CODE_FAILURE,
                    "cannot deploy " + name, new FileNotFoundException(path));
            } else {
                webModules.put(name, node(WebModuleConfig.class, "Name", name,
                    "ContextRoot", ctx.startsWith("/") ? ctx : "/" + ctx, "Location", path,
                    "ObjectType", "user", "Description", "",
                    "Enabled", Boolean.valueOf((String) opts.get("X-DeploymentMgr.Enable"))));
                st = new DeploymentStatus(DeploymentStatus.STATUS_CODE_SUCCESS,
                    "deployed " + name, null);
            }
            Map data = new HashMap();
            data.put(NOTIF_DEPLOYMENT_ID_KEY, token);
            data.put(NOTIF_DEPLOYMENT_STATUS_KEY, st.asMap());
            Notification n = new Notification(DEPLOYMENT_COMPLETED_NOTIFICATION_TYPE, this,
                nextSeq(), st.getStageStatusMessage());
            n.setUserData(data);
            sendNotification(n);
        }

        private synchronized long nextSeq() {
            return ++seq;
        }

        public Map undeploy(String name, Map opts) {
            checkOpen();
            if (webModules.remove(name) == null) {
                return new DeploymentStatus(DeploymentStatus.STATUS_CODE_FAILURE,
                    name + " is not deployed",
                    new IllegalArgumentException(name + " is not deployed")).asMap();
            }
            return new DeploymentStatus(DeploymentStatus.STATUS_CODE_SUCCESS,
                "undeployed " + name, null).asMap();
        }
    }

    /** the connection: closing it ends every later call on the domain's objects */
    private final class Connector implements JMXConnector {
        /**
         * A fresh, empty MBeanServer in this JVM, in which none of the domain's configuration
         * objects are registered. A JMX connector to a running server reaches that server's own
         * MBeans instead.
         */
        private final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        private final NotificationBroadcasterSupport events = new NotificationBroadcasterSupport();

        /**
         * This only raises the flag, so connect after close opens the domain again in this stub.
         * JMXConnector specifies that connect called after close throws IOException.
         */
        public void connect() {
            open = true;
        }

        /**
         * The environment map is ignored.
         */
        public void connect(Map<String, ?> env) {
            open = true;
        }

        public MBeanServerConnection getMBeanServerConnection() throws IOException {
            if (!open) {
                throw new IOException("connection closed");
            }
            return mbs;
        }

        public MBeanServerConnection getMBeanServerConnection(Subject s) throws IOException {
            return getMBeanServerConnection();
        }

        public void close() {
            open = false;
        }

        /**
         * Listeners are kept, but this stub never sends a connection notification on connect or
         * close, unlike JMXConnector, which emits JMXConnectionNotification events for both.
         */
        public void addConnectionNotificationListener(NotificationListener l,
                NotificationFilter f, Object hb) {
            events.addNotificationListener(l, f, hb);
        }

        public void removeConnectionNotificationListener(NotificationListener l)
                throws javax.management.ListenerNotFoundException {
            events.removeNotificationListener(l);
        }

        public void removeConnectionNotificationListener(NotificationListener l,
                NotificationFilter f, Object hb) throws javax.management.ListenerNotFoundException {
            events.removeNotificationListener(l, f, hb);
        }

        public String getConnectionId() {
            return "in-memory " + user;
        }
    }
}
