/*
 * Fills a new blood request on RequestBloodActivity, opened with Source "Request": text fields are
 * typed directly, while blood type, province and region are picked through list dialogs by choose.
 * The first test sends a full request and checks the stored row; the second sends with fields
 * missing and checks each prompt in turn. Both depend on choose opening the dialog by a label
 * click, picking an item and confirming before the next step reads any label.
 */
package com.raltelin.oplus;

import static com.raltelin.oplus.PickerViewTest.dialogTitle;
import static com.raltelin.oplus.PickerViewTest.idle;
import static com.raltelin.oplus.PickerViewTest.text;
import static com.raltelin.oplus.PickerViewTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new blood request on RequestBloodActivity's dialogs, and its checks. */
public class RequestBloodTest extends AppTest {
    static RequestBloodActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestBloodActivity.class)
                .putExtra("Source", "Request");
        // setup runs the activity through create, start and resume, so its views are ready for
        // clicks.
        return Robolectric.buildActivity(RequestBloodActivity.class, intent).setup().get();
    }

    /** Taps the label, picks item i of its dialog and confirms. */
    static void choose(RequestBloodActivity screen, int label, int i) {
        screen.findViewById(label).performClick();
        // The latest dialog is the one the label click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(i);
        // Only the positive button commits the pick; choose does not handle cancelling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void newRequestOnDialogs() throws Exception {
        String phone = signIn(newPhone());
        RequestBloodActivity screen = open();
        // With Source "Request" the top layout is expected to stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.topLayout).getVisibility());
        type(screen, R.id.patientNameEditText, "منى");
        type(screen, R.id.hospitalEditText, "مستشفى جازان العام");
        type(screen, R.id.fileNumberEditText, "908");
        // Item 8 of the blood list is expected to read "أي فصيلة" and province item 9 "جازان";
        // region item 2 is read from PickerViewTest.REGIONS[9][2], the list for that province.
        choose(screen, R.id.bloodTextView, 8);
        choose(screen, R.id.provinceTextView, 9);
        choose(screen, R.id.regionTextView, 2);
        assertEquals("أي فصيلة جازان " + PickerViewTest.REGIONS[9][2], text(screen, R.id.bloodTextView) + " "
                + text(screen, R.id.provinceTextView) + " " + text(screen, R.id.regionTextView));
        // a tap in a dialog that is then cancelled changes nothing
        for (int label : new int[] {R.id.bloodTextView, R.id.provinceTextView, R.id.regionTextView}) {
            screen.findViewById(label).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(0);
            // The negative button closes the dialog after the item tap, and the labels must then
            // still show the earlier picks.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
        }
        screen.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "تم إرسال الطلب".equals(ShadowToast.getTextOfLatestToast()));
        // The stored request's fields are joined with "|" in the listed order; status was never
        // entered, so "انتظار" must be set by the send itself.
        assertEquals("منى|مستشفى جازان العام|908|أي فصيلة|جازان|" + PickerViewTest.REGIONS[9][2] + "|انتظار",
                PickerViewTest.fields(PickerViewTest.requestOf(phone), "name", "hospital", "file_number", "bloodType", "province", "region", "status"));
    }

    @Test
    public void firstMissingChoiceIsNamedAndNothingSent() throws Exception {
        signIn(newPhone());
        RequestBloodActivity screen = open();
        // The count is taken before any send so the final check can show no request was added.
        int before = BackendServer.requests().size();
        String[][] fields = {{"patientNameEditText", "الرجاء كتابة اسم المريض"},
                {"hospitalEditText", "الرجاء كتابة مكان التبرع"}, {"fileNumberEditText", "الرجاء كتابة رقم الملف للمريض"}};
        // Each send raises the prompt for the first empty text field; typing "x" into it lets the
        // next send reach the next field.
        for (String[] field : fields) {
            screen.findViewById(R.id.sendButton).performClick();
            assertEquals(field[1], dialogTitle());
            // The view id is looked up from the field's name at run time.
            type(screen, screen.getResources().getIdentifier(field[0], "id", screen.getPackageName()), "x");
        }
        // A region is picked before any province, and the send still stops at the province prompt.
        choose(screen, R.id.regionTextView, 3);
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("الرجاء اختيار المنطقة", dialogTitle());
        choose(screen, R.id.provinceTextView, 5);
        // Picking a province resets the region label to the first region of that province, so the
        // earlier region pick is dropped.
        assertEquals(PickerViewTest.REGIONS[5][0], text(screen, R.id.regionTextView));
        screen.findViewById(R.id.sendButton).performClick();
        // With the text fields and places filled, only the blood type is left, and its prompt
        // appears.
        assertEquals("الرجاء اختيار الفصيلة", dialogTitle());
        PickerViewTest.assertNothingSent(before);
    }
}
