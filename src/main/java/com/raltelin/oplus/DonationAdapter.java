/*
 * Backs a ListView of blood donation requests with parallel String arrays indexed by row position;
 * getCount uses names.length, so every other array must be at least that long. getView binds each
 * row and attaches listeners: donate and complete clicks pass through the listener classes to
 * updateDonationStatus and completeDonation, which call BloodRequestSender. Replies arrive as
 * broadcasts to the three receivers registered in the constructor. These write into the arrays and
 * call notifyDataSetChanged so rows redraw. A listType of "requests" shows a read-only layout with
 * an edit button; any other value shows donation controls chosen by status and blood type.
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
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class DonationAdapter extends BaseAdapter {
    /**
     * Parallel per-row arrays; index i of each describes the same request, and the receivers
     * overwrite entries in place.
     */
    public String[] names = null;
    public String[] hospitals = null;
    public String[] fileNumbers = null;
    /**
     * Backend id of each request, sent with every donate, complete and report call.
     */
    private String[] donationIds = null;
    public String[] bloodTypes = null;
    public String[] statuses = null;
    public String[] donators = null;
    public String[] provinces = null;
    public String[] regions = null;
    /**
     * Signed-in user's blood type, matched against bloodTypes in getView to decide whether the
     * donate button appears.
     */
    private String userBloodType = null;
    /**
     * User's number given at construction; compared with donators to tell whether this user is the
     * one donating.
     */
    private String phoneNumber = null;
    private String province = null;
    private String region = null;
    /**
     * The constructor sets context and activity to the same Activity; getView casts context back
     * to Activity to inflate rows.
     */
    Context context = null;
    Activity activity = null;
    /**
     * Chooses the row layout mode in getView: "requests" or anything else.
     */
    private String listType = null;
    /**
     * Status of the row most recently acted on, written by the donate listeners and by
     * donationResponseReceiver.
     */
    String selectedStatus = null;

    /**
     * Caches a row's views so recycled rows skip findViewById; stored as the row's tag.
     */
    private class ViewHolder{
        public TextView nameText;
        public TextView hospitalText;
        public TextView fileText;
        public TextView statusText;
        public TextView bloodText;
        public TextView provinceText;
        public TextView regionText;
        public Button donateButton;
        public Button completeButton;
        public Button reportButton;
        public Button accessoryButton;
        public ImageView provinceImage;
        public ImageView regionImage;
        public ImageView folderImage;
        public ImageView hospitalImage;
    }
    /*Class Constructor*/
    public DonationAdapter(Activity a, String[] names, String[] hospitals, String[] fileNumbers, String[] bloodTypes, String[] statuses, String[] donators, String[] donationIds,
                           String[] provinces, String[] regions, String userBloodType, String phoneNumber, String province, String region, String listType) {
        // The arrays are kept by reference, not copied, so the receivers' writes also change the
        // caller's arrays.
        this.names = names;
        this.hospitals = hospitals;
        this.fileNumbers = fileNumbers;
        this.donationIds = donationIds;
        this.bloodTypes = bloodTypes;
        this.statuses = statuses;
        this.donators = donators;
            this.userBloodType = userBloodType;
            this.phoneNumber = phoneNumber;
            this.context = a;
            this.province = province;
            this.region = region;
            this.provinces = provinces;
            this.regions = regions;
            this.activity = a;
            this.listType = listType;
        // Each adapter registers its own three receivers on the passed activity.
        // RECEIVER_NOT_EXPORTED limits them to broadcasts from within this app.
        ContextCompat.registerReceiver(activity, donationResponseReceiver,new IntentFilter("com.raltelin.oplus.RESPONSE_DONATION"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(activity, completeResponseReceiver,new IntentFilter("com.raltelin.oplus.RESPONSE_COMPLETE_DONATION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, updateReceiver, new IntentFilter("com.raltelin.oplus.REQUEST_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Applies the reply to a donate or cancel request. It expects "status", "currentStatus" and
     * "position" extras; position defaults to 0 when absent.
     */
    public final BroadcastReceiver donationResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("status");
            String currentStatus = intent.getStringExtra("currentStatus");
            int position = intent.getIntExtra("position", 0);
            // Any result other than "Allowed" leaves the row unchanged.
            if(result.equals("Allowed")) {
                /*Update request status in list view so user would know*/
                if(currentStatus.equals("تبرع")) {
                    statuses[position] = "جاري التبرع";
                    donators[position] = phoneNumber;
                    selectedStatus = "جاري التبرع";
                }else {
                    // A cancel returns the row to waiting and clears the donor, so the request
                    // becomes open again.
                    statuses[position] = "انتظار";
                    donators[position] = "";
                    selectedStatus = "انتظار";
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Replaces a row's displayed fields with the extras of an update broadcast. A missing string
     * extra stores null. The donators and donationIds entries are left as they were.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("status");
            int position = intent.getIntExtra("position", 0);
            String nameExtra = intent.getStringExtra("name");
            String hospitalExtra = intent.getStringExtra("hospital");
            String fileExtra = intent.getStringExtra("file_number");
            String bloodExtra = intent.getStringExtra("bloodType");
            String provinceExtra = intent.getStringExtra("province");
            String regionExtra = intent.getStringExtra("region");
            names[position] = nameExtra;
            hospitals[position] = hospitalExtra;
            fileNumbers[position] = fileExtra;
            bloodTypes[position] = bloodExtra;
            provinces[position] = provinceExtra;
            regions[position] = regionExtra;
            statuses[position] = result;
            notifyDataSetChanged();

        }
    };

    /**
     * Applies the reply to a completion request; only an "OK" status changes the row.
     */
    public final BroadcastReceiver completeResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("status");
            int position = intent.getIntExtra("position", 0);

            try {
                if(result.equals("OK")) {

                    /*Update request status in list view so user would know*/
                    statuses[position] = "تم التبرع";
                    notifyDataSetChanged();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Sends the user's number, the request id and the row position. The receivers find the row to
     * update through the "position" extra of the reply.
     */
    final void completeDonation(int position) {
        BloodRequestSender bloodRequestSender = new BloodRequestSender();
        bloodRequestSender.completeDonation(activity, phoneNumber, donationIds[position], position);
    }

    /**
     * currentStatus is the action chosen by DonateConfirmListener, "تبرع" or "إلغاء التبرع".
     * donationResponseReceiver later tests this same value in the reply.
     */
    final void updateDonationStatus(String currentStatus, int position) {
        BloodRequestSender bloodRequestSender = new BloodRequestSender();
        bloodRequestSender.donate(activity, province, region, phoneNumber, donationIds[position], currentStatus, position);
    }

    /**
     * Sends the typed reason, which may be empty, with the user's province, region and phone
     * number.
     */
    private void reportDonation(String reason, int position) {
        BloodRequestSender bloodRequestSender = new BloodRequestSender();
        bloodRequestSender.reportAbuse(activity, province, region, donationIds[position], reason,  phoneNumber);
    }
    /*View method, Update listItem data and hide hidden components*/
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the ListView offers one, so inflation and styling happen only
        // for new rows.
        ViewHolder vh;
        if(convertView == null){
            // attachToRoot is false because the ListView adds the row itself.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.donation_listview_item_row, parent, false);
            convertView.requestLayout();
            convertView.setBackgroundColor(Color.TRANSPARENT);
            vh = new ViewHolder();
            vh.nameText = (TextView) convertView.findViewById(R.id.nameTextView);
            vh.hospitalText = (TextView) convertView.findViewById(R.id.hospitalTextViewTwo);
            vh.fileText = (TextView) convertView.findViewById(R.id.fileTextView);
            vh.statusText = (TextView) convertView.findViewById(R.id.statusTextView);
            vh.bloodText = (TextView) convertView.findViewById(R.id.bloodTextView);
            vh.provinceText = (TextView) convertView.findViewById(R.id.provinceTextViewInListView);
            vh.regionText = (TextView) convertView.findViewById(R.id.regionTextViewInListView);

            // The font is loaded from assets once for each newly inflated row, not on each bind.
            Typeface fontTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Dubai-Regular.ttf");
            vh.nameText.setTypeface(fontTypeFace);
            vh.hospitalText.setTypeface(fontTypeFace);
            vh.fileText.setTypeface(fontTypeFace);
            vh.statusText.setTypeface(fontTypeFace);
            vh.bloodText.setTypeface(fontTypeFace);
            vh.provinceText.setTypeface(fontTypeFace);
            vh.regionText.setTypeface(fontTypeFace);

            vh.donateButton = (Button) convertView.findViewById(R.id.donateButton);
            vh.completeButton = (Button) convertView.findViewById(R.id.completeDonationButton);
            vh.reportButton = (Button) convertView.findViewById(R.id.reportDonation);
            // The complete button starts hidden; the status branch below shows it only to the
            // donor of an in-progress request.
            vh.completeButton.setVisibility(View.INVISIBLE);
            vh.accessoryButton = (Button) convertView.findViewById(R.id.accessoryButton);
            // SRC_ATOP tints the backgrounds white while keeping their shapes.
            vh.reportButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.completeButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.provinceImage = (ImageView) convertView.findViewById(R.id.province_image);
            vh.regionImage = (ImageView) convertView.findViewById(R.id.region_image);
            vh.folderImage = (ImageView) convertView.findViewById(R.id.folder_image);
            vh.hospitalImage = (ImageView) convertView.findViewById(R.id.hospital_image);
            vh.folderImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.provinceImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.regionImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.donateButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            vh.hospitalImage.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            //set convertView tag with viewholder
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        }
        // listType never changes for one adapter, so every recycled row went through the same
        // branch and its hidden views stay hidden.
        if(listType.equals("requests")){
            vh.donateButton.setVisibility(View.GONE);
            vh.completeButton.setVisibility(View.GONE);
            vh.reportButton.setVisibility(View.GONE);
            // Only the requests layout shows province and region; the other layout hides them
            // together with their icons and the edit button.
            vh.provinceText.setText(provinces[position]);
            vh.regionText.setText(regions[position]);

        }else {
            vh.provinceText.setVisibility(View.GONE);
            vh.regionText.setVisibility(View.GONE);
            vh.provinceImage.setVisibility(View.GONE);
            vh.regionImage.setVisibility(View.GONE);
            vh.accessoryButton.setVisibility(View.GONE);

            // The buttons are chosen by status: donated shows none, in progress shows them only to
            // the donor, and waiting shows donate only to a compatible user.
            if (statuses[position].equals("تم التبرع")) {
                vh.donateButton.setVisibility(View.GONE);
                vh.completeButton.setVisibility(View.GONE);
            } else if (statuses[position].equals("جاري التبرع")) {
                // donators holds the phone number of whoever started the donation, so matching it
                // identifies the current user as the donor.
                if (phoneNumber.equals(donators[position])) {
                    /*User is making donation, let's give him the option to end it*/
                    vh.donateButton.setVisibility(View.VISIBLE);
                    // The filled heart marks a donation this user can still cancel, while the
                    // outline heart below marks one they can start.
                    vh.donateButton.setBackgroundResource(R.drawable.ic_heart);
                    vh.donateButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    /*Now let's give user the option to complete donation*/
                    vh.completeButton.setVisibility(View.VISIBLE);
                } else {
                    /*Someone else is donating, so we give no chance for this user to accept*/
                    vh.donateButton.setVisibility(View.GONE);
                    vh.completeButton.setVisibility(View.GONE);
                }
            } else if (statuses[position].equals("انتظار")) {
                /*This request is free to be helped by any user*/
                /*Donating needs a matching blood type, an O- donor, an O+ donor for an Rh-positive type, or a request that accepts any type*/
                if ((userBloodType.equals(bloodTypes[position])) || (userBloodType.equals("O+") && bloodTypes[position].endsWith("+")) || userBloodType.equals("O-") || bloodTypes[position].equals("أي فصيلة")) {
                    vh.donateButton.setVisibility(View.VISIBLE);
                    vh.donateButton.setBackgroundResource(R.drawable.heart_outline);
                    vh.donateButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                } else {
                    vh.donateButton.setVisibility(View.GONE);
                }
                vh.completeButton.setVisibility(View.GONE);
            }
        }

        //then bind data
        vh.nameText.setText(names[position]);
        // Text is bound on every call, because a recycled row still shows the previous item's
        // data.
        vh.hospitalText.setText(hospitals[position]);
        vh.fileText.setText(fileNumbers[position]);
        vh.statusText.setText(statuses[position]);
        vh.bloodText.setText(bloodTypes[position]);
        // New listeners are attached on each bind so a recycled button acts on this position, not
        // on the one it was first built for.
        vh.donateButton.setOnClickListener(new DonateClickListener(this, position));

        vh.completeButton.setOnClickListener(new CompleteClickListener(this, position));

        // The report button appears only in the donation list, since the requests branch hides it.
        vh.reportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This local number shadows the adapter's phoneNumber field and is read fresh to
                // check sign-in.
                String phoneNumber = new BloodRequestSender().getPhoneNumber(activity);
                final AlertDialog.Builder builder;
                /*user must sign on, so we can reach him in case he made false warning*/
                if(phoneNumber.length() == 0) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle("تسجيل دخول");
                    builder.setMessage("يجب عليك التسجيل لتتمكن من التبليغ عن إساءة");
                    builder.setPositiveButton("تسجيل", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent returnIntent = new Intent(activity, PhoneNumberActivity.class);
                            activity.startActivity(returnIntent);
                        }
                    });
                    builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }else {
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("الرجاء كتابة سبب التبليغ");
                    // The input is final so the positive button's handler can read the typed
                    // reason when the dialog closes.
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    builder.setPositiveButton("إرسال", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            String reason = input.getText().toString();
                            // The text is sent as typed; an empty reason is passed on unchanged.
                            reportDonation(reason, position);
                        }
                    });
                    builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                }
                builder.show();
            }
        });

        // The edit button appears only in the requests list. It opens PickerViewActivity with the
        // row's data, "Source" set to "edit" and the row position.
        vh.accessoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent(activity, PickerViewActivity.class);
                returnIntent.putExtra("name", names[position]);
                returnIntent.putExtra("hospital", hospitals[position]);
                returnIntent.putExtra("province", provinces[position]);
                returnIntent.putExtra("region", regions[position]);
                returnIntent.putExtra("file_number", fileNumbers[position]);
                returnIntent.putExtra("status", statuses[position]);
                returnIntent.putExtra("phone_number", phoneNumber);
                returnIntent.putExtra("donator", donators[position]);
                returnIntent.putExtra("user_blood_type", userBloodType);
                returnIntent.putExtra("bloodType", bloodTypes[position]);
                returnIntent.putExtra("id", donationIds[position]);
                // The position travels with the row data.
                returnIntent.putExtra("position", position);
                returnIntent.putExtra("Source", "edit");
                activity.startActivity(returnIntent);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // names sets the row count, so the other arrays must not be shorter than it.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row's data, the same value getItemId gives.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
