package com.quarotor.branded.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.R;

/**
 * The launcher screen: the listen-now bar at the bottom and, above it, the screen a deep link opens.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Removes the previous screen first, so the container holds at most one screen; the tests
     * expect exactly one child.
     */
    public void showScreen(int layout) {
        ViewGroup screenContainer = findViewById(R.id.screenContainer);
        screenContainer.removeAllViews();
        getLayoutInflater().inflate(layout, screenContainer);
    }
}
