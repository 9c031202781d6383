/*
 * Stand-in for Google Play services' Task, as far as FirebaseReceiver uses it: a result that is
 * already there, handed to each success listener as it is added.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;

  public Task(T result) { this.result = result; }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }
}
