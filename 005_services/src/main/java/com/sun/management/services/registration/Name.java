package com.sun.management.services.registration;

/**
 * The "name" element in app.xml.
 */
public class Name extends TextElement {

    public Name() {
        super("name");
    }

    /**
     * @return the application name, or its bundle key when localizable.
     */
    public String getNameContent() {
        return getContent();
    }
}
