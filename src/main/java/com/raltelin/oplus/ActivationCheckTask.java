/*
 * Checks activation with the server: it adds the stored phone number and hash salt to the caller's
 * map, posts the map through the sender, and hands the response to ActivationCheckResultCallback
 * on the UI thread.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Map;

class ActivationCheckTask implements Runnable {
    final BloodRequestSender sender;
    final Map params;
    final Activity activity;

    ActivationCheckTask(BloodRequestSender sender, Map params, Activity activity){
        this.sender = sender;
        this.params = params;
        this.activity = activity;
    }

    @Override
    public void run() {
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        try {
            // URLEncoder's checked encoding exception forces this catch; if it throws, hash_salt
            // is not set by this run.
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder response = sender.postRequest(params, "https://service.example/app/checkUserActivated.php");
        activity.runOnUiThread(new ActivationCheckResultCallback(this, response));
    }
}
