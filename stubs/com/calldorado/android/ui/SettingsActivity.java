package com.calldorado.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the caller-id SDK's SettingsActivity: a screen that opens and shows its name,
 * since the SDK's own settings are not available here.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Caller ID settings");
        setContentView(text);
    }
}
