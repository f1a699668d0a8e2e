package com.sun.web.util;

/**
 * Supplies the value of a template key to a TemplateRewriter.
 */
public interface TemplateCallback {

    /**
     * Get a string associated with the supplied key value.
     * @param key A key value used to retrieve a string value.
     * @return the value, or null to leave the key's token in place.
     */
    public String substitute(String key);
}
