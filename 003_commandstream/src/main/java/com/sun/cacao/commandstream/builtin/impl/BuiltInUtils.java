package com.sun.cacao.commandstream.builtin.impl;

import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Helper methods used by the built-in commands.
 */
public class BuiltInUtils {

    /**
     * Marker for keywords such as "#null".
     */
    public static final String KEYWORD_MARKER = "#";

    /**
     * Static value "#null".
     */
    public static final String NULL_VALUE = KEYWORD_MARKER + "null";

    /**
     * Set of supported basic types.
     */
    private static Set supportedTypeSet = new HashSet();

    static {
        // Add supported basic types that have a constructor taking a String
        // Boolean native type
        supportedTypeSet.add(Boolean.TYPE.getName());
        // Boolean object type
        supportedTypeSet.add(Boolean.class.getName());
        // Byte native type
        supportedTypeSet.add(Byte.TYPE.getName());
        // Byte object type
        supportedTypeSet.add(Byte.class.getName());
        // Character native type
        supportedTypeSet.add(Character.TYPE.getName());
        // Character object type
        supportedTypeSet.add(Character.class.getName());
        // Double native type
        supportedTypeSet.add(Double.TYPE.getName());
        // Double object type
        supportedTypeSet.add(Double.class.getName());
        // Float native type
        supportedTypeSet.add(Float.TYPE.getName());
        // Float object type
        supportedTypeSet.add(Float.class.getName());
        // Integer native type
        supportedTypeSet.add(Integer.TYPE.getName());
        // Integer object type
        supportedTypeSet.add(Integer.class.getName());
        // Long native type
        supportedTypeSet.add(Long.TYPE.getName());
        // Long object type
        supportedTypeSet.add(Long.class.getName());
        // Short native type
        supportedTypeSet.add(Short.TYPE.getName());
        // Short object type
        supportedTypeSet.add(Short.class.getName());
        // String type
        supportedTypeSet.add(String.class.getName());
        // BigInteger type
        supportedTypeSet.add(BigInteger.class.getName());
        // ObjectName type
        supportedTypeSet.add(ObjectName.class.getName());
    }


    /**
     * Split a string into arguments and surely remove quotes if needed.
     *
     * @param str the string to split.
     *
     * @return a <code>String[]</code> value.
     *
     * @exception Exception The specified string is an invalid argument list.
     */
    public static String[] split(String str)
        throws Exception {

        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str));

        tokenizer.resetSyntax();
        // Note: 32 means the space character.
        //       255 is the last character of Latin-1 (those above are word characters anyway)
        // This set defines the characters representing the words
        tokenizer.wordChars(33, 255);
        // This set defines the characters to ignore
        tokenizer.whitespaceChars(0, 32);
        // This set defines the string quoting characters
        tokenizer.quoteChar('"');
        // End of line is treated as whitespace
        tokenizer.eolIsSignificant(false);
        // Slash star combination is not a comment
        tokenizer.slashStarComments(false);
        // Slash slash combination is not a comment
        tokenizer.slashSlashComments(false);

        boolean parseCommand = true;
        List argvList = new ArrayList();

        while (parseCommand) {
            int token = tokenizer.nextToken();

            switch(token) {
                case StreamTokenizer.TT_EOF:
                    parseCommand = false;
                    break;

                default:
                    argvList.add(BuiltInUtils.unescape(tokenizer.sval));
                    break;
            }
        }

        return (String[])argvList.toArray(new String[] {});
    }

    /**
     * Convert an object to a String. The object is escaped to ensure the
     * correct parsing of special values.
     *
     * @param o an <code>Object</code> value.
     *
     * @return a <code>String</code> value.
     */
    public static String object2string(Object o) {
        return escape((o == null) ? null : o.toString());
    }

    /**
     * Convert a String to an object. The Java class name of the object is
     * used to convert the String into an object.
     *
     * @param str the String to convert.
     * @param className the Java class name of the object.
     *
     * @return an <code>Object</code> value.
     *
     * @exception Exception The Java class is not supported.
     */
    public static Object string2object(
            String str,
            String className,
            ClassLoader cl)
        throws Exception {

        if (str == null) {
            return null;
        }

        // The Date class is not supported
        if (className.equals(Date.class.getName())) {
            throw new Exception(CommandStreamUtils.getMessage("type.unsupported", className));
        }

        // Boolean type
        if ( className.equals(Boolean.TYPE.getName()) ||
                className.equals(Boolean.class.getName())) {

            return Boolean.valueOf(str);
        // Byte type
        } else if ( className.equals(Byte.TYPE.getName()) ||
                className.equals(Byte.class.getName())) {

            return Byte.valueOf(str);
        }  else if ( className.equals(Character.TYPE.getName()) ||
                className.equals(Character.class.getName())) {

            // Special case of character
            if (str.length() != 1) {
                throw new Exception(CommandStreamUtils.getMessage("character.invalid", str));
            }

            return new Character(str.charAt(0));
        // Double type
        } else if ( className.equals(Double.TYPE.getName()) ||
                className.equals(Double.class.getName())) {

            return Double.valueOf(str);
        // Float type
        } else if ( className.equals(Float.TYPE.getName()) ||
                className.equals(Float.class.getName())) {

            return Float.valueOf(str);
        // Integer type
        } else if ( className.equals(Integer.TYPE.getName()) ||
                className.equals(Integer.class.getName())) {

            return Integer.valueOf(str);
        // Long type
        } else if ( className.equals(Long.TYPE.getName()) ||
                className.equals(Long.class.getName())) {

            return Long.valueOf(str);
        // Short type
        } else if ( className.equals(Short.TYPE.getName()) ||
                className.equals(Short.class.getName())) {

            return Short.valueOf(str);
        // String type
        } else if (className.equals(String.class.getName())) {
            return str;
        // BigInteger type
        } else if (className.equals(BigInteger.class.getName())) {
            return new BigInteger(str);
        // ObjectName type
        } else if (className.equals(ObjectName.class.getName())) {
			// Implicitely thrown in case of malformed ObjectName
            return ObjectName.getInstance(str);
        // Other types
        } else {
            if (cl == null) {
                cl = BuiltInUtils.class.getClassLoader();
            }

            Constructor strConstruct = null;

            // Retrieve the String constructor
            try {
                Class theClass = Class.forName(className, true, cl);
                strConstruct = theClass.getConstructor(new Class[] {String.class});
            } catch (Exception e) {
                // Unsupported class
                throw new Exception(CommandStreamUtils.getMessage("type.unsupported", className), e);
            }

            // Create the new instance
            try {
                return strConstruct.newInstance(new Object[] {str});
            } catch (Exception e) {
                String msg = null;

                // Retrieve the reason that is hidden by InvocationTargetException
                if (e.getCause() != null) {
                    msg = e.getCause().getMessage();
                } else {
                    msg = e.getMessage();
                }

                // Failed to create instance
                throw new Exception(CommandStreamUtils.getMessage("wrong.value.for.constructor", str, className, msg), e);
            }
        }
    }

    /**
     * Tell whether the specified type is supported by this command stream.
     *
     * @param type Type to check.
     *
     * @return a <code>boolean</code> value.
     */
    public static boolean isTypeSupported(String type, ClassLoader cl) {
        if (type == null) {
            return false;
        }

        // Check the basic supported objects
        if (supportedTypeSet.contains(type) == true) {
            return true;
        }

        // Check the other objects
        if (cl == null) {
            cl = BuiltInUtils.class.getClassLoader();
        }

        Constructor strConstruct = null;

        // Retrieve the String constructor
        try {
            Class theClass = Class.forName(type, true, cl);
            strConstruct = theClass.getConstructor(new Class[] {String.class});
        } catch (ClassNotFoundException e) {
            // The class does not exist
            return false;
        } catch (NoSuchMethodException e) {
            // The class does not define a constructor taking a String as unique
            // parameter
            return false;
        }

        // Check the modifiers
        return Modifier.isPublic(strConstruct.getModifiers());
    }

    /**
     * Format the specified string to escape all the # in it. When a keyword
     * such as #null is used as a value, this is identified as such. This ensures
     * the correct parsing of such values.
     *
     * @param str the string to format.
     *
     * @return a <code>String</code> value.
     */
    public static String escape(String str) {
        if (str == null) {
            return NULL_VALUE;
        }

        StringBuffer sb = new StringBuffer();
        int previousIndex = 0;
        int strLength = str.length();

        // Escape the keyword marker # by duplicating it
        while(previousIndex < strLength) {
            int markerIndex = str.indexOf(KEYWORD_MARKER, previousIndex);

            // Keyword marker found
            if (markerIndex > -1) {
                // Copy text before keyword marker
                sb.append(str.substring(previousIndex, markerIndex +
                                            (KEYWORD_MARKER.length())));
                // Escape marker
                sb.append(KEYWORD_MARKER);
                // Reset index
                previousIndex = markerIndex + (KEYWORD_MARKER.length());
            // Keyword marker not found => Copy the remaining of the string
            } else {
                sb.append(str.substring(previousIndex, strLength));
                previousIndex = strLength;
            }
        }

        return sb.toString();
    }

    /**
     * Unescape the escapted string that comes from the CLI.
     *
     * @param str the string to unescape.
     *
     * @return a <code>String</code> value.
     */
    public static String unescape(String str) {
        if ((str == null) || str.equals(NULL_VALUE)) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        // This string results from the conversion of an escapted keyword marker.
        String escapedKWMarker = KEYWORD_MARKER + KEYWORD_MARKER;
        int previousIndex = 0;
        int strLength = str.length();

        // Unescape (unduplicate) the keyword marker #
        while(previousIndex < strLength) {
            int escapedMarkerIndex = str.indexOf(escapedKWMarker, previousIndex);

            // Escapted keyword marker found
            if (escapedMarkerIndex > -1) {
                // Copy text before keyword marker
                sb.append(str.substring(previousIndex, escapedMarkerIndex +
                                            (KEYWORD_MARKER.length())));
                // Reset index
                previousIndex = escapedMarkerIndex + (escapedKWMarker.length());
            // Escapted keyword marker not found => Copy the remaining of the string
            } else {
                sb.append(str.substring(previousIndex, strLength));
                previousIndex = strLength;
            }
        }

        return CommandStreamUtils.unescapeJava(sb.toString());
    }
}
