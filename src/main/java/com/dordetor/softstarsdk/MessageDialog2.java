/*
 * Shows a two-button confirmation dialog over an activity and builds its layout from resources
 * that are looked up by name when the dialog is created. onCreate inflates the layout, fills in
 * the title and an HTML-coloured message, sends both buttons to the shared onClick, and hides one
 * extra text view. Confirming runs the listener, closes the dialog and finishes the host activity;
 * cancelling only closes the dialog.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class MessageDialog2 extends MessageDialog implements View.OnClickListener {
    private Button cancelButton;
    private int cancelButtonId;
    private Activity activity;
    /**
     * Package-private and never assigned in this class; while it is null, onClick ignores both
     * buttons, so even cancel leaves the dialog open.
     */
    OnOkListener listener;
    private String message;
    private Button okButton;
    private int okButtonId;
    private String title;

    public interface OnOkListener {
        void onConfirm();
    }

    public MessageDialog2(@NonNull Activity activity, String title, String message) {
        super(activity, title, message);
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        if (this.listener != null) {
            if (view == this.okButton) {
                // The callback runs first, then the dialog is dismissed, then the host activity is
                // finished, so it runs while both are still open.
                this.listener.onConfirm();
                dismiss();
                this.activity.finish();
            } else if (view == this.cancelButton) {
                dismiss();
            }
        }
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // These layout and id names must exist in the host app's resources, because a missing name
        // yields 0 and the view lookups below use their results without checks.
        int layoutId = this.activity.getResources().getIdentifier("showalert", "layout", this.activity.getPackageName());
        int titleId = this.activity.getResources().getIdentifier("texttitle", "id", this.activity.getPackageName());
        int messageId = this.activity.getResources().getIdentifier("textmessage", "id", this.activity.getPackageName());
        this.okButtonId = this.activity.getResources().getIdentifier("negativeok", "id", this.activity.getPackageName());
        // Must come before any findViewById, which searches this content; the message below is
        // parsed as HTML inside a font tag, so any markup in it is interpreted.
        setContentView(layoutId);
        ((TextView) findViewById(titleId)).setText(this.title);
        ((TextView) findViewById(messageId)).setText(Html.fromHtml("<font color='#FF7F27'>" + this.message + "</font>"));
        this.okButton = (Button) findViewById(this.okButtonId);
        this.okButton.setOnClickListener(this);
        this.cancelButtonId = this.activity.getResources().getIdentifier("negativecancel", "id", this.activity.getPackageName());
        int noneTextId = this.activity.getResources().getIdentifier("nonetext", "id", this.activity.getPackageName());
        this.cancelButton = (Button) findViewById(this.cancelButtonId);
        // The cancel button is forced visible, and the "nonetext" view is hidden with INVISIBLE,
        // which keeps its space in the layout.
        this.cancelButton.setVisibility(View.VISIBLE);
        this.cancelButton.setOnClickListener(this);
        ((TextView) findViewById(noneTextId)).setVisibility(View.INVISIBLE);
    }
}
