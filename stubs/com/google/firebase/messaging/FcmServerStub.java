// Stand-in for the FCM server, which this machine cannot reach (Robolectric shadow, loaded through
// src/test/resources/robolectric.properties for the tests and the start; not part of the app).
// FirebaseMessaging.getToken answers with this install's registration token: made once per
// install (per app data) and kept, as the server keeps handing out the same token until it changes.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(FirebaseMessaging.class)
public class FcmServerStub {

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences registrations = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("fcm_server_stub", 0);
        String token = registrations.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            registrations.edit().putString("token", token).apply();
        }
        // The task is already complete, with no call to the FCM server, unlike the real getToken.
        return Tasks.forResult(token);
    }
}
