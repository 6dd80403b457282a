package com.cylalix.word;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a launcher would: Robolectric creates App from the manifest and
 * starts Main with the launcher intent. Once LoadTask has finished, it prints what the screen
 * shows. Run by README's start command; not named *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @org.junit.Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.main);
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView points = (TextView) main.findViewById(R.id.pointTV);
        if (points.getVisibility() == View.VISIBLE) {
            System.out.println(points.getText());
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("[" + i + "] " + ((TextView) cell.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) cell.findViewById(R.id.desc)).getText().toString().replace("\n", " "));
        }
    }
}
