/*
 * Reacts to Firebase instance ID token refreshes by fetching the new token and logging only
 * whether one exists, never its value; nothing is stored or sent here.
 */
package com.albedor.android.epolice.notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "NotificationInstanceId";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received: " + (refreshedToken != null));
    }
}
