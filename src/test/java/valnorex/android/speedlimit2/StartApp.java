/*
 * Opens MainActivity with whatever preferences exist, default when none are saved, then prints the
 * speed text and every limit, marking the selected one with ">". It asserts nothing, so it fails
 * only if opening the screen throws.
 */
package valnorex.android.speedlimit2;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnorex.android.speedlimit2.activity.MainActivity;
import valnorex.android.speedlimit2.model.Speed;

/**
 * Starts the app: opens the real MainActivity under Robolectric and prints what the screen shows.
 * Run by name (see README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView speedView = activity.findViewById(R.id.speedView);
        ListView list = activity.findViewById(R.id.listView1);
        System.out.println("Speed: " + speedView.getText());
        System.out.println("Limits:");
        for (int i = 0; i < list.getCount(); i++) {
            Speed speed = (Speed) list.getItemAtPosition(i);
            System.out.println((speed.isSelected() ? " > " : "   ") + speed.getSpeed());
        }
    }
}
