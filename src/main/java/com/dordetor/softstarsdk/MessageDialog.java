package com.dordetor.softstarsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message box on the showalert layout: title, message and an OK button. The cancel button is
 * hidden and nonetext shows in its place. OK calls the screen set in confirmListener, which closes the
 * dialog (and, on some screens, itself).
 */
public class MessageDialog extends Dialog {
    private final String title;
    private final String message;
    DialogActionListener confirmListener;

    public interface DialogActionListener {
        void onConfirm();
    }

    public MessageDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = getContext();
        setContentView(context.getResources().getIdentifier("showalert", "layout", context.getPackageName()));
        ((TextView) findViewById(context.getResources().getIdentifier("texttitle", "id", context.getPackageName()))).setText(this.title);
        ((TextView) findViewById(context.getResources().getIdentifier("textmessage", "id", context.getPackageName()))).setText(this.message);
        Button okButton = (Button) findViewById(context.getResources().getIdentifier("negativeok", "id", context.getPackageName()));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmListener.onConfirm();
            }
        });
        findViewById(context.getResources().getIdentifier("negativecancel", "id", context.getPackageName())).setVisibility(View.GONE);
        findViewById(context.getResources().getIdentifier("nonetext", "id", context.getPackageName())).setVisibility(View.VISIBLE);
    }
}
