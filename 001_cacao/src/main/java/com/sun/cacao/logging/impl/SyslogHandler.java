package com.sun.cacao.logging.impl;

import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Syslog Handler, that sends LogRecords to syslog.
 */
public class SyslogHandler extends Handler {

    private LogManager manager = LogManager.getLogManager();
    private boolean open = false;

    // Standard levels serialized from java.util.logging.Level
    private static final int LEVEL_OFF     = Level.OFF.intValue() ;
    private static final int LEVEL_SEVERE  = Level.SEVERE.intValue() ;
    private static final int LEVEL_WARNING = Level.WARNING.intValue() ; 
    private static final int LEVEL_INFO    = Level.INFO.intValue() ; 
    private static final int LEVEL_CONFIG  = Level.CONFIG.intValue() ; 
    // We cant have LEVEL_FINE, LEVEL_FINER, LEVEL_FINEST, LEVEL_ALL.
    // we map them to DEBUG

    // syslog severities
    /** A debug-level message. */
    protected static final int SYSLOG_DEBUG   = 7;
    /** An informational message. */
    protected static final int SYSLOG_INFO    = 6;
    /** A normal but significant condition. */
    protected static final int SYSLOG_NOTICE  = 5;
    /** A warning condition. */
    protected static final int SYSLOG_WARNING = 4;
    /** An error condition. */
    protected static final int SYSLOG_ERR     = 3;
    /** A critical condition. */
    protected static final int SYSLOG_CRIT    = 2;
    /** A condition that must be fixed <i>immediately</i>. */
    protected static final int SYSLOG_ALERT   = 1;
    /** The system is unusable. */
    protected static final int SYSLOG_EMERG    = 0;

    // the syslog 'ident' to be affixed to all messages logged
    private static String syslogPrefix = "cacao"; 

    // native call that sends the message to syslog
    private native static void doSyslog(String message, String tag, 
                                        int severity);

    public SyslogHandler() {
        open = true;
        // The prefix is static, so each new handler changes the tag for all instances. For
        // example, instance name "default" gives "cacao:default", and a null property gives
        // "cacao:null".
        syslogPrefix = "cacao:" + 
            ContainerPrivate.getProperty("cacao.instance.name");
    }
    

    public void publish(LogRecord record) {
         // Check if allowed to publish a record 
        if (!isLoggable(record)) {
            return;
        }

        // map the level to the syslog severity
        int sys_severity = 0;
        int loglevel = record.getLevel().intValue();
        // OFF is the largest value, above SEVERE, so it must be checked first or it would map to
        // ERR. With the standard values, SEVERE 1000 gives 3, WARNING 900 gives 4, INFO 800 gives
        // 6, CONFIG 700 gives 5, and FINE 500 or below gives 7. Custom levels fall into the band
        // below them, so 850 gives 6.
        if (loglevel == LEVEL_OFF) {
            sys_severity = SyslogHandler.SYSLOG_DEBUG;
        } else if (loglevel >= LEVEL_SEVERE) { 
            sys_severity = SyslogHandler.SYSLOG_ERR;
        } else if (loglevel >= LEVEL_WARNING) { 
            sys_severity = SyslogHandler.SYSLOG_WARNING;
        } else if (loglevel >= LEVEL_INFO) { 
            sys_severity = SyslogHandler.SYSLOG_INFO;
        } else if (loglevel >= LEVEL_CONFIG) { 
            sys_severity = SyslogHandler.SYSLOG_NOTICE;
        } else {
            sys_severity = SyslogHandler.SYSLOG_DEBUG;
        }
        String detailedMsg = null;
	ResourceBundle clientResBundle = null;
	clientResBundle = record.getResourceBundle();

	Object[] args = record.getParameters();

	String source = record.getMessage();
	detailedMsg  = source;

	if (clientResBundle != null) {
	    try {
		// A missing key leaves the raw message text.
		detailedMsg = clientResBundle.getString(source);
	    } catch (Exception ex) {
		// ignore; detailedMsg = source
	    }
	}
	if ((args != null) && (args.length > 0)) {
	    // ignore formatting failures
	    try {
		// Formatting is applied only when parameters exist; if it fails, the unformatted text is
		// kept.
		detailedMsg = MessageFormat.format(detailedMsg, args);
	    } catch (Exception e) {
	    }
	}
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);    
        // A null class or method name prints as "null".
        pw.print(record.getSourceClassName());
        pw.print(".");
        pw.print(record.getSourceMethodName());
        pw.print(" : ");
	pw.print(detailedMsg);
	if (record.getThrown() != null) {
            pw.println();
            // This entry carries only the exception summary; the full trace follows as a second
            // syslog entry.
            pw.print(record.getThrown().toString());
	} 
        pw.flush();
        pw.close();

        doSyslog(sw.toString(), syslogPrefix, sys_severity);

	if (record.getThrown() != null) {
            // the stack trace is always sent at debug severity
            sw = new StringWriter();
            pw = new PrintWriter(sw);    
            pw.print(record.getSourceClassName());
            pw.print(".");
            pw.print(record.getSourceMethodName());
            pw.print(" : ");
            pw.print("Stack trace for : ");
	    pw.print(detailedMsg);
            pw.println();
	    record.getThrown().printStackTrace(pw);
            pw.flush();
            pw.close();
            doSyslog(sw.toString(), syslogPrefix, SyslogHandler.SYSLOG_DEBUG);
	  
	}
    }

    public void flush() {
    }

    public void close() throws SecurityException {
        open = false; // disable logging
    }

    public boolean isLoggable(LogRecord record) {
        // Checked before Handler's level and filter tests, so close() stops all output.
        if (! open) return false;
        return super.isLoggable(record);
    }
}
