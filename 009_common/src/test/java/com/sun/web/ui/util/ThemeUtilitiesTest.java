package com.sun.web.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import javax.faces.component.UIViewRoot;

import org.apache.myfaces.test.mock.MockFacesContext;
import org.junit.jupiter.api.Test;

class ThemeUtilitiesTest {

    @Test
    void themeGivesTheMastheadLogoutMessage() {
        MockFacesContext context = new MockFacesContext();
        try {
            UIViewRoot view = new UIViewRoot();
            view.setLocale(Locale.GERMAN);
            context.setViewRoot(view);
            assertEquals("Do you really want to log out?",
                ThemeUtilities.getTheme(context).getMessage("masthead.logoutMessage"));
        } finally {
            context.release();
        }
    }
}
