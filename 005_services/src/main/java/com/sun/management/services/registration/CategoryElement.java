package com.sun.management.services.registration;

/**
 * An element of the category tree: a category or an application.
 */
public interface CategoryElement {

    /**
     * @return the name of the element.
     */
    String getName();

    /**
     * @return the applications directly below the element.
     */
    CategoryElement[] getApplications();
}
