package com.sun.management.services.registration;

import com.sun.management.services.logging.ConsoleLogService;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The registration service. At creation it reads the descriptor of each application directory
 * under the console appbase (system property <code>com.sun.web.console.appbase</code>):
 * <code>&lt;context&gt;/WEB-INF/app.xml</code>, else <code>&lt;context&gt;/app.xml</code>.
 *
 * <p>The root element is <code>managementApp</code>. Its attributes and child elements are
 * the {@link ManagementApp} properties of the same name: <code>name</code>, <code>icon</code>,
 * <code>shortDescription</code> and <code>description</code> hold text (with a
 * <code>localizable</code> attribute), <code>help</code> and <code>masthead</code> hold
 * attributes, other children hold text. The root attributes <code>authType</code> and
 * <code>authPerm</code> ("permission-class name [actions]") restrict access to the application
 * in the category tree.
 */
public class MgmtAppRegistrationServiceImpl implements MgmtAppRegistrationService {

    private static final String APPBASE_PROP = "com.sun.web.console.appbase";
    private static final String ROOT = "managementApp";

    /**
     * Every descriptor read, by plugin name.
     */
    private final Map apps = new LinkedHashMap();
    /**
     * Plugin names by context name.
     */
    private final Map contexts = new HashMap();

    public MgmtAppRegistrationServiceImpl() {
	String appbase = System.getProperty(APPBASE_PROP);
	File[] dirs = (appbase == null) ? null : new File(appbase).listFiles(new FileFilter() {
	    public boolean accept(File f) {
		return f.isDirectory();
	    }
	});
	if (dirs != null) {
	    Arrays.sort(dirs);
	    for (int i = 0; i < dirs.length; i++) {
		load(dirs[i]);
	    }
	}
    }

    private void load(File dir) {
	File xml = new File(dir, "WEB-INF" + File.separator + "app.xml");
	if (!xml.exists()) {
	    xml = new File(dir, "app.xml");
	    if (!xml.exists()) {
		return;
	    }
	}
	try {
	    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		.parse(xml).getDocumentElement();
	    if (!ROOT.equals(root.getTagName())) {
		throw new RegistrationException("root element is not " + ROOT);
	    }
	    ManagementApp app = (ManagementApp) fill(new ManagementApp(), root);
	    RegistrationInfo info = new RegistrationInfo(app, dir.getPath());
	    if (app.getPluginName() != null) {
		apps.put(app.getPluginName(), info);
		contexts.put(dir.getName(), app.getPluginName());
	    }
	    app.validate();
	    info.setCategoryApp(categoryApp(app, root, dir.getName()));
	} catch (Exception e) {
	    ConsoleLogService.getConsoleLogger().log(Level.WARNING, "registration.invalid",
		new Object[] { xml, e.getMessage() });
	}
    }

    /**
     * Sets the properties of bean from the attributes and child elements of e.
     */
    private static Object fill(Object bean, Element e) throws Exception {
	if (bean instanceof TextElement) {
	    ((TextElement) bean).setContent(e.getTextContent().trim());
	}
	NamedNodeMap attrs = e.getAttributes();
	for (int i = 0; i < attrs.getLength(); i++) {
	    set(bean, attrs.item(i));
	}
	for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n instanceof Element) {
		set(bean, n);
	    }
	}
	return bean;
    }

    /**
     * Calls the setter of bean named after the node, if there is one, with the node's text or,
     * for an element type, a new element filled from the node.
     */
    private static void set(Object bean, Node node) throws Exception {
	String prop = node.getNodeName();
	String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
	Method[] methods = bean.getClass().getMethods();
	for (int i = 0; i < methods.length; i++) {
	    Method m = methods[i];
	    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
		Class type = m.getParameterTypes()[0];
		String text = node.getTextContent().trim();
		m.invoke(bean, (type == String.class) ? text
		    : (type == boolean.class) ? Boolean.valueOf(text)
		    : fill(type.getDeclaredConstructor().newInstance(), (Element) node));
		return;
	    }
	}
    }

    private static CategoryApp categoryApp(ManagementApp app, Element root, String context)
	throws Exception {
	CategoryApp ca = new CategoryApp(app.getName().getNameContent(), app.getCategory());
	ca.setNameKey(app.getName().getNameContent());
	ca.setNameLocalizable(app.getName().isLocalizable());
	ca.setPluginName(app.getPluginName());
	ca.setBundleName(app.getBundle());
	ca.setUrl("/" + context);
	if (app.getDescription() != null) {
	    ca.setDesc(app.getDescription().getContent());
	    ca.setDescKey(app.getDescription().getContent());
	    ca.setDescLocalizable(app.getDescription().isLocalizable());
	}
	if (app.getShortDescription() != null) {
	    ca.setTooltipKey(app.getShortDescription().getContent());
	}
	ca.setAuthType(root.getAttribute("authType"));
	String[] perm = root.getAttribute("authPerm").trim().split("\\s+");
	if (perm.length > 1) {
	    Class c = Class.forName(perm[0]);
	    ca.setAuthPerm((Permission) ((perm.length > 2)
		? c.getConstructor(String.class, String.class).newInstance(perm[1], perm[2])
		: c.getConstructor(String.class).newInstance(perm[1])));
	}
	return ca;
    }

    public String[] getConsoleRegisteredApps() {
	List names = new ArrayList();
	for (Iterator i = apps.keySet().iterator(); i.hasNext();) {
	    String name = (String) i.next();
	    if (isAppRegistered(name)) {
		names.add(name);
	    }
	}
	return (String[]) names.toArray(new String[0]);
    }

    public String[] getAllRegisteredApps() {
	return (String[]) apps.keySet().toArray(new String[0]);
    }

    public RegistrationInfo getRegistrationInfo(String name) {
	return (RegistrationInfo) apps.get(name);
    }

    public boolean isAppRegistered(String name) {
	RegistrationInfo info = (RegistrationInfo) apps.get(name);
	return (info != null) && (info.getCategoryApp() != null);
    }

    public String getRegisteredAppDir(String name) {
	RegistrationInfo info = (RegistrationInfo) apps.get(name);
	return (info == null) ? null : info.getAppDir();
    }

    public String getPluginName(String name) {
	return (String) contexts.get(name);
    }

    public CategoryElement[] getCategoryTree(Subject subject) {
	Map tree = new LinkedHashMap();
	for (Iterator i = apps.values().iterator(); i.hasNext();) {
	    CategoryApp app = ((RegistrationInfo) i.next()).getCategoryApp();
	    if ((app != null) && app.checkAccess(subject)) {
		Category cat = (Category) tree.get(app.getCategoryName());
		if (cat == null) {
		    cat = new Category(app.getCategoryName());
		    tree.put(app.getCategoryName(), cat);
		}
		cat.addElement(app.copy());
	    }
	}
	return (CategoryElement[]) tree.values().toArray(new CategoryElement[0]);
    }
}
