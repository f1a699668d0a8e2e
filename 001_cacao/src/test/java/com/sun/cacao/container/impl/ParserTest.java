/*
 * Checks Parser, which turns module descriptor bytes into a DeploymentDescriptor: one full
 * descriptor is read field by field, and one with only a module name is refused with SAXException.
 */
package com.sun.cacao.container.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class ParserTest {

    /**
     * XML declaration plus the DOCTYPE naming the module DTD, put in front of each test document.
     */
    private static final String HEAD = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE module SYSTEM \"urn:sun:n1:cacao:module:dtd:1_1\">\n";

    private static DeploymentDescriptor parse(String xml) throws Exception {
        // getBytes uses the platform charset, which the ASCII test documents do not depend on.
        return new Parser().getDeploymentDescriptor(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    void readsDescriptor() throws Exception {
        // Each element maps to one accessor: dependencies to a list of Dependency, parameters to a
        // name-to-value map, and classpath to a list of path strings.
        DeploymentDescriptor dd = parse(HEAD + "<module name=\"com.sun.cacao.x\" version=\"1.2\">"
            + "<module-class>x.XModule</module-class>"
            + "<dependencies><dependency name=\"com.sun.cacao.logging\"/></dependencies>"
            + "<parameters><parameter param-name=\"p\" param-value=\"v\"/></parameters>"
            + "<classpath><path-element>lib/x.jar</path-element></classpath></module>");
        assertEquals("com.sun.cacao.x", dd.getName());
        assertEquals("x.XModule", dd.getModuleClass());
        assertEquals("com.sun.cacao.logging",
            ((Dependency) dd.getDependencies().get(0)).getModuleName());
        assertEquals("v", dd.getParameters().get("p"));
        assertEquals("lib/x.jar", dd.getClassPath().get(0));
    }

    @Test
    void refusesInvalidDescriptor() {
        // A module element with only a name fails parsing.
        assertThrows(SAXException.class,
            () -> parse(HEAD + "<module name=\"com.sun.cacao.x\"></module>"));
    }
}
