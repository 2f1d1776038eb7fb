/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): Google's services cannot
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** Calls the listener on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract TResult getResult();
}
