/*
 * Talks to the app's server for every screen. Each public call builds a task or runnable with a
 * fresh HashMap for its form fields and starts it on a new thread; most of these post through
 * postRequest, and package-private handlers here parse the reply. The handlers write to the
 * USER_INFO preferences and report to screens through broadcasts, each with its own action name,
 * and through toasts. Calls that show a spinner create it on the calling thread before the worker
 * thread starts. The stored phone number and salt are read through stored, and logout clears them
 * along with the profile.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

/**
 * Sends the app's requests to its server: each call starts its task on a new thread, and the
 * task hands the reply back to a handler here on the UI thread, which tells the screen through
 * the broadcast its receiver listens for. Also reads the stored sign-in (phone number and salt).
 */
public class BloodRequestSender {
    /**
     * Shown and broadcast in place of the server's message whenever the reply is missing or is not
     * a JSON object.
     */
    private static final String ERROR = "خطأ ... الرجاء المحاولة مرة أخرى";

    /** The screen a profile save started from; the save's failure handler gets no activity. */
    private Activity activity;

    /**
     * Read by the tasks for each post's phone_number field, and by broadcastRequestDetails for the
     * viewer's own number.
     */
    public String getPhoneNumber(Activity a) {
        return stored(a, "encrypted_phone_number", "phone_number");
    }

    /**
     * Sent with each authenticated post as hash_salt; handleAuthorizationResponse writes the plain
     * entry that this falls back to.
     */
    public String getHashSalt(Activity a) {
        return stored(a, "encrypted_s", "hash_salt");
    }

    // The decrypted value wins when non-empty, else the plain one, else "".
    private String stored(Activity a, String encryptedKey, String plainKey) {
        // Both keys come from the same private USER_INFO file that logout clears.
        SharedPreferences preferences = a.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        // The encrypted entry is Base64-decoded and then decrypted with AesCipher; the result is
        // checked for null before its length is used.
        byte[] plain = new AesCipher().cipher(Base64.decode(preferences.getString(encryptedKey, ""), Base64.DEFAULT),
                Cipher.DECRYPT_MODE);
        if (plain != null && new String(plain).length() > 0)
            return new String(plain);
        // Reached when decryption gives null or nothing, so a salt saved in plain by
        // handleAuthorizationResponse is used only then.
        return preferences.getString(plainKey, "");
    }

    /** Blocking form POST; returns the reply body, or null when the post failed. */
    public StringBuilder postRequest(Map params, String urlString) {
        // Keys and values are joined as given, with no encoding here, so every caller encodes each
        // value first with Uri.encode or URLEncoder. The map's iteration order sets the field
        // order: for example, {id=7, region=x} may give id=7&region=x.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            bodyBuilder.append((String) pair.getKey()).append('=').append((String) pair.getValue());
            // The & goes only between pairs, so an empty map gives an empty body.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        // The callers have already percent-encoded the values into ASCII, so the charset getBytes
        // uses leaves them as they are.
        byte[] bytes = bodyBuilder.toString().getBytes();
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The exact byte count is known before writing, so the body streams without buffering
            // and must be exactly bytes.length long.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Reading the status sends the request and waits for the reply headers.
            int status = conn.getResponseCode();
            // For an error status getInputStream throws, and that exception lands in the catch
            // like any other failure.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            // Any status other than 200, including other 2xx codes, counts as a failure, and it is
            // checked only after the body has been read.
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
            return response;
        } catch (Exception e) {
            // Every failure, from a bad URL to a non-200 status, becomes a null return, which the
            // handlers treat as a failed call.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, and releases the connection after the body has
            // been copied out.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The user cannot dismiss this spinner with back or an outside touch; it is shown on the
     * caller's thread and then handed to the task.
     */
    private static ProgressDialog progress(Activity a) {
        ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage("جاري التحميل ...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * A null response, text that is not JSON, or a JSON array or bare value (which fails the cast)
     * all give null.
     */
    private static JSONObject parse(StringBuilder response) {
        if (response == null)
            return null;
        try {
            return (JSONObject) new JSONParser().parse(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences userInfo(Activity a) {
        return a.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
    }

    public void sendKeyRequest(Activity a) {
        // Starts ActivationCheckTask on its own thread with an empty form map; no dialog is shown.
        new Thread(new ActivationCheckTask(this, new HashMap(), a)).start();
    }

    void handleActivationResponse(StringBuilder response, Activity a) {
        JSONObject reply = parse(response);
        // The key is kept in the UserSession singleton only when present, so a failed or keyless
        // reply leaves the old key in place.
        if (reply != null && reply.get("key") != null)
            UserSession.getInstance().key = (String) reply.get("key");
    }

    public void registerDevice(final Activity a, final String token, final String versionNumber, final String phone,
                               final String versionName) {
        // Runs off the UI thread with the application context, which stays valid after the
        // activity finishes; the salt is also read on that thread.
        new Thread(new Runnable() {
            public void run() {
                DeviceRegistrar.registerDevice(a.getApplicationContext(), token, versionNumber, versionName, phone,
                        getHashSalt(a));
            }
        }).start();
    }

    /** Keeps the server's campaign list in USER_INFO "campaigns" for CampaignActivity. */
    public void fetchCampaignList(final Activity a, final String phone) {
        new Thread(new Runnable() {
            public void run() {
                Map params = new HashMap();
                // Each value is encoded here because postRequest joins the fields as they are.
                params.put("phone_number", Uri.encode(phone));
                try {
                    // A failure while reading or encoding the salt leaves hash_salt out, and the
                    // post still goes.
                    params.put("hash_salt", URLEncoder.encode(getHashSalt(a), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StringBuilder response = postRequest(params, "https://service.example/api/campaigns.php");
                // Only a reply body replaces the kept list, so a failed fetch keeps the last one;
                // the raw text is stored and CampaignActivity parses it later.
                if (response != null)
                    userInfo(a).edit().putString("campaigns", response.toString()).apply();
            }
        }).start();
    }

    public void updateUserInfo(Activity a) {
        // No dialog is shown for this background refresh of the profile.
        new Thread(new UserInfoTask2(this, new HashMap(), a, new StringBuilder())).start();
    }

    void handleUserInfoResponse(StringBuilder response, Activity a) {
        JSONObject reply = parse(response);
        // A failed fetch, or any status other than OK, changes nothing and sends no broadcast.
        if (reply == null || !"OK".equals(reply.get("status")))
            return;
        // The values are stored before the broadcast so that a receiver reading USER_INFO sees
        // them; apply updates memory at once and writes to disk in the background.
        userInfo(a).edit()
                .putString("USER_NAME", (String) reply.get("user_name"))
                .putString("USER_BIRTH_DATE", (String) reply.get("user_birthdate"))
                .putString("USER_PROVINCE", (String) reply.get("province"))
                .putString("USER_REGION", (String) reply.get("region"))
                .putString("USER_BLOOD_TYPE", (String) reply.get("bloodType"))
                .apply();
        // The broadcast carries name, birth date, province and blood type; region is only stored.
        Intent intent = new Intent("com.raltelin.oplus.USER_INFO");
        intent.putExtra("user_name", (String) reply.get("user_name"));
        intent.putExtra("user_birthdate", (String) reply.get("user_birthdate"));
        intent.putExtra("province", (String) reply.get("province"));
        intent.putExtra("bloodType", (String) reply.get("bloodType"));
        a.sendBroadcast(intent);
    }

    /** Asks the server to text a verification code to the phone ("send" or "resend"). */
    public void sendVerificationCode(Activity a, String phone, String sendOrResend) {
        // The dialog is made here on the UI thread, before the thread that posts the request
        // starts.
        new Thread(new PhoneVerificationTask(this, a, new HashMap(), phone, sendOrResend, new StringBuilder(),
                progress(a))).start();
    }

    void handleVerificationResponse(StringBuilder response, Activity a, String phone, String sendOrResend) {
        JSONObject reply = parse(response);
        Intent intent = new Intent("com.raltelin.oplus.PHONE_NUMBER");
        // A failed call still broadcasts, with status Error and the generic message, so the screen
        // hears back either way.
        intent.putExtra("status", reply == null ? "Error" : (String) reply.get("status"));
        intent.putExtra("response", reply == null ? ERROR : (String) reply.get("message"));
        a.sendBroadcast(intent);
    }

    public void confirmVerificationCode(Activity a, String phone, String code) {
        new Thread(new ConfirmVerificationTask(this, a, new HashMap(), phone, code, new StringBuilder(),
                progress(a))).start();
    }

    void handleAuthorizationResponse(StringBuilder response, Activity a) {
        JSONObject reply = parse(response);
        Intent intent = new Intent("com.raltelin.oplus.CODE");
        if (reply != null && "OK".equals(reply.get("status"))) {
            // The salt from a successful confirmation is saved in the plain hash_salt entry and
            // also handed to the screen.
            String salt = (String) reply.get("hash_salt");
            userInfo(a).edit().putString("hash_salt", salt).apply();
            intent.putExtra("response", "OK");
            intent.putExtra("hash_salt", salt);
        } else {
            // On failure the broadcast has no hash_salt extra, and response holds the server's
            // message or the generic error.
            intent.putExtra("response", reply == null ? ERROR : (String) reply.get("message"));
        }
        a.sendBroadcast(intent);
    }

    /** Saves the user's profile (user_info.php); needsRequest "Yes" comes from the sign-in flow. */
    public void submitUserInfo(Activity a, String province, String region, String viewMode, String name,
                               String birthdate, String bloodType, String needsRequest) {
        // Kept for saveUserInfo's toasts; each submit overwrites it, so it holds the screen of the
        // most recent save.
        activity = a;
        new Thread(new UserInfoTask(this, bloodType, new HashMap(), province, region, a, birthdate, name,
                new StringBuilder(), progress(a), needsRequest)).start();
    }

    void saveUserInfo(StringBuilder response, Activity a, String province, String region, String bloodType,
                      String name, String birthdate, String needsRequest) {
        JSONObject reply = parse(response);
        if (reply == null) {
            Toast.makeText(activity, ERROR, Toast.LENGTH_LONG).show();
            return;
        }
        // The profile is written locally only when the server reports OK; any other status only
        // shows the server's message.
        if ("OK".equals(reply.get("status"))) {
            userInfo(a).edit().putString("USER_NAME", name).putString("USER_BIRTH_DATE", birthdate)
                    .putString("USER_PROVINCE", province).putString("USER_REGION", region)
                    .putString("USER_BLOOD_TYPE", bloodType).apply();
            // The first save after signing in ends the sign-in: back to the home screen.
            if ("Yes".equals(needsRequest)) {
                Intent home = new Intent(a, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity, so the sign-in
                // screens leave the back stack.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.startActivity(home);
            }
        }
        // Shown for both outcomes: the server's message confirms a save or explains a refusal.
        Toast.makeText(activity, (String) reply.get("message"), Toast.LENGTH_LONG).show();
    }

    /** Sends a new blood request (action "Send") or updates one of the caller's ("Update"). */
    public void submitDonationRequest(Activity a, String province, String region, String viewMode, String name,
                                      String hospital, String fileNumber, String bloodType, String action, String id,
                                      String status, String source, int position) {
        // The task receives every field plus source and position, so the handler can echo them
        // back.
        new Thread(new RequestTask(this, bloodType, new HashMap(), province, region, a, action, id, status, name,
                hospital, fileNumber, new StringBuilder(), source, position, progress(a))).start();
    }

    void handleUpdateResponse(StringBuilder response, Activity a, String source, String name, String hospital,
                              String fileNumber, String bloodType, String province, String region, String status,
                              int position) {
        JSONObject reply = parse(response);
        if (reply == null) {
            Toast.makeText(a, ERROR, Toast.LENGTH_LONG).show();
            return;
        }
        // Only this server status counts as success. The broadcast echoes the values that were
        // sent, along with position, so the list can update that row without fetching again.
        if ("تم".equals(reply.get("status"))) {
            Intent intent = new Intent("com.raltelin.oplus.REQUEST_UPDATE");
            intent.putExtra("server_status", (String) reply.get("status"));
            intent.putExtra("status", status);
            intent.putExtra("position", position);
            intent.putExtra("name", name);
            intent.putExtra("hospital", hospital);
            intent.putExtra("file_number", fileNumber);
            intent.putExtra("bloodType", bloodType);
            intent.putExtra("province", province);
            intent.putExtra("region", region);
            a.sendBroadcast(intent);
        }
        // The server's message is shown whatever the status.
        Toast.makeText(a, (String) reply.get("message"), Toast.LENGTH_LONG).show();
    }

    /** Takes a waiting request (currentStatus "تبرع") or gives back the one taken ("إلغاء التبرع"). */
    public void donate(Activity a, String province, String region, String phone, String id, String currentStatus,
                       int position) {
        // currentStatus tells the server which way to go, and it comes back in the broadcast
        // together with position.
        new Thread(new DonateTask(this, new HashMap(), province, region, a, id, currentStatus, new StringBuilder(),
                position, progress(a))).start();
    }

    void handleDonationResponse(StringBuilder response, Activity a, String currentStatus, int position) {
        JSONObject reply = parse(response);
        Intent intent = new Intent("com.raltelin.oplus.RESPONSE_DONATION");
        // Broadcast even on failure, with status Error, so the screen learns which row the answer
        // is for and that it failed.
        intent.putExtra("status", reply == null ? "Error" : (String) reply.get("status"));
        intent.putExtra("currentStatus", currentStatus);
        intent.putExtra("position", position);
        a.sendBroadcast(intent);
        Toast.makeText(a, reply == null ? ERROR : (String) reply.get("message"), Toast.LENGTH_LONG).show();
    }

    public void completeDonation(Activity a, String phone, String id, int position) {
        new Thread(new DonationCompleteTask(this, new HashMap(), a, id, new StringBuilder(), progress(a),
                position)).start();
    }

    void handleCompleteDonationResponse(StringBuilder response, Activity a, int position) {
        JSONObject reply = parse(response);
        Intent intent = new Intent("com.raltelin.oplus.RESPONSE_COMPLETE_DONATION");
        // As with donations, a failed call still broadcasts, with status Error and the generic
        // message.
        intent.putExtra("status", reply == null ? "Error" : (String) reply.get("status"));
        intent.putExtra("response", reply == null ? ERROR : (String) reply.get("message"));
        intent.putExtra("position", position);
        a.sendBroadcast(intent);
        Toast.makeText(a, reply == null ? ERROR : (String) reply.get("message"), Toast.LENGTH_LONG).show();
    }

    public void fetchRequestDetails(Activity a, String requestId) {
        new Thread(new DetailsTask(this, new HashMap(), a, requestId, new StringBuilder())).start();
    }

    void broadcastRequestDetails(StringBuilder response, Activity a) {
        JSONObject reply = parse(response);
        // Nothing is broadcast on failure; the user sees the server's message or the generic
        // error.
        if (reply == null || !"OK".equals(reply.get("status"))) {
            Toast.makeText(a, reply == null ? ERROR : (String) reply.get("message"), Toast.LENGTH_LONG).show();
            return;
        }
        // The request's fields sit in a nested request object inside the reply.
        JSONObject request = (JSONObject) reply.get("request");
        Intent intent = new Intent("com.raltelin.oplus.REQUEST_DETAILS");
        intent.putExtra("status", (String) request.get("status"));
        intent.putExtra("name", (String) request.get("name"));
        intent.putExtra("hospital", (String) request.get("hospital"));
        intent.putExtra("file_number", (String) request.get("file_number"));
        intent.putExtra("bloodType", (String) request.get("bloodType"));
        intent.putExtra("donator", (String) request.get("donator"));
        // The viewer's own number: the screen compares it with the donator's.
        intent.putExtra("phone_number", getPhoneNumber(a));
        a.sendBroadcast(intent);
    }

    public void reportAbuse(final Activity a, final String province, final String region, final String id,
                            final String reason, final String phone) {
        new Thread(new Runnable() {
            public void run() {
                // The report's only outcome is a toast; nothing is stored or broadcast.
                Map params = new HashMap();
                params.put("province", Uri.encode(province));
                params.put("region", Uri.encode(region));
                params.put("id", Uri.encode(id));
                params.put("phone_number", Uri.encode(phone));
                try {
                    params.put("hash_salt", URLEncoder.encode(getHashSalt(a), "UTF-8"));
                    params.put("reason", URLEncoder.encode(reason, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // parse turns a failed post into null, which gives the generic error below.
                final JSONObject reply = parse(postRequest(params, "https://service.example/api/report.php"));
                // Toasts must be shown on the UI thread, so the result is posted there from this
                // worker thread.
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(a, reply == null ? ERROR : (String) reply.get("message"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Forgets the stored sign-in: phone, encrypted values, salt and profile. */
    public void logout(Activity a) {
        // Both the plain and the encrypted entries are removed, so stored finds neither; the kept
        // campaign list is left in place.
        userInfo(a).edit().remove("phone_number").remove("encrypted_phone_number").remove("encrypted_s")
                .remove("hash_salt").remove("USER_NAME").remove("USER_BIRTH_DATE").remove("USER_PROVINCE")
                .remove("USER_REGION").remove("USER_BLOOD_TYPE").apply();
        // The in-memory session is cleared as well as the stored copy.
        UserSession.getInstance().phoneNumber = "";
        UserSession.getInstance().hashSalt = "";
    }

    public void fetchCampaignDetails(Activity a, String campaignId) {
        new Thread(new CampaignDetailTask(this, new HashMap(), campaignId, a, new StringBuilder(), progress(a))).start();
    }

    void broadcastCampaignDetails(StringBuilder response, Activity a) {
        Intent intent = new Intent("com.raltelin.oplus.CAMPAIGN_DETAILS");
        // The reply is passed on unparsed. A failed fetch sends the broadcast with no response
        // extra, which CampaignDetailsActivity reads as a failure.
        if (response != null)
            intent.putExtra("response", response.toString());
        a.sendBroadcast(intent);
    }
}
