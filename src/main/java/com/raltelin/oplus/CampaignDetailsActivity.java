/*
 * Shows one campaign from a fetch started in onCreate. The title extra fills in first; the
 * receiver then replaces it with the server's title and description and fills the two image
 * arrays. The images button is made visible only after those arrays exist, and onDestroy
 * unregisters the receiver.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One campaign (extras "campaignId", "campaignTitle"): fetches its details, shows the title and
 * description, and its button opens the campaign's images in ImagePagerActivity. The details
 * arrive through the "com.raltelin.oplus.CAMPAIGN_DETAILS" broadcast ("response": the server's
 * reply, absent when the fetch failed).
 */
public class CampaignDetailsActivity extends Activity {

    TextView titleTextView = null;
    TextView descriptionTextView = null;
    Button imagesButton = null;

    String[] imageUrls = null;
    String[] imageCaptions = null;

    /**
     * Runs on the main thread for each details broadcast. A missing response, text that is not a
     * JSON object, or a status other than OK all end in the same toast and leave the screen as it
     * was.
     */
    private final BroadcastReceiver detailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            JSONObject details = null;
            if (response != null) {
                try {
                    details = (JSONObject) new JSONParser().parse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (details == null || !"OK".equals(details.get("status"))) {
                Toast.makeText(CampaignDetailsActivity.this, "تعذر تحميل تفاصيل الحملة", Toast.LENGTH_LONG).show();
                return;
            }

            titleTextView.setText((String) details.get("title"));
            descriptionTextView.setText((String) details.get("description"));

            JSONArray images = (JSONArray) details.get("images");
            // Both arrays are sized from the reply's images, so a campaign with no images gives
            // empty arrays and still shows the button.
            imageUrls = new String[images.size()];
            imageCaptions = new String[images.size()];
            for (int i = 0; i < images.size(); i++) {
                JSONObject image = (JSONObject) images.get(i);
                imageUrls[i] = (String) image.get("url");
                imageCaptions[i] = (String) image.get("caption");
            }
            // Made visible only here, after the arrays are filled, so a click passes filled
            // arrays.
            imagesButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_details_layout);

        new BloodRequestSender().sendKeyRequest(this);

        // Registered before the fetch below starts, so the reply's broadcast cannot arrive before
        // the receiver exists. Not exported, so only broadcasts from within the app reach it.
        ContextCompat.registerReceiver(this, detailsReceiver, new IntentFilter("com.raltelin.oplus.CAMPAIGN_DETAILS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");
        titleTextView = (TextView) findViewById(R.id.campaignTitleTextView);
        descriptionTextView = (TextView) findViewById(R.id.campaignDescriptionTextView);
        imagesButton = (Button) findViewById(R.id.campaignImagesButton);
        titleTextView.setTypeface(typeface);
        descriptionTextView.setTypeface(typeface);
        imagesButton.setTypeface(typeface);

        // The title is known from the list or the push until the details arrive.
        titleTextView.setText(getIntent().getStringExtra("campaignTitle"));

        imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampaignDetailsActivity.this, ImagePagerActivity.class);
                intent.putExtra("imageurlpostion", imageUrls);
                intent.putExtra("imageCaptionPosition", imageCaptions);
                // The pager opens at the first image.
                intent.putExtra("imagepostion", 0);
                startActivity(intent);
            }
        });

        // Started last, after the views are found, because the receiver writes into them.
        new BloodRequestSender().fetchCampaignDetails(this, getIntent().getStringExtra("campaignId"));
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps that
            // from stopping onDestroy.
            unregisterReceiver(detailsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
