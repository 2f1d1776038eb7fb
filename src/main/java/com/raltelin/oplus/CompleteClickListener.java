/*
 * Handles a click on a row's complete button by asking for confirmation. The positive button
 * passes this listener to CompleteConfirmListener, which calls the adapter's completeDonation for
 * the stored position. The negative button only cancels the dialog.
 */
package com.raltelin.oplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class CompleteClickListener implements View.OnClickListener {

    final DonationAdapter adapter;
    /**
     * Row index captured when getView bound the button.
     */
    final int position;

    CompleteClickListener(DonationAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }
    @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setTitle("هل أنت متأكد من إكمال التبرع ؟");
            builder.setPositiveButton("تم التبرع", new CompleteConfirmListener(this));
            builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
    }
}
