/*
 * Collects a blood donation request (patient name, hospital, file number, province, region and
 * blood type) and passes it to BloodRequestSender as a new request or as an update. onCreate sets
 * up three chooser dialogs that write into the selected* fields. The region list is picked by
 * provinceIndex, which the province dialog sets, so a province is meant to be chosen before a
 * region. The launching intent's "Source" extra decides both whether the top layout is hidden and
 * the send mode. The edit path also reads the "id" and "position" extras.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import javax.crypto.Cipher;

public class RequestBloodActivity extends Activity {
    TextView bloodTypeView = null;
    TextView regionView    = null;
    TextView provinceView  = null;
    TextView textView      = null;

    Button sendButton = null;


    /**
     * A null value means the user has not yet confirmed a choice. The send button checks these
     * three fields for null in the order province, region, blood type.
     */
    String selectedBloodType = null;
    String selectedProvince  = null;
    String selectedRegion    = null;

    /**
     * Plain phone number read from USER_INFO. It goes to the sender as is, while UserSession may
     * get the decrypted value instead.
     */
    String phoneNumber = null;

    /**
     * source holds the intent's "Source" extra. requestId and requestStatus start empty and are
     * only filled in when the user sends.
     */
    private String source = "";
    private String requestId = "";
    private String requestStatus = "";
    /**
     * Each row holds the region names for the province with the same index in the province
     * dialog's 13-item list. Rows must follow that order, and there must be at least 13 of them,
     * or regions[provinceIndex] lands on the wrong province or goes out of bounds.
     */
    CharSequence [][] regions = new RegionData().placeNameChars;




    /**
     * Starts at 0, so opening the region dialog before any province is confirmed lists row 0.
     */
    int provinceIndex = 0;
    EditText patientNameEdit = null;
    EditText hospitalEdit    = null;
    EditText fileNumberEdit  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_layout);

        Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/Dubai-Regular.ttf");

        bloodTypeView = (TextView) findViewById(R.id.bloodTextView);
        regionView    = (TextView) findViewById(R.id.regionTextView);
        provinceView  = (TextView) findViewById(R.id.provinceTextView);
        textView      = (TextView) findViewById(R.id.textView);
        sendButton    = (Button)   findViewById(R.id.sendButton);
        patientNameEdit = (EditText)findViewById(R.id.patientNameEditText);
        hospitalEdit    = (EditText)findViewById(R.id.hospitalEditText);
        fileNumberEdit  = (EditText)findViewById(R.id.fileNumberEditText);


        bloodTypeView.setTypeface(myFont);
        regionView.setTypeface(myFont);
        provinceView.setTypeface(myFont);
        textView.setTypeface(myFont);

        patientNameEdit.setTypeface(myFont);
        hospitalEdit.setTypeface(myFont);
        fileNumberEdit.setTypeface(myFont);




        SharedPreferences savedInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);

        // Read the saved preferences
        phoneNumber = savedInfo.getString("phone_number", "");
        // The launching intent must carry "Source", because equals is called on it directly. The
        // value "Request" hides the top layout and later selects "Send" mode.
        source = getIntent().getStringExtra("Source");
        if(source.equals("Request")){
            RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.topLayout);
            topLayout.setVisibility(View.GONE);
        }
        // The encrypted number is stored as Base64. It is decoded here and then decrypted with
        // AesCipher.
        byte[] decodedPhoneNumber = Base64.decode(savedInfo.getString("encrypted_phone_number", ""), Base64.DEFAULT);
        byte[] decryptedPhoneNumber =
                new AesCipher().cipher(decodedPhoneNumber, Cipher.DECRYPT_MODE);
        // The decrypted number goes into the session only if decryption returned bytes that form a
        // non-empty string. Otherwise the plain stored phone_number is used.
        if(decryptedPhoneNumber != null && new String(decryptedPhoneNumber).length() > 0)
            UserSession.getInstance().phoneNumber  = new String(decryptedPhoneNumber);
        else
            UserSession.getInstance().phoneNumber = phoneNumber;

        bloodTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build alert dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestBloodActivity.this);
                builder.setTitle("الرجاء اختيار الفصيلة");

                final CharSequence []bloodTypes = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-", "أي فصيلة"};
                // Captured when the dialog opens so the cancel listener can restore it. The dialog
                // opens with no item checked (-1), so pressing OK without tapping keeps whatever
                // selectedBloodType already held.
                final String shownBloodType = selectedBloodType;
                builder.setSingleChoiceItems(bloodTypes, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is stored on tap, before the positive button; cancelling
                        // puts back the type the label shows.
                        selectedBloodType = bloodTypes[which].toString();
                    }
                });

                builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bloodTypeView.setText(selectedBloodType);

                    }
                });

                builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() makes the negative button fire the
                        // OnCancelListener. That way "إلغاء", back and an outside tap all restore
                        // the earlier value.
                        dialog.cancel();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        selectedBloodType = shownBloodType;
                    }
                });

                builder.show();

            }
        });

        provinceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build alert dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestBloodActivity.this);
                builder.setTitle("الرجاء اختيار المنطقة");

                final CharSequence []provinces = {"الرياض", "مكة المكرمة", "المدينة", "القصيم",
                        "الشرقية", "عسير", "تبوك", "حائل", "الشمالية", "جازان", "نجران", "الباحة", "الجوف"};
                final String shownProvince = selectedProvince;
                // The index is saved too, because the region dialog and the OK handler both read
                // provinceIndex. Restoring only the name would leave the region list pointing at a
                // province the user backed out of.
                final int shownProvinceIndex = provinceIndex;
                builder.setSingleChoiceItems(provinces, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with blood type, tapping an item records it immediately; cancel
                        // puts back selectedProvince and provinceIndex.
                        selectedProvince = provinces[which].toString();
                        provinceIndex = which;
                    }
                });

                builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        provinceView.setText(selectedProvince);
                        // Confirming a province resets the region to the first entry of that
                        // province's row, so the shown region always belongs to the shown
                        // province. For example, confirming "مكة المكرمة" (which = 1) sets the
                        // region to regions[1][0].
                        selectedRegion = regions[provinceIndex][0].toString();
                        regionView.setText(selectedRegion);
                    }
                });

                builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        selectedProvince = shownProvince;
                        provinceIndex = shownProvinceIndex;
                    }
                });

                builder.show();
            }
        });

        regionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestBloodActivity.this);
                builder.setTitle("الرجاء اختيار المحافظة");

                final String shownRegion = selectedRegion;
                // The list is the row for the current provinceIndex. A tap stores
                // regions[provinceIndex][which], the same string the user sees.
                builder.setSingleChoiceItems(regions[provinceIndex], -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedRegion = regions[provinceIndex][which].toString();

                    }
                });

                builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        regionView.setText(selectedRegion);
                    }
                });

                builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Restores only the region. provinceIndex is not touched by this dialog.
                        selectedRegion = shownRegion;
                    }
                });

                builder.show();
            }
        });

        // Checks run in a fixed order: patient name, hospital, file number, province, region,
        // blood type. Only the first failure is reported. Text fields that fail get focus before
        // the alert shows.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String patientName = patientNameEdit.getText().toString();
                String hospital    = hospitalEdit.getText().toString();
                String fileNumber  = fileNumberEdit.getText().toString();

                // One builder serves every validation message. Only its title changes, and its
                // single "حسنا" button just closes it.
                AlertDialog.Builder alert = new AlertDialog.Builder(RequestBloodActivity.this);

                alert.setNegativeButton("حسنا", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                if(patientName.length() == 0) {
                    patientNameEdit.requestFocus();
                    alert.setTitle("الرجاء كتابة اسم المريض");
                    alert.show();

                }
                else if(hospital.length() == 0) {
                    hospitalEdit.requestFocus();
                    alert.setTitle("الرجاء كتابة مكان التبرع");
                    alert.show();
                }
                else if(fileNumber.length() == 0){
                    fileNumberEdit.requestFocus();
                    alert.setTitle("الرجاء كتابة رقم الملف للمريض");
                    alert.show();
                }
                else if(selectedProvince == null) {
                    alert.setTitle("الرجاء اختيار المنطقة");
                    alert.show();
                }
                else if(selectedRegion == null) {
                    alert.setTitle("الرجاء اختيار المحافظة");
                    alert.show();
                }
                else if(selectedBloodType != null) {
                    // requestStatus defaults to "انتظار"

                    if(requestStatus.length() == 0)
                        requestStatus = "انتظار";
                    if(requestId.length() == 0)
                        requestId  = "";

                    // mode stays empty if source is neither "Request" nor "edit".
                    String mode = "";
                    if(source.equals("Request")) {
                        mode = "Send";
                    }
                    else if(source.equals("edit")) {

                        // In edit mode the id comes from the intent's "id" extra and the status
                        // from whatever textView currently shows. Both replace the defaults set
                        // just above.
                        requestId = getIntent().getStringExtra("id");
                        requestStatus = textView.getText().toString();
                        mode ="Update";
                    }

                    // The "position" extra defaults to 0 when absent. It is passed through to the
                    // sender together with source.
                    int position = getIntent().getIntExtra("position", 0);

                    BloodRequestSender bloodRequestSender = new BloodRequestSender();
                    // The fourth argument is not sent: RequestTask reads the stored phone number
                    // itself.
                    bloodRequestSender.submitDonationRequest(RequestBloodActivity.this, selectedProvince, selectedRegion, phoneNumber, patientName,
                                                             hospital, fileNumber, selectedBloodType, mode, requestId,
                                                             requestStatus, source, position);
                }
                else {
                    // Reached only when every text field, province and region are set but no blood
                    // type has been confirmed.
                    alert.setTitle("الرجاء اختيار الفصيلة");
                    alert.show();
                }

            }
        });

    }
}
