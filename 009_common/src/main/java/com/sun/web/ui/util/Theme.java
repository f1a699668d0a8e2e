package com.sun.web.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized messages of the UI theme for one locale.
 */
public class Theme {
    private final ResourceBundle messages;

    Theme(ResourceBundle messages) {
        this.messages = messages;
    }

    /**
     * Returns the message for key, or the key itself when the theme has none.
     */
    public String getMessage(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
