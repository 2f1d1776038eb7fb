package com.raltelin.oplus;

import android.content.Context;

/**
 * Page wheel adapter of the blood types, "any type" last. viewMode is the screen's mode ("Info"
 * for the user's data and for an edited request); every mode shows all the types, so an edited
 * request keeps the type it has.
 */
public class BloodTypeAdapter extends TextListAdapter {
    String[] bloodTypes = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-", "أي فصيلة"};
    String viewMode = "";

    public BloodTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemsCount() {
        return bloodTypes.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return bloodTypes[index];
    }
}
