/*
 * Logs the Firebase Cloud Messaging token every time it is refreshed; the shown code does nothing
 * else with the token.
 */
package com.solletor.mobileshop;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG="fcm";

    @Override
    public void onTokenRefresh() {

        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG,"Refreshed token: "+refreshToken);
    }


}
