package com.sun.management.services.registration;

/**
 * An element of an application descriptor (app.xml).
 */
public interface AppDescriptorElement {

    /**
     * Verify that all required fields are set.
     *
     * @throws RegistrationException naming the first field that is not.
     */
    void validate() throws RegistrationException;
}
