/*
 * Sends the user's profile as a URL-encoded form POST to the user info endpoint and collects the
 * reply in the caller's response buffer. The profile holds province, region, phone number, blood
 * type, hash salt, birthdate and name. It runs off the UI thread and posts UserInfoSuccessHandler
 * on an HTTP 200, or UserInfoFailureHandler on any exception or other status. It never cancels the
 * progress dialog itself; both handlers do that on the UI thread before calling saveUserInfo.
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

class UserInfoTask implements Runnable {

    final Map params;
    final StringBuilder response;
    final String name;
    final String region;
    final String province;
    final String birthdate;
    /**
     * Never sent to the server; both handlers pass it to saveUserInfo, the failure handler
     * alongside nulls for every other argument.
     */
    final String needsRequest;
    final String bloodType;
    final Activity activity;
    final BloodRequestSender sender;
    final ProgressDialog progressDialog;

    UserInfoTask (BloodRequestSender sender, String bloodType, Map params, String province,
                  String region, Activity activity, String birthdate, String name,
                  StringBuilder response, ProgressDialog progressDialog, String needsRequest) {
        this.sender = sender;
        this.bloodType = bloodType;
        this.params = params;
        this.province = province;
        this.region = region;
        this.activity = activity;
        this.birthdate = birthdate;
        this.name = name;
        this.response = response;
        this.progressDialog = progressDialog;
        this.needsRequest = needsRequest;
    }

    @Override
    public void run() {
        HttpsURLConnection httpClient = null;

        // Keeps the raw blood type as a fallback, so an encoding error sends it unencoded instead
        // of leaving the key out.
        String bloodTypeEncoded = bloodType;

        try {
            bloodTypeEncoded = URLEncoder.encode(bloodTypeEncoded, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These values are URL-encoded too.
        params.put("province", Uri.encode(province));
        params.put("region", Uri.encode(region));
        params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
        params.put("bloodType", bloodTypeEncoded);


        // The salt, birthdate and name share one try, so if one throws, for example on a null
        // name, it and any later entry in the block are not put.
        try {
            params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(this.activity), "UTF-8"));
            params.put("user_birthdate", URLEncoder.encode(birthdate, "UTF-8"));
            params.put("user_name", URLEncoder.encode(name, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        URL url;

        try{
            url = new URL("https://service.example/api/user_info.php");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + "https://service.example/api/user_info.php");
        }

        // Build the form-encoded request body
        StringBuilder postBodyBuilder = new StringBuilder();

        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            // Pairs follow the map's iteration order, and both key and value must be Strings for
            // these casts.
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

            // Set before connecting; the connection then expects exactly postBody.length bytes,
            // which the single write below supplies.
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
                    // The added byte stands for the line ending readLine removes: a 79-byte line
                    // against a Content-Length of 160 gives 80 bytes, logged as 50.0 percentage.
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

            // A non-200 status is turned into an IOException after the body has been read, sending
            // control to the failure handler.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed code " + responseCode);
            }

            activity.runOnUiThread(new UserInfoSuccessHandler(this));

        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new UserInfoFailureHandler(this));

        } finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }
    }
}
