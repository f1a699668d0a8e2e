package com.sun.patchpro.manipulators;

/**
 * Reboots the target host when an installed patch needs it.
 */
public interface Rebooter {
}
