/*
 * Drives MainActivity under Robolectric against the in-process BackendServer, checking what the
 * home screen does on start, on connectivity changes, and from its buttons and options menu. Tests
 * that need a session sign in a fresh phone through the inherited helpers first, then build the
 * screen with home(). The screen's network work runs off the main thread, so results are polled
 * from shared preferences and UserSession with waitFor. Broadcasts and dialog clicks only take
 * effect once the main looper is idled, so each is followed by an idle before assertions.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Set;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    /**
     * The five feature buttons that go offline together; the info button is left out, and
     * offlineThenOnline checks that it stays enabled.
     */
    static final int[] FEATURES = {R.id.donateButton, R.id.campainsButton, R.id.activityButton, R.id.profileButton,
            R.id.requestButton};

    /** Saves a profile for a signed-up phone on the server, as user_info.php does. */
    static void saveProfile(String phone, String name) throws Exception {
        // The salt is the server's own for this phone, so the post passes its salt check; the
        // place names and O+ are URL-encoded because this is a form body, where a raw + would
        // decode as a space.
        post("user_info.php", "phone_number=" + phone + "&hash_salt=" + BackendServer.salt(phone) + "&user_name="
                + URLEncoder.encode(name, "UTF-8") + "&user_birthdate=1990-01-01&province="
                + URLEncoder.encode("الرياض", "UTF-8") + "&region=" + URLEncoder.encode("الرياض", "UTF-8")
                + "&bloodType=" + URLEncoder.encode("O+", "UTF-8"));
    }

    static MainActivity home() {
        // setup() runs the activity through create, start, resume and visible, so its start-up
        // work has begun when this returns; its asynchronous results still have to be waited for.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Firebase token, registration, key, campaigns, user info refresh; font and tinted logo. */
    @Test
    public void homeStart() throws Exception {
        String phone = signIn(newPhone());
        saveProfile(phone, "سارة");
        MainActivity home = home();
        // Polls until all four start-up effects have landed: the session key, cached campaigns,
        // the server mapping the stored device token to this phone, and the refreshed user name;
        // the "-" default makes the device lookup fail while no token is stored.
        waitFor(() -> UserSession.getInstance().key != null && prefs().contains("campaigns")
                && phone.equals(BackendServer.devices().get(prefs().getString("device_token", "-")))
                && "سارة".equals(prefs().getString("USER_NAME", null)));
        assertEquals(BackendServer.key(), UserSession.getInstance().key);
        assertEquals(phone, UserSession.getInstance().phoneNumber);
        // The cached campaigns value must contain a quoted campaigns key, as the server's JSON
        // reply would.
        assertTrue(prefs().getString("campaigns", "").contains("\"campaigns\""));
        assertEquals("O+", prefs().getString("USER_BLOOD_TYPE", null));
        // Each label must carry a typeface other than the platform default.
        for (int id : new int[] {R.id.userInfoLabel, R.id.donateLabel, R.id.requestLabel, R.id.activitiesLabel,
                R.id.campaignsLabel}) {
            Typeface tf = ((TextView) home.findViewById(id)).getTypeface();
            assertNotNull(tf);
            assertNotEquals(Typeface.DEFAULT, tf);
        }
        // A color filter on the logo drawable is the sign that it was tinted.
        assertNotNull(((ImageView) home.findViewById(R.id.logo_imageview)).getDrawable().getColorFilter());
    }

    /** Offline disables and dims the five features; online enables them and refetches campaigns. */
    @Test
    public void offlineThenOnline() {
        MainActivity home = home();
        waitFor(() -> prefs().contains("campaigns"));
        // The cache is removed after the start-up fetch, so its reappearance at the end can only
        // come from a fetch made when the screen comes back online.
        prefs().edit().remove("campaigns").commit();
        // The activity learns it is offline from a CONNECTIVITY_ACTION with EXTRA_NO_CONNECTIVITY
        // set to true; delivery is queued on the main looper, hence the idle after it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("لايوجد اتصال بالإنترنت", ShadowToast.getTextOfLatestToast());
        for (int id : FEATURES) {
            Button b = home.findViewById(id);
            assertFalse(b.isEnabled());
            // 128 is the half-alpha used for dimming; the online check below expects 255, fully
            // opaque.
            assertEquals(128, b.getBackground().getAlpha());
        }
        assertTrue(home.findViewById(R.id.infoButton).isEnabled());
        // Going offline must not refetch, so the removed cache stays absent.
        assertFalse(prefs().contains("campaigns"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : FEATURES) {
            Button b = home.findViewById(id);
            assertTrue(b.isEnabled());
            assertEquals(255, b.getBackground().getAlpha());
        }
        waitFor(() -> prefs().contains("campaigns"));
    }

    /** The info button opens NotAuthorizedActivity with the contact text. */
    @Test
    public void contactInfo() {
        MainActivity home = home();
        home.findViewById(R.id.infoButton).performClick();
        // The click's intent is captured and NotAuthorizedActivity is built from it, so any extras
        // it carries reach the new screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        NotAuthorizedActivity info = Robolectric.buildActivity(NotAuthorizedActivity.class, intent).setup().get();
        String text = ((TextView) info.findViewById(R.id.notAuthurizedTextView)).getText().toString();
        // The full text is the assertion message, so a failure shows what was actually displayed.
        assertTrue(text, text.contains("https://twitter.com/example_app") && text.contains("+15550100123")
                && text.contains("support@app.example"));
    }

    /** Log out after confirming clears the stored sign-in; signed out the button does nothing. */
    @Test
    public void logOut() throws Exception {
        String phone = signIn(newPhone());
        MainActivity home = home();
        waitFor(() -> UserSession.getInstance().key != null && prefs().contains("campaigns"));
        // BloodRequestSender reads the stored phone through this context, giving a second view of
        // the sign-in state besides UserSession.
        assertEquals(phone, new BloodRequestSender().getPhoneNumber(home));
        home.findViewById(R.id.logout_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("هل أنت متأكد من تسجيل الخروج ؟", shadowOf(confirm).getMessage().toString());
        // Logout happens only on the confirm dialog's positive button; the idle lets any work it
        // posts run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("phone_number"));
        assertFalse(prefs().contains("hash_salt"));
        // After logout both the stored phone and the in-memory phone are empty strings, not null.
        assertEquals("", new BloodRequestSender().getPhoneNumber(home));
        assertEquals("", UserSession.getInstance().phoneNumber);
        // Clears the shadow's record of dialogs, so a null latest dialog below means the second
        // click showed no dialog at all.
        ShadowAlertDialog.reset();
        home.findViewById(R.id.logout_button).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Options menu, settings: SettingsActivity shows its layout. */
    @Test
    public void settings() {
        MainActivity home = home();
        // RoboMenu lets the options menu be inflated and its item selected directly, without an
        // action bar.
        Menu menu = new RoboMenu(home);
        assertTrue(home.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.settingsMenuItem);
        assertEquals("الإعدادات", item.getTitle().toString());
        home.onOptionsItemSelected(item);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The content frame's first child is the settings layout root, and that root's first child
        // is the title text.
        ViewGroup page = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("الإعدادات", ((TextView) page.getChildAt(0)).getText().toString());
    }

    /** Rule: a stored salt the server did not give is refused; the app keeps no profile, no registration. */
    @Test
    public void wrongSaltRefused() throws Exception {
        String phone = signIn(newPhone());
        saveProfile(phone, "خالد");
        // Replaces the server-issued salt with one the server never gave for this phone.
        prefs().edit().putString("hash_salt", "00112233445566778899aabbccddeeff").commit();
        // Snapshots the live threads so that threads started by the home screen can be told apart
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        home();
        // The device token is still stored locally; what is checked below is that the server never
        // registered it.
        waitFor(() -> prefs().contains("device_token"));
        // every task the home screen started has answered
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().matches("Thread-\\d+")));
        // Once those threads have ended, any results they posted run here, so the absence checks
        // below reflect the final state and not an early one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString("USER_NAME", null));
        assertFalse(BackendServer.devices().containsKey(prefs().getString("device_token", "")));
    }
}
