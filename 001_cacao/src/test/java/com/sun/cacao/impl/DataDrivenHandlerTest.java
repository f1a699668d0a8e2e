/*
 * Feeds mbeans documents through a validating SAX parser into DataDrivenHandler and checks the
 * list of DataDrivenInfo it collects, one per mbean element, in document order.
 */
package com.sun.cacao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class DataDrivenHandlerTest {

    /**
     * Wraps the given mbean elements in the XML declaration, the datadriven DOCTYPE and the root
     * element; validation is on, so the DTD is checked.
     */
    private static List parse(String mbeans) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        DataDrivenHandler handler = new DataDrivenHandler();
        factory.newSAXParser().parse(new ByteArrayInputStream((
            "<?xml version=\"1.0\"?><!DOCTYPE mbeans SYSTEM "
            + "\"urn:sun:n1:cacao:datadriven:dtd:1_1\"><mbeans>" + mbeans
            + "</mbeans>").getBytes("UTF-8")), handler);
        // Read only after parse has returned, when the handler has seen every element.
        return handler.getMBeans();
    }

    @Test
    void readsEachMBeanWithItsParameters() throws Exception {
        // The first mbean has every attribute and two parameters, one without param-value; the
        // second has only type and class.
        List infos = parse(
            "<mbean type=\"Disk\" instance=\"d0\" class=\"a.Disk\""
            + " description=\"first disk\"><parameters>"
            + "<parameter param-name=\"size\" param-value=\"10\"/>"
            + "<parameter param-name=\"ro\"/></parameters></mbean>"
            + "<mbean type=\"Fan\" class=\"a.Fan\"/>");
        assertEquals(2, infos.size());
        DataDrivenInfo disk = (DataDrivenInfo) infos.get(0);
        assertEquals("Disk", disk.getType());
        assertEquals("d0", disk.getInstance());
        assertEquals("a.Disk", disk.getClassName());
        assertEquals("first disk", disk.getDescription());
        assertEquals("10", disk.getParameters().getProperty("size"));
        // A parameter without param-value reads as an empty string.
        assertEquals("", disk.getParameters().getProperty("ro"));
        DataDrivenInfo fan = (DataDrivenInfo) infos.get(1);
        assertEquals("a.Fan", fan.getClassName());
        // An mbean without a parameters element has null properties, not an empty set.
        assertNull(fan.getParameters());
    }

    @Test
    void reportsADescriptorBreakingTheDtd() {
        // An mbean that has only a type breaks the DTD and surfaces as SAXParseException.
        assertThrows(SAXParseException.class,
                     () -> parse("<mbean type=\"Disk\"/>"));
    }
}
