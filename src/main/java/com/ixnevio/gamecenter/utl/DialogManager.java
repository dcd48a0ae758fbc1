/*
 * Shows at most one progress dialog and one two-button alert at a time, held in static fields.
 * Every public method goes through runOnMain, which runs the work inline on the main thread and
 * otherwise posts it to a main-looper Handler. Showing a new dialog of one kind dismisses the
 * previous dialog of that kind. dismiss and dialogDismiss close the dialog and clear its field, so
 * later calls see nothing showing.
 */
package com.ixnevio.gamecenter.utl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * 一个进度框和一个确认/取消对话框；可从任何线程调用，非主线程时转到主线程执行。
 * ctx须是Activity。
 */
public class DialogManager {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog progressDialog;
    private static AlertDialog dialog;

    /**
     * Package-private so ProgressDialogUtl can reuse it. Work posted from other threads runs
     * later, in the order it was posted.
     */
    static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void showProgress(final Context ctx, final String title, final String message,
                                    final boolean indeterminate, final boolean cancelable) {
        runOnMain(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The new dialog replaces the field whether or not the old one was still showing.
                progressDialog = ProgressDialog.show(ctx, title, message, indeterminate, cancelable);
            }
        });
    }

    public static void dismiss() {
        runOnMain(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    /**
     * 按钮点击后对话框不自动关闭，由监听者调用dialogDismiss()
     */
    public static void showDialog(final Context ctx, final String title, final String message,
                                  final String okText, final View.OnClickListener okListener,
                                  final String cancelText, final View.OnClickListener cancelListener) {
        runOnMain(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okText, null)
                        .setNegativeButton(cancelText, null)
                        .setCancelable(false)
                        .create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
            }
        });
    }

    public static void dialogDismiss() {
        runOnMain(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });
    }
}
