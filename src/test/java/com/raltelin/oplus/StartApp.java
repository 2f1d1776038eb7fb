/*
 * Starts MainActivity the way a launcher would and waits until the session key, the saved campaign
 * list and the device token are all present. It then prints the home screen's labels and buttons,
 * with each button's enabled state, plus the key, the registered device tokens and the kept
 * campaign list. Finally it draws the window's decor view into a bitmap and writes it as
 * target/home.png. The NATIVE graphics mode makes Robolectric draw real pixels, so the image shows
 * the laid-out screen.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import oplus.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): the backend stand-in and MainActivity
 * as the launcher starts it; prints the home screen and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Printing starts only after all three values are present, so the output reflects a fully
        // started home screen.
        waitFor(() -> UserSession.getInstance().key != null && prefs().contains("campaigns")
                && prefs().contains("device_token"));
        System.out.println("== OPlus home screen");
        for (int id : new int[] {R.id.userInfoLabel, R.id.donateLabel, R.id.requestLabel, R.id.activitiesLabel,
                R.id.campaignsLabel}) {
            System.out.println("label: " + ((TextView) home.findViewById(id)).getText());
        }
        for (int id : new int[] {R.id.profileButton, R.id.donateButton, R.id.requestButton, R.id.activityButton,
                R.id.campainsButton, R.id.infoButton, R.id.logout_button}) {
            Button b = home.findViewById(id);
            System.out.println("button: " + b.getText() + (b.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        System.out.println("key from the server: " + UserSession.getInstance().key);
        System.out.println("device token registered: " + BackendServer.devices().keySet());
        System.out.println("campaign list kept: " + prefs().getString("campaigns", ""));
        View decor = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Filling with white first means transparent areas show white in the PNG instead of clear.
        bitmap.eraseColor(Color.WHITE);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value is ignored; a false return from compress fails
            // the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
