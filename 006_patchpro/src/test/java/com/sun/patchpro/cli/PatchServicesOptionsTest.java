/*
 * Checks the tool's usage output, option checks and settings in two ways: by running PatchServices
 * in a new JVM, the run helper that the other test classes also use, and by calling its main
 * method in this JVM. The in-process route swaps the standard streams so output can be captured,
 * and it lets PatchProProperties be read afterwards to see the values left by the -C, -c and -D
 * options and by a prompted value.
 */
package com.sun.patchpro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.patchpro.model.PatchProProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The usage and option checks and the settings of the patch tool's command line.
 */
class PatchServicesOptionsTest {

    /** Standard input of the tool's runs. */
    static String stdin = "";

    /** Runs the tool in its own JVM, as a user does; returns exit status and output. */
    static String[] run(String... args) throws Exception {
        // The child JVM is the running Java with this test's class path, so it loads the same
        // classes the tests see.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), PatchServices.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stdin is written and the stream closed before any reading, so a run that reads input
        // gets end of file after the given text instead of waiting.
        p.getOutputStream().write(stdin.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void usageAndOptionChecks() throws Exception {
        String[] r = run("-h");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("usage:"));
        assertEquals("0", run()[0]);
        // A five-digit id is refused, while 123456 without a revision is accepted in other tests.
        r = run("-l", "-p", "12345");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Error: Not a valid Patch Id <12345>"));
        r = run("-l", "-i");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Options l, d and i are mutually exclusive"));
        r = run("-f");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Options f and m are only for download"));
        r = run("-l", "-l");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("duplicate options"));
    }

    private static String runInProcess(String stdin, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Standard error goes to the same buffer as standard output so text from both appears
            // in the result. All three streams are restored in finally, even if main throws.
            System.setIn(new ByteArrayInputStream(stdin.getBytes()));
            System.setOut(new PrintStream(buf, true));
            System.setErr(System.out);
            PatchServices.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    void settingsFromOptionsPromptAndFile(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("pp.conf");
        Files.writeString(conf, "patchpro.proxy.port=3128\n");
        // The -C value keeps everything after the first '='. A -C key with no value takes its
        // value from the prompt answer read from standard input. -c supplies the proxy port from a
        // file, and -D also sets the sequester folder to patchproSequester inside the download
        // folder.
        String out = runInProcess("s3cret\n", "-z", "true",
            "-C", "patchpro.proxy.host=proxy.example=1", "-C", "patchpro.sun.passwd",
            "-c", conf.toString(), "-D", dir.toString());
        assertTrue(out.contains("System.exit(0)"));
        PatchProProperties pp = PatchProProperties.getInstance();
        assertEquals("proxy.example=1", pp.getProperty("patchpro.proxy.host"));
        assertEquals("s3cret", pp.getProperty("patchpro.sun.passwd"));
        assertEquals("3128", pp.getProperty("patchpro.proxy.port"));
        assertEquals(dir.toString(), pp.getProperty("patchpro.download.directory"));
        assertEquals(dir + File.separator + "patchproSequester",
            pp.getProperty("patchpro.patch.sequester.directory"));
    }

    @Test
    void unknownSettingIsRefused() {
        String out = runInProcess("", "-z", "true", "-C", "no.such.setting");
        assertTrue(out.contains("Unknown setting: no.such.setting"));
        assertTrue(out.contains("System.exit(1)"));
    }
}
