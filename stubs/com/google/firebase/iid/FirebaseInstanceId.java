/*
 * Stand-in for Firebase's FirebaseInstanceId: Google's token service cannot be had here, so the
 * device token is made on this device: a random value made on the first call and kept in the
 * app's SharedPreferences "FirebaseInstanceId" (key "token"), the same on every later call. The
 * task completes at once; its listeners are called on the main thread, as Firebase's are.
 * FirebaseApp.initializeApp must have been called first.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("FirebaseInstanceId", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        final String deviceToken = token;
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnCompleteListener(final OnCompleteListener<InstanceIdResult> listener) {
                final Task<InstanceIdResult> task = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }

            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public InstanceIdResult getResult() {
                return new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return deviceToken;
                    }
                };
            }
        };
    }
}
