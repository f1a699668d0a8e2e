package com.sun.patchpro.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One request to the update server, read as the stream of its answer. The request is a GET of
 * the path, or a POST of the parameters, relative to the server URL, with basic authentication
 * when enabled.
 */
public class Downloader extends InputStream {
    URL server;
    String request;
    boolean authEnabled;
    String user;
    String password;

    public Downloader(URL server, String request, boolean authEnabled, String user,
                      String password) {
        this.server = server;
        this.request = request;
        this.authEnabled = authEnabled;
        this.user = user;
        this.password = password;
    }

    /**
     * True when file's file system has at least bytes free.
     */
    public static boolean checkFreeSpace(File file, long bytes) {
        File dir = file.getAbsoluteFile().getParentFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.getUsableSpace() >= bytes;
    }

    public void connectToURL() throws IOException {
        throw new UnsupportedOperationException("issue 15: connecting to the update server");
    }

    public int getResponseCode() {
        throw new UnsupportedOperationException("issue 15: the server's response code");
    }

    public String getHeaderField(String name) {
        throw new UnsupportedOperationException("issue 15: the server's response headers");
    }

    public int getBufferLength() {
        throw new UnsupportedOperationException("issue 15: the download buffer");
    }

    public boolean isCancelEnabled() {
        throw new UnsupportedOperationException("issue 15: cancelling a download");
    }

    public int read() throws IOException {
        throw new UnsupportedOperationException("issue 15: reading the server's answer");
    }
}
