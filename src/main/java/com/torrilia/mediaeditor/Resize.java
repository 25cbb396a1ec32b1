/*
 * Chooser screen whose image and video buttons open ImageResizer or VideoResizer; it finishes
 * itself on either tap, so going back from the next screen skips it.
 */
package com.torrilia.mediaeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Resize extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home1);
        findViewById(R.id.image).setOnClickListener(view -> {
            startActivity(new Intent(this, ImageResizer.class));
            finish();
        });
        findViewById(R.id.video).setOnClickListener(view -> {
            startActivity(new Intent(this, VideoResizer.class));
            finish();

        });
    }
}
