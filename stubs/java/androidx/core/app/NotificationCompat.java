// Stand-in for androidx.core.app.NotificationCompat (androidx core is served only as an AAR).
// Only the calls the app makes; the builder hands each one to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Builder {
        private final Notification.Builder builder;

        /** A builder with no channel (before Android 8 there are none). */
        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** A builder for the given channel (the channel is used from Android 8 on). */
        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /**
         * The androidx setStyle takes any NotificationCompat.Style, and its InboxStyle extends
         * Style. This stub's InboxStyle extends no Style class, so only it can be passed. The
         * framework style it wraps is what the notification gets.
         */
        public Builder setStyle(InboxStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class InboxStyle {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }
    }
}
