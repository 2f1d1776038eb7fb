/*
 * Asks the server to send or resend a verification code: run adds device and app details, the
 * phone number and the send-or-resend value to the caller's map, POSTs it as a form body and
 * gathers the reply into the shared builder. On an OK reply RetryHandler is queued on the UI
 * thread with this task; any failure queues PhoneVerificationFailureCallback, and the progress
 * dialog is cancelled in both cases.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

class PhoneVerificationTask implements Runnable {
    final BloodRequestSender sender;
    final Activity activity;
    final Map params;
    final String phoneNumber;
    /**
     * Sent to the server and also handed unchanged to the failure handler together with the phone
     * number.
     */
    final String sendOrResend;
    final StringBuilder response;
    final ProgressDialog progressDialog;

    PhoneVerificationTask(BloodRequestSender sender, Activity activity, Map params, String phoneNumber,
                          String sendOrResend, StringBuilder response, ProgressDialog progressDialog) {
        this.sender = sender;
        this.activity = activity;
        this.params = params;
        this.phoneNumber = phoneNumber;
        this.sendOrResend = sendOrResend;
        this.response = response;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        String urlString = "https://service.example/app/verification.php";
        int bytesRead = 0;
        // Missing USER_INFO entries default to empty strings, so the device_token and version keys
        // are always present in the body.
        SharedPreferences settings = activity.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        params.put("model",Uri.encode(Build.MODEL));
        params.put("OS","Android");
        params.put("system_version",Integer.toString(Build.VERSION.SDK_INT));
        params.put("system_name",Uri.encode(Build.SERIAL));
        params.put("device_token", Uri.encode(settings.getString("device_token", "")));
        params.put("versionNumber",Uri.encode(settings.getString("versionNumber","")));
        params.put("versionName", Uri.encode(settings.getString("versionName", "")));
        // Phone number and sendOrResend are URL-encoded, so characters such as '&', '=' or '+'
        // cannot break the form body.
        params.put("phone_number",Uri.encode(phoneNumber));
        params.put("sendOrResend",Uri.encode(sendOrResend));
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
            // Keys are written raw and values were encoded above, so two entries read like
            // OS=Android&sendOrResend=send.
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {
            // The URL is https, so the connection is still a TLS one; it is only typed as
            // HttpURLConnection here.
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // uses POST for by default
            conn.setUseCaches(false);
            // Fixed-length mode needs the exact body size before connecting, which is why the body
            // was built first.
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
                    // One byte is added for each stripped terminator: a 4-byte line in an 80-byte
                    // reply gives 5 bytes, logged as 6.25 percentage.
                    bytesRead += output.getBytes("UTF-8").length + 1;
                    progress = Float.toString(((float) bytesRead / totalSize) * 100) + " percentage";
                }
                Log.d("Robin", progress);
                response.append(output);
            }
            // If status is not HTTP_OK (200), throw an exception
            if (status != HttpURLConnection.HTTP_OK) {
                // Statuses of 400 and up already fail at getInputStream; this sends other non-200
                // codes to the failure callback too.
                throw new IOException("Post failed with error code " + status);
            }
            // RetryHandler receives the whole task rather than just the response builder.
            activity.runOnUiThread(new RetryHandler(this));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new PhoneVerificationFailureCallback(this));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Executes after either callback is queued, so the dialog is dismissed whatever the
        // outcome.
        progressDialog.cancel();

    }
}
