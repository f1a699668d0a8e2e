package com.sun.cacao.impl;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.cacao.ModuleClassLoaderMBean;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.container.Container;
import com.sun.cacao.element.ElementSupport;
import com.sun.cacao.element.OperationalStateEnum;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

/**
 * Manager of one deployed module. Unlocking it builds the module's class loader, creates the
 * module from its descriptor and unlocks the module; locking it locks the module and drops both.
 */
public class ModuleManager extends ElementSupport implements ModuleManagerMBean {

    /**
     * Class loaders of the started modules, by module name, for the modules depending on them.
     */
    private static final Map classLoaders = Collections.synchronizedMap(new HashMap());

    private final DeploymentDescriptor descriptor;

    private ModuleClassLoader classLoader;

    private Module module;

    public ModuleManager(DeploymentDescriptor descriptor, ObjectName name) {
        super(name);
        this.descriptor = descriptor;
    }

    protected void start() throws RuntimeException {
        MBeanServer mbs = Container.getMbs();
        classLoader = createClassLoader();
        try {
            mbs.registerMBean(classLoader, getClassLoaderName());
            Module created = (Module) classLoader.loadClass(descriptor.getModuleClass())
                .getConstructor(new Class[] {DeploymentDescriptor.class})
                .newInstance(new Object[] {descriptor});
            mbs.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, created,
                created.getFilter(), null);
            module = created;
            classLoaders.put(descriptor.getName(), classLoader);
            module.unlock();
        } catch (Exception e) {
            // The element support then disables this manager, which runs stop().
            throw new RuntimeException(descriptor.getName() + " cannot be started: " + e, e);
        }
    }

    protected void stop() throws RuntimeException {
        MBeanServer mbs = Container.getMbs();
        try {
            classLoaders.remove(descriptor.getName());
            try {
                if (module != null) {
                    try {
                        module.lock();
                    } finally {
                        mbs.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, module);
                    }
                }
            } finally {
                if (mbs.isRegistered(getClassLoaderName())) {
                    mbs.unregisterMBean(getClassLoaderName());
                }
                if (classLoader != null) {
                    classLoader.close();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(descriptor.getName() + " cannot be stopped: " + e, e);
        } finally {
            module = null;
            classLoader = null;
        }
    }

    /**
     * @return the operational state of the module while it exists, else the manager's own
     */
    public OperationalStateEnum getOperationalState() {
        Module current = module;
        return current != null ? current.getOperationalState() : super.getOperationalState();
    }

    /**
     * @return the availability status of the module while it exists, else the manager's own
     */
    public Set getAvailabilityStatusSet() {
        Module current = module;
        return current != null ? current.getAvailabilityStatusSet()
            : super.getAvailabilityStatusSet();
    }

    private ObjectName getClassLoaderName() {
        return Container.getCacaoObjectNameFactory().getObjectName(
            ModuleClassLoaderMBean.class, descriptor.getName());
    }

    /**
     * Builds a loader over the descriptor's class path, searching the loaders of the started
     * modules it depends on after its own path, with the descriptor's library path.
     */
    private ModuleClassLoader createClassLoader() {
        File dir = descriptor.getCanonicalPath() == null ? null
            : new File(descriptor.getCanonicalPath()).getAbsoluteFile().getParentFile();
        List urls = new ArrayList();
        Iterator iter = descriptor.getClassPath().iterator();
        while (iter.hasNext()) {
            try {
                urls.add(resolve(dir, (String) iter.next()).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        ModuleClassLoader loader = new ModuleClassLoader(
            (URL[]) urls.toArray(new URL[urls.size()]), getClass().getClassLoader(),
            descriptor.getName());
        List dependencies = new ArrayList();
        iter = descriptor.getDependencies().iterator();
        while (iter.hasNext()) {
            Object dependency = classLoaders.get(
                ((Dependency) iter.next()).getModuleName());
            if (dependency != null) {
                dependencies.add(new WeakReference(dependency));
            }
        }
        loader.setDependencyClassLoader(dependencies);
        List libraries = new ArrayList();
        iter = descriptor.getLibraryPath().iterator();
        while (iter.hasNext()) {
            libraries.add(resolve(dir, (String) iter.next()).getPath());
        }
        loader.setLibraryPaths(libraries);
        return loader;
    }

    private static File resolve(File dir, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(dir, path);
    }
}
