package com.sun.patchpro.manipulators;

/**
 * Installs one patch when run, reporting to its ManipulatorListeners; after a failure getFailure
 * gives the cause.
 */
public interface Installable extends Runnable {

    void install() throws Exception;

    void addListener(ManipulatorListener listener);

    void removeListener(ManipulatorListener listener);

    Exception getFailure();
}
