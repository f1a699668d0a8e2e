package com.sun.management.services.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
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
            if (user != null) {
                UserPrincipal owner = file.getFileSystem()
                        .getUserPrincipalLookupService().lookupPrincipalByName(user);
                if (!owner.equals(Files.getOwner(file))) {
                    Files.setOwner(file, owner);
                }
            }
            Files.setPosixFilePermissions(file,
                    PosixFilePermissions.fromString(execute ? "rwx------" : "rw-------"));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot make " + path + " private", e);
        }
    }
}
