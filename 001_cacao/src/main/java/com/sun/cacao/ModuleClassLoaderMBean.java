package com.sun.cacao;

/**
 * Management interface of the class loader of a module.
 */
public interface ModuleClassLoaderMBean {

    /**
     * @return the name of the module the class loader belongs to
     */
    String getName();
}
