package com.sun.patchpro.manipulators;

import java.util.EventListener;

/**
 * Receives a manipulator's progress, completion and failure. A failing installer sends an
 * InstallerEvent, whose source gives the failure.
 */
public interface ManipulatorListener extends EventListener {

    void manipulatorProgress(ManipulatorEvent event);

    void manipulatorDone(ManipulatorEvent event);

    void manipulatorFailed(ManipulatorEvent event);

    void manipulatorFailed(InstallerEvent event);
}
