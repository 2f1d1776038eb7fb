/*
 * Registers a device with a remote server by posting its push token, app version details, phone
 * number and salt as HTTPS form fields. registerDevice builds a map of encoded values and hands it
 * to postForm. postForm joins the entries into a key=value&key=value body, sends it with a fixed
 * content length and reads the reply line by line. Failures during the request are printed rather
 * than returned to the caller.
 */
package com.raltelin.oplus;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DeviceRegistrar {
    /**
     * The fields reach the body in HashMap iteration order, not in the order they are put here.
     */
    static void registerDevice(Context context, String deviceToken, String versionNumber, String versionName, String phoneNumber, String salt) {

        Log.d("devregister", "Register with device_token is :" + deviceToken);
        Map<String, String> parameters = new HashMap<>();

        parameters.put("device_token", Uri.encode(deviceToken));

        // Add app details like versionNumber and versionName
        parameters.put("versionNumber", Uri.encode(versionNumber));
        parameters.put("versionName", Uri.encode(versionName));

        // Add phoneNumber and salt as params
        parameters.put("phone_number", Uri.encode(phoneNumber));
        // If encoding the salt throws, hash_salt is left out of the map and the request is still
        // sent without it.
        try {
            // Every value is percent-encoded, so an '&' or '=' in it cannot split the form fields.
            parameters.put("hash_salt", URLEncoder.encode(salt, "UTF-8"));
        } catch (Exception e) {

        }


        // send device token to server
        try {
            postForm("https://app.example/api/api_android.php", parameters, context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends data as a form body to endpoint; a malformed endpoint surfaces as
     * IllegalArgumentException rather than IOException.
     */
    private static void postForm(String endpoint, Map<String, String> data, Context context) throws IOException {
        StringBuilder response = new StringBuilder();
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            // Adds '&' only between entries, so entries a=1 and b=2 give a=1&b=2 with no trailing
            // separator; an empty map gives an empty body.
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
            // Fixed-length mode needs exactly bytes.length bytes written, so the length comes from
            // the encoded byte array rather than the string length.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);

            // For an error status getInputStream throws, so the read fails before the status check
            // below is reached.
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            // Read Server Response
            while ((line = in.readLine()) != null) {
                // Append server response in string
                response.append(line);
            }

            out.close();

            // handle the response
            int status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } catch (SocketTimeoutException e) {
            // The connection timed out
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection whether the post succeeded or
            // failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
