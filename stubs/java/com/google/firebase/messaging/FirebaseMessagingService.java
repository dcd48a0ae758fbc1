// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging;
// served only as an AAR, and the push servers are not rebuilt): the service a push is handed to,
// through onMessageReceived. It is not bound to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called with each push; the app's service overrides it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
