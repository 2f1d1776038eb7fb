/*
 * Drives a form whose layout and send action depend on the Source extra: Donate and Campaign
 * forward the chosen province and region, Request and edit check patient fields and submit a
 * donation request, and Info and server check name and birth date and submit user info. Three
 * wheels pick blood type, province and city, and their scrolling-finished listeners write the
 * picks into fields the send button reads. Saved values are restored by moving the blood type and
 * province wheels half a second later, and the province settle then selects the saved region once.
 * Two broadcast receivers refill the user fields or lock the form.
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
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

public class PickerViewActivity extends Activity {
    /**
     * Флаг прокрутки колеса провинций
     */

  private boolean scrolling = false;


    /**
     * Province whose cities the city wheel lists now. Only populateCities sets it, and the city
     * move listener uses it as the slot in selectedItems to write.
     */
    private int currentIndex;
    /**
     * Массив с выбранным городом для каждой провинции
     */
    private int[] selectedItems =  {0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Picks sent by the send button. onCreate starts them at the first province and its first
     * region, and the wheels' scrolling-finished listeners replace them.
     */
    private String selectedProvince = null;
    private String selectedRegion = null;

    /**
     * Starts as the first blood type and is replaced from bloodTypeSource.bloodTypes whenever the
     * blood-type wheel settles.
     */
    private String selectedBloodType = null;

    /**
     * Mode read from the Source intent extra. onCreate and the send handler call equals on it with
     * no null check, so the extra must be present.
     */
    private String source = "";

    /**
     * Record id sent with an Update action; it is filled from the id extra only when source is
     * edit and every field check passes.
     */
    private String recordId ="";
    /**
     * Read from the status extra in edit mode and replaced by a status button's label when one is
     * clicked. A send with nothing set uses a default, and an edit send rereads it from
     * statusTextView.
     */
    private String status = "";
    private String viewMode = "";

    /**
     * 0 until the saved region has been applied once, then 1 for the rest of the activity's life.
     * After that, each province settle leaves the city wheel on its first city.
     */
    private int regionInitialized = 0;

    /**
     * Массив список провинций
     */
    String[] provinces = null;


    /**
     * regions[p][c] is city c of province p, so its rows must line up with provinces and with the
     * province wheel's adapter.
     */
    String regions [][] = new RegionData().placeNames;

    private Page bloodTypeWheel = null;
    private Page provinceWheel = null;
    private Page cityWheel = null;





    /**
     * Blood-type list used by the settle listener and the index lookups. In Info, server and edit
     * modes it also becomes the wheel's adapter, with viewMode set to Info.
     */
    private BloodTypeAdapter bloodTypeSource = null;


    private RelativeLayout userInfoLayout = null;
    private EditText userNameEditText = null;
    private EditText birthDateEditText = null;
    private SegmentedGroup donationStatusGroup=null;
    private RadioButton doneRadioButton = null;
    private RadioButton waitingRadioButton = null;
    EditText patientNameEditText = null;
    EditText hospitalEditText = null;
    EditText fileNumberEditText = null;
    Button sendButton = null;
    TextView statusTextView = null;



    /**
     * Linear search that returns the first position whose entry equals name, or -1. A null name
     * matches nothing, so a missing extra or preference just skips the selection. Example: {A, B,
     * C} searched for B gives 1. Entries must not be null.
     */
    private int indexOf(String[] regionList, String name) {
        int position = -1;
        for (int i = 0; i < regionList.length; i++) {
            if (regionList[i].equals(name)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Fills the user fields from a broadcast the same way the Info branch of onCreate does from
     * preferences. The region to restore comes from the saved USER_REGION preference, not from the
     * broadcast.
     */
    public final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String userName = intent.getStringExtra("user_name");
                String birthDate = intent.getStringExtra("user_birthdate");
                String province = intent.getStringExtra("province");
                String bloodType = intent.getStringExtra("bloodType");

                // The wheel is switched to bloodTypeSource, so the position found just below
                // refers to the list the wheel now shows.
                bloodTypeSource.viewMode = "Info";
                bloodTypeWheel.setViewAdapter(bloodTypeSource);
                userNameEditText.setText(userName);
                birthDateEditText.setText(birthDate);

                int bloodPos = indexOf(bloodTypeSource.bloodTypes, bloodType);
                if (bloodPos >= 0)
                    selectItemDelayed(bloodTypeWheel, bloodPos);


                // The city is not chosen here; moving the province wheel ends in its
                // scrolling-finished listener, which picks the city.
                int provinceIndex = indexOf(provinces, province);
                if (provinceIndex >= 0)
                    selectProvinceDelayed(provinceIndex, getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getString("USER_REGION", ""));

        }
    };
    /**
     * Locks every input and checks doneRadioButton when server_status matches and the current
     * status equals the same literal that locks the edit form in onCreate. Any other combination
     * changes nothing, and nothing here unlocks the form.
     */
    public final BroadcastReceiver requestUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // server_status must be present, since equals is called on it.
            String serverStatus = intent.getStringExtra("server_status");


                if(serverStatus.equals("تم")) {
                    if (status.equals("تم التبرع")) {
                        sendButton.setEnabled(false);
                        patientNameEditText.setEnabled(false);
                        hospitalEditText.setEnabled(false);
                        fileNumberEditText.setEnabled(false);
                        bloodTypeWheel.setEnabled(false);
                        provinceWheel.setEnabled(false);
                        cityWheel.setEnabled(false);
                        doneRadioButton.setChecked(true);
                        doneRadioButton.setEnabled(false);
                        waitingRadioButton.setEnabled(false);
                    }
                }



        }
    };
    /**
     * Registers a receiver for one action. From Android 13 (TIRAMISU) the three-argument form with
     * RECEIVER_NOT_EXPORTED stops other apps from delivering to it; older releases lack that
     * constant and take the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Posts a DelayedSelect that moves the wheel to index after 500 ms. The Handler is bound to
     * the calling thread's looper, here the main thread, so the move runs only after onCreate or
     * onReceive has returned.
     */
    private void selectItemDelayed(Page wheel, int index) {
        new Handler().postDelayed(new DelayedSelect(this, wheel, index), 500);
    }

    /**
     * Moves the province wheel like selectItemDelayed; a wheel already at that province makes no
     * scroll, so no settle picks the stored region: it is picked here instead.
     */
    private void selectProvinceDelayed(int provinceIndex, String region) {
        // Example: in Info mode with the saved province at position 0, the wheel already sits
        // there from onCreate, so the region is picked at once and the flag is set. With position
        // 4, the wheel is moved later and the province settle listener picks the region. Once
        // regionInitialized is 1, only the delayed move is made.
        if (provinceIndex == provinceWheel.getCurrentItem() && regionInitialized == 0) {
            regionInitialized = 1;
            // A region missing from the province's list still sets the flag and leaves the city
            // wheel on its first city.
            int regionIndex = indexOf(regions[provinceIndex], region);
            if (regionIndex >= 0)
                populateCitiesSelecting(cityWheel, regions, provinceIndex, regionIndex);
        } else {
            selectItemDelayed(provinceWheel, provinceIndex);
        }
    }

    /**
     * Заполняет колесо городами выбранной провинции
     *
     * @param wheel  колесо которое необходимо заполнить
     * @param cities массив со списками городов
     * @param index  индекс провинции
     */
    private void populateCities(Page wheel, String cities[][], int index) {
        // currentIndex is set first so that the city move listener records into this province's
        // slot.
        currentIndex = index;
        // The saved slot is reset to 0 before it is read, so the wheel lands on the first city.
        // index must be below 13, the length of selectedItems.
        if (selectedItems[index] > 0) {
            selectedItems[index] = 0;
        }

        // A new adapter over this province's cities replaces the old one, and the font is loaded
        // from assets on each call.
        TextListAdapter adapter = new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        adapter.setTextColor(0xFFFFFF);
        adapter.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf"));
        adapter.setItemResource(R.layout.country_item);
        adapter.setItemTextResource(R.id.country_name);
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(selectedItems[index], true);

    }
    /**
     * Same adapter setup as populateCities, but it lands on cityIndex and leaves currentIndex and
     * selectedItems untouched. Callers pass only an index that indexOf found (0 or more).
     */
    private void populateCitiesSelecting(Page wheel, String cities[][], int index, int cityIndex) {

        TextListAdapter adapter = new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        adapter.setTextColor(0xFFFFFF);
        adapter.setItemResource(R.layout.country_item);
        adapter.setItemTextResource(R.id.country_name);
        adapter.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf"));
        wheel.setViewAdapter(adapter);

        wheel.setCurrentItem(cityIndex, true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Province names come from a separate ProvinceAdapter instance from the one the wheel
        // shows. Both must list provinces in the same order for the settle listener's lookup.
        provinces = new ProvinceAdapter(this).provinces;
        bloodTypeSource = new BloodTypeAdapter(this);
        setContentView(R.layout.repopulating_data);
        new BloodRequestSender().sendKeyRequest(this);


        // Receivers are registered before the views are looked up. By default onReceive runs on
        // the main thread, so neither handler can run before onCreate returns and the views exist.
        registerAppReceiver(userInfoReceiver, "com.raltelin.oplus.USER_INFO");
        registerAppReceiver(requestUpdateReceiver, "com.raltelin.oplus.REQUEST_UPDATE");
        provinceWheel = (Page) findViewById(R.id.country);
        provinceWheel.setVisibleItems(3);

        provinceWheel.setViewAdapter(new ProvinceAdapter(this));
        Typeface Dubai = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");
        statusTextView = (TextView) findViewById(R.id.textView);
        statusTextView.setTypeface(Dubai);
        sendButton =(Button)findViewById(R.id.sendButton);
        sendButton.setTypeface(Dubai);
        patientNameEditText = (EditText)findViewById(R.id.patientNameEditText);
        hospitalEditText = (EditText)findViewById(R.id.hospitalEditText);
        fileNumberEditText = (EditText)findViewById(R.id.fileNumberEditText);
        patientNameEditText.setTypeface(Dubai);
        hospitalEditText.setTypeface(Dubai);
        fileNumberEditText.setTypeface(Dubai);
        ImageView patientImage = (ImageView)findViewById(R.id.patient_image_Two);
        ImageView hospitalImage = (ImageView)findViewById(R.id.hospital_image_Two);
        ImageView fileImage = (ImageView)findViewById(R.id.file_image_Two);
        ImageView birthDateImage = (ImageView)findViewById(R.id.birthDate_image);
        patientImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        hospitalImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        fileImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        birthDateImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        userNameEditText = (EditText)findViewById(R.id.userNameEditText);
        birthDateEditText = (EditText)findViewById(R.id.userBirhdateEditText);
        birthDateEditText.setTypeface(Dubai);
        userNameEditText.setTypeface(Dubai);
        userInfoLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        final RelativeLayout forUserInfo = (RelativeLayout)findViewById(R.id.relativeLayoutForUserInfo);
        final RelativeLayout forTextView = (RelativeLayout)findViewById(R.id.relativeLayoutWithTextView);

        userInfoLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        source = getIntent().getStringExtra("Source");




        bloodTypeWheel = (Page) findViewById(R.id.bloodTypes);
        bloodTypeWheel.setVisibleItems(3);


        // A fresh BloodTypeAdapter is used at first, and Info, server and edit later swap in
        // bloodTypeSource. The settle listener always indexes bloodTypeSource.bloodTypes, so both
        // lists need the same order.
        bloodTypeWheel.setViewAdapter(new BloodTypeAdapter(this));

        cityWheel = (Page) findViewById(R.id.city);
        cityWheel.setVisibleItems(5);
        cityWheel.setBackgroundColor(Color.TRANSPARENT);




        // Every wheel starts on its first entry, so the defaults set just below match what is
        // shown.
        bloodTypeWheel.setCurrentItem(0,true);

        provinceWheel.setCurrentItem(0,true);
        cityWheel.setCurrentItem(0, true);



        selectedBloodType =  bloodTypeSource.bloodTypes[0];

        selectedProvince = provinces[0];
        selectedRegion = regions[0][0];
        // Fills the city wheel for the starting province and sets currentIndex.
        populateCities(cityWheel, regions, provinceWheel.getCurrentItem());
        donationStatusGroup = (SegmentedGroup)findViewById(R.id.segmentedControlForDonationStatus);
        waitingRadioButton = (RadioButton)findViewById(R.id.waitingDonationRadioButton);
        doneRadioButton = (RadioButton)findViewById(R.id.doneDonationRadioButton);
        waitingRadioButton.setTextColor(Color.BLACK);
        doneRadioButton.setTextColor(Color.BLACK);

        // Hidden in every mode except edit, which shows it further down.
        donationStatusGroup.setVisibility(View.GONE);


        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent ;
                // Campaign and Donate only forward the current picks; Donate also names the search
                // destination for the list screen.
                if (source.equals("Campaign")) {
                    intent = new Intent(PickerViewActivity.this, CampaignActivity.class);
                    intent.putExtra("province",selectedProvince);
                    intent.putExtra("region",selectedRegion);
                    startActivity(intent);
                } else if (source.equals("Donate")) {
                    intent = new Intent(PickerViewActivity.this, DonationListViewActivity.class);
                    intent.putExtra("province",selectedProvince);
                    intent.putExtra("region",selectedRegion);
                    intent.putExtra("path","https://oplus-server.example/oplus/search.php");
                    intent.putExtra("destination","Search");
                    startActivity(intent);
                } else {
                    if (source.equals("Request") || source.equals("edit")) {
                        // An empty phone number blocks only Request; edit goes on to the field
                        // checks.
                        final String phoneNumer = new BloodRequestSender().getPhoneNumber(PickerViewActivity.this);
                        if(phoneNumer.length() == 0 && source.equals("Request")){
                            // The prompt sends nothing; its positive button opens
                            // PhoneNumberActivity.
                            AlertDialog.Builder loginAlertBuilder = new AlertDialog.Builder(PickerViewActivity.this);
                            loginAlertBuilder.setTitle("تسجيل دخول");
                            loginAlertBuilder.setMessage("يجب عليك التسجيل لإرسال طلبات التبرع");
                            loginAlertBuilder.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(PickerViewActivity.this, PhoneNumberActivity.class);
                                    startActivity(intent);
                                }
                            });
                            loginAlertBuilder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            loginAlertBuilder.show();
                        }else {

                            String patient = patientNameEditText.getText().toString();
                            String hospital = hospitalEditText.getText().toString();
                            String fileNumber = fileNumberEditText.getText().toString();

                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PickerViewActivity.this);
                            alertBuilder.setNegativeButton("حسنا", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            // Checks run in this order: patient, hospital, file number. The first
                            // empty field gets focus and a titled alert, and nothing is sent.
                            if (patient.length() == 0) {
                                patientNameEditText.requestFocus();
                                alertBuilder.setTitle("الرجاء كتابة اسم المريض").show();
                            } else if (hospital.length() == 0) {
                                hospitalEditText.requestFocus();
                                alertBuilder.setTitle("الرجاء كتابة مكان التبرع").show();
                            } else if (fileNumber.length() == 0) {
                                fileNumberEditText.requestFocus();
                                alertBuilder.setTitle("الرجاء كتابة رقم الملف للمريض").show();
                            } else {


                                // A send with no status yet uses the literal that onCreate maps to
                                // waitingRadioButton.
                                if (status.length() == 0) {
                                    status = "انتظار";
                                }
                                if (recordId.length() == 0) {
                                    recordId = "";
                                }
                                String action = "";
                                // Request sends a new record with action Send. edit reuses the id
                                // extra and takes status from statusTextView, which the status
                                // buttons keep equal to their label.
                                if (source.equals("Request")) {
                                    action = "Send";
                                } else if (source.equals("edit")) {
                                    recordId = getIntent().getStringExtra("id");
                                    status = statusTextView.getText().toString();
                                    action = "Update";

                                }
                                // List position from the caller, 0 when absent, passed through
                                // with the request.
                                int position = getIntent().getIntExtra("position", 0);
                                new BloodRequestSender().submitDonationRequest(
                                        PickerViewActivity.this,
                                        selectedProvince,
                                        selectedRegion,
                                        viewMode,
                                        patient,
                                        hospital,
                                        fileNumber,
                                        selectedBloodType,
                                        action,
                                        recordId,
                                        status,
                                        source,
                                        position
                                );
                            }
                        }



                    } else if (source.equals("Info") || source.equals("server")) {

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PickerViewActivity.this);
                        alertBuilder.setNegativeButton("حسنا", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        String  userName = userNameEditText.getText().toString();
                        String userBirthdate = birthDateEditText.getText().toString();

                        // Name is checked before birth date; the first empty one gets focus and an
                        // alert, and nothing is submitted.
                        if (userName.length() == 0) {
                            userNameEditText.requestFocus();
                            alertBuilder.setTitle("الرجاء كتابةالاسم").show();

                        } else if (userBirthdate.length() == 0) {
                            birthDateEditText.requestFocus();
                            alertBuilder.setTitle("الرجاء كتابة تاريخ الميلاد").show();
                        } else {
                            String needsRequest = "";
                            // Only server mode sets needsRequest to Yes; Info leaves it empty.
                            if (source.equals("server")) {
                                needsRequest = "Yes";

                            }
                            new BloodRequestSender().submitUserInfo(PickerViewActivity.this, selectedProvince, selectedRegion, viewMode, userName, userBirthdate, selectedBloodType, needsRequest);

                        }
                    }
                }
            }
        });
        // Mode-specific layout. Donate and Campaign hide the blood-type wheel and the user fields,
        // and Request hides the user block and the status text.
        if(source.equals("Donate") || source.equals("Campaign")){
            bloodTypeWheel.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.GONE);
            forUserInfo.setVisibility(View.GONE);

        }
        else if(source.equals("Request")){
            forUserInfo.setVisibility(View.GONE);
            forTextView.setVisibility(View.GONE);


        }else if(source.equals("Info")){
            // Info restores the saved user from USER_INFO preferences. The text fields are set at
            // once, blood type and province after the delay, and the region through
            // selectProvinceDelayed.
            new BloodRequestSender().updateUserInfo(this);

            bloodTypeSource.viewMode = "Info";
            bloodTypeWheel.setViewAdapter(bloodTypeSource);
            userInfoLayout.setVisibility(View.GONE);
            sendButton.setText("Update");
            SharedPreferences sharedPreferences = getSharedPreferences("USER_INFO",Context.MODE_PRIVATE);
            String userName = sharedPreferences.getString("USER_NAME","");
            String birthDate = sharedPreferences.getString("USER_BIRTH_DATE","");
            String province = sharedPreferences.getString("USER_PROVINCE","");
            String bloodType = sharedPreferences.getString("USER_BLOOD_TYPE","");
            userNameEditText.setText(userName);
            birthDateEditText.setText(birthDate);

            int bloodPos = indexOf(bloodTypeSource.bloodTypes, bloodType);
            if (bloodPos >= 0)
                selectItemDelayed(bloodTypeWheel, bloodPos);


            int provinceIndex = indexOf(provinces, province);
            if (provinceIndex >= 0)
                selectProvinceDelayed(provinceIndex, sharedPreferences.getString("USER_REGION", ""));
        }else if(source.equals("server")){
            bloodTypeSource.viewMode = "Info";
            bloodTypeWheel.setViewAdapter(bloodTypeSource);
            userInfoLayout.setVisibility(View.GONE);
            new BloodRequestSender().updateUserInfo(this);
        }else if(source.equals("edit")){
            sendButton.setText("Update");

            bloodTypeSource.viewMode = "Info";
            bloodTypeWheel.setViewAdapter(bloodTypeSource);
            userInfoLayout.setVisibility(View.VISIBLE);
            forUserInfo.setVisibility(View.GONE);
            donationStatusGroup.setVisibility(View.VISIBLE);


            patientNameEditText.setText(getIntent().getStringExtra("name"));
            hospitalEditText.setText(getIntent().getStringExtra("hospital"));
            fileNumberEditText.setText(getIntent().getStringExtra("file_number"));
            String province = getIntent().getStringExtra("province");
            String bloodType = getIntent().getStringExtra("bloodType");
            // The status extra must be present, since equals is called on it below.
            status = getIntent().getStringExtra("status");


            int bloodPos = indexOf(bloodTypeSource.bloodTypes, bloodType);
            if (bloodPos >= 0) {
                selectItemDelayed(bloodTypeWheel, bloodPos);
            }
            int  provinceIndex = indexOf(provinces, province);
            if (provinceIndex >= 0) {


                selectProvinceDelayed(provinceIndex, getIntent().getStringExtra("region"));


            }
            statusTextView.setText(status);
            // A status equal to this literal locks every input, the same set that
            // requestUpdateReceiver locks. The other literal only checks waitingRadioButton.
            if(status.equals("تم التبرع")){
                sendButton.setEnabled(false);
                patientNameEditText.setEnabled(false);
                hospitalEditText.setEnabled(false);
                fileNumberEditText.setEnabled(false);
                bloodTypeWheel.setEnabled(false);
                provinceWheel.setEnabled(false);
                cityWheel.setEnabled(false);
                doneRadioButton.setChecked(true);
                doneRadioButton.setEnabled(false);
                waitingRadioButton.setEnabled(false);
            }else if (status.equals("انتظار")){
                waitingRadioButton.setChecked(true);
            }

        }
        // Each status button copies its label into status and statusTextView, and that text is
        // what an edit send submits.
        doneRadioButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                RadioButton  radioButton = (RadioButton)v;
                status = radioButton.getText().toString();
                statusTextView.setText(radioButton.getText());
            }
        });
        waitingRadioButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                RadioButton  radioButton = (RadioButton)v;
                status = radioButton.getText().toString();
                statusTextView.setText(radioButton.getText());
            }
        });

        // Only the settle matters for blood type; the pick is read from bloodTypeSource at the
        // wheel's position.
        bloodTypeWheel.setItemListener(new ItemListener() {
            @Override
            public void onScrollingStarted(Page wheel) {


            }

            @Override
            public void onScrollingFinished(Page wheel) {
                 selectedBloodType =  bloodTypeSource.bloodTypes[ bloodTypeWheel.getCurrentItem()];
            }
        });
        // Records the city position into currentIndex's slot, but not while the province wheel is
        // scrolling, so positions passed during a province scroll are not stored.
        cityWheel.setMoveListener(new ItemMoveListener() {
            @Override
            public void onItemMoved(Page wheel,int oldIndex, int newIndex) {
                if (!scrolling) {
                    selectedItems[currentIndex] = newIndex;
                }
            }
        });
        // On a city settle, the region is looked up from both wheels' positions and the status
        // text is redrawn from status.
        cityWheel.setItemListener(new ItemListener() {
            @Override
            public void onScrollingStarted(Page wheel) {
            }

            @Override
            public void onScrollingFinished(Page wheel) {
                selectedRegion = regions[provinceWheel.getCurrentItem()][cityWheel.getCurrentItem()];
                statusTextView.setText(status);


            }
        });
        // Repopulates the cities for each province move reported outside a scroll. During a scroll
        // the settle listener does it once at the end.
        provinceWheel.setMoveListener(new ItemMoveListener(){
            @Override
            public void onItemMoved(Page wheel,int oldIndex, int newIndex) {
                if (!scrolling) {
                    populateCities(cityWheel, regions, newIndex);
                }
            }
        });
        provinceWheel.setItemListener(new ItemListener() {

            @Override
            public void onScrollingStarted(Page wheel) {
                // scrolling brackets a province scroll, so both move listeners stay quiet until it
                // ends.
                scrolling = true;

            }

            @Override
            public void onScrollingFinished(Page wheel) {
                scrolling = false;
                cityWheel.setCurrentItem(0);
                SharedPreferences sharedPreferences = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
                String userRegion = sharedPreferences.getString("USER_REGION", "");
                // In edit mode the region to restore comes from the intent; otherwise it comes
                // from the USER_REGION preference.
                if (source.equals("edit")) {
                    userRegion = getIntent().getStringExtra("region");
                }
                populateCities(cityWheel, regions, provinceWheel.getCurrentItem());

                if (source.equals("Info") || source.equals("server") || source.equals("edit")) {

                    // Only the first settle restores the saved region. Later settles, like every
                    // settle in Donate, Campaign and Request, leave the city wheel on its first
                    // city.
                    if (regionInitialized == 0) {
                        regionInitialized = 1;
                        int regionIndex = indexOf(regions[provinceWheel.getCurrentItem()], userRegion);

                        if (regionIndex >= 0) {
                            populateCitiesSelecting(cityWheel, regions, provinceWheel.getCurrentItem(), regionIndex);

                        }
                    } else {
                        populateCities(cityWheel, regions, provinceWheel.getCurrentItem());
                    }
                } else {
                    populateCities(cityWheel, regions, provinceWheel.getCurrentItem());
                }


                // Picks are read after repopulation, so selectedRegion indexes the new province's
                // city list at the city wheel's position.
                selectedProvince = provinces[provinceWheel.getCurrentItem()];
                selectedRegion = regions[provinceWheel.getCurrentItem()][cityWheel.getCurrentItem()];

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregister calls share one try. An exception, such as one for a receiver that was
        // never registered, is printed rather than thrown, and if the first call throws, the
        // second is not attempted.
        try {

            unregisterReceiver(requestUpdateReceiver);
            unregisterReceiver(userInfoReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
