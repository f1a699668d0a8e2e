package com.sun.patchpro.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Keeps a local copy of a server document in a cache file. A copy younger than the old age is
 * used as it is, an older one is checked against the server, and one past the dead age is
 * fetched again.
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

    public void getValidCache() throws IOException {
        throw new UnsupportedOperationException("issue 15: fetching " + name + " into the cache");
    }
}
