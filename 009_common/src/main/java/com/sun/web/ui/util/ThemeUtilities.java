package com.sun.web.ui.util;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

/**
 * Gives the UI theme for the locale of the current view.
 */
public class ThemeUtilities {
    private static final String MESSAGES = "com.sun.web.ui.util.ThemeMessages";

    private ThemeUtilities() {
    }

    /**
     * Returns the theme for the view's locale, or the default locale when
     * there is no context or view.
     */
    public static Theme getTheme(FacesContext context) {
        Locale locale = null;
        if (context != null && context.getViewRoot() != null) {
            locale = context.getViewRoot().getLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return new Theme(ResourceBundle.getBundle(MESSAGES, locale,
            ThemeUtilities.class.getClassLoader()));
    }
}
