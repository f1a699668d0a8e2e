package com.sun.patchpro.log;

import com.sun.patchpro.model.PatchProProperties;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The application's log file, named by patchpro.log.file. Each line is written with its time
 * and flushed at once.
 */
public final class ApplicationLog {
    private static ApplicationLog instance = null;
    private PrintWriter out;

    private ApplicationLog(String fileName) throws IOException {
        out = new PrintWriter(new FileWriter(fileName, true), true);
    }

    /**
     * @throws IOException when the log file cannot be opened for appending
     */
    public static synchronized ApplicationLog getInstance() throws IOException {
        if (instance == null) {
            instance = new ApplicationLog(
                PatchProProperties.getInstance().getProperty("patchpro.log.file"));
        }
        return instance;
    }

    public synchronized void log(String line) {
        out.println(new Date() + " " + line);
    }
}
