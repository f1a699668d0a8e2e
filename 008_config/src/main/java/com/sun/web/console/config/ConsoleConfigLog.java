/*
 * Appends timestamped, level-tagged lines to one shared log file through static, synchronized
 * methods. open sets the level and file name, creates the file with a two-line header if it did
 * not exist, and builds a UTF-8 writer chain. The log and trace methods filter by level and pass
 * text to logMessage, which wraps it into lines and writes each one through writeMessage.
 * writeMessage adds to a running size count, and once that count passes the maximum, logMessage
 * closes the file, shifts numbered backups with logRoll and reopens it. After close, the log and
 * trace methods write nothing until open runs again.
 */
package com.sun.web.console.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log file utility
 *
 */        

public class ConsoleConfigLog {

  /**
   * A message is written when its level is at most log_level, so a higher log_level admits more
   * detail; with INFO (3), ERROR, WARN and INFO are written and DEBUG is dropped.
   */
  public static final int OFF 	 	= 0;
  public static final int ERROR 	= 1;
  public static final int WARN 	 	= 2;
  public static final int INFO 	 	= 3;
  public static final int DEBUG 	= 4;

  private static final int LOG_LEVEL_DEFAULT = INFO;
  /**
   * log_maxsize multiplies this by 1048576, giving a roll threshold of 10485760, which is compared
   * against the count kept in log_size.
   */
  private static final int LOG_MAXSIZE       = 10;     // log max size in Mb
  /**
   * logRoll keeps backups named with suffixes _1 through _5, deleting the highest one on each
   * roll.
   */
  private static final int LOG_MAXFILES      = 5;      // max backup
  /**
   * logStackTrace writes at most this many stack frames.
   */
  private static final int LOG_STACKSIZE     = 20;
  private static final String LOG_FILENAME     = "console_config_log";
  private static final int LOG_RETRY         = 5;
  private static final String LOG_HEADER_MSG_1 = 
    "# ============================================================";
  private static final String LOG_HEADER_MSG_2 =
    "# Console configuration log created on ";
  private static final int MAX_LINE_LENGTH   = 80;
  /**
   * When wrapping, the line breaks at the last space only if that space is at or after this
   * column; otherwise it is cut hard at MAX_LINE_LENGTH.
   */
  private static final int MIN_LINE_LENGTH   = 40;     // if line too long
  /**
   * logMessage writes at most 10 wrapped lines per message, and any text beyond that is dropped.
   */
  private static final int MAX_LINE_COUNT    = (LOG_RETRY * 2); 
  private static final String LINE_INDENT = "    ";

  private static boolean enabled  	= false;
  private static String log_file     	= LOG_FILENAME; 
  private static int    log_level    	= LOG_LEVEL_DEFAULT;
  /**
   * Starts from the existing file length in open, then grows by each written line's length plus
   * one for the newline; blank lines from skipLine are not counted.
   */
  private static long   log_size    	= 0;            // in bytes
  private static long   log_maxsize 	= LOG_MAXSIZE * 1048576; // in bytes
  /**
   * Built by open and released and nulled by close; open reuses the chain while log_pw is
   * non-null.
   */
  private static FileOutputStream    log_fo = null;
  private static OutputStreamWriter  log_ow = null;
  private static BufferedWriter      log_bw = null;
  private static PrintWriter         log_pw = null;

  // 
  // Public methods
  //

  /**
   * Logs exception message with specified log level
   */        
  public static synchronized void log(int level, String key) {
    // Each shorter overload delegates to the five-argument form, which applies the level filter.
    if (enabled)
      log(level, key, null, null, null);
  }

  /**
   * Logs exception message with specified log level
   */        
  public static synchronized void log(int level, String key, String value1) {
    if (enabled)
      log(level, key, value1, null, null);
  }

  /**
   * Logs exception message with specified log level
   */        
  public static synchronized void log(int level, String key, 
    String value1, String value2) {
    if (enabled)
      log(level, key, value1, value2, null);
  }

  /**
   * Logs exception message with specified log level
   */        
  public static synchronized void log(int level, String key, 
    String value1, String value2, String value3) {  
    if (enabled && level <= log_level) {  
      // The key and values are turned into text by building a ConsoleConfigException and taking
      // its localized message; the exception is only used for that and is not thrown.
      logMessage(level, 
         (new ConsoleConfigException(key, value1, value2, value3)).getLocalizedMessage());
      skipLine();
    }
  }

  /**
   * Logs an array of string with indentation with specifed log level
   */        
  public static synchronized void log(int level, String[] msgs) {
    // msgs[0] is read unconditionally, so an empty array raises ArrayIndexOutOfBoundsException;
    // the later lines go straight to writeMessage, without a timestamp, wrapping or the roll
    // check.
    if (enabled && level <= log_level) {
      // log first line
      logMessage(level, msgs[0]);
      // log remaining lines with indent
      for (int i = 1; i < msgs.length; i++) {
        writeMessage(LINE_INDENT + msgs[i]);
      }
      skipLine();
    }
  }

  /**
   * Logs exception message with specified log level
   */        
  public static synchronized void log(int level, Throwable t) {
    if (enabled && level <= log_level) {
      logMessage(level, t.getLocalizedMessage());
      skipLine();
    }
  }

  /**
   * Logs message at DEBUG level
   */        
  public static synchronized void trace(String msg) {
    // Compares the configured level rather than a message level, so trace output appears only when
    // log_level is DEBUG.
    if (enabled && log_level >= DEBUG) {
      logMessage(DEBUG, msg);
      skipLine();
    }
  }

  /**
   * Logs messages at DEBUG level with indent
   */        
  public static synchronized void trace(String[] msgs) {
    if (enabled && log_level >= DEBUG) {
      // log first line
      logMessage(DEBUG, msgs[0]);
      // log remaining lines with indent
      for (int i = 1; i < msgs.length; i++) {
        writeMessage(LINE_INDENT + msgs[i]);
      }
      skipLine();
    }
  }

  /**
   * Logs message and exception at DEBUG level
   */        
  public static synchronized void trace(String msg, Throwable t) {
    if (enabled && log_level >= DEBUG) {
      logMessage(DEBUG, msg);
      if (t != null)
        logStackTrace(t);
      skipLine();
    }
  }

  /**
   * Opens the log file
   */        
  public static synchronized void open(int level, String filename) {
    // Set parameters
    log_level = level;
    log_file = filename;
    // If the writer chain is still open, only the level and file name change and logging is
    // re-enabled; the file is not reopened, so a new filename takes effect only after close.
    if (log_pw != null) {
      enabled = true;
      return;
    }
    // get size of file
    boolean new_file = false;
    File f = new File(log_file);
    if (f.exists()) {
      log_size = f.length();
    } else {
      try {
        f.createNewFile(); 
      } catch (Exception ee) {
        System.out.println("Log: cannot open log file");
        // Failing to create the file sets the level to OFF, which skips stream setup below and
        // leaves enabled false.
        log_level = OFF;
      }
      new_file = true;
      log_size = 0;
    }
    if (log_level > OFF) {
      try {
        log_fo = new FileOutputStream(log_file, true);
        log_ow = new OutputStreamWriter(log_fo, "UTF-8");
        log_bw = new BufferedWriter(log_ow);
        // The second argument enables autoflush, so every println is flushed to the file.
        log_pw = new PrintWriter(log_bw, true);
      } catch (Exception e) {
        log_level = OFF;
      }
      // The header goes only into a file created by this call, so reopening an existing file adds
      // no second header.
      if (new_file && log_pw != null) {
        SimpleDateFormat fmt =  
          new SimpleDateFormat("EEE, d MMM yyyy, HH:mm:ss");
        Date date = new Date();
        writeMessage(LOG_HEADER_MSG_1);
        writeMessage(LOG_HEADER_MSG_2 + fmt.format(date));
        skipLine();
      }
      enabled = true;
    }
  }

  /**
   * Closes the log file
   */
  public static synchronized void close() {
    // Each stream is closed and cleared in its own try, so an exception from one does not stop the
    // others.
    enabled = false;
    log_level = OFF;
    if (log_pw != null) {
      try { log_pw.close(); } catch (Exception e) {}  
      log_pw = null;
    }
    if (log_bw != null) {
      try { log_bw.close(); } catch (Exception e) {}  
      log_bw = null;
    }
    if (log_ow != null) {
      try { log_ow.close(); } catch (Exception e) {}  
      log_ow = null;
    }
    if (log_fo != null) {
      try { log_fo.close(); } catch (Exception e) {}  
      log_fo = null;
    }
  }

  /**
   * Returns current log level
   */        
  public static int getLevel() {
    // Reports OFF whenever logging is disabled, whatever log_level holds.
    int retval = OFF;
    if (enabled) 
      retval = log_level;
    return retval;
  }

  //
  // Private methods
  //

  private static void logMessage(int level, String message) {
    String cur_line = null;
    String saved_line = null;
    String level_name = null;
    int line_count = 0;
    
    // When the rename in logRoll succeeds, the reopened file is new, so it starts with a size of
    // zero and a fresh header.
    if (log_size > log_maxsize) {
      // close() resets the level, so keep it for reopening
      int saved_level = log_level;
      close();
      logRoll();
      // close nulled log_pw, so open takes its full path and rebuilds the writer chain.
      open(saved_level, log_file);
    }
    SimpleDateFormat fmt =  
      new SimpleDateFormat("d-MMM-yyyy | HH:mm:ss");
    Date date = new Date();
    saved_line = fmt.format(date);

    // Names are padded to five characters to keep the columns aligned; unknown levels get five
    // spaces.
    switch (level) {
      case ERROR: 
        level_name = "ERROR";
        break;
      case WARN: 
        level_name = "WARN ";
        break;
      case INFO: 
        level_name = "INFO ";
        break;
      case DEBUG: 
        level_name = "DEBUG";
        break;
      default:
        level_name = "     ";
        break;
    }
    saved_line = saved_line + " | " + level_name + " | " + message;

    while (saved_line.length() > 0 && line_count < MAX_LINE_COUNT) {

      cur_line = saved_line;
      saved_line = "";
      // If line is too long save chars after limit
      if (cur_line.length() > MAX_LINE_LENGTH) {
        // Example: a 130-character line whose last space in the first 80 characters is at index 60
        // writes characters 0 to 59, then carries four spaces plus characters 60 to 129 (74
        // characters), which fits and is written on the next pass.
        int idx = MAX_LINE_LENGTH;
        String s = cur_line.substring(0, idx);
        idx = s.lastIndexOf(" ");
        if (idx < MIN_LINE_LENGTH)
          idx = MAX_LINE_LENGTH;
        // Save extra characters for next line to print
        saved_line = LINE_INDENT + cur_line.substring(idx);
        // Cut off extra characters on current line
        cur_line = s.substring(0, idx);
      }
      writeMessage(cur_line);
      line_count ++;
    }
  }

  /**
   * Writes the exception class and message, the message of the direct cause only, and up to
   * LOG_STACKSIZE frames, all indented and without wrapping.
   */
  private static void logStackTrace(Throwable t) {
    // Message
    String exception_name = t.getClass().getName();
    String message = t.getLocalizedMessage();
    writeMessage(LINE_INDENT + "Exception " + exception_name + ":  " 
      +  message);
    // Root cause
    Throwable cause = t.getCause();
    if (cause != null) {
      message = cause.getLocalizedMessage();
      writeMessage(LINE_INDENT + "---Root cause: " + message);
    }
    // Stack trace
    StackTraceElement se[] = t.getStackTrace();
    int count = se.length;
    if (count > LOG_STACKSIZE)
      count = LOG_STACKSIZE;
    for (int i = 0; i < count; i++)
      writeMessage(LINE_INDENT + se[i].toString());
  } 

  private static void writeMessage(String msg) {
    // Null lines are skipped without being counted; any exception from println is swallowed, and
    // log_size has already grown by then.
    if (msg == null) return;
    log_size += msg.length() + 1;
    try {
      log_pw.println(msg);
    } catch (Exception e) {}
  }  

  private static void skipLine() {
    if (log_pw != null)
      log_pw.println();
  }

  /**
   * Shifts files from the highest index down so that no rename overwrites a file not yet moved: _5
   * is deleted, _4 becomes _5, and so on, until the live file becomes _1. The results of delete
   * and renameTo are not checked.
   */
  private static void logRoll() {
    File[] file = new File [LOG_MAXFILES + 1];
    // First file
    file[0] = new File(log_file);
    for (int i = 1; i < LOG_MAXFILES + 1; i++) {
      file[i] = new File(log_file + "_" + i);
    }
    // Delete last file
    try {
      if (file[LOG_MAXFILES].exists())
        file[LOG_MAXFILES].delete();
    } catch (Exception e) {}
    // Rename other files
    for (int i = LOG_MAXFILES - 1; i >= 0; i--) {
      try {
        if (file[i].exists()) {
          file[i].renameTo(file[i +1]);
        }
      } catch (Exception e) {}
    }
  }

}
