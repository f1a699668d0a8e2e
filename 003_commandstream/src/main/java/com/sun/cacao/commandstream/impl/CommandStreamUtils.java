package com.sun.cacao.commandstream.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Helper methods of the command stream: messages, encoded reads and writes,
 * and the locale and encoding of the session run by the current thread.
 */
public class CommandStreamUtils {

    /**
     * Session environment key of the exit status of the last command.
     */
    public static final String LAST_STATUS = "last.status";

    /**
     * Session environment key set when the session is to be closed.
     */
    public static final String EXIT = "exit";

    private static final String BUNDLE =
        "com.sun.cacao.commandstream.impl.Messages";

    private static final ThreadLocal sessionLocale = new ThreadLocal();

    private static final ThreadLocal sessionEncoding = new ThreadLocal();

    /**
     * @return the locale of the current session (default: the JVM's).
     */
    public static Locale getSessionLocale() {
        Locale locale = (Locale) sessionLocale.get();
        return (locale == null) ? Locale.getDefault() : locale;
    }

    public static void setSessionLocale(Locale locale) {
        sessionLocale.set(locale);
    }

    /**
     * @return the character encoding of the current session (default UTF-8).
     */
    public static String getSessionEncoding() {
        String encoding = (String) sessionEncoding.get();
        return (encoding == null) ? "UTF-8" : encoding;
    }

    public static void setSessionEncoding(String encoding) {
        sessionEncoding.set(encoding);
    }

    /**
     * Get a message of the bundle in the session locale.
     *
     * @param key the message key.
     * @param args the values put in the message.
     */
    public static String getMessage(String key, Object... args) {
        Locale locale = getSessionLocale();
        return new MessageFormat(ResourceBundle.getBundle(BUNDLE, locale)
                                 .getString(key), locale).format(args);
    }

    /**
     * Read text in the session encoding up to an end character (not
     * returned) or the end of the stream.
     *
     * @return the text, or null if the stream ended before any byte.
     */
    public static String readEncoded(InputStream in, char end)
        throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while (((c = in.read()) != -1) && (c != end)) {
            bytes.write(c);
        }
        if ((c == -1) && (bytes.size() == 0)) {
            return null;
        }
        return bytes.toString(getSessionEncoding());
    }

    /**
     * Write a line of text in the session encoding.
     */
    public static void writeEncoded(OutputStream out, String str)
        throws IOException {
        out.write((str + "\n").getBytes(getSessionEncoding()));
    }

    /**
     * Replace the Java escapes of a string (<code>\n</code>,
     * <code>\t</code>, <code>\r</code>, <code>\b</code>, <code>\f</code>,
     * <code>\\uXXXX</code>, and a backslash before any other character)
     * by the characters they stand for.
     */
    public static String unescapeJava(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c != '\\') || (i + 1 == str.length())) {
                sb.append(c);
                continue;
            }
            c = str.charAt(++i);
            int at = "ntrbf".indexOf(c);
            if (at >= 0) {
                sb.append("\n\t\r\b\f".charAt(at));
            } else if ((c == 'u') && (i + 5 <= str.length())
                       && isHex(str.substring(i + 1, i + 5))) {
                sb.append((char) Integer.parseInt(str.substring(i + 1, i + 5),
                                                  16));
                i += 4;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s) {
        for (int k = 0; k < s.length(); k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
