package com.sun.cacao.logging.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the container log files: date, level, logger, source and message,
 * followed by the stack trace of the exception if any.
 */
public class CacaoFormatter extends Formatter {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss.SSS");

    public synchronized String format(LogRecord record) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print(dateFormat.format(new Date(record.getMillis())));
        pw.print(' ');
        pw.print(record.getLevel().getName());
        pw.print(' ');
        pw.print(record.getLoggerName());
        pw.print(": ");
        if (record.getSourceClassName() != null && record.getSourceClassName().length() > 0) {
            pw.print(record.getSourceClassName() + "." + record.getSourceMethodName() + ": ");
        }
        pw.println(formatMessage(record));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
