package com.sun.management.services.registration;

/**
 * The "icon" element in app.xml.
 */
public class Icon extends TextElement {

    public Icon() {
        super("icon");
    }
}
