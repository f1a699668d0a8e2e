/*
 * Unpacks sourceDir/fileName into targetDir by running the host's tar program as a child process.
 * A nonzero exit status, or a failure to start or wait for the process, becomes a
 * TarFileHandlerFailedException whose message names the archive and carries tar's text.
 */
package com.sun.patchpro.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts tar files with the host's tar command.
 */
public class SunOSTarFileHandler {
    /**
     * Extracts sourceDir/fileName into targetDir, which is created when missing.
     *
     * @param compressed true for a compressed (".tar.Z") file
     */
    public void extract(String sourceDir, String targetDir, String fileName, boolean compressed)
        throws TarFileHandlerFailedException {
        File tar = new File(sourceDir, fileName);
        new File(targetDir).mkdirs();
        List cmd = new ArrayList();
        cmd.add("tar");
        if (compressed) {
            // For a compressed archive, tar is told to filter it through gzip before unpacking.
            cmd.add("--use-compress-program=gzip");
        }
        cmd.add("-xf");
        cmd.add(tar.getPath());
        cmd.add("-C");
        cmd.add(targetDir);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Standard error is merged into this stream and read to its end before waitFor, so tar
            // cannot stall on a full pipe and its error text reaches the exception message.
            String output = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new TarFileHandlerFailedException(tar + ": " + output.trim());
            }
        } catch (IOException e) {
            throw new TarFileHandlerFailedException(tar + ": " + e.getMessage());
        } catch (InterruptedException e) {
            throw new TarFileHandlerFailedException(tar + ": " + e.getMessage());
        }
    }
}
