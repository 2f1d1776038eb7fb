/*
 * Sends a blood request record as a URL-encoded form POST to the request endpoint and collects the
 * reply in the caller's response buffer. The record holds province, region, phone number, blood
 * type, action, id, status, hash salt, name, hospital and file number. It runs off the UI thread
 * and posts RequestSuccessHandler on an HTTP 200, or RequestFailureHandler on any exception or
 * other status. Both handlers hand the task's fields to handleUpdateResponse, including source and
 * position, which are never sent. They pass the buffer on success and null on failure.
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

class RequestTask implements Runnable {

    /**
     * The caller's map; run adds or overwrites every key it sends, so entries the caller put under
     * other keys are posted too.
     */
    final Map params;
    final String id, name, hospital, fileNumber;
    final String status;
    /**
     * Not part of the body; both handlers only pass it back to handleUpdateResponse.
     */
    final String source;
    final String action;
    final String bloodType;
    final StringBuilder response;
    final String region;
    final String province;
    final Activity activity;
    final BloodRequestSender sender;
    final ProgressDialog progressDialog;
    /**
     * Also only carried through to handleUpdateResponse, never posted.
     */
    final int position;

    RequestTask (BloodRequestSender sender, String bloodType, Map params, String province,
                  String region, Activity activity, String action, String id, String status,
                 String name, String hospital, String fileNumber, StringBuilder response,
                 String source, int position, ProgressDialog progressDialog) {
            this.sender = sender;
            this.bloodType = bloodType;
            this.params = params;
            this.province = province;
            this.region = region;
            this.activity = activity;
            this.action = action;
            this.id = id;
            this.status = status;
            this.name = name;
            this.hospital = hospital;
            this.fileNumber = fileNumber;
            this.response = response;
            this.source = source;
            this.position = position;
            this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
            HttpsURLConnection httpClient = null;

            // Starts as the raw value so that, if encoding throws, the blood type is sent
            // unencoded rather than dropped.
            String bloodTypeEncoded = bloodType;

            try {
                bloodTypeEncoded = URLEncoder.encode(bloodTypeEncoded, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These fields, including request, id and status, are URL-encoded too.
            params.put("province", Uri.encode(province));
            params.put("region", Uri.encode(region));
            params.put("phone_number", Uri.encode(sender.getPhoneNumber(activity)));
            params.put("bloodType", bloodTypeEncoded);
            params.put("request", Uri.encode(action));
            params.put("id", Uri.encode(id));
            params.put("status", Uri.encode(status));

            // These four entries share one try, so an exception on one, such as a null name,
            // leaves it and every later entry in this block out of the map.
            try {
                params.put("hash_salt", URLEncoder.encode(sender.getHashSalt(this.activity), "UTF-8"));
                params.put("name", URLEncoder.encode(name, "UTF-8"));
                params.put("hospital", URLEncoder.encode(hospital, "UTF-8"));
                params.put("file_number", URLEncoder.encode(fileNumber, "UTF-8"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            URL url;

            try{
                url = new URL("https://service.example/api/request.php");
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("invalid url: " + "https://service.example/api/request.php");
            }

            // Build the form-encoded request body
            StringBuilder postBodyBuilder = new StringBuilder();

            Iterator iterator = params.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                // Keys and values are cast to String, so the map must hold only strings.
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

                // Must come before the connection opens; the output stream then takes exactly
                // postBody.length bytes.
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
                        // One byte per line is added for the ending readLine strips; with
                        // Content-Length 400, lines of 99 and 199 bytes log 25.0 then 75.0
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

                // The status is tested after the reply is read, so a non-200 reply can still leave
                // text in response even though the failure handler passes null.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("Post failed with error code " + responseCode);
                }

                activity.runOnUiThread(new RequestSuccessHandler(this));

            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.cancel();
                activity.runOnUiThread(new RequestFailureHandler(this));

            } finally{
                if (httpClient != null) {
                    httpClient.disconnect();
                }
            }

            // Cancels the dialog once the finally block has closed the connection, whichever
            // handler was posted.
            progressDialog.cancel();

    }
}
