package com.sun.cacao.impl;

import com.sun.cacao.agent.JmxClient;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a list of DataDrivenInfo, one per "mbean" element. Read the list with
 * getMBeans after parsing.
 */
public class DataDrivenHandler extends DefaultHandler {
    
    private final static String MBEANS_ELEMENT        = "mbeans";
    private final static String MBEAN_ELEMENT        = "mbean";
    private final static String PARAMETERS_ELEMENT    = "parameters";
    private final static String PARAMETER_ELEMENT     = "parameter";
    
    private final static String TYPE_ATTRIBUTE        = "type";
    private final static String CLASS_ATTRIBUTE     = "class";
    
    private final static String NAME_ATTRIBUTE    = "instance";
    private final static String DESC_ATTRIBUTE    = "description";
    
    private final static String PARAMETER_NAME_ATTRIBUTE
        = "param-name";
    private final static String PARAMETER_VALUE_ATTRIBUTE
        = "param-value";
    
    /**
     * URI where to get our DTD
     */
    private final static String MODULE_DTD_URI       =
        "urn:sun:n1:cacao:datadriven:dtd:1_1";
    
    private static Logger logger =
        Logger.getLogger("com.sun.cacao");
    private String text = "";
    
    private List mbeans = null;
    private DataDrivenInfo mbean = null;
    private Properties parameters = null;
    
    /**
     * This is null until an "mbeans" element has been seen. A second "mbeans" element replaces the
     * list.
     */
    public List getMBeans() {
        return mbeans;
    }
    
    /**
     * @param publicId the public ID (discarded)
     * @param systemId the system ID that is the URN for our DTD
     * @return an InputSource created from the DTD stored in the
     * resources if the system ID was our DTD URN
     * @throws SAXException if the DTD isn't found in resources
     */
    public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException {

        String useJ2ME =
            JmxClient.getStringParameter(null, "use.j2me");

        // Boolean.valueOf is true only for "true" in any case; a null parameter counts as false.
        // Returning null lets the parser resolve the entity itself, so the local DTD is not
        // supplied.
        if (Boolean.valueOf(useJ2ME)) {
                if (logger.isLoggable(Level.FINER)) 
                        logger.finer("no XML validation with J2ME SAX parser");
                return null;
        }
        
        // The system ID is lower-cased before comparing, so the URN matches in any case. Any other
        // ID returns null and is left to the parser.
        if (systemId.toLowerCase().equals(MODULE_DTD_URI)) {
            InputStream dtd =
                getClass().getClassLoader().getResourceAsStream(
                "com/sun/cacao/module_xml.dtd");
            if (dtd != null) {
                return new InputSource(dtd);
            } else {
                throw new SAXException(
                    "Module DTD not found in local classloader");
            }
        } else {
            return null;
        }
    }
    
    /**
     * initialize a new DataDrivenInfo when a new "mbean" element
     * is found, or adds a new parameter to it when a new "parameter"
     * element is found.
     * @param uri namespace URI (not used)
     * @param localName the local name (not used)
     * @param qName the qualified element name
     * @param atts the attibutes in the element
     */
    public void startElement(String uri, String localName, String qName,
        Attributes atts) {
        // Text is reset at every start tag, so characters collects only what follows the latest
        // opening element.
        text = "";
        if (qName.equals(MBEANS_ELEMENT)) {
            mbeans = new LinkedList();
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // Instantiate a new DataDrivenInfo
            mbean = new DataDrivenInfo();
            // Set the type value
            mbean.setType(atts.getValue(TYPE_ATTRIBUTE));
            
            // Set the instance value
            mbean.setInstance(atts.getValue(NAME_ATTRIBUTE));
           
            // Set the className
            mbean.setClassName(atts.getValue(CLASS_ATTRIBUTE));
            
            // Set the description
            mbean.setDescription(atts.getValue(DESC_ATTRIBUTE));
        
        } else if (qName.equals(PARAMETERS_ELEMENT)) {
            // Instantiate a new parameters
            parameters = new Properties();
        
        } else if (qName.equals(PARAMETER_ELEMENT)) {
            String parameterName = atts.getValue(PARAMETER_NAME_ATTRIBUTE);
            // A missing or empty name aborts the parse with IllegalArgumentException rather than a
            // SAXException.
            if ( (parameterName == null) || (parameterName.equals("")) ) {
                throw new IllegalArgumentException(
                    "Missing a parameter name in parameter section");
            }
            String parameterValue = atts.getValue(PARAMETER_VALUE_ATTRIBUTE);
            // A missing value is stored as "", since Properties, being a Hashtable, rejects null
            // values.
            if (parameterValue == null) parameterValue = "";
            // Add to the parameters
            parameters.setProperty(parameterName, parameterValue);
        }
    }
    
    /**
     * called when a closing tag is found: attaches the parameters to the
     * current mbean, or adds the mbean to the list
     *
     * @param uri namespace URI (not used)
     * @param localName local name (not used)
     * @param qName qualified name
     */
     public void endElement(String uri, String localName, String qName) {
        if (qName.equals(PARAMETERS_ELEMENT)) {
            // Attaches the Properties object itself to the current mbean. This relies on
            // "parameters" being nested inside an "mbean".
            mbean.setParameters(parameters);      
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // An mbean enters the list only at its closing tag. This needs an enclosing "mbeans"
            // element to have created the list.
            mbeans.add(mbean);
        }
    }
     
     /**
      * called whenever character data is parsed: appends the trimmed
      * text to the buffer
      *
      * @param ch character array
      * @param start where to start
      * @param length buffer length*
      */
     public void characters(char[] ch, int start, int length) {
        String str = new String(ch, start, length);
        // Text may arrive in several chunks, and each is trimmed before joining. For example, "a "
        // followed by " b" becomes "ab".
        text += str.trim();
    }

    /*
     * methods below log and propagate the encountered exception upwards.
     */
    public void warning(SAXParseException e) throws SAXException {
        if (logger.isLoggable(Level.INFO)) logger.info(e.getMessage());
        throw e;
    }

    public void error(SAXParseException e) throws SAXException {
        if (logger.isLoggable(Level.WARNING)) logger.warning(e.getMessage());
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        if (logger.isLoggable(Level.WARNING)) logger.warning(e.getMessage());
        throw e;
    }
}
