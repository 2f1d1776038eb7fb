/*
 * Runs the phone verification step: the user enters a received code, BloodRequestSender sends it,
 * and responseReceiver handles the result broadcast. onCreate wires the views, registers the
 * receiver for the CODE action and starts a three-minute ResendCodeTimer. The send button
 * normalises and checks the code before it calls confirmVerificationCode. On an OK reply the
 * receiver stores the phone number in USER_INFO, cancels the timer and opens PickerViewActivity.
 * Any other reply is shown in a dialog. phoneNumber comes from the launching intent and is used by
 * the send, resend and receiver paths.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import javax.crypto.Cipher;

public class CodeVerificationActivity extends Activity {
    /**
     * Read from the launching intent's phone_number extra in onCreate, then used for sending,
     * resending and storing on success.
     */
    private String phoneNumber = null;
    /**
     * Created and started in onCreate, restarted by the resend button and cancelled on an OK
     * reply, so the receiver depends on onCreate having run first.
     */
    private ResendCodeTimer resendTimer = null;

    /**
     * Registered in onCreate for the com.raltelin.oplus.CODE action and unregistered in onDestroy;
     * reads a response extra, plus hash_salt on success.
     */
    public final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String hashSalt = intent.getStringExtra("hash_salt");

            // Only the exact string OK counts as success; any other text becomes the title of a
            // dialog.
            if (response.equals("OK")) {
                Activity activity = CodeVerificationActivity.this;
                SharedPreferences userInfoPreferences = activity
                        .getSharedPreferences("USER_INFO", MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = userInfoPreferences
                        .edit();

                // The plain number is written in every OK case; the encrypted copies below are
                // added only when the session key is non-empty.
                preferencesEditor.putString("phone_number", phoneNumber);
                UserSession.getInstance().phoneNumber = phoneNumber;

                AesCipher cipher = new AesCipher();
                try {
                    if (UserSession.getInstance().key.length() > 0) {
                        byte[] bytes = phoneNumber.getBytes("UTF-8");
                        byte[] encryptedPhoneBytes = cipher.cipher(bytes, Cipher.ENCRYPT_MODE);
                        // The salt is encrypted with the same cipher and stored under encrypted_s,
                        // which DonationListViewActivity.loadHashSalt later decrypts.
                        byte[] encryptedSaltBytes = cipher.cipher(hashSalt.getBytes("UTF-8"), Cipher.ENCRYPT_MODE);
                        String encryptedString = Base64.encodeToString(encryptedPhoneBytes, Base64.DEFAULT);

                        preferencesEditor.putString("encrypted_s", Base64.encodeToString(encryptedSaltBytes, Base64.DEFAULT));
                        preferencesEditor.putString("encrypted_phone_number", encryptedString);
                        preferencesEditor.apply();
                    }
                } catch (Exception e) {
                    // A failure in encoding or encryption is only logged; the plain phone number
                    // put above is still committed by the apply that follows.
                    e.printStackTrace();
                }

                preferencesEditor.apply();
                // Stops the resend countdown before leaving for the picker screen.
                resendTimer.cancel();

                Intent pickerIntent = new Intent(getApplicationContext(),
                        PickerViewActivity.class);
                pickerIntent.putExtra("Source", "server");
                startActivity(pickerIntent);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        CodeVerificationActivity.this);
                // The server's response text is used as the dialog title without change.
                builder.setTitle(response);

                builder.setNegativeButton("حسنا",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

                builder.show();
            }
        }

    };

    // Skips index 0; true only if every remaining entry is a single ASCII digit.
    private boolean isDigitsOnly(String[] letters) {
        // Starts false, so an array with fewer than two entries, as from an empty or one-character
        // input, yields false because the loop never runs.
        boolean returnValue = false;
        for (int i = 1; i < letters.length; i++) {
            String character = letters[i];
            // Digits have no case, so equalsIgnoreCase acts like equals here; the first entry that
            // is not a digit ends the check at once.
            if (!character.equalsIgnoreCase("0")
                    && !character.equalsIgnoreCase("1")
                    && !character.equalsIgnoreCase("2")
                    && !character.equalsIgnoreCase("3")
                    && !character.equalsIgnoreCase("4")
                    && !character.equalsIgnoreCase("5")
                    && !character.equalsIgnoreCase("6")
                    && !character.equalsIgnoreCase("7")
                    && !character.equalsIgnoreCase("8")
                    && !character.equalsIgnoreCase("9")) {
                return false;
            }
            // Set after each entry that passes, so the result is true once at least one entry was
            // checked and none failed.
            returnValue = true;
        }

        return returnValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key request is sent before the layout is set; the success path later checks
        // UserSession's key, which decides whether encrypted copies are stored.
        BloodRequestSender keySender = new BloodRequestSender();
        keySender.sendKeyRequest(this);

        setContentView(R.layout.code_verification_layout);

        // RECEIVER_NOT_EXPORTED stops other apps from delivering the CODE action to this receiver.
        ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter(
                "com.raltelin.oplus.CODE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Dubai-Regular.ttf");

        final EditText codeText = (EditText) findViewById(R.id.codeEditText);
        codeText.setTypeface(typeface);
        final Button sendButton = (Button) findViewById(R.id.sendCodeButton);
        final Button resendButton = (Button) findViewById(R.id.resendCodeButton);
        // A launch without this extra leaves phoneNumber null for all three paths that use it.
        phoneNumber = getIntent().getStringExtra("phone_number");

        ImageView logoImage = (ImageView) findViewById(R.id.appLogo);
        logoImage.getBackground().setColorFilter(Color.WHITE,
                PorterDuff.Mode.SRC_ATOP);

        RelativeLayout codeLayout = (RelativeLayout) findViewById(R.id.codeLayout);
        // Tapping the background hides the soft keyboard, using the tapped view's window token.
        codeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                        0);

            }
        });
        TextView timeRemaining = (TextView) findViewById(R.id.reamingTimeTextView);
        timeRemaining.setTypeface(typeface);
        // The resend button starts disabled and half-transparent; nothing in this class enables it
        // again, and ResendCodeTimer is given the button below.
        resendButton.setEnabled(false);
        resendButton.setAlpha(0.5F);
        // 60 * 1000 * 3 = 180,000 ms, so the countdown spans three minutes in 1,000 ms steps and
        // is given the time label and the resend button.
        resendTimer = new ResendCodeTimer(60 * 1000 * 3, 1000, timeRemaining,
                resendButton);
        resendTimer.start();

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the same timer instance, then asks for a new code in resend mode and
                // disables the button again.
                resendTimer.start();
                BloodRequestSender requestSender = new BloodRequestSender();
                requestSender.sendVerificationCode(
                        CodeVerificationActivity.this, phoneNumber, "resend");
                resendButton.setEnabled(false);
                resendButton.setAlpha(0.5f);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String validationCode = codeText.getText().toString();

                // Convert Arabic-Indic digits to ASCII digits
                String asciiCode = validationCode.replaceAll("١", "1")
                        .replaceAll("٢", "2").replaceAll("٣", "3")
                        .replaceAll("٤", "4").replaceAll("٥", "5")
                        .replaceAll("٦", "6").replaceAll("٧", "7")
                        .replaceAll("٨", "8").replaceAll("٩", "9")
                        .replaceAll("٠", "0");
                // After normalising, an input such as ١٢٣٤ has become 1234, and it is split into
                // one-character entries for isDigitsOnly.
                String[] letters = asciiCode.split("");
                boolean isNumber = isDigitsOnly(letters);
                // Codes shorter than four characters, or ones that isDigitsOnly rejects, only show
                // a prompt dialog; a code such as 1234 goes on to confirmVerificationCode.
                if (asciiCode.length() < 4 || !isNumber) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            CodeVerificationActivity.this);
                    builder.setTitle("الرجاء إدخال رمز التفعيل");

                    builder.setNegativeButton("حسنا",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            }).show();
                } else {
                    BloodRequestSender requestSender = new BloodRequestSender();
                    // Sends the normalised ASCII code, not the raw input, so Arabic-Indic digits
                    // reach the server as 0 to 9.
                    requestSender.confirmVerificationCode(
                            CodeVerificationActivity.this, phoneNumber,
                            asciiCode);
                }

            }
        });


        // Loads a banner ad last, after all the verification wiring is in place.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the failure is caught and logged instead of breaking teardown.
            unregisterReceiver(responseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
