/*
 * Checks access control on a bare JDMK MBean server with a dispatch interceptor. A subject holding
 * an unknown UserPrincipal may read an attribute but not write it. A subject holding only a
 * JMXPrincipal named root is refused even reads, and one holding a UserPrincipal named root may
 * write.
 */
package com.sun.cacao.agent.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.cacao.agent.DispatchInterceptor;
import com.sun.cacao.agent.auth.impl.AccessControl;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.JdmkMBeanServerBuilder;

import java.security.PrivilegedExceptionAction;

import javax.management.Attribute;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class AuthTest {

    /**
     * Standard MBean interface that gives the test MBean one readable and writable attribute,
     * Level.
     */
    public interface LevelMBean {
        String getLevel();
        void setLevel(String level);
    }

    public static class Level implements LevelMBean {
        private String level = "INFO";
        public String getLevel() {
            return level;
        }
        public void setLevel(String level) {
            this.level = level;
        }
    }

    @Test
    void usersReadButOnlyRootWrites() throws Exception {
        // Built directly rather than through the container, so only the interceptor installed next
        // and the AccessControl made below stand between these calls and the MBean.
        JdmkMBeanServer mbs = (JdmkMBeanServer) new JdmkMBeanServerBuilder()
            .newMBeanServer("D", null, new MBeanServerDelegate());
        DispatchInterceptor.install(mbs);
        ObjectName name = new ObjectName("test:type=Level");
        mbs.registerMBean(new StandardMBean(new Level(), LevelMBean.class),
                          name);
        // The assertions below expect every call run under a Subject to be checked once this
        // AccessControl exists.
        new AccessControl();
        Attribute fine = new Attribute("Level", "FINE");

        Subject nobody = new Subject();
        nobody.getPrincipals().add(new UserPrincipal("no-such-user-x"));
        assertEquals("INFO", Subject.doAs(nobody,
            (PrivilegedExceptionAction) () -> mbs.getAttribute(name, "Level")));
        assertThrows(SecurityException.class, () -> Subject.doAs(nobody,
            (PrivilegedExceptionAction) () -> {
                mbs.setAttribute(name, fine);
                return null;
            }));

        Subject other = new Subject();
        other.getPrincipals().add(new JMXPrincipal("root"));
        // The principal's type counts, not only its name: a JMXPrincipal named root gets no read
        // access.
        assertThrows(SecurityException.class, () -> Subject.doAs(other,
            (PrivilegedExceptionAction) () -> mbs.getAttribute(name, "Level")));

        Subject root = new Subject();
        root.getPrincipals().add(new UserPrincipal("root"));
        Subject.doAs(root, (PrivilegedExceptionAction) () -> {
            mbs.setAttribute(name, fine);
            return null;
        });
        // Read outside any doAs, to see the value that root wrote.
        assertEquals("FINE", mbs.getAttribute(name, "Level"));
    }
}
