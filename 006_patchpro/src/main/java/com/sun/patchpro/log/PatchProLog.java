package com.sun.patchpro.log;

import com.sun.patchpro.model.PatchProProperties;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The tool's log. Levels follow syslog (2 critical, 3 error, 4 warning, 6 info, 7 debug); a
 * line is written when its level is at most patchpro.log.level, read anew on every call so that
 * a caller may raise it around a single line. Lines go to the ApplicationLog, or to standard
 * error when that cannot be opened.
 */
public final class PatchProLog {
    private static final PatchProLog instance = new PatchProLog();
    private ApplicationLog logger = null;

    private PatchProLog() {
    }

    public static PatchProLog getInstance() {
        return instance;
    }

    public synchronized void setLogger(ApplicationLog logger) {
        this.logger = logger;
    }

    /**
     * The text sent to listeners for a problem of the given level: "Error: ..." up to level 3,
     * "Warning: ..." at 4, the text itself above.
     */
    public static String createMessage(int level, String text) {
        return level <= 3 ? "Error: " + text : level == 4 ? "Warning: " + text : text;
    }

    /**
     * @param source the object logging, or its class name
     */
    public void println(Object source, int level, String text) {
        if (level <= currentLevel()) {
            write((source instanceof String ? (String) source : source.getClass().getName())
                + " [" + level + "] " + text);
        }
    }

    public void printStackTrace(Object source, int level, Throwable t) {
        if (level <= currentLevel()) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            println(source, level, sw.toString());
        }
    }

    private static int currentLevel() {
        try {
            return Integer.parseInt(
                PatchProProperties.getInstance().getProperty("patchpro.log.level", "5").trim());
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    private synchronized void write(String line) {
        if (logger == null) {
            try {
                logger = ApplicationLog.getInstance();
            } catch (Exception e) {
                System.err.println(line);
                return;
            }
        }
        logger.log(line);
    }
}
