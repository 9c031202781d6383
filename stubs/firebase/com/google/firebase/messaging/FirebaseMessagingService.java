/*
 * Stand-in for Firebase Cloud Messaging's service: the push service calls onNewToken and
 * onMessageReceived on it; here the tests and the start do.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  @Override public IBinder onBind(Intent intent) { return null; }

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}
}
