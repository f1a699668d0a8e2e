package com.sun.patchpro.manipulators;

/**
 * A ManipulatorEvent whose source is an installer.
 */
public class InstallerEvent extends ManipulatorEvent {

    public InstallerEvent(Object source) {
        super(source);
    }
}
