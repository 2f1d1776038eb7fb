package com.raltelin.oplus;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Base adapter of the Page wheel: makes one item view per index from an item layout and puts the
 * item's text, with this adapter's text size, colour and typeface, into the layout's text view.
 */
public abstract class TextListAdapter {
    protected final Context context;
    private int itemResource = R.layout.country_item;
    private int itemTextResource = R.id.country_name;
    private int textSize = 18;
    private int textColor = 0xFFFFFF;
    private Typeface typeface = null;

    protected TextListAdapter(Context context) {
        this.context = context;
    }

    /** Number of items on the wheel. */
    public abstract int getItemsCount();

    /** Text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    /** A new view for the item at index. */
    public View getItem(int index) {
        View view = LayoutInflater.from(context).inflate(itemResource, null);
        TextView text = (TextView) view.findViewById(itemTextResource);
        text.setText(getItemText(index));
        text.setTextSize(textSize);
        text.setTextColor(0xFF000000 | textColor);
        if (typeface != null) {
            text.setTypeface(typeface);
        }
        return view;
    }

    /** Text size in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** Text colour as RGB; items are always drawn opaque. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }
}
