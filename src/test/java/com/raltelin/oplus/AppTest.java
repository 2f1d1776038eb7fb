package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import oplus.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Base of the app's tests: the backend stand-in runs, each test starts signed out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int nextPhone = 10000000;

    @Before
    public void startBackend() {
        BackendServer.start();
        UserSession.getInstance().key = null;
        UserSession.getInstance().phoneNumber = null;
        UserSession.getInstance().hashSalt = null;
    }

    /** Waits until the tasks' progress dialogs are dismissed, so nothing of a test reaches the next. */
    @After
    public void settle() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** A phone number no other test has used, as the app sends it (9665…). */
    static synchronized String newPhone() {
        return "9665" + (nextPhone++);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (the app's tasks run on their own threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Signs a phone up with the server (code sent and confirmed) and stores it as the app does. */
    static String signIn(String phone) throws Exception {
        post("verification.php", "phone_number=" + phone + "&sendOrResend=send");
        post("confirm_verification.php", "phone_number=" + phone + "&verification_code=" + BackendServer.lastCode(phone));
        prefs().edit().putString("phone_number", phone).putString("hash_salt", BackendServer.salt(phone)).commit();
        return phone;
    }

    static String post(String endpoint, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://service.example/app/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
