package com.sun.cacao.impl;

import com.sun.cacao.ModuleClassLoaderMBean;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.loading.PrivateClassLoader;

/**
 * The ClassLoader of a module. Classes, resources and libraries not
 * found in its own path are searched in the class loaders of the
 * modules it depends on.
 */
public class ModuleClassLoader extends URLClassLoader implements DynamicMBean,
    ModuleClassLoaderMBean, PrivateClassLoader {

    /**
     * Holds WeakReferences to ModuleClassLoader; list order is the search order. Weak references
     * let this loader skip a dependency whose loader has been collected.
     */
    private List otherClassLoader = new ArrayList();
    private String name;
    private List libraryPaths = null;
    private static Logger logger = Logger.getLogger(
	"com.sun.cacao.container");
    private StandardMBean dynamicMBeanForwarder = null;
    
    /** 
     * The Map of Class (indexed by name) that have been looked up by this
     * ClassLoader. We use Ref to Class so we allow GC to run on all
     * created classes. A ClassNotFoundException value means the class
     * could not be found before.
     */
    private final Map classnameClassrefMap = new WeakHashMap();

    static {
        // Disables default caching of URL connections, so that the
        // classloader does not keep JAR files locked.
        try {
            // We need a URL so we can get the URLConnection
            URL url = new URL("file:///localhost");
            // Now set caching to false .
            url.openConnection().setDefaultUseCaches(false);
        } catch (Exception e) {
            // On failure the class still loads, with URL caching left at its default.
            logger.log(Level.FINE, "Unable to disable caching for URLs",
                e);
        }
    }    

    public ModuleClassLoader(URL[] urls, String name) {
        super(urls);
        this.name = name;
        // Construct the Standard MBean
        try {
            // Routes the DynamicMBean methods below to this object's ModuleClassLoaderMBean
            // methods. If creation fails the forwarder stays null and those methods cannot be
            // served.
            dynamicMBeanForwarder = new StandardMBean(this,
                ModuleClassLoaderMBean.class) {
            }; 
        } catch (NotCompliantMBeanException e) {
            dynamicMBeanForwarder = null;
            logger.log(Level.WARNING, "Unable to create the StandardMBean",
            e);
        }
    }    

    public ModuleClassLoader(URL[] urls, ClassLoader parent, String name) {
        // With an explicit parent, loadClass asks the parent before reaching findClass below.
        super(urls, parent); 
        this.name = name;
        // Constructs the Standard MBean
        try {
            dynamicMBeanForwarder = new StandardMBean(this,
                ModuleClassLoaderMBean.class) {
            }; 
        } catch (NotCompliantMBeanException e) {
            dynamicMBeanForwarder = null;
            logger.log(Level.WARNING, "Unable to create the StandardMBean",
            e);
        }
    }
    
    public String getName() {
        return name;
    }
    
    public String toString() {
        return "Classloader for module " + name; 
    }
    
    /**
     * Returns a list of WeakReference to ModuleClassLoader objects, which
     * contains the classes, this ModuleClassLoader depends on.
     *
     * @return list or null, if no dependency is necessary.
     */
    public List getDependencyClassLoader() {
        // Returns the held list itself. It is null only after setDependencyClassLoader(null).
        return otherClassLoader;
    }

    /**
     * Set the class loaders, this module is dependent on.
     *
     * @param otherClassLoader  a list of WeakReference objects.
     */
    public void setDependencyClassLoader(List otherClassLoader) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       "Set dependencies for this ClassLoader {0}",
                       otherClassLoader);
        }
        // The list is stored as given. Every element must be a WeakReference to a
        // ModuleClassLoader, or the lookups fail with ClassCastException. A null list makes every
        // lookup skip dependencies.
        this.otherClassLoader = otherClassLoader;
    }
    
    public void setLibraryPaths(List libraryPaths) {
        this.libraryPaths  = libraryPaths;
    }
    
    /**
     * java.lang.ClassLoader calls this method to find a library.
     *
     * It checks first its own library paths and then scans all objects in
     * otherClassLoaders.
     *
     * @param libname   The name of the library with System.loadLibrary.
     * @return  The complete path of the library or null, if not found.
     */ 
    protected String findLibrary( String libname ) {
        // first checks is our library path list (if set) contains the library
        if (libraryPaths != null) {
            // The name is mapped to the platform file name, e.g. "foo" becomes "libfoo.so" on
            // Linux or "foo.dll" on Windows.
            String libFileName = System.mapLibraryName( libname );
            Iterator i = libraryPaths.iterator();
            while (i.hasNext()) {
                String path = (String)i.next();
                String fullName = path + File.separator + libFileName;
                File libFile = new File(fullName);
                // The first path holding a file of that name wins; only existence is checked.
                if (libFile.exists()) return fullName;
            } 
        }
        // else check in dependents
        if (otherClassLoader != null) {
            Iterator i = otherClassLoader.iterator();
            while (i.hasNext()) {
                WeakReference wr = (WeakReference) i.next();
                ModuleClassLoader cl = (ModuleClassLoader) wr.get();
                if (cl != null) {
                    // Each dependency searches its own dependencies in turn, so the dependency
                    // graph must have no cycles.
                    String fullName = cl.findLibrary(libname);
                    if (fullName != null) {
                        return fullName;
                    }
                }
            }
        }
        return null;
    }


    /**
     * first looks in it's own class path and if it not found, the 
     * other classloaders are searched.
     *
     * @param name       The name of the class to load.
     * @return           A Class object loaded from a module.
     * @throws ClassNotFoundException if no module can define the class.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        
        /* First we check if the class has already been defined. */
        synchronized (classnameClassrefMap) {
            // The lock is released before loading. Two threads may then load the same name, and
            // the later put replaces the earlier entry.
            Object retval = classnameClassrefMap.get(name);
            if (retval != null) {
                
                // If the map returns an exception this means we have
                // already looked in the dependencies and failed to
                // find class, so we re-throw the exception.
                if (retval instanceof ClassNotFoundException) 
                    throw (ClassNotFoundException) retval;
                
                // Anything other than an exception in the map is a WeakReference to a Class.
                Class clazz = (Class) ((WeakReference) retval).get();
                if (clazz != null) return clazz;                  
                // If clazz is null, it means that the GC collected the
                // class, so we can continue as if it wasn't in the map.
                // We first remove the name in the map and continue. 
                classnameClassrefMap.remove(name);
            } 
        }

        // This class hasn't been defined yet, it could be how ever in the
        // path of the classloader, let's try to load it. 
        try {
            // The loader's own URLs are searched before any dependency.
            Class clazz = super.findClass(name);
            // OK we found it, so let's register its presence and return
            // the class.
            synchronized(classnameClassrefMap) {
                classnameClassrefMap.put(clazz.getName(), 
                    new WeakReference(clazz));
            }
            return clazz;             
        } catch (ClassNotFoundException e) {
            // OK, let's be a bit more creative, let's iterate over all our
            // dependencies.
            try {        
                Class clazz = findClassInDependencies(name);
                // Register the class under its name and return it.
                synchronized(classnameClassrefMap) {
                    classnameClassrefMap.put(clazz.getName(), 
                        new WeakReference(clazz));
                }
                return clazz; 
            } catch (ClassNotFoundException e2) {
                // Keep a mention in the map that this class couldn't be
                // defined because of a ClassNotFound exception, so no
                // time is wasted with its name next time, and throw
                // the exception. 
                synchronized(classnameClassrefMap) {
                    // This negative entry does not expire. A class that later becomes reachable
                    // through a dependency is still reported missing until the entry is removed.
                    classnameClassrefMap.put(name, e2);
                }
                throw e2;
            }
        }
    }    

    /**
     * This private method iterates over the objects in
     * otherClassLoaders and try to load it.
     * If an object cannot define a Class with this name, the
     * next is investigated.
     *
     * @param name       The name of the class to load.
     * @return           A Class object loaded from one of the dependent
     *                   modules.
     * @throws ClassNotFoundException if no module can define the class.
     */
    private Class findClassInDependencies(String name) 
    throws ClassNotFoundException {
        
        if (otherClassLoader != null) {
            Iterator iter = otherClassLoader.iterator();
            while (iter.hasNext()) {
                try {
                    WeakReference wr = (WeakReference) iter.next();
                    ModuleClassLoader cl = (ModuleClassLoader) wr.get();
                    if (cl != null) {
                        // loadClass runs the dependency's full lookup, including its parent, its
                        // cache and its own dependencies.
                        return cl.loadClass(name);
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }
        throw new ClassNotFoundException ("Cannot find class " + name + 
            " in module " + this.name);
    }
    
    
    /**
     * Finds the resource with the specified name on the URL search path,
     * then in the dependent class loaders.
     * @param      name   the name of the resource.
     * @return     a <code>URL</code> for the resource, or <code>null</code>
     *             if the resource could not be found.
     */
    public URL findResource(String name) {
        // The loader's own URLs come first, then dependencies in list order; the first match is
        // returned.
        URL retValue = super.findResource(name);
        if (retValue == null && otherClassLoader != null) {               
            Iterator i = otherClassLoader.iterator();
            while (i.hasNext()) {
                WeakReference wr = (WeakReference) i.next();
                ModuleClassLoader cl = (ModuleClassLoader) wr.get();
                if (cl != null) {
                    retValue = cl.findResource(name);
                    if (retValue!=null) return retValue;
                }
            }  
        }
        return retValue;
    }
    
    /**
     * Returns an enumeration of URL objects representing all the resources.
     * with the given name. 
     * @param      name   the resource name.
     * @return     an enumeration of <code>URL</code> objects for the resource.
     */
    public Enumeration findResources(String name) throws IOException {
        // Results are merged in order: own URLs first, then each dependency. Duplicates are
        // dropped using URL.equals.
        Enumeration superValue = super.findResources(name);
        
        if (otherClassLoader != null) {
            // Create a vector to store resources
            Vector res = new Vector();
            // Fill the Vector will super enumeration
            while (superValue.hasMoreElements()) { 
                Object el = superValue.nextElement();
                if (!res.contains(el)) res.add(el);
            }               
            // Iterates over all dependent classloader
            Iterator i = otherClassLoader.iterator();
            while (i.hasNext()) {
                WeakReference wr = (WeakReference) i.next();
                ModuleClassLoader cl = (ModuleClassLoader) wr.get();
                if (cl != null) {
                    // Gets the results found by the dependency classloader
                    // and fill a Vector to be able to return it later.
                    Enumeration values = cl.findResources(name);
                    while (values.hasMoreElements()) {
                        Object el = values.nextElement();
                        if (!res.contains(el)) res.add(el);
                    }
                }
            }
            return res.elements();
        } else {
            // Without a dependency list, the superclass enumeration is returned unchanged.
            return superValue;
        }
    }
    
    // Forward methods to DynamicMBean
    
    /**
     * Return value of an attribute
     * 
     * @return  The value of the attribute
     *
     * @exception AttributeNotFoundException
     *   If the attribute does not exists or is not accessible
     * @exception MBeanException 
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's getter
     * @exception ReflectionException 
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke
     *   the MBean's getter.
     */    
    public Object getAttribute(String attribute) 
        throws AttributeNotFoundException, MBeanException, ReflectionException {
            // Every DynamicMBean method here delegates to the forwarder built in the constructor.
            return dynamicMBeanForwarder.getAttribute(attribute);
        }
    
        
    /**
     * Set value of an attribute
     * 
     * @param attribute     The attribute to set
     *
     * @exception AttributeNotFoundException
     *   If the attribute does not exists or is not accessible
     * @exception InvalidAttributeValueException
     *   If the speciifed value for the specified attribute is not valid
     * @exception MBeanException 
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's setter
     * @exception ReflectionException 
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke
     *   the setter.
     */    
     public void setAttribute(Attribute attribute) 
         throws AttributeNotFoundException, InvalidAttributeValueException, 
             MBeanException, ReflectionException {
        
             dynamicMBeanForwarder.setAttribute(attribute);
     }
    
     /**
      * Gets value of attributes
      *
      * @param attributes Names of the attributes to get
      * @return An AttributeList containing name/values pair
      */
     public AttributeList getAttributes(String[] attributes) {
       return dynamicMBeanForwarder.getAttributes(attributes);
    }

    
    /**
     * Sets value of attributes
     *
     * @param attributes An AttributeList containing name/values pair
     * @return An AttributeList containing name/values pair that were set
     */
    public AttributeList setAttributes(AttributeList attributes) {
        return dynamicMBeanForwarder.setAttributes(attributes);
    }

    /**
     * Invokes a method on an MBean
     * 
     * @param actionName The name of iht method to invoke
     * @param params The parameters passed to the method
     * @param signature A String Array containing the classes names of the
     *   parameters
     *
     * @return The object returned by the method, if any.
     *
     * @exception MBeanException
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown by the method
     * @exception ReflectionException
     *   Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to
     *   invoke the method.
     */
    public Object invoke(String actionName, Object[] params,
        String[] signature)
        throws MBeanException, ReflectionException {
            
        return dynamicMBeanForwarder.invoke(actionName, params, signature);
    }
    
    /**
     * Returns the MBeanInfo of this class loader.
     *
     * @return the MBeanInfo
     */
    public MBeanInfo getMBeanInfo() {
        return dynamicMBeanForwarder.getMBeanInfo();
    }
    
}
