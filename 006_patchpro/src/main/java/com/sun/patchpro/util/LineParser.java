package com.sun.patchpro.util;

/**
 * Picks values out of header lines.
 */
public class LineParser {
    /**
     * The value after token up to the next ';', without quotes: in
     * "attachment; filename=\"123456-01.zip\"" the suffix of "filename=" is "123456-01.zip".
     * Returns null when the line does not hold token.
     */
    public String getTokenSuffix(String line, String token) {
        int start = line.indexOf(token);
        if (start < 0) {
            return null;
        }
        String value = line.substring(start + token.length());
        int end = value.indexOf(';');
        if (end >= 0) {
            value = value.substring(0, end);
        }
        value = value.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
