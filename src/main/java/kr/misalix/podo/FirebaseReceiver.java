/*
 * The push side of PodoNotifications: configurePush calls initialize by name, which stores the
 * device's push token, and each push message's binding, id and message go to receivePush.
 */
package kr.misalix.podo;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class FirebaseReceiver extends FirebaseMessagingService {
    public static void initialize(Context context) {
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> PodoNotifications.setPushToken(context, token));
    }

    @Override
    public void onNewToken(String token) {
        PodoNotifications.setPushToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        PodoNotifications.receivePush(this, data.get("binding"), data.get("id"), data.get("message"));
    }
}
