/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification titled with the
 * app's label, which opens the app when tapped. onMessageReceived shows the data payload's "body"
 * value whenever any data is present. For a notification payload it also stores a "hasMessage"
 * flag in the "Preference" store before showing that payload's body. Every notification uses one
 * channel and one id, so each new one replaces the last.
 */
package com.dordetor.softstarsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SDKFirebaseMessagingService extends FirebaseMessagingService {
    private SharedPreferences prefs;

    private static String getAppName(Context context )
    {
        ApplicationInfo appInfo     = context.getApplicationInfo();
        int             stringId    = appInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // raw label is used; otherwise the localized string is loaded.
        return stringId == 0 ? appInfo.nonLocalizedLabel.toString() : context.getString( stringId );
    }

    private void showNotification( String msg )
    {
        String  channelId = "channel-01";
        // A tap opens the app through its launch intent.
        Intent  intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // CLEAR_TOP reuses an open launch activity rather than stacking a new one.
        // FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0  , intent,
                PendingIntent.FLAG_ONE_SHOT);

        String      appName = getAppName( this );
        // The icon is resolved by name from the host app's drawables.
        int         iconId  = getResources().getIdentifier("icon_notification", "drawable", getPackageName());
        Uri         defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon( iconId )
                .setContentTitle( appName )
                .setContentText( msg )
                .setAutoCancel( true )
                .setPriority( NotificationCompat.PRIORITY_MAX )
                .setSound(defaultSoundUri)
                .setDefaults( Notification.DEFAULT_ALL )
                .setContentIntent( pendingIntent );

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; from then on a notification must name one, and creating
        // an existing channel id again does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "Channel Name",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fixed id means each notify replaces the previous notification rather than stacking a
        // new one.
        int 	notificationId	= 1;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the "body" entry of the data map is shown; other keys are ignored.
            showNotification(remoteMessage.getData().get("body"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is saved before the notification appears. A
            // message with both payloads calls showNotification twice, and the second notification
            // replaces the first.
            prefs.edit().putBoolean("hasMessage", true).commit();

            showNotification(remoteMessage.getNotification().getBody());
        }
    }

}
