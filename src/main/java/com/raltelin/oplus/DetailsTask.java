package com.raltelin.oplus;

import android.app.Activity;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Background fetch of one blood request's current state; like UserInfoTask2 it manages no
 * progress dialog. The reply goes to the sender on the UI thread, null when the fetch failed.
 */
class DetailsTask implements Runnable {
    final BloodRequestSender sender;
    final Map params;
    final Activity activity;
    final String id;
    final StringBuilder response;

    DetailsTask(BloodRequestSender sender, Map params, Activity activity, String id, StringBuilder response){
        this.sender = sender;
        this.params = params;
        this.activity = activity;
        this.id = id;
        this.response = response;
    }

    @Override
    public void run() {
        params.put("id", Uri.encode(id));
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        try {
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder body = sender.postRequest(params, "https://service.example/api/request_details.php");
        if (body != null) {
            response.append(body);
            activity.runOnUiThread(new ResponseRelayWithBody(this));
        } else {
            activity.runOnUiThread(new ResponseRelayWithoutBody(this));
        }
    }
}
