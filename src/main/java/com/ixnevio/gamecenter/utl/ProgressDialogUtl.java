/*
 * Keeps a single progress dialog in a static field, separate from DialogManager's. showProgress
 * builds it as a spinner or as a horizontal bar with a maximum; setMessage and setProgress update
 * it, and dismiss removes it. Every call goes through DialogManager.runOnMain, so calls made from
 * a worker thread take effect on the main thread in the order they were made.
 */
package com.ixnevio.gamecenter.utl;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 资源拷贝/更新用的进度框：转圈或带最大值的进度条；可从任何线程调用。
 */
public class ProgressDialogUtl {
    private static ProgressDialog progressDialog;

    public static void showProgress(final Context ctx, final String message, final boolean cancelable) {
        DialogManager.runOnMain(new Runnable() {
            public void run() {
                show(ctx, message, ProgressDialog.STYLE_SPINNER, 0, cancelable);
            }
        });
    }

    public static void showProgress(final Context ctx, final String message, final int max,
                                    final boolean cancelable) {
        DialogManager.runOnMain(new Runnable() {
            public void run() {
                show(ctx, message, ProgressDialog.STYLE_HORIZONTAL, max, cancelable);
            }
        });
    }

    /**
     * Called only from inside runOnMain; any dialog still showing is dismissed first, so only one
     * exists.
     */
    private static void show(Context ctx, String message, int style, int max, boolean cancelable) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setProgressStyle(style);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // Outside taps never close it; cancelable only governs the back key.
        progressDialog.setCanceledOnTouchOutside(false);
        // The maximum applies to the bar style: with max 200, setProgress(50) fills a quarter of
        // the bar.
        if (style == ProgressDialog.STYLE_HORIZONTAL) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(max);
        }
        progressDialog.show();
    }

    /**
     * 改变提示文字
     */
    public static void setMessage(final String message) {
        DialogManager.runOnMain(new Runnable() {
            public void run() {
                // Does nothing when no dialog exists, as after dismiss.
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    /**
     * 设置进度（带最大值的进度框）
     */
    public static void setProgress(final int progress) {
        DialogManager.runOnMain(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    public static void dismiss() {
        DialogManager.runOnMain(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }
}
