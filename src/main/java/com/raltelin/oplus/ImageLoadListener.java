package com.raltelin.oplus;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * The logic for image load completion events.
 */
class ImageLoadListener extends SimpleImageLoadingListener {

    /**
     * The view pager adapter.
     */
    final ImagePagerAdapter adapter;

    /**
     * The loading wheel.
     */
    final ProgressWheel wheel;

    /**
     * The image view.
     */
    final TouchImageView imageView;

    /**
     * The constructor.
     */
    ImageLoadListener(ImagePagerAdapter adapter, ProgressWheel wheel, TouchImageView imageView) {
        super();
        this.adapter = adapter;
        this.wheel = wheel;
        this.imageView = imageView;
    }

    /**
     * Called when loading starts; shows the wheel until completion or failure hides it.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {

        // Show the loading wheel.
        wheel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        // Hide the loading wheel.
        wheel.setVisibility(View.GONE);

        // Bind image long click.
        imageView.setOnLongClickListener(new ImageLongClickListener(this, loadedImage));
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        // Every failure type is ignored alike; only the wheel is hidden.
        switch (failReason.getType()) {
            case IO_ERROR:
                break;
            case DECODING_ERROR:
                break;
            case NETWORK_DENIED:
                break;
            case OUT_OF_MEMORY:
                break;
            case UNKNOWN:
                break;
        }
        // Hide the loading wheel.
        wheel.setVisibility(View.GONE);
    }
}
