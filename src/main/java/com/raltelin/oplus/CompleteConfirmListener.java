/*
 * Positive-button handler of the completion dialog: it takes the adapter and row from its owning
 * listener and completes that donation.
 */
package com.raltelin.oplus;

import android.content.DialogInterface;

 class CompleteConfirmListener implements DialogInterface.OnClickListener {
    final CompleteClickListener owner;

    CompleteConfirmListener(CompleteClickListener owner){
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int i) {
        owner.adapter.completeDonation(owner.position);
    }
}
