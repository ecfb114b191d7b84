/*
 * Stand-in for the push service's token service (not served as a jar here): a Service that calls
 * onTokenRefresh() when it is started and the token differs from the one it last saw.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    private static final String PREFS = "instance_id";
    private static final String KEY_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!token.equals(prefs.getString(KEY_TOKEN, null))) {
            prefs.edit().putString(KEY_TOKEN, token).apply();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the token has changed.
     */
    public void onTokenRefresh() {
    }
}
