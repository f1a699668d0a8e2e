package com.sun.cacao.container.impl;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a DeploymentDescriptor from a module descriptor. The module DTD comes
 * from the class path, and every validation error ends the parse.
 */
public class DeploymentDescriptorHandler extends DefaultHandler {

    /**
     * System identifier of the module DTD.
     */
    public static final String MODULE_DTD_URI = "urn:sun:n1:cacao:module:dtd:1_1";

    private static final String MODULE_DTD_RESOURCE = "com/sun/cacao/module_xml.dtd";

    private static Logger logger = Logger.getLogger("com.sun.cacao.container");

    private final DeploymentDescriptor descriptor = new DeploymentDescriptor();

    private StringBuffer text = new StringBuffer();

    /**
     * The list the path elements being read go to: class path or library path.
     */
    private List paths;

    /**
     * @param versionNames comma separated version names; not used by this handler, whose
     * descriptors name their class path entries directly
     */
    public DeploymentDescriptorHandler(String versionNames) {
    }

    /**
     * @return the descriptor read
     */
    public DeploymentDescriptor getDeploymentDescriptor() {
        return descriptor;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        if (!MODULE_DTD_URI.equalsIgnoreCase(systemId)) {
            return null;
        }
        InputStream dtd = getClass().getClassLoader().getResourceAsStream(MODULE_DTD_RESOURCE);
        if (dtd == null) {
            throw new SAXException("Module DTD not found in local classloader");
        }
        return new InputSource(dtd);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        text.setLength(0);
        if (qName.equals("module")) {
            descriptor.setName(atts.getValue("name"));
            descriptor.setVersion(atts.getValue("version"));
            descriptor.setIgnoredAtStartup(
                Boolean.valueOf(atts.getValue("ignored-at-startup")).booleanValue());
        } else if (qName.equals("classpath")) {
            paths = descriptor.getClassPath();
        } else if (qName.equals("librarypath")) {
            paths = descriptor.getLibraryPath();
        } else if (qName.equals("dependency")) {
            descriptor.getDependencies().add(new Dependency(atts.getValue("name")));
        } else if (qName.equals("parameter")) {
            descriptor.getParameters().put(atts.getValue("param-name"),
                atts.getValue("param-value"));
        }
    }

    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (qName.equals("module-class")) {
            descriptor.setModuleClass(value);
        } else if (qName.equals("path-element")) {
            paths.add(value);
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void warning(SAXParseException e) {
        logger.log(Level.INFO, e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException {
        logger.log(Level.WARNING, e.getMessage());
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        logger.log(Level.WARNING, e.getMessage());
        throw e;
    }
}
