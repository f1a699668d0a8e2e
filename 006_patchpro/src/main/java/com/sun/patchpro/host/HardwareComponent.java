package com.sun.patchpro.host;

/**
 * A hardware component a realization applies to, by name.
 */
public class HardwareComponent {

    private final String name;

    public HardwareComponent(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
