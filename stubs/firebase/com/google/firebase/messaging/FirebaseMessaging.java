/*
 * Stand-in for Firebase Cloud Messaging's client, whose tokens come from Google's push servers
 * with a project key: this one gives a random device token, made once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public Task<String> getToken() { return new Task<>(token); }
}
