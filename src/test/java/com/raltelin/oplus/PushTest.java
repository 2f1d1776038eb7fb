/*
 * Delivers push messages to MyFirebaseMessagingService, checks the one notification each message
 * posts, and reads the intents saved in that notification's content PendingIntent to check the
 * back stack a tap opens. push is the entry point for every test: it clears earlier notifications,
 * starts the service with an intent carrying the message extras, and returns the single
 * notification posted. stack turns a notification into its saved intent list. classes renders that
 * list as comparable strings: the short class name, or "action data" for an intent with no
 * component.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push delivered to MyFirebaseMessagingService, its notification and the stack its tap opens. */
public class PushTest extends AppTest {

    /** Delivers a message as the Firebase stand-in does (extras: key, value, …) and returns the one notification posted. */
    private static Notification push(String... extras) {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first lets the size check below count only this message's notification, even
        // when one test calls push several times.
        manager.cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras come in key, value pairs, so push("Activity", "C", "id", "3") puts Activity=C and
        // id=3; an odd count throws ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        // onStartCommand turns the intent's extras into a RemoteMessage and calls
        // onMessageReceived before returning, so the notification is already posted when the
        // manager is read next.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static List<Intent> stack(Notification notification) {
        // The saved intents come back in the order the PendingIntent holds them; in these tests
        // index 0 is MainActivity and the last entry is the screen the tap shows.
        return List.of(shadowOf(notification.contentIntent).getSavedIntents());
    }

    private static List<String> classes(List<Intent> stack) {
        List<String> names = new ArrayList<>();
        for (Intent i : stack)
            names.add(i.getComponent() == null ? i.getAction() + " " + i.getData() : i.getComponent().getShortClassName());
        return names;
    }

    @Test
    public void campaignPushOpensItsDetails() {
        // A data-only message: no title extra is given, yet the title is expected to read "OPlus",
        // and the message extra becomes the notification text.
        Notification n = push("from", "sender", "Activity", "C", "id", "3", "message", "حملة الدمام للتبرع بالدم",
                "province", "الشرقية", "region", "الدمام");
        assertEquals("OPlus", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("حملة الدمام للتبرع بالدم", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Intent> stack = stack(n);
        assertEquals(List.of(".MainActivity", ".CampaignActivity", ".CampaignDetailsActivity"), classes(stack));
        // The region rides on the middle intent, the campaign list, not on the details screen.
        assertEquals("الدمام", stack.get(1).getStringExtra("region"));

        // the top of the stack shows the campaign
        CampaignDetailsActivity details = Robolectric.buildActivity(CampaignDetailsActivity.class, stack.get(2))
                .setup().get();
        // The description is read only once the images button has turned visible.
        waitFor(() -> details.findViewById(R.id.campaignImagesButton).getVisibility() == View.VISIBLE);
        assertEquals("حملة تبرع بالدم في مركز الدمام الصحي يوم الجمعة.",
                ((TextView) details.findViewById(R.id.campaignDescriptionTextView)).getText().toString());
    }

    @Test
    public void eachActivityValueOpensItsStack() {
        // Robolectric's package manager resolves nothing by default, so a store activity is
        // registered for this exact market intent before the update push is delivered.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raltelin.oplus")), storeApp);
        List<Intent> store = stack(push("Activity", "update_android", "message", "تحديث"));
        assertEquals(List.of(".MainActivity", Intent.ACTION_VIEW + " market://details?id=com.raltelin.oplus"),
                classes(store));

        // Both R and S build the same three-screen stack; only the destination and path extras on
        // the middle intent tell them apart.
        for (String kind : new String[] {"R", "S"}) {
            List<Intent> stack = stack(push("Activity", kind, "id", "7", "message", "طلب", "province", "الرياض",
                    "region", "الخرج", "name", "مريض", "status", "انتظار"));
            assertEquals(List.of(".MainActivity", ".DonationListViewActivity", ".RequestDetailsActivity"),
                    classes(stack));
            assertEquals(kind.equals("R") ? "Search" : "requests", stack.get(1).getStringExtra("destination"));
            assertEquals(kind.equals("R") ? "https://donor-server.example/oplus/search.php"
                    : "https://donor-server.example/oplus/myRequests.php", stack.get(1).getStringExtra("path"));
            assertEquals("الخرج", stack.get(1).getStringExtra("region"));
            assertEquals("7", stack.get(2).getStringExtra("id"));
            assertEquals("مريض", stack.get(2).getStringExtra("name"));
        }

        // A "news" value and a message with no Activity extra both open MainActivity alone.
        assertEquals(List.of(".MainActivity"), classes(stack(push("Activity", "news", "message", "خبر"))));
        assertEquals(List.of(".MainActivity"), classes(stack(push("message", "خبر"))));
    }

    @Test
    public void notificationPartOpensMainActivity() {
        // Uses the notification keys rather than plain data extras.
        Notification n = push("gcm.notification.title", "OPlus", "gcm.notification.body", "مرحبا");
        // Joining title, text and big text with spaces checks all three in one assertion; the body
        // is expected to appear as both text and big text.
        assertEquals("OPlus مرحبا مرحبا", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals(List.of(".MainActivity"), classes(stack(n)));
    }
}
