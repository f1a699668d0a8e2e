package com.sun.patchpro.util;

import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/**
 * One request to the update server, read as the stream of its answer. The request is a GET of
 * the path, or a POST of the parameters, relative to the server URL, with basic authentication
 * when enabled; ServerUtility chooses between them.
 */
public class Downloader extends InputStream {
    static final int BUFFER_LENGTH = 8192;
    URL server;
    String request;
    boolean authEnabled;
    String user;
    String password;
    private URLConnection connection;
    private int responseCode = -1;
    private InputStream in;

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

    /**
     * Sends the request. An answer with status 400 or above gives FileNotFoundException, a server
     * that cannot be reached an IOException saying so.
     */
    public void connectToURL() throws IOException {
        boolean get = new ServerUtility(PatchProProperties.getInstance()).useHttpGetRequests();
        URL url = get ? new URL(server, request) : server;
        try {
            connection = url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new CustomSSLSocketFactory());
            }
            if (authEnabled) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            if (!get) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            responseCode = connection instanceof HttpURLConnection
                ? ((HttpURLConnection) connection).getResponseCode() : HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            throw new IOException("Cannot establish a network connection with the patch server "
                + server + ": " + e.getMessage(), e);
        }
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new FileNotFoundException((get ? url.toString() : url + " " + request)
                + ": HTTP status " + responseCode);
        }
        in = new BufferedInputStream(connection.getInputStream(), BUFFER_LENGTH);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getHeaderField(String name) {
        return connection == null ? null : connection.getHeaderField(name);
    }

    public int getBufferLength() {
        return BUFFER_LENGTH;
    }

    /**
     * True once a cancel was requested; the answer then reads as ended.
     */
    public boolean isCancelEnabled() {
        return CancelManager.getInstance().isCancelRequested();
    }

    /**
     * Copies the whole answer to out, a cancel request notwithstanding: a document arrives whole
     * and the cancel takes effect at the next check point.
     */
    public void copyWhole(OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public int read() throws IOException {
        return isCancelEnabled() ? -1 : in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return isCancelEnabled() ? -1 : in.read(b, off, len);
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
