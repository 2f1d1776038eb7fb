package com.raltelin.oplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The page adapter for the image view pager.
 */
@SuppressLint("SimpleDateFormat")
public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The list of image URLs.
     */
    private String[] imageUrls = null;

    /**
     * The list of image captions.
     */
    private String[] captions = null;

    /**
     * The parent activity.
     */
    Context context = null;

    /**
     * Flag indicating that the caption is currently hidden.
     */
    private Boolean controlsVisible = false;

    /**
     * The display options for the image downloader.
     */
    DisplayImageOptions displayOptions = null;

    /**
     * Creates the adapter for the given image URLs and captions.
     */
    public ImagePagerAdapter(Activity context, String[] imageUrls, String[] captions) {
        // The constructor takes an Activity because instantiateItem casts context back to Activity
        // to get a layout inflater.
        this.context = context;
        this.imageUrls = imageUrls;
        // captions is indexed by the same position as imageUrls, so it must be at least as long as
        // imageUrls.
        this.captions = captions;

        // Build the image display options.
        DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
        displayImageOptionsBuilder = displayImageOptionsBuilder.showImageForEmptyUri(R.drawable.abc_btn_check_material);
        displayImageOptionsBuilder = displayImageOptionsBuilder.showImageOnFail(R.drawable.abc_btn_check_material);
        displayImageOptionsBuilder = displayImageOptionsBuilder.cacheInMemory(true);
        displayImageOptionsBuilder = displayImageOptionsBuilder.cacheOnDisc(true);
        // EXACTLY scale type and RGB_565 (2 bytes per pixel instead of 4) keep the decoded bitmaps
        // small for zoomable full-screen pages.
        displayImageOptionsBuilder = displayImageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        displayImageOptionsBuilder = displayImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        // Each loaded image fades in over 300 ms.
        displayImageOptionsBuilder = displayImageOptionsBuilder.displayer(new FadeInBitmapDisplayer(300));
        displayOptions = displayImageOptionsBuilder.build();
    }

    @Override
    public int getCount() {
        // The page count comes from imageUrls alone; a shorter captions array throws when a later
        // page is built.
        return imageUrls.length;
    }

    /**
     * Writes the bitmap as a PNG named after the current time, then registers it with the media
     * store so it shows in the gallery.
     */
    void saveImage(Bitmap b) {
		
		// With seconds as the finest unit, two saves within one second get the same name and the
		// second overwrites the first.
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MMM_yyyy_H_m_s");
		String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

        File root = Environment.getExternalStorageDirectory();
        // Nothing is saved and no message is shown when external storage is absent.
        if (root.exists()) {
            // The OPlus/Media/OPlus folder is made here when it is missing.
            File newFile = new File(root.toString(), "/OPlus/Media/OPlus/" + currentDateandTime + ".png");
            newFile.getParentFile().mkdirs();

            try (FileOutputStream to = new FileOutputStream(newFile)) {
                // PNG ignores the quality value, so 100 has no effect; the toast and media insert
                // run only when compression succeeds.
                if (b.compress(Bitmap.CompressFormat.PNG, 100, to)) {
                    Toast.makeText(this.context, "تم حفظ الصورة في ألبوم OPlus", Toast.LENGTH_SHORT).show();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, newFile.getPath());
                    // lastModified is read after compression, so the taken date is the save time
                    // in milliseconds.
                    values.put(MediaStore.Images.Media.DATE_TAKEN, newFile.lastModified());
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    context.getContentResolver().notifyChange(Uri.parse("file://" + newFile.getPath()), null);
                }
                // The stream is closed here, and by the try when compress or the insert throws.
                to.flush();
                to.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Shares by first inserting the bitmap into the media store and sending the resulting content
	 * URI through a chooser.
	 */
	void shareImage(Bitmap b) {
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "OPlus");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "هذه الصورة من OPlus");
		// Every share adds a new copy of the image to the device gallery; when the gallery refuses
		// it, only the text is shared.
		String imageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), b, "OPlus", "هذه الصورة من OPlus");
		if (imageUri != null)
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
		context.startActivity(Intent.createChooser(shareIntent, "مشاركة عبر"));
	}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflate the view.
        View imageLayout =
                ((Activity)context).getLayoutInflater().inflate(R.layout.item_imagepager, container, false);

        // Find the image and text views.
        final TouchImageView image = (TouchImageView)imageLayout.findViewById(R.id.image);

        final TextView caption = (TextView)imageLayout.findViewById(R.id.text);
        // The caption is set and shown even if the user had hidden the caption on another page.
        caption.setText(this.captions[position]);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggle caption visibility; the page's own caption tells which way.
                controlsVisible = caption.getVisibility() != TextView.VISIBLE;
                if (controlsVisible) {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setStartOffset(0);
                    animation.setDuration(200);
                    AnimationSet set = new AnimationSet(false);
                    set.addAnimation(animation);
                    // A repeat count on the set plays the 200 ms fade twice.
                    set.setRepeatCount(1);
                    caption.setAnimation(set);
                    caption.setVisibility(TextView.VISIBLE);
                } else {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setStartOffset(0);
                    animation.setDuration(200);
                    AnimationSet set = new AnimationSet(false);
                    set.addAnimation(animation);
                    set.setRepeatCount(1);
                    caption.setAnimation(set);
                    caption.setVisibility(TextView.INVISIBLE);
                }
                controlsVisible = !controlsVisible;
            }
        });

        // Allows zooming in up to ten times the fitted size.
        image.setMaxZoom(10);

        // Find the loading image view.
        final ProgressWheel loading = (ProgressWheel)imageLayout.findViewById(R.id.loading);
        // The listener shows and hides the loading wheel and binds the long-press menu once the
        // bitmap is available.
        ImageLoader.getInstance().displayImage(this.imageUrls[position], image, displayOptions,
                new ImageLoadListener(this, loading, image));

        // Add this view to the view pager.
        container.setBackgroundColor(Color.BLACK);
        container.addView(imageLayout, 0);

        // Finish up.
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The object returned by instantiateItem is the page view itself, so identity is the
        // match.
        return view.equals(object);
    }
}
