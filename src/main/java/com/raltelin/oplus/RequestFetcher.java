/*
 * Runs on a background thread to POST the list query and collect the reply text. run builds a form
 * body from the activity's province, region, phone number, list type and hash salt, plus the given
 * blood type, and sends it over HTTPS. It appends each response line to response. On a caught
 * failure it sets response to null and cancels the activity's spinner. In both cases it posts a
 * UiResultPoster so that showResults runs on the UI thread.
 */
package com.raltelin.oplus;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class RequestFetcher implements Runnable {
    final DonationListViewActivity activity;
    final String userBloodType;
    final String requestUrl;
    /**
     * Starts empty; set to null on failure, which showResults treats as the error case.
     */
    StringBuilder response;

    RequestFetcher(DonationListViewActivity activity, String userBloodType, String requestUrl) {
        this.activity = activity;
        this.userBloodType = userBloodType;
        this.requestUrl = requestUrl;
        this.response = new StringBuilder();
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        params.put("province", Uri.encode(activity.province));
        params.put("region", Uri.encode(activity.region));
        params.put("phone_number", Uri.encode(activity.phoneNumber));
        params.put("destination", Uri.encode(activity.listType));

        // These two use URLEncoder, which writes spaces as +; an exception here leaves out
        // whichever of the two keys was not yet added.
        try {
            params.put("hash_salt", URLEncoder.encode(activity.loadHashSalt(activity), "UTF-8"));
            params.put("user_blood_type", URLEncoder.encode(
                    userBloodType, "UTF-8"));
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        URL url;
        try {
            url = new URL(requestUrl);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as an unchecked exception outside the catch below, so
            // the thread ends without posting a result.
            throw new IllegalArgumentException("invalid url: "
                    + requestUrl);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params
                .entrySet().iterator();

        // Joins entries as key=value with & between them, as in province=X&region=Y; HashMap order
        // is unspecified, so the parameter order can vary.
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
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

            conn.setUseCaches(false);

            // Fixed-length mode needs the exact byte count of the body before the output stream is
            // opened.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            int status = conn.getResponseCode();

            // For status 400 and above getInputStream throws, which goes straight to the catch.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));

            String line;
            int progress;
            int fileLength = conn.getContentLength();
            while ((line = bufferedReader.readLine()) != null) {
                if (fileLength != -1) {
                    progress = line.getBytes("UTF-8").length;
                } else {
                    Log.d("AppLog", "Unknown Progress");
                }
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                response.append(line);
            }

            // A non-200 status counts as failure even if a body was read.
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code "
                        + status);
            }

        } catch (Exception e1) {

            e1.printStackTrace();
            this.response = null;
            // Closes the spinner here too; showResults cancels it again on the UI thread.
            activity.progressDialog.cancel();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached after success or a caught failure; UiResultPoster carries this fetcher so that
        // showResults runs on the UI thread.
        activity.runOnUiThread(new UiResultPoster(this));
    }
}
