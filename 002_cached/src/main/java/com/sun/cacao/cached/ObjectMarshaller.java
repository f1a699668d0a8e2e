package com.sun.cacao.cached;

/**
 * An object marshaller encodes and decodes object to a string.
 */

public interface ObjectMarshaller  {
    /**
     * Encode given object
     */
    String encode(Object value) throws Exception;

    /**
     * Decode given string
     */
    Object decode(String value) throws Exception;
}
