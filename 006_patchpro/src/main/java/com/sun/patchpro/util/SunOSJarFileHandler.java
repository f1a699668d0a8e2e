package com.sun.patchpro.util;

import java.io.File;
import java.io.IOException;

/**
 * Extracts jar files (signed patch images), keeping the signature files.
 */
public class SunOSJarFileHandler {
    /**
     * Extracts sourceDir/fileName into targetDir.
     */
    public void extract(String sourceDir, String targetDir, String fileName)
        throws JarFileHandlerFailedException {
        try {
            SunOSZipFileHandler.unzip(new File(sourceDir, fileName), new File(targetDir));
        } catch (IOException e) {
            throw new JarFileHandlerFailedException(fileName + ": " + e.getMessage());
        }
    }
}
