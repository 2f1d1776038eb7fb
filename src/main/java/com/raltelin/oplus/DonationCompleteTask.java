/*
 * Sends the user's phone number, a record id and a hash salt as a URL-encoded form POST to the
 * donation completion endpoint, and gathers the reply in the caller's response buffer. It runs off
 * the UI thread and closes the progress dialog itself. It then posts
 * DonationCompleteSuccessHandler on an HTTP 200, or DonationCompleteFailureHandler on an
 * IOException or any other status. handleCompleteDonationResponse therefore gets either the buffer
 * or null, together with position.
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

class DonationCompleteTask implements Runnable {

    /**
     * Never sent to the server; both handlers hand it back unchanged to
     * handleCompleteDonationResponse.
     */
    final int position;
    /**
     * Receives phone_number, id and hash_salt during run, overwriting any values already under
     * those keys.
     */
    final Map params;
    final StringBuilder response;
    final String id;
    final Activity activity;
    final BloodRequestSender sender;
    final ProgressDialog progressDialog;

    DonationCompleteTask (BloodRequestSender sender, Map params, Activity activity,
                          String id, StringBuilder response, ProgressDialog progressDialog,
                          int position) {
        this.sender = sender;
        this.params = params;
        this.activity = activity;
        this.id = id;
        this.response = response;
        this.progressDialog = progressDialog;
        this.position = position;
    }

    @Override
    public void run() {
        HttpsURLConnection httpClient = null;
        Log.d("Rami", "Inside Run Completion");

        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        params.put("id", Uri.encode(id));

        // A failure here is printed and skipped, leaving the request without a fresh hash_salt
        // entry.
        try {
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(this.activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        URL url;

        try{
            url = new URL("https://service.example/api/donation_comlete_donator.php");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + "https://service.example/api/donation_comlete_donator.php");
        }

        // Build the form-encoded request body
        StringBuilder postBodyBuilder = new StringBuilder();

        // Every value is URL-encoded when put, so an '&' or '=' in it cannot split the body.
        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            postBodyBuilder.append((String)pair.getKey());
            postBodyBuilder.append('=');
            postBodyBuilder.append((String)pair.getValue());
            if (iterator.hasNext()) {
                postBodyBuilder.append('&');
            }
        }

        byte[] postBody = postBodyBuilder.toString().getBytes();

        // Setup the request:
        try {

            httpClient = (HttpsURLConnection) url.openConnection();
            httpClient.setDoOutput(true);
            httpClient.setUseCaches(false);

            // Set before the connection opens; the stream then accepts exactly postBody.length
            // bytes, so the body must be complete beforehand.
            httpClient.setFixedLengthStreamingMode(postBody.length);
            httpClient.setRequestMethod("POST");
            httpClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // This activates the POST request
            OutputStream os = httpClient.getOutputStream();
            os.write(postBody);
            os.close();

            int responseCode = httpClient.getResponseCode();

            BufferedReader br = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
            String thisLine;

            int totalSize = httpClient.getContentLength();
            int downloadedSize = 0;
            float percentage;
            String progress;

            while ((thisLine = br.readLine()) != null) {
                // Append each line to the buffer

                if (totalSize != -1) {
                    // Adds one byte per line for the ending readLine removes; a 59-byte line
                    // against a Content-Length of 120 gives 60 bytes, logged as 50.0 percentage.
                    downloadedSize += thisLine.getBytes("UTF-8").length + 1;
                    percentage = ((float) downloadedSize / totalSize) * 100;

                    progress = Float.toString(percentage);
                    progress += " percentage";
                } else  {
                    progress = "Unknown Progress";
                }

                Log.d("Rami", progress);

                response.append(thisLine);
            }

            // Checked only after the body is read; for an error status getInputStream may already
            // have thrown, which lands in the same catch block.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + responseCode);
            }

            // The dialog is cancelled on this worker thread before the result handler is queued,
            // in both the success and failure paths.
            progressDialog.cancel();
            activity.runOnUiThread(new DonationCompleteSuccessHandler(this));

        } catch (IOException e) {
            progressDialog.cancel();

            e.printStackTrace();
            activity.runOnUiThread(new DonationCompleteFailureHandler(this));

        } finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }
    }
}
