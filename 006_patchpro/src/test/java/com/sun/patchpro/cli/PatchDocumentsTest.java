/*
 * Starts a patch server over a sample folder built by a shell script, then runs the tool as a
 * separate process to fetch documents by path, compare GET and POST requests, and report messages
 * of the day. Its static fields and helpers also serve the other test classes: PatchServerFixture
 * points dir at each class's temporary folder and calls startServer. After that, sample, server
 * and source describe that class's server, and tool adds the cache, keystore and source settings
 * to every run.
 */
package com.sun.patchpro.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.patchserver.PatchServer;

/**
 * Getting a document and the messages of the day against the stand-in patch server serving the
 * sample folder.
 */
class PatchDocumentsTest {
    @TempDir
    static Path dir;
    static Path sample;
    static PatchServer server;
    static String source;

    @BeforeAll
    static void startServer() throws Exception {
        sample = dir.resolve("sample");
        // The script's output is read to its end before waitFor so the script cannot stall on a
        // full pipe, and a nonzero exit fails the setup.
        Process p = new ProcessBuilder("bash", "../stubs/patchserver/make-sample.sh",
            sample.toString()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        server = new PatchServer(sample.toFile(), 0);
        // The value that start returns is used as the port of the source URL.
        source = "http://127.0.0.1:" + server.start() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Runs the tool with its own cache folder, pointed at source. */
    static String[] tool(String cache, String source, String... args) throws Exception {
        // These -C settings come before the caller's arguments, so a test's own -C entries, such
        // as the request mode, are added after them.
        List<String> all = new ArrayList<>(Arrays.asList(
            "-C", "patchpro.cache.directory=" + dir.resolve(cache),
            "-C", "patchpro.security.kslocation=" + sample.resolve("etc/keystore"),
            "-C", "patchpro.patch.source=" + source));
        all.addAll(Arrays.asList(args));
        return PatchServicesOptionsTest.run(all.toArray(new String[0]));
    }

    @Test
    void getDocument() throws Exception {
        String[] r = tool("documents", source, "-g", "ReadMe/README.123456-02");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("Synopsis: Sample core library patch"));
        assertTrue(tool("documents", source, "-g", "xml/motd.xml")[1].contains("<lastSerial>3</lastSerial>"));
        assertTrue(tool("documents", source, "-g", "category/")[1].contains("<category name=\"contract\">"));
        assertEquals("0", tool("documents", source, "-g", "Database/patchdb.zip")[0]);
        // The database download lands under dir/documents/Database. Only one file is expected
        // there, so the first one listed is compared byte for byte with the served archive.
        File[] db = dir.resolve("documents/Database").toFile().listFiles();
        assertArrayEquals(Files.readAllBytes(sample.resolve("Database/patchdb.zip")),
            Files.readAllBytes(db[0].toPath()));
        r = tool("documents", source, "-g", "manual/intro");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Invalid get documentation request detected : \"manual/intro\""));
        int closed;
        // Binding port 0 takes a free port, and the socket is closed at once, so nothing listens
        // there and the connection attempt in the next run fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        r = tool("down", "http://127.0.0.1:" + closed + "/", "-g", "ReadMe/README.123456-02");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Cannot establish a network connection with the patch server"));
    }

    @Test
    void getAndPostRequestsGiveTheSameDocument() throws Exception {
        String[] get = tool("get", source, "-g", "ReadMe/README.123457-01");
        String[] post = tool("post", source, "-C", "patchpro.server.requests=post",
            "-g", "ReadMe/README.123457-01");
        assertEquals("0", post[0]);
        assertTrue(post[1].contains("Patch-ID# 123457-01"));
        assertEquals(get[1], post[1]);
    }

    @Test
    void messagesOfTheDay() throws Exception {
        // The served list has lastSerial 3. With the last seen message set to 2, only the one
        // newer message is reported, while -a below reports all three.
        String[] r = tool("motd", source, "-C", "patchpro.report.motd.messages=true",
            "-C", "patchpro.motd.last.message=2", "-e");
        assertTrue(r[1].contains("Message 1 of 1\n\tdate: 2024-05-20\n\ttitle: Maintenance window"));
        assertFalse(r[1].contains("Patch server online"));
        r = tool("motd", source, "-C", "patchpro.report.motd.messages=true",
            "-C", "patchpro.motd.last.message=2", "-e", "-a");
        assertTrue(r[1].contains("Message 1 of 3\n\tdate: 2024-03-01\n\ttitle: Patch server online"));
        assertTrue(r[1].contains("Message 3 of 3"));
    }
}
