package com.sun.patchpro.manipulators;

/**
 * Removes an installed patch.
 */
public interface Removable {
}
