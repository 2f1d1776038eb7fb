/*
 * Sends a donation status change: run adds province, region, the stored phone number, the record
 * id, the current status and the hash salt to the caller's map, POSTs it as a form body over HTTPS
 * and collects the reply into the shared builder. DonateSuccessCallback or DonateFailureCallback
 * is then queued on the UI thread, and the progress dialog is cancelled afterwards.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.ProgressDialog;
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

/**
 * Background job posting a donation status update, carrying the list position and status back
 * to the handler unchanged.
 */
class DonateTask implements Runnable {
    final BloodRequestSender sender;
    final Map params;
    final String province;
    final String region;
    final Activity activity;
    final String id;
    /**
     * Sent to the server and also handed back to the handler exactly as it was when the task was
     * built.
     */
    final String currentStatus;
    /**
     * Collects the reply lines with no separators; only the success callback passes it on to the
     * handler.
     */
    final StringBuilder response;
    /**
     * Carried only for the handler; it is never put into the request.
     */
    final int position;
    final ProgressDialog progressDialog;

    DonateTask(BloodRequestSender sender,
               Map params,
               String province,
               String region,
               Activity activity,
               String id,
               String currentStatus,
               StringBuilder response,
               int position,
               ProgressDialog progressDialog) {
        this.sender = sender;
        this.params = params;
        this.province = province;
        this.region = region;
        this.activity = activity;
        this.id = id;
        this.currentStatus = currentStatus;
        this.response = response;
        this.position = position;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        String urlString = "https://service.example/app/donate.php";
        int bytesRead = 0;
        Log.d("Robin", "Inside Run");
        params.put("province", Uri.encode(province));
        params.put("region", Uri.encode(region));
        // Every value is percent-encoded, so form-breaking characters stay inside their field.
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        params.put("id", Uri.encode(id));
        params.put("current_status", Uri.encode(currentStatus));
        try {
            // If encoding the salt throws, the catch leaves hash_salt unset by this run and the
            // request still goes out.
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        URL url;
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
            // Only values were encoded, so a map of id=7 and region=north becomes
            // id=7&region=north, with '&' placed only between pairs.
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
            // Content-Length is fixed to the already built body, which is why the body is
            // assembled before the connection is configured.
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
                    // Adds one byte for the stripped line terminator: a 9-byte line in a 50-byte
                    // reply makes 10 bytes, logged as 20.0 percentage.
                    bytesRead += output.getBytes("UTF-8").length + 1;
                    progress = Float.toString(((float) bytesRead / totalSize) * 100) + " percentage";
                }
                Log.d("Robin", progress);
                response.append(output);
            }
            // If status is not HTTP_OK (200), throw an exception
            if (status != HttpsURLConnection.HTTP_OK) {
                // Statuses of 400 and up already throw at getInputStream; this catches the
                // remaining non-200 codes after their body is read.
                throw new IOException("Post failed with error code " + status);
            }
            activity.runOnUiThread(new DonateSuccessCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new DonateFailureCallback(this));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs after either callback has been queued, so the dialog is closed on success and on
        // failure alike.
        progressDialog.cancel();

    }
}
