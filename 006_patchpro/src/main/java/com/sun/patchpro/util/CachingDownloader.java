package com.sun.patchpro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps a local copy of a server document in a cache file. A copy younger than the old age is
 * used as it is, an older one is checked against the server, and one past the dead age is
 * fetched again. A copy not yet dead stays in use while the server cannot be reached.
 */
public class CachingDownloader {
    String name;
    URL server;
    String request;
    boolean authEnabled;
    String user;
    String password;
    File cacheFile;
    long oldAge;
    long deadAge;
    boolean createDirectory;

    /**
     * @param oldAge  and deadAge in milliseconds, see days
     */
    public CachingDownloader(String name, URL server, String request, boolean authEnabled,
                             String user, String password, File cacheFile, long oldAge,
                             long deadAge, boolean createDirectory) throws IOException {
        this.name = name;
        this.server = server;
        this.request = request;
        this.authEnabled = authEnabled;
        this.user = user;
        this.password = password;
        this.cacheFile = cacheFile;
        this.oldAge = oldAge;
        this.deadAge = deadAge;
        this.createDirectory = createDirectory;
    }

    /**
     * The number of milliseconds in n days.
     */
    public static long days(int n) {
        return n * 24L * 60 * 60 * 1000;
    }

    /**
     * Makes the cache file a valid copy, fetching it from the server when needed; the new copy
     * replaces the old one only once it has arrived whole.
     */
    public void getValidCache() throws IOException {
        long age = cacheFile.exists()
            ? System.currentTimeMillis() - cacheFile.lastModified() : Long.MAX_VALUE;
        if (age < oldAge) {
            return;
        }
        if (createDirectory) {
            cacheFile.getParentFile().mkdirs();
        }
        File part = new File(cacheFile.getPath() + ".part");
        try {
            Downloader d = new Downloader(server, request, authEnabled, user, password);
            d.connectToURL();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    d.copyWhole(out);
                } finally {
                    out.close();
                }
            } finally {
                d.close();
            }
            if (!part.renameTo(cacheFile)) {
                throw new IOException("Cannot write " + cacheFile);
            }
        } catch (IOException e) {
            part.delete();
            if (age >= deadAge) {
                throw e;
            }
        }
    }
}
