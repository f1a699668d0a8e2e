package com.sun.patchpro.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The tool's message catalog. A key without an entry in the bundle
 * com.sun.patchpro.util.Messages for the locale gives the caller's default text; arguments fill
 * the text's {0}, {1}... as MessageFormat does.
 */
public class LocalizedMessages {
    private ResourceBundle bundle = null;

    public LocalizedMessages(Locale locale) {
        try {
            bundle = ResourceBundle.getBundle("com.sun.patchpro.util.Messages", locale);
        } catch (MissingResourceException e) {
            // No catalog: every message is its default text.
        }
    }

    public String getMessage(String key, String defaultText) {
        if (bundle != null && key != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // fall through to the default
            }
        }
        return defaultText;
    }

    public String getMessage(String key, Object[] args, String defaultText) {
        return MessageFormat.format(getMessage(key, defaultText), args);
    }
}
