package com.raltelin.oplus;

import android.content.Context;

/**
 * Page wheel adapter of the blood types. In viewMode "Info" (the user's own data) the last entry,
 * "any type", which only a request can ask for, is left off the wheel.
 */
public class BloodTypeAdapter extends TextListAdapter {
    String[] bloodTypes = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-", "أي فصيلة"};
    String viewMode = "";

    public BloodTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemsCount() {
        return viewMode.equals("Info") ? bloodTypes.length - 1 : bloodTypes.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return bloodTypes[index];
    }
}
