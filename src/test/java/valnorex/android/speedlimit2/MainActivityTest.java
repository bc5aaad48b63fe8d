package valnorex.android.speedlimit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorex.android.speedlimit2.activity.MainActivity;
import valnorex.android.speedlimit2.model.Speed;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheSevenLimitsAndTheSavedOneSelected() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE)
                .edit().putInt("speed", 90).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("0", ((TextView) activity.findViewById(R.id.speedView)).getText().toString());
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(7, list.getCount());
        for (int i = 0; i < 7; i++) {
            Speed speed = (Speed) list.getItemAtPosition(i);
            assertEquals(Constants.speeds[i], speed.getSpeed());
            assertEquals(speed.getSpeed() == 90, speed.isSelected());
        }
    }
}
