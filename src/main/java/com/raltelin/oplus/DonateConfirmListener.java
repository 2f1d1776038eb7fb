/*
 * Positive-button handler of the donate dialog. It re-reads the row's status and sends "تبرع" for
 * a waiting row, otherwise "إلغاء التبرع", to updateDonationStatus.
 */
package com.raltelin.oplus;

import android.content.DialogInterface;

 class DonateConfirmListener implements  DialogInterface.OnClickListener {
    final DonateClickListener owner;

    DonateConfirmListener(DonateClickListener owner){
        this.owner = owner;
    }
    @Override
        public void onClick(DialogInterface dialog, int i) {
        // Re-reading is needed because a broadcast may have changed the status while the dialog
        // was open.
        owner.adapter.selectedStatus = owner.adapter.statuses[owner.position];
        String value = owner.adapter.selectedStatus.equals("انتظار") ? "تبرع" : "إلغاء التبرع";
        owner.adapter.updateDonationStatus(value, owner.position);
    }
}
