package com.sun.web.console.config.sjsas;

import com.sun.web.util.TemplateCallback;

import java.util.Properties;

/**
 * Class to return the string for a specified key. This is used in
 * template processing to apply property values.
 */
public class
TemplateCallbackImpl
    implements  TemplateCallback
{
    Properties env  = null;

    /**
     * Create a new instance of the callback class.
     * @param env The property set.
     */
    public
    TemplateCallbackImpl(
        Properties env)
    {
        // With a null env the field stays null, so substitute returns null for every key.
        if ( env != null )
            this.env = env;
    }

    /**
     * Get a string associated with the supplied key value.
     * @param key A key value used to retrieve a string value.
     * @return string literal for the key value.
     */
    public String
    substitute(
        String  key)
    {
        // Returns null for a missing key or a null env. Otherwise the value is returned with
        // surrounding whitespace trimmed.
        String value = null;

        if ( env != null ) {
            value = env.getProperty(key);
            // remove any extra whitespace
            if ( value != null ) {
                value = value.trim();
            }
        }
        return(value);
    }
}
