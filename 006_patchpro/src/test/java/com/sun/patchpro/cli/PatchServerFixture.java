package com.sun.patchpro.cli;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in patch server on the sample folder, started in a fresh folder for each test class
 * that extends this one.
 */
abstract class PatchServerFixture {
    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        PatchDocumentsTest.dir = dir;
        PatchDocumentsTest.startServer();
    }

    @AfterAll
    static void stopServer() {
        PatchDocumentsTest.stopServer();
    }
}
