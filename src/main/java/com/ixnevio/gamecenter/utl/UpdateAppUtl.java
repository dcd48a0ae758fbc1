/*
 * File and network helpers for resource updates: reading and overwriting small UTF-8 record files,
 * downloading a URL to a file, copying streams to files, and showing an error alert. copy is the
 * shared loop behind reading, downloading and copying. It closes both streams it is given, which
 * callers in other classes rely on.
 */
package com.ixnevio.gamecenter.utl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本记录文件、更新列表文件、下载与拷贝
 */
public class UpdateAppUtl {

    /**
     * 读出记录文件的内容，文件不存在或读不出时返回""
     */
    public static String readSaveVer(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Trimming drops surrounding whitespace and newlines, so a file holding "12\n" reads
            // as "12".
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 覆盖写入记录文件（版本号、续传起点）
     */
    public static void writeSaveVer(String path, String content) {
        write(path, content);
    }

    /**
     * 覆盖写入待更新文件列表
     */
    public static void writeSaveUpdata(String path, String content) {
        write(path, content);
    }

    private static void write(String path, String content) {
        File file = new File(path);
        // Missing parent directories are created first; a failed write is logged and not reported
        // to the caller.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            // FileOutputStream truncates the file, so it holds only the new content.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载url到path；服务器没有返回200时返回false，网络错误时抛出异常
     */
    public static boolean downfile(Context ctx, String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // A non-200 status returns false before anything is written to path; IOExceptions from
            // connecting or copying reach the caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Any existing file is overwritten; copy closes the network stream and the file.
            copyFile(connection.getInputStream(), path, true);
            return true;
        } finally {
            // The connection is closed on every path, including the early false return and
            // exceptions.
            connection.disconnect();
        }
    }

    /**
     * 网络或存储出错的提示框
     */
    public static void networkError(Context ctx, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("確認", listener);
        builder.show();
    }

    /**
     * 把流写到path（并关闭流）；文件已存在且不覆盖时不写
     */
    public static void copyFile(InputStream in, String path, boolean overwrite) throws IOException {
        File file = new File(path);
        // When the copy is skipped, the input stream is still closed, as on the copy path.
        if (file.exists() && !overwrite) {
            in.close();
            return;
        }
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        copy(in, new FileOutputStream(file));
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 4096-byte chunks until read returns -1, then closes out before in, even
            // when a read or write fails.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
