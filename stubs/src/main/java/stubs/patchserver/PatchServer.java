/*
 * Stand-in for the remote patch server of the patch tool (006), which cannot be had: a local
 * HTTP server serving a folder (laid out by stubs/patchserver/make-sample.sh) the way the tool's
 * two clients ask. GET requests name a file path; POST requests send an action with its
 * parameters. Certificate-revocation queries are answered from the folder's "revoked" list.
 */
package stubs.patchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatchServer {
    /** GET path folders that are stored under another name. */
    private static final Map<String, String> FOLDERS =
        Map.of("readme", "ReadMe", "database", "Database", "all_unsigned", "patches");

    private final File root;
    private final HttpServer http;

    /** Serves root on 127.0.0.1:port (0 picks a free port). */
    public PatchServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts serving and returns the port. */
    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: the sample folder, and the port (8008 by default). */
    public static void main(String[] args) throws IOException {
        int port = new PatchServer(new File(args[0]),
            args.length > 1 ? Integer.parseInt(args[1]) : 8008).start();
        System.out.println("Patch server serving " + args[0] + " on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("POST")) {
                post(ex, params(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
            } else {
                get(ex, ex.getRequestURI().getPath().substring(1));
            }
        } finally {
            ex.close();
        }
    }

    /** Paths are "kind/name"; crl/SERIAL answers 200 unless the serial is revoked. */
    private void get(HttpExchange ex, String path) throws IOException {
        int slash = path.indexOf('/');
        String kind = slash < 0 ? path : path.substring(0, slash);
        String name = slash < 0 ? "" : path.substring(slash + 1);
        if (kind.equals("crl")) {
            send(ex, revoked(name) ? 404 : 200, null);
        } else {
            File f = file(FOLDERS.getOrDefault(kind, kind) + "/" + name);
            if (f != null && kind.equals("all_unsigned")) {
                ex.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=" + f.getName());
            }
            send(ex, f == null ? 404 : 200, f);
        }
    }

    private void post(HttpExchange ex, Map<String, List<String>> p) throws IOException {
        String action = first(p, "action");
        String name = first(p, "name");
        if ("getFile".equals(action)) {
            File f = file(name);
            send(ex, f == null ? 404 : 200, f);
        } else if ("getEntitlement".equals(action)) {
            File f = file("entitlement/" + name);
            send(ex, f == null ? 404 : 200, f);
        } else if ("isCertificateRevoked".equals(action)) {
            // The POST client reads completion code 200 as "listed as revoked".
            ex.getResponseHeaders().add("patchproServiceCompletionCode",
                revoked(first(p, "serialNumber")) ? "200" : "404");
            send(ex, 200, null);
        } else if ("patchDownload".equals(action)) {
            patchDownload(ex, p.getOrDefault("patchId", List.of()));
        } else {
            send(ex, 400, null);
        }
    }

    /**
     * Answers the patches found, one after the other, listed in the patchFiles header as
     * "ID.zip&SIZE|..."; those not found go in the rejects header as "ID&2" (no such patch).
     */
    private void patchDownload(HttpExchange ex, List<String> ids) throws IOException {
        StringBuilder found = new StringBuilder();
        StringBuilder rejects = new StringBuilder();
        List<File> files = new ArrayList<>();
        long size = 0;
        for (String id : ids) {
            File f = file("patches/" + id + ".zip");
            if (f == null) {
                rejects.append(rejects.length() > 0 ? "|" : "").append(id).append("&2");
            } else {
                found.append(found.length() > 0 ? "|" : "").append(f.getName()).append('&')
                    .append(f.length());
                files.add(f);
                size += f.length();
            }
        }
        ex.getResponseHeaders().add("patchFiles", found.toString());
        ex.getResponseHeaders().add("rejects", rejects.toString());
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            for (File f : files) {
                Files.copy(f.toPath(), out);
            }
        }
    }

    /** The file at path in the folder ("default" for a folder), or null when there is none. */
    private File file(String path) throws IOException {
        File f = new File(root, path == null ? "" : path).getCanonicalFile();
        if (f.isDirectory()) {
            f = new File(f, "default");
        }
        return f.isFile() && f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    private boolean revoked(String serial) throws IOException {
        File list = new File(root, "revoked");
        return list.isFile() && Files.readAllLines(list.toPath()).stream()
            .anyMatch(l -> l.trim().equals(serial));
    }

    private static void send(HttpExchange ex, int status, File body) throws IOException {
        long length = body == null ? 0 : body.length();
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(body.toPath(), out);
            }
        }
    }

    private static Map<String, List<String>> params(String body) {
        Map<String, List<String>> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String first(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null ? null : v.get(0);
    }
}
