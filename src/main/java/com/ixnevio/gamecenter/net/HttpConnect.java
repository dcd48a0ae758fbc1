/*
 * Runs one HTTP GET or POST per call on a new thread and hands the response body to a CallBack.
 * Both public methods go through request. It sets 10-second connect and read timeouts and reads
 * the body as UTF-8 only for status 200; otherwise it passes "".
 */
package com.ixnevio.gamecenter.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ixnevio.gamecenter.utl.UpdateAppUtl;

/**
 * 简单的HTTP请求：在新线程上执行，回调也在该线程上执行；出错时回调""
 */
public class HttpConnect {

    public void get(String url, CallBack callBack) {
        request("GET", url, callBack);
    }

    /**
     * POST到url（url里的参数原样保留），请求体为空
     */
    public void post(String url, CallBack callBack) {
        request("POST", url, callBack);
    }

    private void request(final String method, final String url, final CallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                String result = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setRequestMethod(method);
                    if ("POST".equals(method)) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Opening and closing the output stream sends an empty form body, so any
                        // parameters must already be in the URL.
                        connection.getOutputStream().close();
                    }
                    // Any status other than 200 leaves result empty, and the error body is not
                    // read.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = read(connection.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Called after the connection is closed, also after an IOException, so a failed
                // request still reaches the callback with "".
                callBack.callBack(result);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy closes the connection's input stream when done.
        UpdateAppUtl.copy(in, out);
        return out.toString("UTF-8");
    }
}
