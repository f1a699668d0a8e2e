package com.sun.patchpro.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the patch service providers.
 */
public final class PatchServiceUtil {

    private PatchServiceUtil() {
    }

    /**
     * Replaces the date fields %Y, %m, %d, %H, %M, %S, %T (HH:MM:SS) and %Z (zone) with the
     * current time and drops single quotes: "dl_'%Y.%m.%d'" gives "dl_2024.05.01". Another %
     * sequence is kept as it is.
     */
    public static String generateTimeStampedString(String pattern) {
        Date now = new Date();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            String format = null;
            if (c == '%' && i + 1 < pattern.length()) {
                switch (pattern.charAt(i + 1)) {
                    case 'Y': format = "yyyy"; break;
                    case 'm': format = "MM"; break;
                    case 'd': format = "dd"; break;
                    case 'H': format = "HH"; break;
                    case 'M': format = "mm"; break;
                    case 'S': format = "ss"; break;
                    case 'T': format = "HH:mm:ss"; break;
                    case 'Z': format = "zzz"; break;
                    default: format = null; break;
                }
            }
            if (format != null) {
                sb.append(new SimpleDateFormat(format).format(now));
                i++;
            } else if (c != '\'') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
