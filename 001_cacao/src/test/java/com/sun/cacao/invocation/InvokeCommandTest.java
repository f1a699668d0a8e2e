package com.sun.cacao.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The InvokeCommand command line on an instance laid out by
 * src/main/instance/mkinstance.sh, with the suexec stand-in.
 */
public class InvokeCommandTest {

    public static final String SECRET = "s3cret-pw";

    @TempDir
    static Path dir;

    private static String out;

    private static int invoke(String... command) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String[] argv = new String[command.length + 5];
        System.arraycopy(new String[] {java, "-Dcacao.config.dir=" + dir,
            "-cp", System.getProperty("java.class.path"),
            InvokeCommand.class.getName()}, 0, argv, 0, 5);
        System.arraycopy(command, 0, argv, 5, command.length);
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    /** Lay out an instance in dir, with the suexec stand-in and the logging module. */
    public static void instance(Path dir, int port) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh",
            "src/main/instance/mkinstance.sh", "-c", dir.toString(), "" + port)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = pb.start();
        p.getOutputStream().write((SECRET + "\n").getBytes());
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
    }

    @Test
    void runsCommandsPrintsStatusAndAuditsEachSpawn() throws Exception {
        instance(dir, 10162);
        assertEquals(0, invoke("/bin/echo", "hello"));
        assertTrue(out.contains("Exit Status      : 0\n"), out);
        assertTrue(out.contains("<\nhello\n"), out);

        assertEquals(255, invoke("/bin/false"));
        assertTrue(out.contains("Non-zero exit status"), out);

        assertEquals(255, invoke("/no/such/command"));
        assertTrue(out.contains("Cannot run program \"/no/such/command\""),
                   out);

        String audit = Files.readString(dir.resolve("logs/audit-cacao.0"));
        for (String cmd : new String[] {"/bin/echo hello", "/bin/false",
                                        "/no/such/command"}) {
            assertTrue(audit.contains("\"<Local>\" SPAWN" +
                System.lineSeparator() + "ALLOWED: " + cmd + " "), audit);
        }
    }
}
