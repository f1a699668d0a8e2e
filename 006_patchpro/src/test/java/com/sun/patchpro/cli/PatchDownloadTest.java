/*
 * Runs the tool's download mode as a separate process against the fixture's server and sample host
 * root. The tests check the zips written to each run's download folder, the summary file, the
 * messages for unknown and unentitled patches, a revoked signing certificate, and cancelling
 * analysis from standard input. Each run's cache is dir/<name> and its download folder is
 * dir/<name>/dl, so a test can check afterwards which files exist.
 */
package com.sun.patchpro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Downloading the needed patches and named patches, the revoked signing certificate and
 * cancelling, against the stand-in patch server and the sample host root.
 */
class PatchDownloadTest extends PatchServerFixture {
    /** Runs -d on the sample host root with the cache folder dir/to, downloading into dir/to/dl. */
    private static String[] download(String to, String... args) throws Exception {
        // -D sets the download folder, and the host root lets the run work out the needed patches
        // when no -p is given.
        List<String> all = new ArrayList<>(Arrays.asList("-C", "patchpro.host.root="
            + PatchDocumentsTest.sample.resolve("hostroot"), "-d", "-D",
            dir.resolve(to + "/dl").toString()));
        all.addAll(Arrays.asList(args));
        return PatchDocumentsTest.tool(to, PatchDocumentsTest.source, all.toArray(new String[0]));
    }

    @Test
    void downloadNeeded() throws Exception {
        String[] r = download("needed");
        assertEquals("0", r[0]);
        for (String id : new String[] {"123456-02", "123457-01"}) {
            assertTrue(r[1].contains(id + " has been validated."));
            assertTrue(Files.isRegularFile(dir.resolve("needed/dl/" + id + ".zip")));
        }
        assertFalse(Files.exists(dir.resolve("needed/dl/123458-01.zip")));
        Path summary;
        // Files.list holds a directory stream open until the try block closes it; the summary is
        // the file whose name starts with patchpro_dnld_.
        try (var s = Files.list(dir.resolve("needed/dl"))) {
            summary = s.filter(f -> f.getFileName().toString().startsWith("patchpro_dnld_"))
                .findFirst().get();
        }
        // The summary numbers the patches and marks 123456-02 as needing a reboot.
        assertTrue(Files.readString(summary)
            .contains("1) 123456-02 !!! REBOOT !!!\n2) 123457-01\n"));
    }

    @Test
    void downloadNamed() throws Exception {
        // The bare id 123456 resolves to its newest revision, while the unknown 999999-01 is
        // listed as not downloaded without failing the run.
        String[] r = download("named", "-C", "patchpro.server.requests=post",
            "-p", "123456,999999-01", "-f");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("123456-02 has been downloaded."));
        assertTrue(r[1].contains("The following patches were not downloaded:\n"
            + "\t999999-01: Patch cannot be found by server."));
        assertTrue(Files.isRegularFile(dir.resolve("named/dl/123456-02.zip")));
        assertFalse(Files.exists(dir.resolve("named/dl/999999-01.zip")));
    }

    @Test
    void forcedNamedDownloadHonoursEntitlement() throws Exception {
        String[] r = download("p4e", "-p", "123458-01", "-f");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("do not have entitlement permissions"));
        // -f does not override entitlement: the run fails before the download folder is even
        // created.
        assertFalse(Files.exists(dir.resolve("p4e/dl")));
    }

    @Test
    void revokedCertificateDownloadsNothing() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(
                PatchDocumentsTest.sample.resolve("etc/keystore").toFile())) {
            // A null password loads the keystore without an integrity check, which is enough to
            // read a certificate from it.
            ks.load(in, null);
        }
        Path revoked = PatchDocumentsTest.sample.resolve("revoked");
        // The serial number of the patchsigning certificate is written to the sample folder's
        // revoked list, and the finally block empties the list again.
        Files.writeString(revoked,
            ((X509Certificate) ks.getCertificate("patchsigning")).getSerialNumber() + "\n");
        try {
            // Both request modes must refuse, so the revocation check is tested for GET and for
            // POST.
            for (String requests : new String[] {"get", "post"}) {
                String[] r = download("revoked", "-C", "patchpro.server.requests=" + requests);
                assertEquals("1", r[0]);
                assertTrue(r[1].contains("Failure: The signing certificate has been revoked;"
                    + " no patch can be downloaded."));
                assertFalse(Files.exists(dir.resolve("revoked/dl")));
            }
        } finally {
            Files.writeString(revoked, "");
        }
    }

    @Test
    void cancelFromStandardInput() throws Exception {
        // stdin is a static field fed to every run, so the finally block resets it. The cancel
        // line makes the enabled cancel feature stop analysis, which ends with status tag
        // ANALYZE.253 and no required list.
        PatchServicesOptionsTest.stdin = "cancel\n";
        try {
            String[] r = PatchAnalysisTest.list("cancel", "-C", "patchpro.cancel.enable=true",
                "-C", "patchpro.internal.statustags=true");
            assertEquals("1", r[0]);
            assertTrue(r[1].contains("STATUS ANALYZE END ANALYZE.253"));
            assertFalse(r[1].contains("Required patches."));
        } finally {
            PatchServicesOptionsTest.stdin = "";
        }
    }
}
