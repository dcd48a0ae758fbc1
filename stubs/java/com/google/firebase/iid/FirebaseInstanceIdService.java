// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid; served only as an AAR,
// and the servers are not rebuilt): the service told when the instance token changes, through
// onTokenRefresh. It is not bound to.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Called when the token changes; the app's service overrides it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
