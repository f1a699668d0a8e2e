package com.sun.patchpro.manipulators;

import java.util.EventObject;

/**
 * Sent by a manipulator (the source) to its ManipulatorListeners.
 */
public class ManipulatorEvent extends EventObject {

    public ManipulatorEvent(Object source) {
        super(source);
    }
}
