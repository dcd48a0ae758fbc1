package com.ixnevio.gamecenter.utl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
            String base = new File(destDir).getCanonicalPath();
            zipFile = new ZipFile(zipPath);
            byte[] buf = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(base, entry.getName());
                if (!out.getCanonicalPath().startsWith(base + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (!out.getParentFile().exists()) {
                    out.getParentFile().mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                } finally {
                    fos.close();
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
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
