/*
 * Deletes a directory tree depth first: files go at once, subdirectories recurse, and the
 * directory itself is removed last.
 */
package com.ixnevio.gamecenter.utl;

import java.io.File;

public class FileOperationUtil {

    /**
     * 删除目录及其下所有文件；目录不存在时也返回true
     */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        // If any child survived, the directory is still not empty, this delete fails and false is
        // returned.
        return dir.delete();
    }
}
