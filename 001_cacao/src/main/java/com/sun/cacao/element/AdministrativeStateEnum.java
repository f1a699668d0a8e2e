/*
 * Named constants for an element's administrative state, each a com.sun.cacao.Enum built from its
 * name.
 */
package com.sun.cacao.element;

/**
 * The administrative state of an element, set by an administrator.
 */
public class AdministrativeStateEnum extends com.sun.cacao.Enum {

    public static final AdministrativeStateEnum LOCKED = new AdministrativeStateEnum("LOCKED");

    public static final AdministrativeStateEnum UNLOCKED = new AdministrativeStateEnum("UNLOCKED");

    public static final AdministrativeStateEnum SHUTTING_DOWN = new AdministrativeStateEnum("SHUTTING_DOWN");

    /**
     * Private, so the three constants declared above are the only instances.
     */
    private AdministrativeStateEnum(String name) {
        super(name);
    }
}
