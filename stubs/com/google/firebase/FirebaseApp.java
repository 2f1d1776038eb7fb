/*
 * Stand-in for Firebase's FirebaseApp: Google's Firebase services cannot be had here. It only
 * keeps the application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** The context given to initializeApp. */
    public Context getApplicationContext() {
        return applicationContext;
    }

    public static FirebaseApp getInstance() {
        return instance;
    }
}
