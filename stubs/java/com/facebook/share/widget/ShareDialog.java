// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget; served only as an AAR, and
// the Facebook app is not here). show() hands the link or the photos to Android's share intent
// (Intent.ACTION_SEND in a chooser, started from the activity). Photos are saved as PNG files in the
// app's cache and passed as content Uris of the app's file provider authority (<package>.fileProvider).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Whether this dialog can share content of the given type: links and photos. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void show(ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        activity.startActivity(Intent.createChooser(send, null));
    }

    public void show(SharePhotoContent content) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null) {
                Log.e(TAG, "A photo to share has no picture; nothing shared.");
                return;
            }
            File file = new File(dir, "photo_" + System.currentTimeMillis() + "_" + uris.size() + ".png");
            try {
                FileOutputStream out = new FileOutputStream(file);
                photo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not save the photo to share", e);
                return;
            }
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file));
        }
        Intent send;
        if (uris.size() == 1) {
            send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        send.setType("image/png");
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
