package com.sun.cacao.logging.impl;

import com.sun.cacao.common.instrum.impl.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumLoggingFileFormater;
import com.sun.cacao.container.impl.ContainerPrivate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Init class for the logging module */
public class LoggingInit {

    // setup loggers
    private static Logger logger;

    // This is the Sun Cacao debug instrumentation logger
    private static Logger instrumLogger = null;

    // Configuration file 
    private final static String LOGGER_PROPERTIES = "logger.properties";

    // directory where we will set the audit log
    private final static String AUDIT_DIRECTORY = "audit.dir";

    // directory where we will have the log file handlers save their data 
    private final static String LOG_DIRECTORY = "log.dir";

    // Pattern used for ouput of logging data to files
    private final static String LOG_FILE_PATTERN = "log.file.pattern";

    // Max number of bytes to write out to a file before cycling to a new log file
    private final static String LOG_FILE_LIMIT = "log.file.limit";

    // Max number of log files to include in the log file cycle
    private final static String LOG_FILE_COUNT = "log.file.count";

    // Whether to append or replace into the log file if
    // it already exists
    private final static String LOG_FILE_APPEND = "log.file.append";

    // Whether to write out the log to an xml file
    // instead of plaintext
    private final static String LOG_FILE_XML = "log.file.xml";

    // Level for to print entries to a file. 
    // java.util.logging.Level must be parseable
    private final static String LOG_FILE_LEVEL = "log.file.level";

    // Level for messages to output to syslog. 
    // java.util.logging.Level must be parseable
    private final static String LOG_SYSLOG_LEVEL 
	= "log.syslog.level";
  
    // flag for debug
    private static final String DEBUG = "com.sun.cacao.debug";


    // references to our print sreams
    private static PrintStream stdout = null;
    private static PrintStream stderr = null;


    /**
     * Logger used for security audit, and also to print
     * connector bindings alerts.
     */
    private static Logger auditLogger;

    /**
     * Logger used to format and print Syslog messages
     */
    private static Logger syslogLogger;

    public static void init() {

	logger = Logger.getLogger ( "com.sun.cacao.logging" );

	// The order matters: the reset and root file handler come first, and the console is redirected
	// only after that. An IOException skips the remaining steps.
	try {
	    initGlobalLogging();
	    initStdOutErrLogging();
	    initAuditLogging();


	} catch (IOException ioe) {
	    // If audit setup fails, System.out already feeds the stdout logger, so this line goes to
	    // the log.
	    System.out.println("Unable to initialize loggers");
	    ioe.printStackTrace();
	}
    }

    /**
     * Initialize logging for security audit.
     */
    private static void initAuditLogging() 
	throws IOException {
	
	// don't initialize audit logging if running within unit test...
	if (ContainerPrivate.isInUnitTest()) {
	    return;

	}

	// The audit file keeps only the last name part of the pattern. For example, log.file.pattern
	// "sub/cacao.%g" gives "<audit.dir>/audit-cacao.%g".
	String logFilePattern = getProperty(LOG_DIRECTORY) + File.separator +
	    getProperty(LOG_FILE_PATTERN);

	File f = new File (logFilePattern);

	String auditFilePattern = getProperty(AUDIT_DIRECTORY) + File.separator 
	    + "audit-" + f.getName();
	Handler auditHandler = initFileHandler(auditFilePattern);

	auditHandler.setFormatter(new SimpleFormatter());

	auditLogger = Logger.getLogger("audit");
	// Audit records go only to the audit file and never reach the root handlers.
	auditLogger.setUseParentHandlers(false);
	auditLogger.addHandler(auditHandler);
    }

    /** Configure the std out and err logging streams */ 
    private static void initStdOutErrLogging()
	throws IOException {

	// save our original print streams
	stdout = System.out;
	// Saved before any redirection, even for embedded instances, so stdOut()/stdErr() always reach
	// the real console.
	stderr = System.err;

	// An embedded instance leaves the host's System.out and System.err untouched.
	if (ContainerPrivate.isEmbeddedInstance()) {
	    return;
	}

	// Create our std out and err loggers 
	Logger logOut = Logger.getLogger("com.sun.cacao.stdout");
	Logger logErr = Logger.getLogger("com.sun.cacao.stderr");

	// override where the print streams got wired up to
	System.setOut(new PrintStream(new 
	   LoggingOutputStream(logOut, StdOutErrLevel.STDOUT), true));
	// Autoflush pushes each println to the logger immediately.
	System.setErr(new PrintStream(new 
	   LoggingOutputStream(logErr, StdOutErrLevel.STDERR), true));
    }


    /** Configure logging based on our configuration file */
    private static void initGlobalLogging() 
	throws IOException {
	// object used to configure the handlers on the root
	// logger
	LogManager logManager = LogManager.getLogManager();
	// reset() removes the handlers of every logger, so it is skipped when the container is
	// embedded in another application.
	if (!ContainerPrivate.isEmbeddedInstance()) {
	    // reset the logging configuration
	    logManager.reset();
	}
	// read in our logging configuration and use it
	// to set the levels for our global loggers
	FileInputStream configFile = null;
	// reading in the values from the configuration
	// file into our LogManager
	try {
	    
	    String loggerConfigFile
		= getProperty(LOGGER_PROPERTIES);
	    // A missing or unreadable file, including a null property, only logs INFO, and setup
	    // carries on with the loggers unconfigured.
	    configFile = new FileInputStream(loggerConfigFile);

	    // tell the log manager to configure the 
	    // loggers for that file
	    logManager.readConfiguration(configFile);
	    
	}  catch (Exception ioe) {

	    // Instead, just log that we couldn't read logging config
	    logger.log(Level.INFO, "Unable to initialize logging " +
		       "levels - skipping", ioe);
	} finally {
	    if (configFile != null) {
		try {
		    configFile.close();
		} catch (Exception ex) {
		}
	    }
	}
	
	// create the log file handler in:
	// log.dir + file separator + log.file.pattern
	if (!ContainerPrivate.isInUnitTest()) {
	    String logFilePattern = getProperty(LOG_DIRECTORY) + File.separator +
		getProperty(LOG_FILE_PATTERN);
	    Handler fileHandler = initFileHandler(logFilePattern);
		
	    // Set level of log to output in file
	    try {
		// Level.parse(null) throws NullPointerException, which is caught below as a missing
		// property. A bad name throws IllegalArgumentException. In both cases the handler keeps
		// its level.
		Level fileLogLevel = Level.parse(getProperty(LOG_FILE_LEVEL));
		fileHandler.setLevel(fileLogLevel);
	    } catch (IllegalArgumentException iare) {
		logger.log(Level.SEVERE, 
			   "Unable to parse property:" + LOG_FILE_LEVEL,
			   iare);
		// This still reaches the real console, because streams are redirected only after this
		// method.
		System.out.println("Illegal argument ");
	    } catch (NullPointerException npe) {
		logger.fine("Missing property : " + LOG_FILE_LEVEL);
	    }
		

	    
	    // Now connect the log file handler with the root logger
	    Logger logger = Logger.getLogger("");
	    // This is the root logger, so every logger that uses parent handlers writes to this file.
	    logger.addHandler(fileHandler);
	}
    }


    /**
     * Initialize a File handler for logging messages in a file.
     * @param  filePattern name of the file.
     * @return an opened file handler.
     */
    private static Handler initFileHandler(String filePattern)
	throws IOException{
	
	// retrieve the max number of bytes to write to a log file
	int logFileLimit = Integer.valueOf(
		getProperty(LOG_FILE_LIMIT)).intValue();

	// retrieve the max number of log files to cycle 
	int logFileCount 
	    = Integer.valueOf(getProperty(LOG_FILE_COUNT)).intValue();

	// retrieve if we should append to the log each time
	boolean logFileAppend 
	    = Boolean.valueOf(getProperty(LOG_FILE_APPEND)).booleanValue();
	
	// are we putting it out in XML
	boolean logFileXml 
	    = Boolean.valueOf(getProperty(LOG_FILE_XML)).booleanValue();
	

	// create the FileHandler with our configured values
	Handler fileHandler 
	    = new FileHandler(filePattern,
			      logFileLimit,
			      logFileCount,
			      logFileAppend);
	// Boolean.valueOf gives false for a missing value. When log.file.xml is true, FileHandler's
	// default XMLFormatter stays in place. A missing or non-numeric limit or count makes
	// Integer.valueOf throw NumberFormatException before the handler is built.
	if (! logFileXml) {
	    fileHandler.setFormatter(new CacaoFormatter());
	}
	return fileHandler;
    }

    /** Give access to the original standard output PrintStream */
    public final static PrintStream stdOut() {
	// Null until init() has run.
	return stdout;
    }

    /** Give access to the original standard error PrintStream */
    public final static PrintStream stdErr() {
	return stderr;
    }


    /**
     * Add the SyslogHandler to the "syslog" logger, unless running
     * as an embedded instance.
     */
    public final static void addSyslogHandler() {
	if (ContainerPrivate.isEmbeddedInstance()) {
	    return;
	}

	try {
	    SyslogHandler syslogHandler = new SyslogHandler();
		    
	    // Set level of log to output in syslog
	    try {
		// A null property throws NullPointerException from Level.parse, the same as for the file
		// level.
		Level syslogLogLevel = Level.parse(getProperty(LOG_SYSLOG_LEVEL));
		syslogHandler.setLevel(syslogLogLevel);
	    } catch (IllegalArgumentException iare) {
		logger.log(Level.WARNING, 
			   "Unable to parse property:" + LOG_SYSLOG_LEVEL,
			   iare);
	    } catch (NullPointerException npe) {
		logger.fine("Missing property : " + LOG_SYSLOG_LEVEL);
	    }

	    syslogLogger = Logger.getLogger("syslog");
	    // Now connect the syslog handler with the syslog logger
	    syslogLogger.addHandler(syslogHandler);
		
	} catch (Exception ex) {
	    // Any failure leaves the "syslog" logger without this handler and is only warned about.
	    logger.log(Level.WARNING, "caught exception", ex);
	} 
    }


    /**
     * Initialize special logging file for instrumentation 
     */
    public final static void initInstrumLogging()
	throws IOException{
	instrumLogger = Logger.getLogger("com.sun.cacao.instrum");

	// Unlike the audit file, the prefix goes before the whole pattern. For example, "cacao.%g"
	// gives "<log.dir>/instrum-cacao.%g".
	String logFilePattern = getProperty(LOG_DIRECTORY) + File.separator +
	    "instrum-" + getProperty(LOG_FILE_PATTERN);
	Handler fileHandler = initFileHandler(logFilePattern);

	// disable parent handler and add our file handler
	instrumLogger.setUseParentHandlers(false);

	// enable log at the debugging level
	fileHandler.setLevel(Level.ALL);
	// The handler accepts everything, so the logger's level alone switches instrumentation on or
	// off.
	fileHandler.setFormatter(new InstrumLoggingFileFormater());
	instrumLogger.addHandler(fileHandler);

	// We save the configured level of the instrumentation logger by
	// storing it statically in the Instrum Configuration, so that it
	// can be restored later. By being set to OFF, the Log calls
	// are essentially NOPS and so no work is done.
	com.sun.cacao.common.instrum.impl.InstrumConfiguration.
	    setInstrumDefaultLogLevel(instrumLogger.getLevel());

	// set off level to disable logging
	instrumLogger.setLevel(Level.OFF);	
    }

    /** Get a property from the container */
    private static String getProperty(String name) {
	return ContainerPrivate.getProperty(name);
    }
}
