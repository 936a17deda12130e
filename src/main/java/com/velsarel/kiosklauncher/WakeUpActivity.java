package com.velsarel.kiosklauncher;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.kiosklauncher.util.AppState;

public class WakeUpActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wakeup);


        // Window flags cover older releases. setTurnScreenOn below handles API 27 and up, where it
        // exists.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,

                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setTurnScreenOn(true);
        }

        // make sure the launcher is still enabled
        AppState.checkLauncherEnabled(WakeUpActivity.this);

        // Handler() binds to the looper of the thread that creates the activity, the main thread.
        // After 1.5 s it hands over to KioskActivity and finishes.
        handler.postDelayed(() -> {
            // open the kiosk activity after a short delay
            Intent intent = new Intent(this, KioskActivity.class);
            // Clear all previous activities from the stack
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }, 1500);

        ImageView clockImageView = findViewById(R.id.clock);
        if(null != clockImageView) {
            clockImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the clock closes this screen without waiting for the delay, and
                    // without the hand-over.
                    handler.removeCallbacksAndMessages(null);
                    WakeUpActivity.this.finish();
                }
            });
        }
    }
}
