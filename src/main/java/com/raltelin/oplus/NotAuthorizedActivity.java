/*
 * Shows the text passed in the "response" extra in a scrollable TextView, using the Dubai-Regular
 * font loaded from assets.
 */
package com.raltelin.oplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class NotAuthorizedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_authurized_layout);
        Intent intent = getIntent();
        // A missing extra gives null, which TextView.setText shows as empty text.
        String response = intent.getStringExtra("response");

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dubai-Regular.ttf");

        TextView notAuthurizedTextView =  (TextView) findViewById(R.id.notAuthurizedTextView);
        notAuthurizedTextView.setText(response);
        notAuthurizedTextView.setTypeface(typeface);

        // ScrollingMovementMethod lets a long response scroll inside the view instead of being
        // clipped.
        notAuthurizedTextView.setMovementMethod(new ScrollingMovementMethod());
    }
}
