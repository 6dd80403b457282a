package com.cylalix.word;

import android.view.View;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;

/**
 * Starts the app in its host, as a launcher would: Robolectric creates App from the manifest and
 * starts Main with the launcher intent. Once LoadTask has finished, it prints what the screen
 * shows. Run by README's start command; not named *Test, so the test run skips it.
 */
public class StartApp extends AppTestBase {

    @org.junit.Test
    public void start() {
        startMain();
        TextView points = (TextView) main.findViewById(R.id.pointTV);
        // With ads off the points label is hidden, so it is printed only while visible.
        if (points.getVisibility() == View.VISIBLE) {
            System.out.println("pointTV: " + points.getText());
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Newlines in the description are flattened so each cell prints on one line.
            System.out.println("[" + i + "] " + title(i) + " | " + desc(i).replace("\n", " "));
        }
    }
}
