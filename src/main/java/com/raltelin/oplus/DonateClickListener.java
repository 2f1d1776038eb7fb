/*
 * Handles a click on a row's donate button. It first checks sign-in through BloodRequestSender's
 * stored phone number. If the user is not signed in, it offers a dialog that leads to
 * LoginDialogListener. Otherwise it asks the user to confirm either donating or cancelling, based
 * on the row's current status, and hands the choice to DonateConfirmListener.
 */
package com.raltelin.oplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

 class DonateClickListener implements View.OnClickListener {
    final DonationAdapter adapter;
    final int position;

    DonateClickListener(DonationAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }
    @Override
        public void onClick(View v) {
            // The number is read fresh here rather than from the adapter's own field, so a sign-in
            // made after the list was built is seen.
            String phoneNumber = new BloodRequestSender().getPhoneNumber(adapter.activity);
            AlertDialog.Builder builder;
            String title, accept;
            /*user must sign on before donating*/
            if(phoneNumber.length() == 0) {
                builder = new AlertDialog.Builder(adapter.activity);
                builder.setTitle("تسجيل دخول");
                builder.setMessage("يجب عليك التسجيل لتتمكن من التبرع");
                builder.setPositiveButton("تسجيل", new LoginDialogListener(this));
                builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }else {
                // Stores the status of the row being acted on in the shared adapter field.
                adapter.selectedStatus = adapter.statuses[position];
                // "انتظار" is the waiting status, so the dialog offers to donate; any other status
                // here offers to cancel the donation in progress.
                if(adapter.selectedStatus.equals("انتظار")) {
                    title = "هل أنت متاكد من التبرع؟";
                    accept = "تبرع";
                }else{
                    title = "هل أنت متأكد من إلغاء التبرع؟";
                    accept = "إلغاء التبرع";
                }
                // adapter.context and adapter.activity hold the same Activity, so either works as
                // the dialog's context.
                builder = new AlertDialog.Builder(adapter.context);
                builder.setTitle(title);
                builder.setPositiveButton(accept, new DonateConfirmListener(this));
                builder.setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.show();
    }
}
