/*
 * A bare activity whose only content is an empty FrameLayout, kept in root so tests can add an
 * Advantage view to it after the activity is set up.
 */
package com.galvovik.advantage;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** The host app's part: an activity whose layout the ad is added to. */
public class HostActivity extends AppCompatActivity {

    FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);
    }
}
