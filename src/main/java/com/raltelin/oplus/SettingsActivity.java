/*
 * Shows the settings layout; the activity adds no behaviour beyond inflating it.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
    }
}
