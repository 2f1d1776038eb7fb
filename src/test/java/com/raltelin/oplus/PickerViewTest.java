/*
 * Drives PickerViewActivity in its three uses: a new blood request from home, editing an existing
 * request reached through the activities list, and the profile form. Each test types into fields
 * and drags the blood type, province and city Page wheels, then checks what BackendServer stored.
 * The helpers seed requests and profiles by posting to the server, move between screens by
 * replaying the intent each screen last started, and fake finger drags. Wheel moves run as delayed
 * posts on the main looper, so the looper's clock is advanced with idle() before wheel positions
 * are read. Server replies surface as toasts, which are awaited with waitFor.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** New request, edited request and profile on PickerViewActivity's wheels, and the rules they rest on. */
public class PickerViewTest extends AppTest {
    /**
     * Place names indexed by province, then city; editMyRequest expects REGIONS[0][3], the first
     * province's fourth city, after one city drag from the seeded index 2.
     */
    static final String[][] REGIONS = new RegionData().placeNames;

    /** Runs the main looper for ms of its clock (the delayed wheel moves and their scrolls). */
    static void idle(long ms) {
        // idleFor advances the shadow clock by ms and runs every task that comes due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the activity the screen last started, from that very intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call consumes the started intent, so a second call sees the next one; building from
        // that intent passes its extras to the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Page wheel(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The blood type, province and city wheels' current items. */
    static String wheels(Activity a) {
        return wheel(a, R.id.bloodTypes).getCurrentItem() + " " + wheel(a, R.id.country).getCurrentItem() + " "
                + wheel(a, R.id.city).getCurrentItem();
    }

    static Map<String, String> requestOf(String phone) {
        // findFirst().get() throws when the phone has no request, which fails the test.
        return BackendServer.requests().stream().filter(r -> phone.equals(r.get("phone_number"))).findFirst().get();
    }

    static String fields(Map<String, String> map, String... keys) {
        // A missing key joins as the text null, so a wrong field shows up in the expected string.
        return Arrays.stream(keys).map(map::get).collect(Collectors.joining("|"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** A finger drag of the wheel by items (positive: to later items), then let go and settled. */
    static void drag(Page wheel, int items, int visible) {
        // Each move shifts by one item height, negated because dragging up brings later items into
        // view; on a 300-pixel wheel showing 3 items each move is 100 pixels, starting from the
        // middle.
        float step = -Math.signum(items) * wheel.getHeight() / visible, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < Math.abs(items); i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_MOVE, 10, y += step, 0));
        // The finger lifts where the last move ended, and the looper then runs long enough for the
        // wheel to settle.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, 10, y, 0));
        idle(100);
    }

    /** A request of phone's posted to the server as the app does; returns its id. */
    static String seed(String phone, String bloodType, String province, String region) throws Exception {
        String body = "request=Send&phone_number=" + phone + "&hash_salt=" + BackendServer.salt(phone)
                + "&name=" + enc("سارة") + "&hospital=" + enc("مستشفى الولادة") + "&file_number=77&bloodType="
                + enc(bloodType) + "&province=" + enc(province) + "&region=" + enc(region);
        // Keeps only the digits of the reply's id field; with no match, the whole reply is
        // returned unchanged.
        return post("request.php", body).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Home → activities button → my requests → first row's accessory button → the edit screen, settled. */
    static PickerViewActivity openEdit(ListView[] rows) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.activityButton).performClick();
        DonationListViewActivity list = next(home, DonationListViewActivity.class);
        rows[0] = list.findViewById(R.id.donationListView);
        // The list adapter is only set once the requests have come back from the server.
        waitFor(() -> rows[0].getAdapter() != null);
        row(rows[0]).findViewById(R.id.accessoryButton).performClick();
        PickerViewActivity edit = next(list, PickerViewActivity.class);
        // A full second of looper time lets the delayed wheel moves to the request's stored values
        // finish.
        idle(1000);
        return edit;
    }

    /** No send started (it shows a progress dialog at once) and the server got nothing. */
    static void assertNothingSent(int requestsBefore) {
        // Any ProgressDialog shown earlier in the test makes this fail, since a send shows one
        // straight away.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(requestsBefore, BackendServer.requests().size());
    }

    static View row(ListView rows) {
        // Builds a fresh row-0 view from the adapter, so it reflects the adapter's current data.
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void newRequestOnWheels() throws Exception {
        String phone = signIn(newPhone());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.requestButton).performClick();
        PickerViewActivity picker = next(home, PickerViewActivity.class);
        type(picker, R.id.patientNameEditText, "خالد");
        type(picker, R.id.hospitalEditText, "مستشفى الملك فهد");
        type(picker, R.id.fileNumberEditText, "4411");
        // From their first items: blood type moves two, province two, and city one on a five-row
        // wheel, giving the values asserted below.
        drag(wheel(picker, R.id.bloodTypes), 2, 3);
        drag(wheel(picker, R.id.country), 2, 3);
        drag(wheel(picker, R.id.city), 1, 5);
        picker.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم إرسال الطلب".equals(ShadowToast.getTextOfLatestToast()));
        // A new request is stored with the waiting status.
        assertEquals("خالد|مستشفى الملك فهد|4411|B+|المدينة|ينبع|انتظار",
                fields(requestOf(phone), "name", "hospital", "file_number", "bloodType", "province", "region", "status"));
    }

    @Test
    public void editMyRequest() throws Exception {
        String phone = signIn(newPhone());
        String id = seed(phone, "أي فصيلة", "الرياض", "الخرج");
        ListView[] rows = new ListView[1];
        PickerViewActivity edit = openEdit(rows);
        assertEquals("سارة|مستشفى الولادة|77|انتظار", text(edit, R.id.patientNameEditText) + "|"
                + text(edit, R.id.hospitalEditText) + "|" + text(edit, R.id.fileNumberEditText) + "|" + text(edit, R.id.textView));
        // The seeded blood type, province and city are shown at wheel indexes 8, 0 and 2.
        assertEquals("8 0 2", wheels(edit));
        type(edit, R.id.hospitalEditText, "مستشفى الخرج");
        // Choosing done updates the status label at once, before anything is sent.
        edit.findViewById(R.id.doneDonationRadioButton).performClick();
        drag(wheel(edit, R.id.city), 1, 5);
        assertEquals("تم التبرع", text(edit, R.id.textView));
        edit.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم تحديث الطلب".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("مستشفى الخرج|أي فصيلة|الرياض|" + REGIONS[0][3] + "|تم التبرع",
                fields(BackendServer.request(id), "hospital", "bloodType", "province", "region", "status"));
        // A freshly built row shows the new hospital and status, so the list's data was updated as
        // well as the server's.
        View row = row(rows[0]);
        assertEquals("مستشفى الخرج تم التبرع", ((TextView) row.findViewById(R.id.hospitalTextViewTwo)).getText() + " "
                + ((TextView) row.findViewById(R.id.statusTextView)).getText());
        // Once a request is saved as done, its send button is disabled.
        assertFalse(edit.findViewById(R.id.sendButton).isEnabled());
    }

    /**
     * Shadow broadcasts accumulate over the test, so callers compare against a count taken
     * earlier.
     */
    static long userInfoBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.raltelin.oplus.USER_INFO".equals(i.getAction())).count();
    }

    @Test
    public void profileFromInfo() throws Exception {
        String phone = signIn(newPhone());
        post("user_info.php", "phone_number=" + phone + "&hash_salt=" + BackendServer.salt(phone) + "&user_name="
                + enc("ليلى") + "&user_birthdate=1990-01-01&province=" + enc("الشرقية") + "&region=" + enc("الخبر")
                + "&bloodType=" + enc("O-"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "ليلى".equals(prefs().getString("USER_NAME", null)));
        // Taken after the home screen's own fetch, so a higher count later can only come from the
        // profile screen's fetch.
        long fetched = userInfoBroadcasts();
        home.findViewById(R.id.profileButton).performClick();
        PickerViewActivity info = next(home, PickerViewActivity.class);
        assertEquals("ليلى 1990-01-01", text(info, R.id.userNameEditText) + " " + text(info, R.id.userBirhdateEditText));
        // The wheels are set from the profile screen's own fetch, so they are read only after it
        // has arrived and the looper has been run.
        waitFor(() -> userInfoBroadcasts() > fetched);
        idle(1000);
        // The positions of the stored O-, province and region on the three wheels.
        assertEquals("5 4 5", wheels(info));
        type(info, R.id.userNameEditText, "ليلى أحمد");
        // One item back from O- lands on O+.
        drag(wheel(info, R.id.bloodTypes), -1, 3);
        info.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم حفظ المعلومات".equals(ShadowToast.getTextOfLatestToast()));
        // Only the name and blood type changed; the birthdate, province and region stay as stored.
        assertEquals("{user_name=ليلى أحمد, user_birthdate=1990-01-01, province=الشرقية, region=الخبر, bloodType=O+}",
                BackendServer.profile(phone).toString());
        assertEquals("O+", prefs().getString("USER_BLOOD_TYPE", ""));
    }

    @Test
    public void profileAfterSignIn() throws Exception {
        String phone = newPhone();
        // Asks the server to issue a code, which lastCode then reads back for typing in.
        post("verification.php", "phone_number=" + phone + "&sendOrResend=send");
        CodeVerificationActivity code = Robolectric.buildActivity(CodeVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CodeVerificationActivity.class)
                        .putExtra("phone_number", phone)).setup().get();
        type(code, R.id.codeEditText, BackendServer.lastCode(phone));
        code.findViewById(R.id.sendCodeButton).performClick();
        // Verification replies asynchronously, so the test waits until the code screen has started
        // its next activity.
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        PickerViewActivity picker = next(code, PickerViewActivity.class);
        picker.findViewById(R.id.sendButton).performClick();
        // Each empty required field stops the send with an alert titled for that field, checked
        // name first, then birthdate.
        assertEquals("الرجاء كتابةالاسم", dialogTitle());
        type(picker, R.id.userNameEditText, "فهد");
        picker.findViewById(R.id.sendButton).performClick();
        assertEquals("الرجاء كتابة تاريخ الميلاد", dialogTitle());
        // Nothing reaches the server while a required field is missing.
        assertNull(BackendServer.profile(phone));
        type(picker, R.id.userBirhdateEditText, "1985-05-05");
        // One province step from the first; the city wheel is left on its first item and the blood
        // type on its first item, A+.
        drag(wheel(picker, R.id.country), 1, 3);
        picker.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم حفظ المعلومات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("{user_name=فهد, user_birthdate=1985-05-05, province=مكة المكرمة, region=مكة المكرمة, bloodType=A+}",
                BackendServer.profile(phone).toString());
        // After a successful save, the picker opens the home screen.
        Intent home = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void signInAndEveryFieldNeededBeforeSending() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.requestButton).performClick();
        PickerViewActivity picker = next(home, PickerViewActivity.class);
        int before = BackendServer.requests().size();
        type(picker, R.id.patientNameEditText, "خالد");
        type(picker, R.id.hospitalEditText, "مستشفى");
        type(picker, R.id.fileNumberEditText, "1");
        picker.findViewById(R.id.sendButton).performClick();
        // While not signed in, send asks for sign-in first, and that dialog's positive button
        // leads to PhoneNumberActivity.
        assertEquals("تسجيل دخول", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only tasks already due, so the start posted by the click is recorded.
        idle(0);
        next(picker, PhoneNumberActivity.class);

        // Signing in while the picker is already open lets the same screen pass the sign-in check
        // on the next send.
        signIn(newPhone());
        String[][] checks = {{"patientNameEditText", "الرجاء كتابة اسم المريض"},
                {"hospitalEditText", "الرجاء كتابة مكان التبرع"}, {"fileNumberEditText", "الرجاء كتابة رقم الملف للمريض"}};
        for (String[] check : checks) {
            // Looks the field id up by its name, so each check carries its field as a string.
            int field = picker.getResources().getIdentifier(check[0], "id", picker.getPackageName());
            type(picker, field, "");
            picker.findViewById(R.id.sendButton).performClick();
            assertEquals(check[1], dialogTitle());
            // The empty field is given focus along with the alert.
            assertTrue(picker.findViewById(field).isFocused());
            // Refilling the field lets the next send reach the next check.
            type(picker, field, "x");
        }
        assertNothingSent(before);
    }

    @Test
    public void doneRequestIsLockedAndItsWheelsDoNotMove() throws Exception {
        String phone = signIn(newPhone());
        String id = seed(phone, "B+", "القصيم", "عنيزة");
        // Marks the seeded request done directly on the server; B%2B is the encoded B+.
        post("request.php", "request=Update&id=" + id + "&status=" + enc("تم التبرع") + "&phone_number=" + phone
                + "&hash_salt=" + BackendServer.salt(phone) + "&bloodType=B%2B&province=" + enc("القصيم") + "&region="
                + enc("عنيزة") + "&name=x&hospital=y&file_number=1");
        PickerViewActivity edit = openEdit(new ListView[1]);
        assertEquals("تم التبرع", text(edit, R.id.textView));
        // A done request disables the send button, the three text fields and both status radio
        // buttons.
        for (int id2 : new int[] {R.id.sendButton, R.id.patientNameEditText, R.id.hospitalEditText,
                R.id.fileNumberEditText, R.id.doneDonationRadioButton, R.id.waitingDonationRadioButton})
            assertFalse(edit.findViewById(id2).isEnabled());
        for (int wheelId : new int[] {R.id.bloodTypes, R.id.country, R.id.city}) {
            Page wheel = wheel(edit, wheelId);
            int at = wheel.getCurrentItem();
            // On a locked wheel a drag leaves the current item unchanged.
            drag(wheel, 1, 3);
            assertEquals(at, wheel.getCurrentItem());
        }
    }

    @Test
    public void regionFollowsTheProvinceOnceChosen() throws Exception {
        String phone = signIn(newPhone());
        String id = seed(phone, "B-", "الشرقية", "الخبر");
        PickerViewActivity edit = openEdit(new ListView[1]);
        drag(wheel(edit, R.id.country), 1, 3);
        // Changing the province resets the city wheel to its first item.
        assertEquals(0, wheel(edit, R.id.city).getCurrentItem());
        edit.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم تحديث الطلب".equals(ShadowToast.getTextOfLatestToast()));
        // The province is the one after the seeded province, and the region is that province's
        // first city.
        assertEquals("B-|عسير|أبها|انتظار", fields(BackendServer.request(id), "bloodType", "province", "region", "status"));
    }
}
