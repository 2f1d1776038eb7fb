/*
 * Builds a tappable list of campaign titles in a custom font for one province and region, using
 * the raw campaign list kept in USER_INFO and not the server. The two lists are filled during
 * onCreate and share indexes, so a tap's position picks both the id and the title passed on.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;

/**
 * Lists the titles of the campaigns of one province and region (extras "province", "region"),
 * taken from the campaign list MainActivity keeps in USER_INFO "campaigns". A tap opens that
 * campaign's CampaignDetailsActivity.
 */
public class CampaignActivity extends Activity {

    /**
     * Filled side by side: the id at each index belongs to the title at the same index.
     */
    final ArrayList<String> ids = new ArrayList<String>();
    final ArrayList<String> titles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String province = getIntent().getStringExtra("province");
        String region = getIntent().getStringExtra("region");

        SharedPreferences userInfoPreferences = getSharedPreferences("USER_INFO", MODE_PRIVATE);
        // No list kept yet, or a reply without campaigns, leaves the list empty.
        try {
            JSONObject reply = (JSONObject) new JSONParser().parse(userInfoPreferences.getString("campaigns", ""));
            for (Object item : (JSONArray) reply.get("campaigns")) {
                JSONObject campaign = (JSONObject) item;
                // Both fields must equal the extras exactly; equals is called on the stored value,
                // so a null extra simply matches nothing.
                if (campaign.get("province").equals(province) && campaign.get("region").equals(region)) {
                    ids.add((String) campaign.get("id"));
                    titles.add((String) campaign.get("title"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");
        ListView listView = new ListView(this);
        // The ArrayAdapter holds the titles list itself, which is already filled at this point.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 is a single TextView, so the cast holds, and each row,
                // recycled or new, only gets its typeface changed.
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTypeface(typeface);
                return item;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CampaignActivity.this, CampaignDetailsActivity.class);
                intent.putExtra("campaignId", ids.get(position));
                intent.putExtra("campaignTitle", titles.get(position));
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
