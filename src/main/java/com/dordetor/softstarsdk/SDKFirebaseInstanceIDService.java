/*
 * Handles Firebase instance-ID token refreshes by fetching the current token from
 * FirebaseInstanceId.
 */
package com.dordetor.softstarsdk;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class SDKFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }
}
