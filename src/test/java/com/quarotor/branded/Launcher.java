package com.quarotor.branded;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does, under Robolectric: the manifest's application, then the
 * launcher activity, and prints what the screen shows. Run with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // Runs create, start and resume, as a launch does.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button button = activity.findViewById(R.id.listenNowButton);
        TextView onAir = activity.findViewById(R.id.onAirTextView);
        ViewGroup screen = activity.findViewById(R.id.screenContainer);
        System.out.println("Button: " + button.getText());
        System.out.println("On air: " + onAir.getText());
        // Prints "none" when no screen is open; otherwise the resource name of the open screen's
        // id.
        System.out.println("Screen: " + (screen.getChildCount() == 0 ? "none" : activity.getResources().getResourceEntryName(screen.getChildAt(0).getId())));
    }
}
