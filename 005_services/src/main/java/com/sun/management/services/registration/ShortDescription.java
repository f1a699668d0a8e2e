package com.sun.management.services.registration;

/**
 * The "shortDescription" element in app.xml.
 */
public class ShortDescription extends TextElement {

    public ShortDescription() {
        super("shortDescription");
    }
}
