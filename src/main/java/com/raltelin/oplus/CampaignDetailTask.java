/*
 * Sends a campaign id, the user's phone number and a hash salt as a URL-encoded form POST to the
 * campaign detail endpoint, and gathers the reply in the caller's response buffer. It runs off the
 * UI thread and reports back through runOnUiThread. An HTTP 200 posts
 * CampaignDetailSuccessHandler, which hands that buffer to the sender. An IOException or any other
 * status posts CampaignDetailFailureHandler, which hands over null. The caller supplies the params
 * map and the response buffer, and run changes both in place.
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

class CampaignDetailTask implements Runnable {

    /**
     * run adds campaign_id, phone_number and hash_salt to this map, replacing earlier values under
     * those keys, and every entry then goes into the body.
     */
    final Map params;
    final String campaignId;
    final Activity activity;
    final BloodRequestSender sender;
    final ProgressDialog progressDialog;
    final StringBuilder response;

    CampaignDetailTask(BloodRequestSender sender, Map params, String campaignId, Activity activity,
                       StringBuilder response, ProgressDialog progressDialog) {
        this.sender = sender;
        this.params = params;
        this.campaignId = campaignId;
        this.activity = activity;
        this.response = response;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        HttpsURLConnection httpClient = null;

        params.put("campaign_id", Uri.encode(campaignId));
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));

        // If fetching or encoding the salt throws, the error is only printed and the request still
        // goes out without a new hash_salt entry.
        try {
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(this.activity), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        URL url;

        try{
            url = new URL("https://service.example/api/camp_detail.php");
        }catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + "https://service.example/api/camp_detail.php");
        }

        // Build the form-encoded request body
        StringBuilder postBodyBuilder = new StringBuilder();

        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            postBodyBuilder.append((String)pair.getKey());
            postBodyBuilder.append('=');
            postBodyBuilder.append((String)pair.getValue());
            // The separator goes only between pairs, so entries a=1 and b=2 give a=1&b=2.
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

            // Fixed-length mode has to be set before the connection opens and then expects exactly
            // postBody.length bytes, which is why the body is built first.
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
                    // readLine drops the line ending, so one byte is added back per line: with a
                    // Content-Length of 200 and a 49-byte first line, 50 bytes give 25.0
                    // percentage.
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

            // The status is checked after reading, so a non-200 reply with a readable body leaves
            // its text in response, yet the failure handler passes null.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + responseCode);
            }

            activity.runOnUiThread(new CampaignDetailSuccessHandler(this));

        } catch (IOException e) {
            activity.runOnUiThread(new CampaignDetailFailureHandler(this));

        } finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }

        progressDialog.cancel();
    }
}
