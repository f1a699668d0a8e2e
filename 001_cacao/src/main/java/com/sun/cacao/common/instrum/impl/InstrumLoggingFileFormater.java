package com.sun.cacao.common.instrum.impl;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 *  This class format the instrumented log record. It simply display the
 * time, log level, logger tag and message in a concatenated line.
 */
public class InstrumLoggingFileFormater extends SimpleFormatter {
    // Fixed-width string representation of Level name
    private static String [] strLevel = {
        "ALL    ",
        "CONFIG ",
        "FINE   ",
        "FINER  ",
        "FINEST ",
        "INFO   ",
        "OFF    ",
        "SEVERE ",
        "WARNING",
        "UNKNOWN"
    };
    
    // Mapping between Logger name and its internal format name
    // to optimize the format function
    private static Map taggedName = new HashMap();
    
    // Constant for LEVEL display
    static final int   LEVEL_ALL_VALUE     = Level.ALL.intValue();
    static final int   LEVEL_CONFIG_VALUE  = Level.CONFIG.intValue();
    static final int   LEVEL_FINE_VALUE    = Level.FINE.intValue();
    static final int   LEVEL_FINER_VALUE   = Level.FINER.intValue();
    static final int   LEVEL_FINEST_VALUE  = Level.FINEST.intValue();
    static final int   LEVEL_INFO_VALUE    = Level.INFO.intValue();
    static final int   LEVEL_OFF_VALUE     = Level.OFF.intValue();
    static final int   LEVEL_SEVERE_VALUE  = Level.SEVERE.intValue();
    static final int   LEVEL_WARNING_VALUE = Level.WARNING.intValue();
    
    // Logger name length
    private static final short LOGGER_TAG_PADDING = 40;
    
    // Log Level fixed field length representation
    private String levelToPaddedStr(java.util.logging.Level l) {
        int levelValue = l.intValue();
        
        // Each index must match its entry in strLevel. The entries are padded to 7 characters, the
        // width of "WARNING", so the columns line up.
        if (levelValue == LEVEL_ALL_VALUE)     return strLevel[0];
        if (levelValue == LEVEL_CONFIG_VALUE)  return strLevel[1];
        if (levelValue == LEVEL_FINE_VALUE)    return strLevel[2];
        if (levelValue == LEVEL_FINER_VALUE)   return strLevel[3];
        if (levelValue == LEVEL_FINEST_VALUE)  return strLevel[4];
        if (levelValue == LEVEL_INFO_VALUE)    return strLevel[5];
        if (levelValue == LEVEL_OFF_VALUE)     return strLevel[6];
        if (levelValue == LEVEL_SEVERE_VALUE)  return strLevel[7];
        if (levelValue == LEVEL_WARNING_VALUE) return strLevel[8];
        // Levels are matched by int value, so any custom level with another value shows as
        // UNKNOWN.
        return strLevel[9];
    }
    
    // Returns string of fix size of passed logger name
    // Upcased
    private String formatLoggerTag(String n) {
        // Names of 40 characters or fewer are padded with spaces to 40. Longer names are cut.
        int spaceToPad = LOGGER_TAG_PADDING - n.length();
        StringBuffer ps = new StringBuffer();
        // Build the new representation
        // 1st replace all '.' by ' '
        // 2nd upcase the string
        // 3rd add/crop to the right size
        String newN = (n.replace('.', ' ')).toUpperCase();
        
        // Do we have to crop this string.
        if (spaceToPad < 0)
            ps.append(newN.substring(0, LOGGER_TAG_PADDING));
        else {
            ps.append(newN);
            // padd the resulting string
            for (int i = 0; i < spaceToPad; i++)
                ps.append(' ');
        }
        return ps.toString();
    }
    
    // Convert logger name to its tagged name
    private String getTaggedName(String loggerName) {
        String realLoggerName = null;
        synchronized (taggedName) {
            // Each distinct logger name is computed once and cached. The map is never cleared, so
            // it grows with the number of logger names seen.
            if (taggedName.containsKey(loggerName))
                return (String) taggedName.get(loggerName);
            // Here we don't have an existing logger name matching
            // the passed one, so we have to create it.
            // Names sorting at or before the top level name are kept as is,
            // otherwise the top level prefix is removed and the rest is
            // upcased and padded to the wanted size
            
            // Check simple case first
            if (loggerName.compareTo(
                    InstrumConfiguration.INSTRUM_TOP_LOGGER_NAME) <= 0) {
                // Names that sort at or before the top-level name by String.compareTo are kept
                // unchanged and unpadded.
                taggedName.put(loggerName, loggerName);
                return loggerName;
            } else {
                // So we remove the 1st part up to the given size
                // Given logger is responsible to provide the right
                // level name.
                realLoggerName = formatLoggerTag(
                        loggerName.substring(
                        InstrumConfiguration.INSTRUM_TOP_LOGGER_NAME.length() + 1,
                        loggerName.length()));
                // The top-level prefix and its '.' are dropped. For example
                // "com.sun.cacao.instrum.net.conn" becomes "NET CONN" padded to 40.
                taggedName.put(loggerName, realLoggerName);
                return realLoggerName;
            }
        }
    }
    
    public InstrumLoggingFileFormater() {
    }
    
    /**
     * Produces one line per record: time>>LEVEL>>TAG>>message, ending with "\n".
     */
    public String format(LogRecord record) {
        StringBuffer msg = new StringBuffer();
        // Let's start with record time (equivalent to getMillis)
        msg.append(InstrumTimes.formatTime(record.getMillis()));
        msg.append(">>");
        // Fixed-width representation of the level
        msg.append(levelToPaddedStr(record.getLevel()));
        msg.append(">>");
        // Then Logger true Name
        String loggerName = record.getLoggerName();
        // A record with no logger name is tagged "Unknown".
        if (loggerName != null)
            msg.append(getTaggedName(loggerName));
        else
            msg.append("Unknown");
        msg.append(">>");
        // And now the log record message
        Object[] params = record.getParameters();
        // Without parameters the message is written as is. With parameters MessageFormat applies,
        // so braces and single quotes in the message are interpreted.
        if (params == null || params.length == 0) {
            msg.append(record.getMessage());
        } else {
            msg.append(MessageFormat.format(record.getMessage(), params));
        }
        msg.append("\n");
        return msg.toString();
    }
}
