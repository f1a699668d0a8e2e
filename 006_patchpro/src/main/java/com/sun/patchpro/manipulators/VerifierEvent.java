package com.sun.patchpro.manipulators;

/**
 * A ManipulatorEvent whose source is a verifier.
 */
public class VerifierEvent extends ManipulatorEvent {

    public VerifierEvent(Object source) {
        super(source);
    }
}
