package com.raltelin.oplus;

import android.content.Context;

/**
 * Page wheel adapter over an array; each item shows its element's toString().
 */
public class ArrayWheelAdapter<T> extends TextListAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index].toString();
    }
}
