/*
 * Menu screen whose audio and video buttons open AudioCutter or VideoCutter, then finish this
 * activity so that going back does not return to the menu.
 */
package com.torrilia.mediaeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Cutter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        findViewById(R.id.audio).setOnClickListener(v -> {
            startActivity(new Intent(this, AudioCutter.class));
            finish();
        });

        findViewById(R.id.video).setOnClickListener(v -> {
            startActivity(new Intent(this, VideoCutter.class));
            finish();
        });
    }
}
