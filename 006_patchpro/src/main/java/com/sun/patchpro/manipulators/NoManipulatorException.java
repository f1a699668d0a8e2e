package com.sun.patchpro.manipulators;

/**
 * A patch for which no manipulator can be made.
 */
public class NoManipulatorException extends Exception {
}
