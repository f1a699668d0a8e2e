package com.sun.patchpro.manipulators;

import com.sun.patchpro.patch.Patch;

import java.io.IOException;

/**
 * Handles the image of one patch. getStrategy tells what to do with it: 1 install, 2 defer to the
 * next reboot, 3 sequester, 4 install only with care.
 */
public interface Manipulable {

    /**
     * The file name endings of a patch image, in the order they are looked for.
     */
    String[] suffixArray = { ".zip", ".tar.Z", ".tar", ".jar" };

    Patch getPatch();

    int getStrategy(boolean interactive);

    Installable getInstaller() throws InstallFailedException;

    /**
     * Moves the image to the sequester directory.
     */
    void sequester() throws IOException;

    void defer() throws CannotDeferException;
}
