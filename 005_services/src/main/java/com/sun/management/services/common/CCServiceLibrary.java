package com.sun.management.services.common;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;

/**
 * File helpers of the console services.
 */
public final class CCServiceLibrary {

    private CCServiceLibrary() {
    }

    /**
     * Gives a file to a user and makes it readable and writable by that user only.
     *
     * @param path    the file.
     * @param user    the owner to set, or null to keep the owner.
     * @param execute whether the owner may also execute (search, for a directory) it.
     * @throws UncheckedIOException when the owner or permissions cannot be set.
     */
    public static void makeFilePrivate(String path, String user, boolean execute) {
        Path file = Paths.get(path);
        try {
            // java.io has no owner: java.nio.file sets it
            if (user != null) {
                UserPrincipal owner = file.getFileSystem()
                        .getUserPrincipalLookupService().lookupPrincipalByName(user);
                if (!owner.equals(Files.getOwner(file))) {
                    Files.setOwner(file, owner);
                }
            }
            // no access for anyone, then rw- (rwx with execute) for the owner
            File f = new File(path);
            if (!(f.setReadable(false, false) && f.setWritable(false, false)
                    && f.setExecutable(false, false) && f.setReadable(true, true)
                    && f.setWritable(true, true) && f.setExecutable(execute, true))) {
                throw new IOException(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot make " + path + " private", e);
        }
    }
}
