package com.sun.web.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        String text = new String(Files.readAllBytes(Paths.get(srcFile)),
            StandardCharsets.UTF_8);
        Path dest = Paths.get(destFile).toAbsolutePath();
        Files.createDirectories(dest.getParent());
        Files.write(dest, rewrite(text, cbk).getBytes(StandardCharsets.UTF_8));
    }
}
