// Stand-in for Ion (com.koushikdutta.ion.Ion; Ion is served only as an AAR).
// Ion.with(context).load(method, url)[.setBodyParameter(name, value)...].asString().setCallback(cb)
// makes a real HTTP request with HttpURLConnection on a worker thread (a POST sends the body
// parameters form-encoded) and then runs cb on the main thread with (null, body) or (the exception, null).
package com.koushikdutta.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds an HTTP request from a method, a URL and optional form parameters, then runs it on its
 * own daemon thread with HttpURLConnection. The URL is percent-encoded first, and the body is sent
 * form-encoded only for POST. The worker hands the outcome to a future that waits until both the
 * outcome and a callback are set, in either order, and then posts that callback to the main
 * looper.
 */
public class Ion {
    private static final int TIMEOUT_MS = 30000;

    public static Ion with(Context context) {
        return new Ion();
    }

    public Builders.Any.B load(String method, String url) {
        return new Request(method, url);
    }

    private static final class Request implements Builders.Any.U {
        private final String method;
        private final String url;
        private final StringBuilder body = new StringBuilder();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public Builders.Any.U setBodyParameter(String name, String value) {
            try {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        @Override
        public ResponseFuture<String> asString() {
            final StringFuture future = new StringFuture();
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        future.complete(null, fetch());
                    } catch (Exception e) {
                        future.complete(e, null);
                    }
                }
            }, "Ion " + method + " " + url);
            worker.setDaemon(true);
            worker.start();
            return future;
        }

        private String fetch() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(escape(url)).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod(method);
                if ("POST".equals(method)) {
                    byte[] bytes = body.toString().getBytes("UTF-8");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(bytes);
                    out.close();
                }
                InputStream in = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        data.write(buffer, 0, n);
                    }
                    in.close();
                }
                return new String(data.toByteArray(), "UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Percent-encodes what a URL may not hold raw (quotes, braces, spaces, non-ASCII), as a client does before sending. */
    private static String escape(String url) throws java.io.UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                out.append((char) c);
            } else {
                out.append(String.format("%%%02X", c));
            }
        }
        return out.toString();
    }

    /** Holds the outcome until both it and the callback are there, then posts the callback to the main looper. */
    private static final class StringFuture implements ResponseFuture<String> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean done;
        private Exception error;
        private String result;
        private FutureCallback<String> callback;

        @Override
        public void setCallback(FutureCallback<String> callback) {
            synchronized (this) {
                this.callback = callback;
                if (!done) {
                    return;
                }
            }
            deliver();
        }

        void complete(Exception error, String result) {
            synchronized (this) {
                this.done = true;
                this.error = error;
                this.result = result;
                if (callback == null) {
                    return;
                }
            }
            deliver();
        }

        private void deliver() {
            final FutureCallback<String> cb;
            final Exception e;
            final String r;
            synchronized (this) {
                cb = callback;
                e = error;
                r = result;
                callback = null;
            }
            if (cb == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onCompleted(e, r);
                }
            });
        }
    }
}
