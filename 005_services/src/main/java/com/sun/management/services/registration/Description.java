package com.sun.management.services.registration;

/**
 * The "description" element in app.xml.
 */
public class Description extends TextElement {

    public Description() {
        super("description");
    }
}
