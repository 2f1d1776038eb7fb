package com.raltelin.oplus;

import android.content.Context;

/**
 * Page wheel adapter of the 13 provinces, in the row order of RegionData.
 */
public class ProvinceAdapter extends TextListAdapter {
    String[] provinces = {"الرياض", "مكة المكرمة", "المدينة", "القصيم",
            "الشرقية", "عسير", "تبوك", "حائل", "الشمالية", "جازان", "نجران", "الباحة", "الجوف"};

    public ProvinceAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemsCount() {
        return provinces.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return provinces[index];
    }
}
