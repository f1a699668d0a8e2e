/*
 * A test MBean instance manager whose set of ids decides which Things exist. queryNames turns the
 * matching ids into names, and getMBean builds a fresh Thing from a name's id key. createMBean and
 * deleteMBean add and remove ids, refusing a duplicate or an unknown id.
 */
package com.sun.cacao.agent.mbm;

import com.sun.cacao.agent.VirtualMBean;
import com.sun.cacao.agent.VirtualMBeanSupport;

import java.util.Set;
import java.util.TreeSet;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.StandardMBean;

/** Serves one Thing "things:type=Thing,id=N" per id, ids 1 to 3 at first. */
public class Things extends NotificationBroadcasterSupport implements MBeanInstanceManager {

    public interface ThingMBean {
        int getSquare();
    }

    public static class Thing extends StandardMBean implements ThingMBean, VirtualMBean {
        private final int id;

        Thing(int id) throws Exception {
            super(ThingMBean.class);
            this.id = id;
        }

        public int getSquare() {
            // The Square attribute: id 3 gives 9, and id 4 gives 16.
            return id * id;
        }

        public void virtualMBeanActivate(ObjectName n, VirtualMBeanSupport s) {
        }
    }

    /**
     * Guarded by this object's lock in every method that reads or changes it.
     */
    private final Set ids = new TreeSet(Set.of(1, 2, 3));

    public static ObjectName thing(String keys) {
        try {
            return new ObjectName("things:type=Thing," + keys);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ObjectName getObjectNamePattern() {
        return thing("*");
    }

    public MBeanInfo getMBeanInfo() {
        try {
            // Every Thing has the same management interface, so a Thing with id 0 stands in for
            // all of them.
            return new Thing(0).getMBeanInfo();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ClassLoader getClassLoader(ObjectName name) {
        return getClass().getClassLoader();
    }

    public synchronized Set queryNames(ObjectName pattern, QueryExp query) {
        Set names = new TreeSet();
        for (Object id : ids) {
            // A null pattern matches every id; otherwise the pattern decides, so thing("*") lists
            // them all.
            if (pattern == null || pattern.apply(thing("id=" + id))) {
                names.add(thing("id=" + id));
            }
        }
        return names;
    }

    public DynamicMBean getMBean(ObjectName name) throws InstanceNotFoundException {
        try {
            // Built from the name's id key alone, without looking at ids; a missing or non-numeric
            // id becomes InstanceNotFoundException.
            return new Thing(Integer.parseInt(name.getKeyProperty("id")));
        } catch (Exception e) {
            throw new InstanceNotFoundException(name.toString());
        }
    }

    public synchronized DynamicMBean createMBean(ObjectName name, Class[] t, Object[] v)
        throws InstanceAlreadyExistsException {
        // Set.add returns false for an id already present, which is the duplicate case; a missing
        // id key fails in Integer.valueOf before this.
        if (!ids.add(Integer.valueOf(name.getKeyProperty("id")))) {
            throw new InstanceAlreadyExistsException(name.toString());
        }
        try {
            return getMBean(name);
        } catch (InstanceNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void deleteMBean(ObjectName name) throws InstanceNotFoundException {
        // Removing an id that is not present returns false, which is reported as an unknown
        // instance.
        if (!ids.remove(Integer.valueOf(name.getKeyProperty("id")))) {
            throw new InstanceNotFoundException(name.toString());
        }
    }

    public void unlock() {
    }

    public void lock() {
    }
}
