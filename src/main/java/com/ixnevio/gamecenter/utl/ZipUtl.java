/*
 * Extracts every entry of a zip into a destination directory and refuses entries whose resolved
 * path leaves it. File entries are written through UpdateAppUtl.copyFile with overwrite on.
 */
package com.ixnevio.gamecenter.utl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtl {

    /**
     * 把zip解压到destDir；条目路径跑出destDir或zip损坏时返回false
     */
    public static boolean unZip(String zipPath, String destDir) {
        ZipFile zipFile = null;
        try {
            // Canonical form of the destination, compared against each entry's canonical path.
            String base = new File(destDir).getCanonicalPath();
            zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(base, entry.getName());
                // The prefix must be base plus a separator. So "../x" under base /d/res resolves
                // to /d/x and fails, and an entry resolving to base itself fails too. Returning
                // here leaves the earlier entries already extracted.
                if (!out.getCanonicalPath().startsWith(base + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // copyFile creates missing parent directories, which matters when no directory
                // entry comes before a file, and it closes the entry stream.
                UpdateAppUtl.copyFile(zipFile.getInputStream(entry), out.getPath(), true);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The zip is closed on every path, including the early false return.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
