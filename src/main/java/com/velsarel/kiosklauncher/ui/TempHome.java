/*
 * Activity that only runs the base onCreate and sets no content view.
 */
package com.velsarel.kiosklauncher.ui;

import android.app.Activity;
import android.os.Bundle;

public class TempHome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
