/*
 * Drives sign-in from the home screen's prompt through PhoneNumberActivity and
 * CodeVerificationActivity, and checks what ends up in preferences and in BackendServer. Phones
 * come from newPhone in the 9665… form; local and arabic rewrite them into what a user types, so
 * the tests check that 05-prefixed and Arabic-Indic input reaches the server in that form. enter
 * types and clicks, and title reads the latest dialog, which is how every refusal is checked. One
 * test swaps the default SSL socket factory for Unreachable to force a network failure and must
 * restore it before any other test runs.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {
    /**
     * Expected title of the dialog raised when the phone check refuses an input.
     */
    static final String CHECK_PHONE = "الرجاء التأكد من رقم الجوال";

    /** The local form 05xxxxxxxx of a 9665… phone, in Arabic-Indic digits when asked. */
    static String local(String phone, boolean arabic) {
        // Dropping the first three characters and adding "0" turns "966512345678" into
        // "0512345678"; the input must start with a three-character country prefix, which is not
        // checked.
        String s = "0" + phone.substring(3);
        return arabic ? arabic(s) : s;
    }

    static String arabic(String digits) {
        StringBuilder b = new StringBuilder();
        // Each ASCII digit is shifted into the Arabic-Indic block: '7' is 7 past U+0660, giving
        // U+0667. Input must be ASCII digits, since any other character is shifted the same way
        // into unrelated characters.
        for (char c : digits.toCharArray()) b.append((char) ('\u0660' + (c - '0')));
        return b.toString();
    }

    static String title() {
        // String.valueOf turns a null title into "null", so the assertion reports a mismatch
        // instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static void enter(Activity a, int field, int button, String text) {
        ((EditText) a.findViewById(field)).setText(text);
        // The click is not followed by any idling; callers wait or read dialogs themselves.
        a.findViewById(button).performClick();
    }

    static CodeVerificationActivity codeScreen(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeVerificationActivity.class)
                .putExtra("phone_number", phone);
        return Robolectric.buildActivity(CodeVerificationActivity.class, intent).setup().get();
    }

    /** The sign-in prompt opens PhoneNumberActivity; an Arabic-digit 05 number is sent as 9665…. */
    @Test
    public void signInPhone() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.profileButton).performClick();
        // The profile button raises a dialog whose positive button leads on; idling the main
        // looper lets the activity start be recorded before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        PhoneNumberActivity screen = Robolectric.buildActivity(PhoneNumberActivity.class, intent).setup().get();
        String phone = newPhone();
        enter(screen, R.id.phoneNumberEditText, R.id.sendPhoneNumberButton, local(phone, true));
        // peekNextStartedActivity leaves the intent in place, so the next line still receives it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CodeVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("phone_number"));
        // The code is recorded under the full 9665… number, the form the screen must send.
        assertTrue(BackendServer.lastCode(phone) != null);
        assertTrue(screen.isFinishing());
    }

    /** Resend only after the 3-minute countdown; the texted code, in Arabic digits, signs in and opens the profile. */
    @Test
    public void signInCode() {
        String phone = newPhone();
        CodeVerificationActivity screen = codeScreen(phone);
        Button resend = screen.findViewById(R.id.resendCodeButton);
        assertFalse(resend.isEnabled());
        // The resend button must still be off at 179 seconds and on by 181, which pins the
        // countdown near three minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertEquals("يمكنك الآن إعادة طلب رمز التفعيل",
                ((TextView) screen.findViewById(R.id.reamingTimeTextView)).getText().toString());
        resend.performClick();
        // A resend disables the button again at once.
        assertFalse(resend.isEnabled());
        waitFor(() -> BackendServer.lastCode(phone) != null && UserSession.getInstance().key != null);
        // The code is typed in Arabic-Indic digits, so the screen is expected to accept them as
        // the code.
        enter(screen, R.id.codeEditText, R.id.sendCodeButton, arabic(BackendServer.lastCode(phone)));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PickerViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("server", next.getStringExtra("Source"));
        assertEquals(phone, prefs().getString("phone_number", null));
        // The stored salt must equal the one the backend holds for this phone.
        assertEquals(BackendServer.salt(phone), prefs().getString("hash_salt", null));
        assertFalse(prefs().getString("encrypted_phone_number", "").isEmpty());
        assertFalse(prefs().getString("encrypted_s", "").isEmpty());
        settle();
        // No assertion follows; the profile screen only has to build with the intent it was given
        // without throwing.
        Robolectric.buildActivity(PickerViewActivity.class, next).setup();
    }

    /** Rule: the phone check (05 prefix, 10 digits) refuses anything else; a failed send shows the error. */
    @Test
    public void phoneCheckAndServerError() {
        PhoneNumberActivity screen = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        String phone = newPhone(), good = local(phone, false);
        // Bad inputs built from a valid local number such as "0512345678": empty, "0412345678",
        // "051234567" (nine digits) and "051234x678" (a letter at index 6).
        for (String bad : new String[] {"", "04" + good.substring(2), good.substring(0, 9),
                good.substring(0, 6) + "x" + good.substring(7)}) {
            enter(screen, R.id.phoneNumberEditText, R.id.sendPhoneNumberButton, bad);
            // Passing bad as the message names the failing input.
            assertEquals(bad, CHECK_PHONE, title());
        }
        SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HTTPS connection made through HttpsURLConnection's default factory now fails with
        // SocketException.
        HttpsURLConnection.setDefaultSSLSocketFactory(new Unreachable());
        try {
            enter(screen, R.id.phoneNumberEditText, R.id.sendPhoneNumberButton, good);
            waitFor(() -> "خطأ ... الرجاء المحاولة مرة أخرى".equals(title()));
            settle();
        } finally {
            // Restored in finally so later tests reach the backend even when the wait above fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(real);
        }
        // After the failure nothing is started, no code is recorded and the screen stays open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(BackendServer.lastCode(phone));
        assertFalse(screen.isFinishing());
    }

    /** Rule: a code under 4 digits or with a letter is prompted for; a wrong code gets the server's word, nothing stored. */
    @Test
    public void shortAndWrongCode() throws Exception {
        String phone = newPhone();
        // Requesting a code first means one exists, so lastCode can be read below.
        post("verification.php", "phone_number=" + phone + "&sendOrResend=send");
        CodeVerificationActivity screen = codeScreen(phone);
        // "١٢٣" has three Arabic-Indic digits, one short of four; "12a4" has a letter.
        for (String bad : new String[] {"١٢٣", "12a4"}) {
            enter(screen, R.id.codeEditText, R.id.sendCodeButton, bad);
            assertEquals(bad, "الرجاء إدخال رمز التفعيل", title());
        }
        // Chooses a four-digit code certain to differ from the real one.
        String wrong = BackendServer.lastCode(phone).equals("0000") ? "1111" : "0000";
        enter(screen, R.id.codeEditText, R.id.sendCodeButton, wrong);
        waitFor(() -> "رمز التفعيل غير صحيح".equals(title()));
        settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A refused code leaves no phone in preferences and no salt on the server.
        assertFalse(prefs().contains("phone_number"));
        assertNull(BackendServer.salt(phone));
    }

    /** Rule: phone and salt stored encrypted with the server's key decrypt back and serve; log out clears them. */
    @Test
    public void encryptedSignInThenLogOut() throws Exception {
        String phone = newPhone();
        post("verification.php", "phone_number=" + phone + "&sendOrResend=send");
        CodeVerificationActivity screen = codeScreen(phone);
        // The session key must be present before the code is sent, because the phone and salt are
        // stored encrypted with it.
        waitFor(() -> UserSession.getInstance().key != null);
        enter(screen, R.id.codeEditText, R.id.sendCodeButton, BackendServer.lastCode(phone));
        waitFor(() -> prefs().contains("encrypted_s"));
        settle();
        String salt = BackendServer.salt(phone);
        assertNotEquals(phone, prefs().getString("encrypted_phone_number", ""));
        // With the plain entries removed, the two reads that follow are expected to return the
        // values held in the encrypted entries.
        prefs().edit().remove("phone_number").remove("hash_salt").commit();
        assertEquals(phone, new BloodRequestSender().getPhoneNumber(screen));
        assertEquals(salt, new BloodRequestSender().getHashSalt(screen));
        HomeTest.saveProfile(phone, "نورة");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the home screen has stored the profile name, so the log out below has
        // something to clear.
        waitFor(() -> "نورة".equals(prefs().getString("USER_NAME", null)));
        home.findViewById(R.id.logout_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[] {"encrypted_phone_number", "encrypted_s", "USER_NAME"})
            assertFalse(key, prefs().contains(key));
        // After log out both reads are expected to return empty strings rather than null.
        assertEquals("", new BloodRequestSender().getPhoneNumber(home));
        assertEquals("", new BloodRequestSender().getHashSalt(home));
    }

    /** A network on which the server cannot be reached. */
    static class Unreachable extends SSLSocketFactory {
        public String[] getDefaultCipherSuites() { return new String[0]; }
        public String[] getSupportedCipherSuites() { return new String[0]; }
        public Socket createSocket() throws IOException { throw new SocketException("offline"); }
        public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { throw new SocketException("offline"); }
        public Socket createSocket(String h, int p) throws IOException { throw new SocketException("offline"); }
        public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { throw new SocketException("offline"); }
        public Socket createSocket(InetAddress h, int p) throws IOException { throw new SocketException("offline"); }
        public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { throw new SocketException("offline"); }
    }
}
