/*
 * Shows a dialog when a loaded image is long-pressed, offering save, share or a do-nothing cancel;
 * the save and share listeners reach the adapter through imageLoadListener and act on the stored
 * bitmap.
 */
package com.raltelin.oplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

/**
 * The logic for image long click events.
 */
class ImageLongClickListener implements View.OnLongClickListener {

    /**
     * The parent image load listener object.
     */
    final ImageLoadListener imageLoadListener;

    /**
     * The bitmap.
     */
    final Bitmap bitmap;

    /**
     * Basic constructor.
     */
    ImageLongClickListener(ImageLoadListener imageLoadListener, Bitmap bitmap) {
        this.imageLoadListener = imageLoadListener;
        this.bitmap = bitmap;
    }

    @Override
    public boolean onLongClick(View v) {
        // The adapter's context must be able to host a dialog; the adapter's constructor takes an
        // Activity.
        new AlertDialog.Builder(imageLoadListener.adapter.context)
        .setMessage("ماذا تريد أن تفعل بالصورة ؟")
            .setPositiveButton("حفظ", new SaveClickListener(this))
            .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            })
            .setNeutralButton("مشاركة",
                    new ShareClickListener(this))
            .show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

}
