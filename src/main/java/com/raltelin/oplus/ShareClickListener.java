package com.raltelin.oplus;

import android.content.DialogInterface;

/**
 * Share click listener handler.
 */
class ShareClickListener implements DialogInterface.OnClickListener {

    /**
     * The parent image long click listener.
     */
    final ImageLongClickListener longClickListener;

    /**
     * Basic constructor.
     */
    ShareClickListener(ImageLongClickListener longClickListener) {

        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shares the bitmap held by the long-press listener through the adapter.
        longClickListener.imageLoadListener.adapter.shareImage(longClickListener.bitmap);
    }

}
