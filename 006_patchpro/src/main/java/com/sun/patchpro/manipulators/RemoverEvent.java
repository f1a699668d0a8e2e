package com.sun.patchpro.manipulators;

/**
 * A ManipulatorEvent whose source is a remover.
 */
public class RemoverEvent extends ManipulatorEvent {

    public RemoverEvent(Object source) {
        super(source);
    }
}
