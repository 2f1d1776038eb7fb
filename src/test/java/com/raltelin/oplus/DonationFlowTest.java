/*
 * Tests a donor's actions on one request, from the search list's rows and from
 * RequestDetailsActivity, checking both what the screens show and what BackendServer then holds.
 * Each test posts its own request through setUp in province 9, each with a different region index,
 * and opens the search with listWith. Other phones act straight at the server through
 * DonationListTest's helpers. Its status strings and row helpers come in by static import.
 */
package com.raltelin.oplus;

import static com.raltelin.oplus.DonationListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Donate and cancel, complete, report abuse, request details, and their rules. */
public class DonationFlowTest extends AppTest {

    /** A fresh owner's waiting request in the region, another donor, and the viewer (signed in with blood
     *  type A+, or not): {patient name, request id, viewer's phone or "", other donor}. */
    private static String[] setUp(String name, String blood, int p, int r, boolean signedIn) throws Exception {
        // Both phones are signed up with the server. signIn also writes each phone into the
        // preferences, so the later call overwrites the earlier one.
        String owner = signIn(newPhone()), other = signIn(newPhone());
        // The owner's phone is appended to the patient name, which makes the name unique and gives
        // row() its lookup key.
        String id = DonationListTest.request(owner, name + owner, blood, p, r);
        // Clearing the preferences drops the owner's and the other donor's phone and salt, so the
        // app acts for nobody until the viewer signs in.
        prefs().edit().clear().commit();
        String me = signedIn ? signIn(newPhone()) : "";
        // Only a signed-in viewer gets a blood type. A+ matches the A+ requests these tests post.
        if (signedIn) prefs().edit().putString("USER_BLOOD_TYPE", "A+").commit();
        return new String[] {name + owner, id, me, other};
    }

    private static DonationListViewActivity listWith(String name, int p, int r) {
        // The rows exist only once the search reply has been shown, so the wait on this request's
        // row covers the fetch.
        DonationListViewActivity list = search(p, r);
        waitFor(() -> row(list, name) != null);
        return list;
    }

    private static void confirm(View button) {
        button.performClick();
        // The button only opens a confirm dialog; the positive press is what sends the action.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void waitStatus(DonationListViewActivity list, String name, String status) {
        // row() is called again on each check, so the newest view bound for the name is read.
        waitFor(() -> status.equals(text(row(list, name), R.id.statusTextView)));
    }

    /** Taps the row and builds RequestDetailsActivity from the intent the list started. */
    private static RequestDetailsActivity details(DonationListViewActivity list, String name) {
        ListView lv = list.findViewById(R.id.donationListView);
        View row = row(list, name);
        // The position is also passed as the item id.
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, pos);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The tapped row's details screen is built from the intent the list recorded.
        return Robolectric.buildActivity(RequestDetailsActivity.class, intent).setup().get();
    }

    /** Menu share: the text of the chooser's send intent. */
    private static String shareText(RequestDetailsActivity details) {
        shadowOf(details).clickMenuItem(R.id.shareMenuItem);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text of the send intent that the chooser wraps.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void donateAndCancelFromTheRow() throws Exception {
        String[] s = setUp("d", "A+", 9, 16, true);
        DonationListViewActivity list = listWith(s[0], 9, 16);
        // The first press takes the request. The status turns in progress, and the viewer (s[2])
        // becomes the server's donator.
        confirm(row(list, s[0]).findViewById(R.id.donateButton));
        waitStatus(list, s[0], IN_PROGRESS);
        assertEquals(s[2], BackendServer.request(s[1]).get("donator"));
        assertEquals("شكرا لك، تم تسجيل تبرعك", ShadowToast.getTextOfLatestToast());
        // Because the viewer is the donor, the row offers the complete button.
        assertTrue(shown(row(list, s[0]), R.id.completeDonationButton));

        // The same donate button now gives the request back. Status returns to waiting and the
        // complete button hides again.
        confirm(row(list, s[0]).findViewById(R.id.donateButton));
        waitStatus(list, s[0], WAITING);
        assertEquals(WAITING, BackendServer.request(s[1]).get("status"));
        assertTrue(shown(row(list, s[0]), R.id.donateButton) && !shown(row(list, s[0]), R.id.completeDonationButton));
    }

    @Test
    public void completeDonationFromTheRow() throws Exception {
        String[] s = setUp("c", "A+", 9, 15, true);
        // The viewer takes the request at the server before the list loads, so the first load
        // already shows it in progress with the viewer as donor.
        donate(s[2], s[1], "تبرع");
        DonationListViewActivity list = listWith(s[0], 9, 15);
        confirm(row(list, s[0]).findViewById(R.id.completeDonationButton));
        waitStatus(list, s[0], DONE);
        assertEquals(DONE, BackendServer.request(s[1]).get("status"));
        assertEquals("شكرا لك على التبرع", ShadowToast.getTextOfLatestToast());
        View row = row(list, s[0]);
        // Once it is done, the row offers neither button.
        assertTrue(!shown(row, R.id.donateButton) && !shown(row, R.id.completeDonationButton));
    }

    @Test
    public void reportAbuseFromTheRow() throws Exception {
        String[] s = setUp("r", "A+", 9, 14, true);
        DonationListViewActivity list = listWith(s[0], 9, 14);
        row(list, s[0]).findViewById(R.id.reportDonation).performClick();
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("طلب وهمي");
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "تم إرسال البلاغ، شكرا لك".equals(ShadowToast.getTextOfLatestToast()));
        // The stored report pairs the request id and typed reason with the viewer's phone and the
        // request's province and region names.
        Map<String, String> report = Map.of("id", s[1], "reason", "طلب وهمي", "phone_number", s[2],
                "province", "جازان", "region", "فيفا");
        assertTrue(BackendServer.reports().contains(report));
    }

    @Test
    public void detailsShowTheServersStateShareAndUpdate() throws Exception {
        String[] s = setUp("s", "A+", 9, 13, true);
        DonationListViewActivity list = listWith(s[0], 9, 13);
        // Another donor takes the request after the list has loaded. The row is now out of date,
        // so the details screen must show what the server holds.
        donate(s[3], s[1], "تبرع");
        RequestDetailsActivity details = details(list, s[0]);
        // The hospital is checked at once, while the status is checked only after the details
        // screen's own fetch.
        assertEquals("مستشفى " + s[0], details.hospitalTextView.getText().toString());
        waitFor(() -> IN_PROGRESS.equals(details.statusTextView.getText().toString()));
        // The request is held by someone else, so the viewer gets no donate button.
        assertTrue(!details.donateButton.isShown());

        String text = shareText(details);
        assertTrue(text, text.contains("جاري التبرع للمريض: " + s[0]) && text.contains("المستشفى :مستشفى " + s[0])
                && text.contains("الفصيلة: A+"));

        // The other donor gives the request back at the server. The update menu item fetches
        // again, and the donate button and its label come back.
        donate(s[3], s[1], "إلغاء التبرع");
        shadowOf(details).clickMenuItem(R.id.updateMenuItem);
        waitFor(() -> WAITING.equals(details.statusTextView.getText().toString()));
        assertTrue(details.donateButton.isShown() && details.donateButtonTextView.isShown());
    }

    @Test
    public void detailsFlipOnDonateCancelAndComplete() throws Exception {
        String[] s = setUp("f", "A+", 9, 12, true);
        DonationListViewActivity list = listWith(s[0], 9, 12);
        RequestDetailsActivity details = details(list, s[0]);
        confirm(details.donateButton);
        waitFor(() -> IN_PROGRESS.equals(details.statusTextView.getText().toString()));
        // While the viewer holds the request, the donate button's label reads as cancelling.
        assertEquals("إلغاء التبرع", details.donateButtonTextView.getText().toString());
        assertTrue(details.completeDonationButton.isShown());
        // The list screen, still alive behind the details screen, picks up the change too.
        waitStatus(list, s[0], IN_PROGRESS);

        // Confirming the same button again gives the request back.
        confirm(details.donateButton);
        waitFor(() -> WAITING.equals(details.statusTextView.getText().toString()));
        assertTrue(!details.completeDonationButton.isShown());
        assertEquals(WAITING, BackendServer.request(s[1]).get("status"));

        confirm(details.donateButton);
        waitFor(() -> IN_PROGRESS.equals(details.statusTextView.getText().toString()));
        // Taking it again and then confirming complete brings it to done, with both buttons
        // hidden.
        confirm(details.completeDonationButton);
        waitFor(() -> DONE.equals(details.statusTextView.getText().toString()));
        assertTrue(!details.donateButton.isShown() && !details.completeDonationButton.isShown());
        assertEquals(DONE, BackendServer.request(s[1]).get("status"));
        waitStatus(list, s[0], DONE);
        // After completion, the share text uses the done wording.
        assertTrue(shareText(details).contains("تم التبرع لـ: " + s[0]));
    }

    @Test
    public void signInPromptWhenNoPhoneIsStored() throws Exception {
        // Here the viewer is not signed in, and the request takes any blood type.
        String[] s = setUp("p", "أي فصيلة", 9, 11, false);
        String any = s[0], id = s[1];
        DonationListViewActivity list = listWith(any, 9, 11);
        // Both row buttons show a sign-in prompt, and its positive button opens
        // PhoneNumberActivity.
        for (int button : new int[] {R.id.donateButton, R.id.reportDonation}) {
            row(list, any).findViewById(button).performClick();
            AlertDialog prompt = dialog();
            assertEquals("تسجيل دخول", shadowOf(prompt).getTitle().toString());
            press(prompt, AlertDialog.BUTTON_POSITIVE);
            assertEquals(PhoneNumberActivity.class.getName(),
                    shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        RequestDetailsActivity details = details(list, any);
        // On the details screen the prompt's message is checked, and the negative button just
        // dismisses it.
        for (View button : new View[] {details.donateButton, details.reportButton}) {
            button.performClick();
            AlertDialog prompt = dialog();
            assertTrue(shadowOf(prompt).getMessage().toString().startsWith("يجب عليك التسجيل لتتمكن من"));
            press(prompt, AlertDialog.BUTTON_NEGATIVE);
        }
        // Nothing reached the server: the request is still waiting and no report names its id.
        assertEquals(WAITING, BackendServer.request(id).get("status"));
        assertTrue(BackendServer.reports().stream().noneMatch(r -> id.equals(r.get("id"))));
    }

    @Test
    public void anotherDonorIsRefused() throws Exception {
        String[] s = setUp("o", "A+", 9, 10, true);
        DonationListViewActivity list = listWith(s[0], 9, 10);
        // The other donor takes the request after the list loaded, so the row still offers donate.
        donate(s[3], s[1], "تبرع");
        confirm(row(list, s[0]).findViewById(R.id.donateButton));
        waitFor(() -> "هذا الطلب محجوز لمتبرع آخر".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses, the row still shows waiting and the server keeps the other
        // donor.
        assertEquals(WAITING, text(row(list, s[0]), R.id.statusTextView));
        assertEquals(s[3], BackendServer.request(s[1]).get("donator"));
    }
}
