package com.raltelin.oplus;

import android.content.DialogInterface;

/**
 * Save click listener handler.
 */
class SaveClickListener implements DialogInterface.OnClickListener {

    /**
     * The parent image long click listener.
     */
    final ImageLongClickListener longClickListener;

    /**
     * Basic constructor.
     */
    SaveClickListener(ImageLongClickListener longClickListener) {

        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saves the bitmap held by the long-press listener through the adapter.
        longClickListener.imageLoadListener.adapter.saveImage(longClickListener.bitmap);
    }

}
