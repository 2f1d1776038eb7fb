/*
 * Shows a swipeable pager of images whose URLs and captions arrive as string-array extras, opening
 * at an index from the intent unless a saved instance state supplies one. onCreate configures the
 * global image loader, builds ImagePagerAdapter from the two arrays, and jumps to the start page.
 * onSaveInstanceState stores the current page under the same key that onCreate reads back. While
 * the activity is resumed, pushReceiver shows a toast for broadcasts of one app-internal action.
 */
package com.raltelin.oplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;


@SuppressLint("NewApi")
public class ImagePagerActivity extends Activity {


    ViewPager viewPager;


    /**
     * Registered in onResume and unregistered in onPause, so it only receives while the activity
     * is resumed. Only the "price" extra is shown.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is dereferenced directly, and the extra is appended to the text
            // unchanged.
            String extraString = intent.getExtras().getString("price");
            Toast.makeText(getApplicationContext(), "#تطبيق_المركز: "+ extraString, Toast.LENGTH_LONG).show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepager);
        Bundle bundle = getIntent().getExtras();

        String[] imageUrls = bundle.getStringArray("imageurlpostion");
        String[] imageCaptionUrls = bundle.getStringArray("imageCaptionPosition");
        int pagerPosition = bundle.getInt("imagepostion", 0);
        // A saved position wins over the intent's position, e.g. opened at page 2 and swiped to
        // page 5 before a rotation, the activity reopens at page 5.
        int newPagerPosition = savedInstanceState != null ? savedInstanceState.getInt("STATE_POSITION") : pagerPosition;


        viewPager = (ViewPager) findViewById(R.id.pager);
        // Sets up the shared image loader with its default configuration before the adapter is
        // created and attached.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(ImagePagerActivity.this, imageUrls, imageCaptionUrls);

        viewPager.setAdapter(imagePagerAdapter);
        // Runs after setAdapter, so the index refers to pages of the adapter that was just
        // attached.
        viewPager.setCurrentItem(newPagerPosition);
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {

            // onPause has usually unregistered the receiver already, and unregistering a receiver
            // that is not registered throws IllegalArgumentException, which is swallowed here.
            unregisterReceiver(pushReceiver);
        }catch (Exception e)
        {}
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        try {
            unregisterReceiver(pushReceiver);
        }catch (Exception e)
        {}
        super.onPause();
        Log.d("PagerLog", "onPause");
    }



    @Override
    protected void onResume() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, pushReceiver,new IntentFilter("com.example.OPlus.DISPLAY_PUSH"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
        Log.d("PagerLog", "onResume");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key that onCreate reads when the activity is recreated.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }


}
