/*
 * Requests user info from the server: run adds the stored phone number and hash salt to the
 * caller's map, POSTs the map as a form body over HTTPS and appends each reply line to the shared
 * builder. UserInfoSuccessCallback or UserInfoFailureCallback is then queued on the UI thread for
 * the sender's handler. Unlike the other tasks, this one has no progress dialog to close.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class UserInfoTask2 implements Runnable {
    final BloodRequestSender sender;
    final Map params;
    final Activity activity;
    /**
     * Receives the reply lines joined without breaks; the success callback hands it on, the
     * failure callback passes null.
     */
    final StringBuilder response;

    UserInfoTask2(BloodRequestSender sender, Map params, Activity activity, StringBuilder response){
        this.sender = sender;
        this.params = params;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        String urlString = "https://service.example/app/getUserInfo.php";
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        try {
            // The catch covers URLEncoder's checked exception; if it fires, hash_salt is not set
            // by this run.
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + urlString);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = (Map.Entry<String, String>) iterator.next();
            // Values were already encoded and keys are fixed names, so '&' and '=' only ever
            // appear as separators, e.g. phone_number=123&hash_salt=x.
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // uses POST for by default
            conn.setUseCaches(false);
            // The body's byte count is fixed as Content-Length before connecting, so the body must
            // be complete at this point.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            BufferedReader br=new BufferedReader(new InputStreamReader((conn.getInputStream())));
            String output = null;
            int totalSize = conn.getContentLength();
            while ((output = br.readLine()) !=null) {
                String progress = "Unknown Progress";
                if (totalSize != -1) {
                    int bytesRead = output.getBytes("UTF-8").length;
                } else {
                    // Reached only when the reply has no Content-Length, so the logged text is
                    // always Unknown Progress.
                    Log.d("Robin", progress);
                }
                response.append(output);
            }
            // If status is not HTTP_OK (200), throw an exception
            if (status != HttpsURLConnection.HTTP_OK) {
                // Statuses of 400 and up already throw at getInputStream; this turns any other
                // non-200 code into the failure path.
                throw new IOException("Post failed with error code " + status);
            }
            activity.runOnUiThread(new UserInfoSuccessCallback(this));
        } catch (IOException e) {
            e.printStackTrace();
            activity.runOnUiThread(new UserInfoFailureCallback(this));
        } finally {
            if (conn != null) {
                // Releases the connection on both paths after the reply has been read or
                // abandoned.
                conn.disconnect();
            }
        }
    }
}
