/*
 * Shows one blood donation request and lets the user pledge to donate, cancel the pledge, confirm
 * the donation, report abuse, share the details or refresh them. onCreate registers three
 * receivers, binds the views, seeds the fields from the launching Intent, draws them with
 * refreshUi, wires the buttons, and finally calls fetchRequestDetails for the same request id. The
 * status field holds one of three Arabic labels (waiting, in progress, done) and is compared as an
 * exact string. It decides which buttons refreshUi shows, which action the donate dialog sends and
 * which heading the share text uses. The donation and completion receivers move status between
 * those labels and update the screen to match.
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
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RequestDetailsActivity extends Activity {

    String patientName = "";
    String hospitalName = "";
    String provinceName = "";
    String regionName = "";
    String fileNumber = "";
    /**
     * Receivers and refreshUi rewrite this field together with statusTextView, so the screen label
     * and the stored state stay equal.
     */
    String status = "";
    /**
     * Starts as the request's phone_number extra; refreshUi replaces a null with the user's own
     * number. The donate, complete and report calls all send this field.
     */
    String phoneNumber = "";
    /**
     * Compared with phoneNumber in refreshUi to decide whether the current user is the one whose
     * donation is in progress.
     */
    String donatorPhone = "";
    /**
     * Loaded from preferences with an empty default, so the equals checks in refreshUi never run
     * on null.
     */
    String userBloodType = "";
    String bloodType ="";
    String requestId ="";

    Button donateButton = null;
    Button completeDonationButton = null;
    Button reportButton = null;
    /**
     * List position from the launching Intent, 0 when absent; passed back unchanged with the
     * donate and complete calls.
     */
    int position = 0;

    TextView statusTextView = null;
    TextView nameTextView = null;
    TextView hospitalTextView = null;
    TextView regionTextView = null;
    TextView provinceTextView = null;
    TextView fileTextView = null;
    TextView bloodTypeTextView = null;

    TextView donateButtonTextView = null;

    /**
     * Toggled together with completeDonationButton wherever that button is shown or hidden.
     */
    RelativeLayout completeDonationButtonLayout = null;

    /**
     * Handles replies to a donate or cancel action: an "Allowed" reply flips the request between
     * waiting and in progress, and any other reply changes nothing.
     */
    private final BroadcastReceiver donationResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String currentResponse = intent.getStringExtra("status");
            // Captured before either branch runs, so the branch is chosen by the state the reply
            // answers.
            String donationStatus = status;

            Log.d("OPlusDebug",donationStatus + " and the current status is "+status);

            if(currentResponse.equals("Allowed")){

                // Waiting to in progress: filled heart, complete button shown, and the donate
                // label offers cancellation.
                if(donationStatus.equals("انتظار")){
                    donateButton.setVisibility(View.VISIBLE);
                    donateButton.setBackgroundResource(R.drawable.ic_heart);
                    donateButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
                    completeDonationButton.setVisibility(View.VISIBLE);
                    completeDonationButtonLayout.setVisibility(View.VISIBLE);
                    statusTextView.setText("جاري التبرع");
                    status = "جاري التبرع";
                    donateButtonTextView.setText("إلغاء التبرع");
                }
                else if(donationStatus.equals("جاري التبرع")){
                    // In progress back to waiting: outline heart, complete button hidden, and the
                    // label offers donating again.
                    donateButton.setVisibility(View.VISIBLE);
                    donateButton.setBackgroundResource(R.drawable.heart_outline);
                    donateButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
                    completeDonationButton.setVisibility(View.GONE);
                    completeDonationButtonLayout.setVisibility(View.GONE);
                    statusTextView.setText("انتظار");
                    status = "انتظار";
                    donateButtonTextView.setText("تبرع");
                }
            }
        }
    };

    /**
     * Only an "OK" reply hides every action. The status field follows the label, so the share
     * text falls into its last branch (done).
     */
    private final BroadcastReceiver completeDonationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                
                String currentResponse = intent.getStringExtra("status");

                if(currentResponse.equals("OK")){
                    donateButton.setVisibility(View.GONE);
                    completeDonationButton.setVisibility(View.GONE);
                    completeDonationButtonLayout.setVisibility(View.GONE);
                    donateButtonTextView.setVisibility(View.GONE);
                    statusTextView.setText("تم التبرع");
                    status = "تم التبرع";
                }
        }
    };

    /**
     * Replaces the fields with freshly fetched values and redraws. Province, region, request id
     * and position are not in this broadcast, so they keep their launch values.
     */
    private final BroadcastReceiver requestDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            status = intent.getStringExtra("status");
            patientName = intent.getStringExtra("name");
            hospitalName = intent.getStringExtra("hospital");
            fileNumber = intent.getStringExtra("file_number");
            bloodType = intent.getStringExtra("bloodType");
            donatorPhone = intent.getStringExtra("donator");
            phoneNumber = intent.getStringExtra("phone_number");

            refreshUi();
        }
    };

    /**
     * Copies the fields into the text views, then sets the buttons from status. The receivers and
     * onCreate call it only after onCreate has bound every view it touches.
     */
    private void refreshUi(){

        // When no number came with the request, the user's number from getPhoneNumber is used, so
        // the donator comparison below has a value.
        if(phoneNumber == null){
            BloodRequestSender bloodRequestSender = new BloodRequestSender();
            phoneNumber = bloodRequestSender.getPhoneNumber(this);
        }

        nameTextView.setText(patientName);
        hospitalTextView.setText(hospitalName);
        regionTextView.setText(provinceName);
        provinceTextView.setText(regionName);
        fileTextView.setText(fileNumber);

        statusTextView.setText(status);
        bloodTypeTextView.setText(bloodType);

        // Done: no donate action; control continues to the last lines, which hide the complete
        // button.
        if(status.equals("تم التبرع")){
            donateButton.setVisibility(View.GONE);
            donateButtonTextView.setVisibility(View.GONE);
        }
        else if(status.equals("جاري التبرع")){

            // Only the donator whose number matches sees cancel and complete. Return skips the
            // last lines, which would hide the complete button again.
            if(phoneNumber.equals(donatorPhone)){
                donateButton.setVisibility(View.VISIBLE);
                donateButton.setBackgroundResource(R.drawable.ic_heart);
                donateButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
                donateButtonTextView.setText("إلغاء التبرع");
                completeDonationButton.setVisibility(View.VISIBLE);
                completeDonationButtonLayout.setVisibility(View.VISIBLE);
                return;
            }
            else{
                // Someone else's donation is in progress, so this user gets no actions.
                donateButton.setVisibility(View.GONE);
                donateButtonTextView.setVisibility(View.GONE);
            }
        }
        else if(status.equals("انتظار")){
            // The user may donate on an exact type match, when the user is O-, when the user is O+
            // and the request is Rh-positive, or when the request accepts any type. An empty stored
            // blood type matches only an empty request type.
            if(userBloodType.equals(bloodType) || (userBloodType.equals("O+") && bloodType.endsWith("+")) || userBloodType.equals("O-") || bloodType.equals("أي فصيلة")){
                // Label text and visibility are both reset here, because an earlier redraw may
                // have hidden the label.
                donateButton.setVisibility(View.VISIBLE);
                donateButtonTextView.setText("تبرع");
                donateButtonTextView.setVisibility(View.VISIBLE);
                donateButton.setBackgroundResource(R.drawable.heart_outline);
                donateButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
            }
            else{
                donateButton.setVisibility(View.GONE);
                donateButtonTextView.setVisibility(View.GONE);
            }
        }
        else{
            // unknown status: leave the buttons as they are
            return;
        }

        // Reached from the done, other-donator and waiting cases, so the complete action stays
        // visible only to the current donator.
        completeDonationButton.setVisibility(View.GONE);
        completeDonationButtonLayout.setVisibility(View.GONE);
    }

    /**
     * From API 33 the three-argument form is used with RECEIVER_NOT_EXPORTED, so other apps cannot
     * deliver these actions. Older versions use the plain form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    // Steps run in order: receivers, views, fields, first draw, listeners, then the fetch.
    // refreshUi needs the views bound first.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.request_details_layout);

    BloodRequestSender bloodRequestSender = new BloodRequestSender();
    bloodRequestSender.sendKeyRequest(this);

    //register broadcast receiver
    registerAppReceiver(donationResponseReceiver,new IntentFilter("com.raltelin.oplus.RESPONSE_DONATION"));
    registerAppReceiver(completeDonationReceiver,new IntentFilter("com.raltelin.oplus.RESPONSE_COMPLETE_DONATION"));
    registerAppReceiver(requestDetailsReceiver,new IntentFilter("com.raltelin.oplus.REQUEST_DETAILS"));

    // Applied to the seven detail text views only; donateButtonTextView keeps its default font.
    Typeface arbic_font = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");

    completeDonationButtonLayout = (RelativeLayout)  findViewById(R.id.completeDonationButtonLayout);
    donateButtonTextView = (TextView) findViewById(R.id.donateButtonTextView);
    nameTextView = (TextView) findViewById(R.id.nameTextView);
    hospitalTextView = (TextView) findViewById(R.id.hospitalTextViewTwo);
    regionTextView = (TextView) findViewById(R.id.regionTextView);
    provinceTextView = (TextView) findViewById(R.id.provinceTextView);
    fileTextView = (TextView) findViewById(R.id.fileTextView);
    statusTextView = (TextView) findViewById(R.id.statusTextView);
    bloodTypeTextView = (TextView) findViewById(R.id.bloodTypeTextView);

    nameTextView.setTypeface(arbic_font);
    hospitalTextView.setTypeface(arbic_font);
    regionTextView.setTypeface(arbic_font);
    provinceTextView.setTypeface(arbic_font);
    fileTextView.setTypeface(arbic_font);
    statusTextView.setTypeface(arbic_font);
    bloodTypeTextView.setTypeface(arbic_font);

    donateButton = (Button) findViewById(R.id.donateButton);
    completeDonationButton = (Button) findViewById(R.id.completeDonationButton);
    reportButton = (Button) findViewById(R.id.reportButton);

    completeDonationButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    reportButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    donateButton.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);


    ImageView nameImage = (ImageView) findViewById(R.id.name_image);
    ImageView regionImage = (ImageView) findViewById(R.id.region_image);
    ImageView provinceImage = (ImageView) findViewById(R.id.province_image);
    ImageView hospitalImage = (ImageView) findViewById(R.id.hospital_image);
    ImageView folderImage = (ImageView) findViewById(R.id.folder_image);
    ImageView bloodImage = (ImageView) findViewById(R.id.blood_image);

    nameImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    regionImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    provinceImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    hospitalImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    folderImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
    bloodImage.getBackground().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);

    // USER_INFO is read in private mode; a missing blood type yields an empty string.
    SharedPreferences preferences = getSharedPreferences("USER_INFO", MODE_PRIVATE);
    userBloodType = preferences.getString("USER_BLOOD_TYPE", "");

    // Any extra missing from the launching Intent leaves its field null.
    patientName = getIntent().getStringExtra("name");
    hospitalName = getIntent().getStringExtra("hospital");
    provinceName = getIntent().getStringExtra("province");
    regionName = getIntent().getStringExtra("region");
    fileNumber = getIntent().getStringExtra("file_number");
    status = getIntent().getStringExtra("status");
    phoneNumber = getIntent().getStringExtra("phone_number");
    donatorPhone = getIntent().getStringExtra("donator");
    bloodType = getIntent().getStringExtra("bloodType");
    requestId = getIntent().getStringExtra("id");
    position = getIntent().getIntExtra("position",0);

    // First draw uses launch data; the fetch at the end of onCreate may redraw it through
    // requestDetailsReceiver.
    refreshUi();



        // Checks registration first, then opens a confirm dialog whose title and button text come
        // from status.
        donateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            BloodRequestSender bloodRequestSender = new BloodRequestSender();
            // This local shadows the field and only gates the registration check; the donate call
            // below sends the field value instead.
            String phoneNumber = bloodRequestSender.getPhoneNumber(RequestDetailsActivity.this);

            // An empty number means the user has not registered: the dialog can open
            // PhoneNumberActivity, and return ends the click.
            if(phoneNumber.length() == 0){
                AlertDialog.Builder alert = new AlertDialog.Builder(RequestDetailsActivity.this);
                alert.setTitle("تسجيل دخول");
                alert.setMessage("يجب عليك التسجيل لتتمكن من التبرع");
                alert.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent phoneNumberIntent = new Intent(RequestDetailsActivity.this,PhoneNumberActivity.class);
                        startActivity(phoneNumberIntent);
                    }
                });

                alert.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                       dialog.cancel();
                    }
                });
                alert.show();
                return;
            }

                Log.d("OPlusDebug","The current Status is "+status);

                AlertDialog.Builder builder = new AlertDialog.Builder(RequestDetailsActivity.this);
                builder.setTitle(status.equals("انتظار") ? "هل أنت متاكد من التبرع؟":"هل أنت متأكد من إلغاء التبرع؟");
                builder.setPositiveButton((status.equals("انتظار") ? "تبرع":"إلغاء التبرع"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recomputed when the button is pressed, so it follows status at that
                        // moment. Any status other than waiting sends the cancel action.
                        String actionName = status.equals("انتظار") ? "تبرع":"إلغاء التبرع";
                        BloodRequestSender bloodRequestSender = new BloodRequestSender();
                        // The screen changes only when an "Allowed" reply reaches
                        // donationResponseReceiver; this call itself touches no view.
                        bloodRequestSender.donate(RequestDetailsActivity.this,provinceName,regionName,RequestDetailsActivity.this.phoneNumber,requestId,actionName,position);
                    }
                });

            builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
             });

                builder.show();
         }

        });

        // No registration check here; refreshUi shows this button only to the user whose number
        // matches donatorPhone.
        completeDonationButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            AlertDialog.Builder builder = new AlertDialog.Builder(RequestDetailsActivity.this);
            builder.setTitle("هل أنت متأكد من إكمال التبرع ؟");
            builder.setPositiveButton("تم التبرع", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    BloodRequestSender bloodRequestSender = new BloodRequestSender();
                    // phoneNumber here is the activity field, as nothing in this listener shadows
                    // it.
                    bloodRequestSender.completeDonation(RequestDetailsActivity.this,phoneNumber,requestId,position);
                }
            });

            builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
          }
         });

        // Unregistered users get a registration dialog, and registered users get a dialog with a
        // text box for the reason. Both share the cancel button set after the branch.
        reportButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                BloodRequestSender bloodRequestSender = new BloodRequestSender();
                String phoneNumber = bloodRequestSender.getPhoneNumber(RequestDetailsActivity.this);
                AlertDialog.Builder alertDialog;
                // Assigned in both branches, so setNegativeButton below always gets a listener.
                DialogInterface.OnClickListener negativeListener = null;

            if(phoneNumber.length() == 0){
                alertDialog = new AlertDialog.Builder(RequestDetailsActivity.this);
                alertDialog.setTitle("تسجيل دخول");
                alertDialog.setMessage("يجب عليك التسجيل لتتمكن من التبليغ عن إساءة");
                alertDialog.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent phoneNumberIntent = new Intent(RequestDetailsActivity.this,PhoneNumberActivity.class);
                        startActivity(phoneNumberIntent);
                    }
                });

                 negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                };
            }
            else {
                alertDialog = new AlertDialog.Builder(RequestDetailsActivity.this);
                alertDialog.setTitle("الرجاء كتابة سبب التبليغ");

                // Read only when send is pressed; an empty reason is sent as is.
                final EditText input = new EditText(RequestDetailsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alertDialog.setView(input);

                alertDialog.setPositiveButton("إرسال", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String reason = input.getText().toString();
                        BloodRequestSender bloodRequestSender = new BloodRequestSender();
                        // Sends the activity's phoneNumber field, not the local used for the
                        // registration check.
                        bloodRequestSender.reportAbuse(RequestDetailsActivity.this,provinceName,regionName,requestId,reason,RequestDetailsActivity.this.phoneNumber);
                    }
                });

                negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                };
            }

            alertDialog.setNegativeButton("إلغاء", negativeListener);
            alertDialog.show();

            }

        });


    // Loads an ad into the adView from the layout with a default request.
    AdView mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    // Fetches current details for requestId. A REQUEST_DETAILS broadcast is what redraws the
    // screen, through requestDetailsReceiver.
    new BloodRequestSender().fetchRequestDetails(this,requestId);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.request_details_menu, menu);
    // Returning true shows the share and update items.
    return true;
}

 @Override
    protected void onDestroy() {
     // If one unregister throws, the later ones are skipped, but the exception is caught so
     // super.onDestroy still runs.
     try {
         unregisterReceiver(donationResponseReceiver);
         unregisterReceiver(completeDonationReceiver);
         unregisterReceiver(requestDetailsReceiver);
     } catch (Exception e) {
         e.printStackTrace();
     }
     super.onDestroy();
 }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds a plain text summary: a tagged timestamp, a heading chosen by status, then the
        // request details separated by blank lines, sent through a chooser.
        if (item.getItemId() == R.id.shareMenuItem) {
            StringBuilder requestText = new StringBuilder();

            // Pattern gives a bracketed year/month/day, an "@", 12-hour time with AM/PM marker,
            // then a colon and a space.
            SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd @ h:mm a]: ");
                    String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
                    requestText.append("#OPlus: "+formattedDate + "\n\n");

                    // Any status other than waiting or in progress, including the done label, gets
                    // the donated heading.
                    if(status.equals("انتظار")){
                    requestText.append("مطلوب متبرع للمريض: "+patientName );
                    }else if(status.equals("جاري التبرع")){
                    requestText.append("جاري التبرع للمريض: "+patientName );

                    }else {
                    requestText.append("تم التبرع لـ: "+patientName );
                    }

            requestText.append("\n\n");
            requestText.append("المستشفى :" + hospitalName);
            requestText.append("\n\n");
            requestText.append("المنطقة:" + provinceName);
            requestText.append("\n\n");
            requestText.append("المحافظة: " + regionName);
            requestText.append("\n\n");
            requestText.append("رقم الملف: " + fileNumber);
            requestText.append("\n\n");
            requestText.append("الفصيلة: " + bloodType);

            Log.d("OPlusShare","The copied text is :" +requestText.toString());

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, requestText.toString());
            startActivity(Intent.createChooser(shareIntent, "مشاركة عبر"));

            return true;
        }else if(item.getItemId() == R.id.updateMenuItem){
            // Same fetch as at startup; a REQUEST_DETAILS broadcast redraws the screen. This
            // branch returns the super result, not true.
            BloodRequestSender bloodRequestSender = new BloodRequestSender();
            bloodRequestSender.fetchRequestDetails(this,requestId);
        }

        return super.onOptionsItemSelected(item);
    }
}
