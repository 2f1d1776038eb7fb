/*
 * Positive-button handler of the sign-in prompt shown by DonateClickListener. It starts
 * PhoneNumberActivity from the adapter's activity so the user can register a number.
 */
package com.raltelin.oplus;

import android.content.DialogInterface;
import android.content.Intent;

class LoginDialogListener implements DialogInterface.OnClickListener {
    final DonateClickListener owner;

    LoginDialogListener(DonateClickListener owner){
        this.owner = owner;
    }
    @Override
        public void onClick(DialogInterface dialog, int i) {
            Intent returnIntent = new Intent(owner.adapter.activity, PhoneNumberActivity.class);
            owner.adapter.activity.startActivity(returnIntent);
        }
}
