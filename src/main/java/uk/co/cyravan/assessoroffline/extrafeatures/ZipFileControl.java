/*
 * Streams each entry of the archive into destDir in order, after checking that the entry's
 * canonical path stays inside destDir.
 */
package uk.co.cyravan.assessoroffline.extrafeatures;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Extracts a zip archive into a folder, creating the folders its entries need.
 */
public class ZipFileControl {

    public void unzip(String zipPath, String destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                String destPath = new File(destDir).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry like "../x" fails here. The
                // separator check stops a sibling such as "dest2" from passing for "dest".
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Archives may list files without their folder entries, so the parent folders
                    // are created here.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // The zip stream ends at the current entry, so only that entry's bytes are
                        // copied.
                        IOUtils.copy(zip, out);
                    }
                }
            }
        }
    }
}
