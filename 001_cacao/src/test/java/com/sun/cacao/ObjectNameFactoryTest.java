package com.sun.cacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.common.instrum.InstrumDefaultForwarderMBean;
import com.sun.cacao.logging.LoggingManagerMBean;
import com.sun.cacao.logging.impl.LoggingModule;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ObjectNameFactoryTest {

    private final ObjectNameFactory factory = new ObjectNameFactory("com.sun.cacao");

    @Test
    void namesByInterfaceAndQuotedInstance() throws Exception {
        assertEquals(new ObjectName("com.sun.cacao:type=com.sun.cacao.CacaoMBean"),
            factory.getObjectName(CacaoMBean.class, null));
        ObjectName name = factory.getObjectName(ModuleManagerMBean.class, "a,b=c");
        assertEquals("\"a,b=c\"", name.getKeyProperty("instance"));
        assertEquals("a,b=c", factory.getInstanceName(name));
        assertTrue(factory.getObjectNamePattern(ModuleManagerMBean.class).apply(name));
        assertNull(factory.getInstanceName(factory.getObjectName(CacaoMBean.class, null)));
    }

    @Test
    void typeFieldWinsOverInterfaceName() throws Exception {
        assertEquals(new ObjectName("com.sun.cacao:type=javax.management.remote."
                + "JMXConnectorServerMBean,instance=\"jmxmp\""),
            factory.getObjectName(InstrumDefaultForwarderMBean.class, "jmxmp"));
    }

    @Test
    void classDomainDropsImpl() {
        assertEquals(new ObjectNameFactory("com.sun.cacao.logging")
                .getObjectName(LoggingManagerMBean.class, null),
            new ObjectNameFactory(LoggingModule.class)
                .getObjectName(LoggingManagerMBean.class, null));
    }
}
