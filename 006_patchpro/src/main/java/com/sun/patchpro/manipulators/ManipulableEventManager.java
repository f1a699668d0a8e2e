package com.sun.patchpro.manipulators;

import java.util.Vector;

/**
 * Keeps a manipulator's listeners and sends them its events. A failure is kept for getFailure
 * before the listeners hear of it, and no done follows it; an Installable sends InstallerEvents.
 */
public class ManipulableEventManager {

    private final Vector listeners = new Vector();
    private Exception failure = null;

    public void addListener(ManipulatorListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ManipulatorListener listener) {
        listeners.removeElement(listener);
    }

    public Exception getFailure() {
        return failure;
    }

    private ManipulatorEvent event() {
        return (this instanceof Installable) ? new InstallerEvent(this) : new ManipulatorEvent(this);
    }

    private ManipulatorListener[] listeners() {
        return (ManipulatorListener[]) listeners.toArray(new ManipulatorListener[0]);
    }

    /**
     * Reports the start of work that runs from start to end (such as 0 to the image size).
     */
    protected void initializeProgress(long start, long end) {
        ManipulatorListener[] l = listeners();
        for (int i = 0; i < l.length; i++) {
            l[i].manipulatorProgress(event());
        }
    }

    protected void issueDone() {
        ManipulatorListener[] l = failure == null ? listeners() : new ManipulatorListener[0];
        for (int i = 0; i < l.length; i++) {
            l[i].manipulatorDone(event());
        }
    }

    protected void issueFail(Exception e) {
        failure = e;
        ManipulatorListener[] l = listeners();
        for (int i = 0; i < l.length; i++) {
            ManipulatorEvent ev = event();
            if (ev instanceof InstallerEvent) {
                l[i].manipulatorFailed((InstallerEvent) ev);
            } else {
                l[i].manipulatorFailed(ev);
            }
        }
    }
}
