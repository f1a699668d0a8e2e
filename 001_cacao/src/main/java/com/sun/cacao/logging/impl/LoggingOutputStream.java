package com.sun.cacao.logging.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream that logs what is written to it, one record per flush, at a given level. Used in
 * a PrintStream with autoflush, so each println becomes a record.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Logger logger;

    private final Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    public synchronized void flush() throws IOException {
        String record = toString();
        reset();
        // println flushes its text and then the line separator; the separator alone is no record.
        if (record.length() == 0 || record.equals(LINE_SEPARATOR)) {
            return;
        }
        if (record.endsWith(LINE_SEPARATOR)) {
            record = record.substring(0, record.length() - LINE_SEPARATOR.length());
        }
        logger.logp(level, "", "", record);
    }
}
