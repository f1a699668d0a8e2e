/*
 * Runs the tool's install mode as a separate process, with the patch-add and live-upgrade commands
 * pointed at scripts in ../stubs/bin. The tests check a non-interactive install of the needed
 * patches into an alternate boot environment, a refusal by the non-interactive policy, skipping a
 * patch whose requirement failed, and refusing a patch whose signature fails. Only installNeeded
 * uses the sample host root and changes it; the others build a fresh root holding just
 * var/sadm/pkg, so their results do not depend on test order.
 */
package com.sun.patchpro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Installing with the patch-add and live-upgrade stand-ins, and the refusal of a patch whose
 * signature fails, against the stand-in patch server.
 */
class PatchInstallTest extends PatchServerFixture {
    /** Runs the tool on the host root with the cache folder dir/to, downloading into dir/to/dl. */
    private static String[] tool(String to, Path root, String... args) throws Exception {
        // The scripts are found one level above the working directory and passed to the tool as
        // absolute paths.
        Path bin = Path.of("../stubs/bin").toAbsolutePath();
        List<String> all = new ArrayList<>(Arrays.asList("-C", "patchpro.host.root=" + root,
            "-C", "patchpro.patchadd.command=" + bin.resolve("patchadd"),
            "-C", "patchpro.liveupgrade.lumake=" + bin.resolve("lumake"),
            "-C", "patchpro.liveupgrade.luactivate=" + bin.resolve("luactivate"),
            "-D", dir.resolve(to + "/dl").toString()));
        all.addAll(Arrays.asList(args));
        return PatchDocumentsTest.tool(to, PatchDocumentsTest.source, all.toArray(new String[0]));
    }

    @Test
    void installNeeded() throws Exception {
        Path root = PatchDocumentsTest.sample.resolve("hostroot");
        String[] r = tool("install", root, "-i", "-n", "-b", "alt", "-C",
            "patchpro.noninteractive.policy=install singleuser rebootafter reconfigafter");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("Boot environment <alt> populated.\n123456-02 has been applied.\n"
            + "123457-01 has been applied.\n"));
        assertTrue(r[1].contains("Boot environment <alt> will be active at the next reboot."));
        // The patch-add script leaves a folder for each applied patch under var/sadm/patch, and
        // later runs read these as installed: the following -l finds nothing required, and a
        // repeat install reports the patch as already installed.
        assertTrue(Files.isDirectory(root.resolve("var/sadm/patch/123457-01")));
        assertTrue(tool("install", root, "-l")[1].contains("No patches required."));
        assertTrue(tool("install", root, "-i", "-p", "123456-02")[1]
            .contains("123456-02 Patch already installed."));
    }

    @Test
    void policyRefusalGivesItsReason() throws Exception {
        Path root = dir.resolve("root-policy");
        Files.createDirectories(root.resolve("var/sadm/pkg"));
        String[] r = tool("policy", root, "-i", "-n", "-p", "123456-02",
            "-C", "patchpro.noninteractive.policy=install");
        assertTrue(r[1].contains("Error: Patch 123456-02 is not installed automatically: it is "
            + "discontinued, obsolete or nonstandard, or the non-interactive policy"));
        assertFalse(r[1].contains("unknown reason"));
    }

    @Test
    void dependantOfFailedPatchIsNotInstalled() throws Exception {
        Path root = dir.resolve("root-dep");
        Files.createDirectories(root.resolve("var/sadm/pkg"));
        // The wrapper script fails for any arguments naming 123456-02 and hands every other call
        // to the stub. Because 123457-01 requires 123456-02, 123457-01 must not be installed
        // either.
        Path patchadd = Files.writeString(dir.resolve("patchadd-dep"), "#!/bin/sh\n"
            + "case \"$*\" in *123456-02*) exit 1;; esac\nexec "
            + Path.of("../stubs/bin/patchadd").toAbsolutePath() + " \"$@\"\n");
        assertTrue(patchadd.toFile().setExecutable(true));
        String[] r = tool("dep", root, "-C", "patchpro.patchadd.command=" + patchadd,
            "-i", "-n", "-p", "123456-02,123457-01",
            "-C", "patchpro.noninteractive.policy=install singleuser rebootafter reconfigafter");
        assertTrue(r[1].contains("Failed to install patch 123456-02."));
        assertFalse(r[1].contains("has been applied."));
        assertFalse(Files.exists(root.resolve("var/sadm/patch/123457-01")));
    }

    @Test
    void unsignedPatchIsNotInstalled() throws Exception {
        Path root = dir.resolve("root");
        Files.createDirectories(root.resolve("var/sadm/pkg"));
        Path zip = PatchDocumentsTest.sample.resolve("patches/123457-01.zip");
        // The served zip is replaced by one holding a single empty entry and no signature, and its
        // signed bytes are written back in the finally block.
        byte[] signed = Files.readAllBytes(zip);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("123457-01/README.123457-01"));
        }
        try {
            String[] r = tool("sig", root, "-i", "-n", "-p", "123457-01");
            // The expected message joins the text and the path of the downloaded zip with no space
            // between them.
            assertTrue(r[1].contains("Failed to validate the digital signature(s) for:"
                + dir.resolve("sig/dl/123457-01.zip")));
            assertFalse(r[1].contains("has been applied."));
            assertFalse(Files.exists(root.resolve("var/sadm/patch")));
        } finally {
            Files.write(zip, signed);
        }
    }
}
