package com.sun.patchpro.manipulators;

/**
 * Checks that an installed patch is sound.
 */
public interface Verifiable {
}
