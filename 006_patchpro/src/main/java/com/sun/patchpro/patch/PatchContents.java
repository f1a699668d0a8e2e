package com.sun.patchpro.patch;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.NoSuchImageException;
import com.sun.patchpro.manipulators.SunOSManipulator;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.util.Enumeration;

/**
 * The contents of a patch image, and the manipulator that handles them.
 */
public class PatchContents {

    private final Patch patch;

    public PatchContents(Patch patch) {
        this.patch = patch;
    }

    /**
     * Gives the manipulator for the patch's image in sourceDirectory, installed with the OS
     * patch-add command on host (the second host takes no part).
     */
    public Manipulable getManipulator(File sourceDirectory, Host host, Host secondHost,
                                      Enumeration hardware, SignatureValidationUtil validationUtility)
        throws NoManipulatorException, NoSuchImageException {
        return new SunOSManipulator(patch, sourceDirectory, host, hardware, validationUtility);
    }
}
