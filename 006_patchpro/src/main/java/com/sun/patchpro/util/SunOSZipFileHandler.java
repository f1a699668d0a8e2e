/*
 * Unpacks a zip archive with java.util.zip, writing each entry under the target folder and
 * creating folders as needed. Any I/O failure from unzip, including an entry that would land
 * outside the target, leaves extract as a ZipFileHandlerFailedException prefixed with the
 * archive's file name.
 */
package com.sun.patchpro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip files.
 */
public class SunOSZipFileHandler {
    /**
     * Extracts sourceDir/fileName into targetDir, creating directories as needed.
     */
    public void extract(String sourceDir, String targetDir, String fileName)
        throws ZipFileHandlerFailedException {
        try {
            unzip(new File(sourceDir, fileName), new File(targetDir));
        } catch (IOException e) {
            throw new ZipFileHandlerFailedException(fileName + ": " + e.getMessage());
        }
    }

    static void unzip(File zip, File targetDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            // The trailing separator makes the prefix test match only paths inside the folder: for
            // target /t, entry "../tx/a" resolves to /tx/a, which starts with /t but not with /t/,
            // so it is refused. Entries written before the refusal stay on disk.
            String top = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(top)) {
                    throw new IOException("entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created for every file because an archive need not list a folder
                    // entry before its files.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        // transferTo copies only the current entry, since the zip stream reports
                        // end of data at each entry's end.
                        in.transferTo(os);
                    } finally {
                        os.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }
}
