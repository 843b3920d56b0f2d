package com.gardafen.members;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gardafen.members.sdk.MainActivity;

/**
 * The host app's launcher activity, which the SDK's notifications name by reflection: a tap on one
 * opens it, and it hands the notification's extras on to the SDK's MainActivity.
 */
public class AppMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
        finish();
    }
}
