/*
 * Collects the user's mobile number, checks it and submits it, then waits for a broadcast that
 * decides whether to move on to code verification. onCreate registers statusReceiver for the
 * "com.raltelin.oplus.PHONE_NUMBER" action and calls BloodRequestSender.sendKeyRequest. The send
 * button normalises and validates the input, rewrites it with the 966 prefix and passes it to
 * sendVerificationCode. The phoneNumber field is shared: the click handler writes it and the
 * receiver later forwards it to CodeVerificationActivity, so the receiver depends on a submit
 * having happened first.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class PhoneNumberActivity extends Activity {
    /**
     * Written on every send tap. After a valid tap it holds the 966 form, for example 0512345678
     * becomes 966512345678.
     */
    private String phoneNumber = null;

    /**
     * Returns true only when the array has at least two elements and every element from index 1 on
     * is a single ASCII digit. Index 0 is never checked, and a one-element array returns false
     * because the flag starts false. The caller covers the first character with its "05" prefix
     * test.
     */
    private boolean isNumeric(String[] arr)
    {
        boolean isNumeric = false;
        for(int i = 1; i<arr.length;i++)
            if(arr[i].equalsIgnoreCase("0") || arr[i].equalsIgnoreCase("1") ||
                    arr[i].equalsIgnoreCase("2") || arr[i].equalsIgnoreCase("3") ||
                    arr[i].equalsIgnoreCase("4") || arr[i].equalsIgnoreCase("5") ||
                    arr[i].equalsIgnoreCase("6") || arr[i].equalsIgnoreCase("7") ||
                    arr[i].equalsIgnoreCase("8") || arr[i].equalsIgnoreCase("9")
            )
                isNumeric = true;
            else
                return false;

        return isNumeric;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_layout);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");

        final EditText phoneNumberEditText =  (EditText) findViewById(R.id.phoneNumberEditText);
        phoneNumberEditText.setTypeface(typeface);

        final Button sendPhoneNumberButton = findViewById(R.id.sendPhoneNumberButton);

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, statusReceiver, new IntentFilter("com.raltelin.oplus.PHONE_NUMBER"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        RelativeLayout phoneNumberRelativeLayout = (RelativeLayout)findViewById( R.id.phoneNumberRelativeLayout);
        // Tapping the background hides the soft keyboard.
        phoneNumberRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        ImageView appLogo = (ImageView)findViewById( R.id.appLogo);
        appLogo.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        BloodRequestSender sendKey = new BloodRequestSender();
        sendKey.sendKeyRequest(this);

        sendPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumberEditText.getText().toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberActivity.this);
                builder.setNegativeButton("حسنا", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Arabic-Indic digits are mapped to ASCII so a number typed on an Arabic keyboard
                // passes the digit check, for example "٠٥١٢٣٤٥٦٧٨" becomes "0512345678".
                phoneNumber = phoneNumber.replaceAll("١", "1");
                phoneNumber = phoneNumber.replaceAll("٢", "2");
                phoneNumber = phoneNumber.replaceAll("٣", "3");
                phoneNumber = phoneNumber.replaceAll("٤", "4");
                phoneNumber = phoneNumber.replaceAll("٥", "5");
                phoneNumber = phoneNumber.replaceAll("٦", "6");
                phoneNumber = phoneNumber.replaceAll("٧", "7");
                phoneNumber = phoneNumber.replaceAll("٨", "8");
                phoneNumber = phoneNumber.replaceAll("٩", "9");
                phoneNumber = phoneNumber.replaceAll("٠", "0");
                // split("") yields one string per character, which isNumeric then checks from the
                // second character on.
                boolean numeric = isNumeric(phoneNumber.split(""));
                // The number is accepted only when it is exactly 10 characters, starts with "05"
                // and is all digits. Otherwise a dialog with the Arabic error title is shown and
                // nothing is sent.
                if(phoneNumber.length() == 0 || phoneNumber.length() > 10 || phoneNumber.indexOf("05") != 0  || phoneNumber.length() < 10 || !numeric){
                    builder.setTitle("الرجاء التأكد من رقم الجوال").show();
                }else{
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Only the first 0 is replaced, turning the local 05 prefix into the 966 form:
                    // 0512345678 becomes 966512345678.
                    phoneNumber = phoneNumber.replaceFirst("0", "966");
                    BloodRequestSender requestSender = new BloodRequestSender();
                    requestSender.sendVerificationCode(PhoneNumberActivity.this, phoneNumber, "send");

                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it keeps onDestroy from failing.
        try
        {
            unregisterReceiver(statusReceiver);
        }   catch  (Exception  e) {
        }
    }

    /**
     * Created with the instance, before onCreate runs, so it exists when registered. Any status
     * other than "Error" opens CodeVerificationActivity with the submitted number and finishes
     * this screen so Back does not return here. "Error" shows the broadcast's "response" text in a
     * dialog and stays on this screen.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            String response = intent.getStringExtra("response");
            if(!status.equals("Error")){
                // continue to code verification
                Intent codeVerificationIntent = new Intent(PhoneNumberActivity.this, CodeVerificationActivity.class);
                codeVerificationIntent.putExtra("phone_number",  phoneNumber);
                startActivity(codeVerificationIntent);
                finish();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberActivity.this);
                builder.setTitle(response);
                builder.setNegativeButton("حسنا", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    };
}
