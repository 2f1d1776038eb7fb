/*
 * Tests the request list that DonationListViewActivity shows in its three uses: a search by
 * province and region, the signed-in user's own requests, and that user's donations. Shared
 * helpers post requests and donations straight to the server, drive the home screen's dialogs into
 * a search, and find a patient's row view in the ListView; DonationFlowTest imports them
 * statically. Each test signs up fresh phones and names its patients after one of them, so rows
 * are found by name and one test's requests never match another's names.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oplus.backend.BackendServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching requests to donate, my requests and donations, and the list's rules. */
public class DonationListTest extends AppTest {
    /**
     * request() posts PROVINCES[p] while search() taps item p of the province dialog, so this
     * order must match the dialog's.
     */
    static final String[] PROVINCES = {"الرياض", "مكة المكرمة", "المدينة", "القصيم", "الشرقية", "عسير", "تبوك",
            "حائل", "الشمالية", "جازان", "نجران", "الباحة", "الجوف"};
    /**
     * The status labels as both the rows and the server's records hold them.
     */
    static final String WAITING = "انتظار", IN_PROGRESS = "جاري التبرع", DONE = "تم التبرع";

    static String enc(String s) {
        // UTF-8 form encoding carries the Arabic names and labels in POST bodies.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The owner (signed up) posts a request with RequestTask's fields; returns its id. */
    static String request(String owner, String name, String blood, int p, int r) throws Exception {
        // The id and status are left empty, and hospital and file number are made from the name.
        // For a name "w9665…" the hospital is "مستشفى w9665…", which the rows are checked against.
        // The region name is RegionData's place r of province p.
        String reply = post("request.php", "request=Send&id=&status=&phone_number=" + owner + "&hash_salt="
                + BackendServer.salt(owner) + "&name=" + enc(name) + "&hospital=" + enc("مستشفى " + name)
                + "&file_number=" + enc("F" + name) + "&bloodType=" + enc(blood) + "&province=" + enc(PROVINCES[p])
                + "&region=" + enc(new RegionData().placeNames[p][r]));
        // The reply is a JSON object, and the new request's id is its "id" string.
        return (String) ((JSONObject) new JSONParser().parse(reply)).get("id");
    }

    /** Another phone takes ("تبرع") or gives back a request straight at the server. */
    static void donate(String phone, String id, String action) throws Exception {
        // current_status carries the action. "تبرع" takes the request, and DonationFlowTest gives
        // it back with "إلغاء التبرع".
        post("donate.php", "phone_number=" + phone + "&hash_salt=" + BackendServer.salt(phone) + "&id=" + id
                + "&current_status=" + enc(action));
    }

    /** Home's donate button → province dialog → region dialog → the search list built from its intent. */
    static DonationListViewActivity search(int p, int r) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The donate button opens the province dialog. Its confirm opens the region dialog, and
        // that confirm records the search intent.
        home.findViewById(R.id.donateButton).performClick();
        for (int item : new int[] {p, r}) {
            AlertDialog d = dialog();
            shadowOf(d).clickOnItem(item);
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(DonationListViewActivity.class, intent).setup().get();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling lets the dialog's click handler run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest shown dialog that is not a progress dialog. */
    static AlertDialog dialog() {
        // ProgressDialog is an AlertDialog, so the latest one may be a fetch's progress dialog;
        // the wait skips it and any dismissed dialog.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The list's row view for the patient, or null when not listed. */
    static View row(DonationListViewActivity a, String name) {
        ListView lv = a.findViewById(R.id.donationListView);
        DonationAdapter ad = (DonationAdapter) lv.getAdapter();
        // A null adapter means no reply has been shown yet, so the row counts as not listed.
        int pos = ad == null ? -1 : Arrays.asList(ad.names).indexOf(name);
        if (pos < 0) return null;
        // A ListView has child views only for rows on screen. setSelection brings the row into
        // view, populateItems lays the children out, and the child index is the position less the
        // first visible one.
        lv.setSelection(pos);
        shadowOf(lv).populateItems();
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchListsTheRegionsOpenRequestsAndDonatesAfterReload() throws Exception {
        String owner = signIn(newPhone()), other = signIn(newPhone());
        String w = "w" + owner, t = "t" + owner, d = "d" + owner, elsewhere = "o" + owner;
        // All four requests are in province 8. w stays waiting, t is taken by other, d is taken
        // and then completed, and the last is in another region.
        request(owner, w, "A+", 8, 3);
        donate(other, request(owner, t, "A+", 8, 3), "تبرع");
        String done = request(owner, d, "A+", 8, 3);
        donate(other, done, "تبرع");
        // other completes d as its donor, using its own salt.
        post("donation_comlete_donator.php", "phone_number=" + other + "&hash_salt=" + BackendServer.salt(other) + "&id=" + done);
        request(owner, elsewhere, "A+", 8, 2);
        // A third phone signs in last, so the app acts for it rather than for owner or other, with
        // blood type A+.
        signIn(newPhone());
        prefs().edit().putString("USER_BLOOD_TYPE", "A+").commit();

        DonationListViewActivity list = search(8, 3);
        waitFor(() -> row(list, w) != null);
        View row = row(list, w);
        assertEquals(WAITING, text(row, R.id.statusTextView));
        assertEquals("مستشفى " + w, text(row, R.id.hospitalTextViewTwo));
        assertTrue(shown(row, R.id.donateButton));
        row = row(list, t);
        assertEquals(IN_PROGRESS, text(row, R.id.statusTextView));
        // t is held by other, so the viewer's row has neither button.
        assertTrue(!shown(row, R.id.donateButton) && !shown(row, R.id.completeDonationButton));
        // Done requests and requests in other regions are not listed.
        assertNull(row(list, d));
        assertNull(row(list, elsewhere));

        String n = "n" + owner;
        request(owner, n, "A+", 8, 3);
        // The update menu item fetches again, so n, posted after the first load, appears.
        shadowOf(list).clickMenuItem(R.id.updateMenuItem);
        waitFor(() -> row(list, n) != null);
        assertEquals(WAITING, text(row(list, n), R.id.statusTextView));
        row(list, n).findViewById(R.id.donateButton).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> IN_PROGRESS.equals(text(row(list, n), R.id.statusTextView)));
    }

    @Test
    public void heartFollowsTheBloodTypeAndOnlyTheDonorMayComplete() throws Exception {
        String owner = signIn(newPhone()), other = signIn(newPhone()), me = signIn(newPhone());
        String[] types = {"A+", "B-", "أي فصيلة"};
        // One waiting request per blood type. Then two AB+ requests, one taken by me and one by
        // other.
        for (String type : types) request(owner, type + owner, type, 12, 3);
        donate(me, request(owner, "mine" + owner, "AB+", 12, 3), "تبرع");
        donate(other, request(owner, "theirs" + owner, "AB+", 12, 3), "تبرع");

        // me signed in last, so me is the viewer.
        prefs().edit().putString("USER_BLOOD_TYPE", "A+").commit();
        DonationListViewActivity list = search(12, 3);
        // One reply fills the whole list, so waiting for the last row posted is enough.
        waitFor(() -> row(list, "theirs" + owner) != null);
        assertTrue(shown(row(list, "A+" + owner), R.id.donateButton));
        // An A+ viewer is offered A+ and any type, but not B-.
        assertTrue(!shown(row(list, "B-" + owner), R.id.donateButton));
        assertTrue(shown(row(list, "أي فصيلة" + owner), R.id.donateButton));
        View mine = row(list, "mine" + owner), theirs = row(list, "theirs" + owner);
        // Although it is AB+, the viewer holds mine, so both its buttons show; theirs shows
        // neither.
        assertTrue(shown(mine, R.id.donateButton) && shown(mine, R.id.completeDonationButton));
        assertTrue(!shown(theirs, R.id.donateButton) && !shown(theirs, R.id.completeDonationButton));

        prefs().edit().putString("USER_BLOOD_TYPE", "O-").commit();
        // A new search activity is built for each blood type stored.
        DonationListViewActivity oList = search(12, 3);
        waitFor(() -> row(oList, "B-" + owner) != null);
        // An O- viewer is offered all three types.
        for (String type : types) assertTrue(shown(row(oList, type + owner), R.id.donateButton));

        // O+ gives to the Rh-positive types only
        prefs().edit().putString("USER_BLOOD_TYPE", "O+").commit();
        DonationListViewActivity plusList = search(12, 3);
        waitFor(() -> row(plusList, "B-" + owner) != null);
        assertTrue(shown(row(plusList, "A+" + owner), R.id.donateButton));
        assertTrue(!shown(row(plusList, "B-" + owner), R.id.donateButton));
    }

    @Test
    public void failedFetchOffersRetry() throws Exception {
        String me = signIn(newPhone());
        String mine = "m" + me;
        String id = request(me, mine, "A+", 10, 7);
        // With a salt that is not its own, the server refuses and the fetch fails.
        prefs().edit().putString("hash_salt", "stale").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a phone stored, the activity button opens the list of my requests.
        home.findViewById(R.id.activityButton).performClick();
        DonationListViewActivity list = Robolectric.buildActivity(DonationListViewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AlertDialog retry = dialog();
        assertEquals("خطأ ... الرجاء المحاولة مرة أخرى", shadowOf(retry).getTitle().toString());
        assertNull(row(list, mine));
        // The real salt is restored before the retry, so the retry succeeds.
        prefs().edit().putString("hash_salt", BackendServer.salt(me)).commit();
        press(retry, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> row(list, mine) != null);

        // Port 1 cannot be reached. The extras are the ones a search list is started with.
        Intent unreachable = new Intent(RuntimeEnvironment.getApplication(), DonationListViewActivity.class)
                .putExtra("path", "https://service.example:1/api/search.php").putExtra("destination", "Search")
                .putExtra("province", PROVINCES[10]).putExtra("region", "الخرخير");
        DonationListViewActivity offline = Robolectric.buildActivity(DonationListViewActivity.class, unreachable)
                .setup().get();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Declining the retry leaves the list with no adapter at all.
        assertNull(((ListView) offline.findViewById(R.id.donationListView)).getAdapter());

        // an unreadable reply keeps the rows shown, and a tap on one still opens its request
        list.showResults(new StringBuilder("<html>"));
        shadowOf((ListView) list.findViewById(R.id.donationListView)).performItemClick(0);
        // The only row is mine, so position 0 still opens its id.
        assertEquals(id, shadowOf(list).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void myRequestsAndMyDonations() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.activityButton).performClick();
        AlertDialog prompt = dialog();
        // No phone is stored yet, so the activity button prompts instead of opening the list.
        assertEquals("يجب عليك التسجيل لمشاهدة نشاطاتك", shadowOf(prompt).getMessage().toString());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PhoneNumberActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // me signs in last, so the app acts for me.
        String other = signIn(newPhone()), me = signIn(newPhone());
        String theirs = "x" + me, mine = "m" + me;
        String taken = request(other, theirs, "B+", 11, 9);
        request(me, mine, "A+", 11, 9);
        // me takes other's request, so it is one of my donations and not one of my requests.
        donate(me, taken, "تبرع");
        home.findViewById(R.id.activityButton).performClick();
        DonationListViewActivity list = Robolectric.buildActivity(DonationListViewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> row(list, mine) != null);
        View row = row(list, mine);
        assertEquals("بني حسن", text(row, R.id.regionTextViewInListView));
        // On my own request the row shows the accessory button and hides donate and report.
        assertTrue(shown(row, R.id.accessoryButton) && !shown(row, R.id.donateButton) && !shown(row, R.id.reportDonation));
        assertNull(row(list, theirs));

        // The radio button switches the list to my donations, and the rows swap.
        list.findViewById(R.id.myDonationsRadioButton).performClick();
        waitFor(() -> row(list, theirs) != null);
        assertNull(row(list, mine));
        row = row(list, theirs);
        assertEquals(IN_PROGRESS, text(row, R.id.statusTextView));
        assertTrue(shown(row, R.id.donateButton) && shown(row, R.id.completeDonationButton));
    }
}
