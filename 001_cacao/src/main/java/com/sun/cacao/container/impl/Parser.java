package com.sun.cacao.container.impl;

import com.sun.cacao.DeploymentDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * Parser classe to read the xml deploymnemnt descriptor. When it reads
 * the file it creates a Module object attached to the current Deployment
 * Descriptor object. At the end it just returns the created Deployment
 * Descriptor.
 *
 *
 */
public class Parser {

    private static Logger logger = Logger.getLogger(
	"com.sun.cacao.container");

    /**
     * SAX parser factory
     */
    private SAXParserFactory factory;

    /**
     * A comma separated list of version names to lookup in vendor/version,
     * e.g "v62, vJDMK" would first lookup moduleName/vendor/v62, then
     * lookup moduleName/vendor/vJDMK
     */
    private String versionNames = null;

    /**
     * The parser cannot check the XML schema with JAVA ME because the XML parser
     * doesn't support that XML feature.
     * @throws javax.xml.parsers.FactoryConfigurationError
     */
    public Parser() throws FactoryConfigurationError{
        factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        // The Java ME SAX parser cannot validate, so descriptors there are parsed without
        // validation. Elsewhere a validating parser is requested.
        if (ContainerPrivate.isVMJavaME()){
            logger.finer("no XML validation with JAVA ME Sax Parser");
            factory.setValidating(false);
        }else {
            factory.setValidating(true);
        }
    }

    /**
     * Constructor
     * @param String versNames Version names comma separated list 
     */
    public Parser(String versNames) throws FactoryConfigurationError {
	// this() runs first so the factory is configured. With the no-arg constructor, versionNames
	// stays null and the handler receives null.
	this();
	versionNames = versNames;
    }

    /**
     * Create a deployment Descriptor from an input stream
     * @param InputStream stream
     */

    public DeploymentDescriptor getDeploymentDescriptor(InputStream is)
        throws  IllegalArgumentException, SAXException, IOException {

        logger.finer("Create a deployment descriptor from input stream.");

        // Get the SAXParser
        SAXParser parser = null;
        try {
            // ParserConfigurationException is wrapped in a SAXException with the cause kept, so
            // callers only handle SAX and IO exceptions.
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            SAXException se = new SAXException("ParserConfigurationException: "
                + e.getMessage());
            se.initCause(e);
            throw se;
        }

        // create the handler for XML parsing.
	DeploymentDescriptorHandler ddh =
	    new DeploymentDescriptorHandler(versionNames);
        InputSource input = new InputSource(is);
        // a dummy system id is given when feeding the parser from a stream
        input.setSystemId("");
        parser.parse(input, ddh);

        // The returned descriptor comes from getCopy rather than being the handler's own instance.
        // Dropping the handler reference afterwards lets its parse state be released.
        DeploymentDescriptor descriptor = ddh.getDeploymentDescriptor().getCopy();
        ddh = null;
        return descriptor;
    }

    /**
     * Create a deployment descriptor from a system file.
     * @param String xmlFile
     */
    public DeploymentDescriptor getDeploymentDescriptor(String xmlFile)
        throws IllegalArgumentException, SAXException, IOException {

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Create a deployment descriptor from the xml file "
                             + xmlFile);
            }
            // A missing or unreadable file raises FileNotFoundException, an IOException, before
            // any parsing starts.
            InputStream is = new FileInputStream(xmlFile);
            try {
                return this.getDeploymentDescriptor(is);
            } finally {
                is.close();
            }
        }
}
