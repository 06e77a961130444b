/*
 * Saves each new FCM token as fcm_token in the private qgsocial preferences after the base class's
 * handling; apply writes it asynchronously, replacing any older token.
 */
package br.social.qg;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the FCM registration token where the page's getStoredFcmToken reads it.
 */
public class QGMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        getSharedPreferences("qgsocial", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }
}
