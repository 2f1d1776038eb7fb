package com.raltelin.oplus;

import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

/**
 * Counts down until the verification code may be requested again, then re-enables the resend
 * button.
 */
public class ResendCodeTimer extends CountDownTimer {

    TextView label = null;
    
    Button button = null;
    
    int tickCount = 0;

    public ResendCodeTimer(long millisInFuture, long countDownInterval, TextView label, Button button) {
        
        // Call the base class constructor
        super(millisInFuture, countDownInterval);
        
        // Save passed-in parameters
        this.label = label;
        this.button = button;
    }
    
    @Override
    public void onFinish() {
        
        // Enable the button
        this.button.setEnabled(true);
        // Restores full opacity so the button no longer looks disabled.
        this.button.setAlpha(1.0f);
        
        // Update the label
        this.label.setText("يمكنك الآن إعادة طلب رمز التفعيل");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        
        // Update tick count
        tickCount++;
        
        // Calculate time
        long seconds = (millisUntilFinished / 1000) % 60;
        // Seconds are zero padded; 125000 ms left shows "2:05". Hours are dropped by the
        // modulo.
        long minutes = (millisUntilFinished / (1000 * 60)) % 60;
        
        // Update the label
        this.label.setText("يمكنك إعادة طلب رمز التفعيل بعد: " + Long.toString(minutes) + ":" + (seconds < 10 ? "0" : "") + Long.toString(seconds));
    }
}
