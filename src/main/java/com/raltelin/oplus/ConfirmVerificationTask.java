/*
 * Confirms a phone verification code with the server. run adds device details from Build, app
 * details from the USER_INFO preferences, the phone number and the code to the caller's map,
 * form-encodes the map and POSTs it over HTTPS. Reply lines go into the shared response builder,
 * then a success or failure callback is queued on the UI thread, and the progress dialog is
 * cancelled in both cases.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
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

class ConfirmVerificationTask implements Runnable {
    final BloodRequestSender sender;
    final Activity activity;
    /**
     * Caller-supplied form fields; run adds its own keys to this same map, replacing any earlier
     * values under those keys, and every entry is sent.
     */
    final Map params;
    final String phoneNumber;
    final String verificationCode;
    /**
     * Filled by run with the reply lines joined without breaks, since readLine strips them; only
     * the success callback passes this builder on, the failure one passes null.
     */
    final StringBuilder response;
    final ProgressDialog progressDialog;

    ConfirmVerificationTask(BloodRequestSender sender,
                            Activity activity,
                            Map params,
                            String phoneNumber,
                            String verificationCode,
                            StringBuilder response,
                            ProgressDialog progressDialog) {
        this.sender = sender;
        this.activity = activity;
        this.params = params;
        this.phoneNumber = phoneNumber;
        this.verificationCode = verificationCode;
        this.response = response;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        String urlString = "https://service.example/app/confirm_verification.php";
        int bytesRead = 0;
        // Values missing from USER_INFO fall back to empty strings, so those keys are still sent,
        // just with empty values.
        SharedPreferences settings = activity.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        params.put("model",Uri.encode(Build.MODEL));
        params.put("OS","Android");
        params.put("system_version",Integer.toString(Build.VERSION.SDK_INT));
        params.put("system_name",Uri.encode(Build.SERIAL));
        params.put("device_token", Uri.encode(settings.getString("device_token", "")));
        params.put("versionNumber",Uri.encode(settings.getString("versionNumber","")));
        params.put("versionName", Uri.encode(settings.getString("versionName", "")));
        params.put("phone_number", Uri.encode(phoneNumber));
        try {
            // URLEncoder turns spaces into '+' where Uri.encode gives %20; on its checked
            // exception verification_code is not set by this run.
            params.put("verification_code", URLEncoder.encode(verificationCode, "UTF-8"));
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
            // Keys go out as written and only values were encoded above, so two entries give a
            // body like a=1&b=2, with '&' only between pairs.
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
            // The body is built first so its exact byte count is known; fixed-length mode sends
            // that count as Content-Length and must be set before connecting.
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
                    // Counts one extra byte per line for the terminator readLine strips: with a
                    // 200-byte body, a 2-byte first line gives 3 bytes, logged as 1.5 percentage.
                    bytesRead += output.getBytes("UTF-8").length + 1;
                    progress = Float.toString(((float) bytesRead / totalSize) * 100) + " percentage";
                }
                Log.d("Robin", progress);
                response.append(output);
            }
            // If status is not HTTP_OK (200), throw an exception
            if (status != HttpsURLConnection.HTTP_OK) {
                // Error statuses of 400 and up already throw at getInputStream; this also routes
                // any other non-200 code, such as 204, to the failure callback.
                throw new IOException("Post failed with error code " + status);
            }
            activity.runOnUiThread(new ConfirmVerificationSuccessCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new ConfirmVerificationFailureCallback(this));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached after either callback is queued, so the dialog closes whether the request
        // succeeded or failed.
        progressDialog.cancel();
    }
}
