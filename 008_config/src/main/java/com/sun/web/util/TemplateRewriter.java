package com.sun.web.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies a text template to a destination file, replacing every %%key%% token with the value the
 * callback gives for key. Tokens the callback has no value for are copied unchanged.
 */
public class TemplateRewriter {

    private static final Pattern TOKEN = Pattern.compile("%%([A-Za-z0-9_.\\-]+)%%");

    private String rewrite(String text, TemplateCallback cbk) {
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = cbk.substitute(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(
                (value != null) ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Rewrites srcFile into destFile, creating the destination's directory if needed.
     */
    public void copyTemplate(String srcFile, String destFile, TemplateCallback cbk)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(srcFile);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        File dest = new File(destFile).getAbsoluteFile();
        dest.getParentFile().mkdirs();
        byte[] result = rewrite(text, cbk).getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = new FileOutputStream(dest);
        try {
            out.write(result);
        } finally {
            out.close();
        }
    }
}
