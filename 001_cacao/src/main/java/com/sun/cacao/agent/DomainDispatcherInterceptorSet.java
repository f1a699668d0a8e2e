package com.sun.cacao.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * A DomainDispatcher handing each call to the first of its virtual MBean
 * interceptors one of whose managed object name patterns matches the
 * MBean named in the call.
 */
public class DomainDispatcherInterceptorSet implements DomainDispatcher {

    private final String domain;

    private final List interceptors = new CopyOnWriteArrayList();

    public DomainDispatcherInterceptorSet(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Add an interceptor; adding one already present does nothing.
     */
    public void addInterceptor(VirtualMBeanSupport interceptor) {
        ((CopyOnWriteArrayList) interceptors).addIfAbsent(interceptor);
    }

    public void removeInterceptor(VirtualMBeanSupport interceptor) {
        interceptors.remove(interceptor);
    }

    /**
     * @return the interceptors, in the order they were added
     */
    public List getInterceptors() {
        return interceptors;
    }

    /**
     * @return the interceptor managing <code>name</code>, or null
     */
    public VirtualMBeanSupport getInterceptor(ObjectName name) {
        for (Object o : interceptors) {
            VirtualMBeanSupport v = (VirtualMBeanSupport) o;
            ObjectName[] patterns = v.getManagedObjectNamePatterns();
            for (int i = 0; i < patterns.length; i++) {
                if (patterns[i].apply(name)) {
                    return v;
                }
            }
        }
        return null;
    }
}
