/*
 * Runs the patch tool's list mode as a separate process against the server and sample host root
 * that PatchServerFixture starts. The tests check which patches analysis reports as required, how
 * -@ prints obsoletes and requirements, the README chosen for an id without revision, the results
 * file a named session writes, and the errors for unentitled patches. Each run gets its own cache
 * folder name, and each result comes back as the exit status string followed by the merged output.
 */
package com.sun.patchpro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Analysis, the READMEs of named patches, the session results and the entitlement refusals,
 * against the stand-in patch server and the sample host root (SAMPcore, SAMPnet and SAMPtools
 * installed, with 123456-01).
 */
class PatchAnalysisTest extends PatchServerFixture {
    /** Runs -l on the sample host root with its own cache folder. */
    static String[] list(String cache, String... args) throws Exception {
        // The host root goes in as a -C setting ahead of -l, and the caller's arguments are
        // appended after the mode as given; PatchDownloadTest reuses this helper.
        List<String> all = new ArrayList<>(Arrays.asList("-C", "patchpro.host.root="
            + PatchDocumentsTest.sample.resolve("hostroot"), "-l"));
        all.addAll(Arrays.asList(args));
        return PatchDocumentsTest.tool(cache, PatchDocumentsTest.source, all.toArray(new String[0]));
    }

    @Test
    void analyse() throws Exception {
        String[] r = list("analyse");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("Required patches.\n123456-02 Sample core library patch\n"
            + "123457-01 Sample network daemon patch\n"));
        assertFalse(r[1].contains("123458-01"));
        r = list("analyse", "-@");
        assertTrue(r[1].contains("123456-02.obs=123456-01\n"));
        assertTrue(r[1].contains("123457-01.req= 123456-02\n"));
        r = list("analyse", "-p", "123457-01");
        assertTrue(r[1].contains("Required patches.\n123457-01 Sample network daemon patch\n"));
        assertFalse(r[1].contains("123456-02"));
        // Naming the revision already installed on the host root yields status 0 and no required
        // patches, not an error.
        r = list("analyse", "-p", "123456-01");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("No patches required."));
    }

    @Test
    void readmeOfNewestRevision() throws Exception {
        // With no revision in the id, the README of 123456-02, the newest revision the server has,
        // is returned.
        String[] r = PatchDocumentsTest.tool("readmes", PatchDocumentsTest.source, "-d", "-m", "-p", "123456");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("Patch-ID# 123456-02\nSynopsis: Sample core library patch"));
    }

    @Test
    void sessionResults() throws Exception {
        // The process id keeps the session name, and with it the folder under /var/tmp, apart from
        // other runs on the same machine.
        String name = "test" + ProcessHandle.current().pid();
        File result = new File("/var/tmp/pprosvc_" + name, "required_patches.xml");
        try {
            assertEquals("0", list("session", "-s", name)[0]);
            assertTrue(Files.readString(result.toPath()).contains("<patchList type=\"required\">\n"
                + "    <patch id=\"123456-02\" synopsis=\"Sample core library patch\"/>\n"));
        } finally {
            // The file is deleted before its folder, because a folder is removed only when it is
            // empty.
            result.delete();
            result.getParentFile().delete();
        }
    }

    @Test
    void entitlementRefusals() throws Exception {
        Path entitlement = PatchDocumentsTest.sample.resolve("entitlement/default");
        // Every test in this class shares the entitlement file, so its content is saved here and
        // written back in the finally block.
        String granted = Files.readString(entitlement);
        try {
            String[] r = list("unentitled", "-p", "123458-01");
            assertEquals("1", r[0]);
            assertTrue(r[1].contains("do not have entitlement permissions"));
            // An empty entitlement file denies every patch, which turns the per-patch refusal into
            // the general error.
            Files.writeString(entitlement, "");
            r = list("denied");
            assertEquals("1", r[0]);
            assertTrue(r[1].contains("Error: Entitlement permissions to all patches are denied."));
        } finally {
            Files.writeString(entitlement, granted);
        }
    }
}
