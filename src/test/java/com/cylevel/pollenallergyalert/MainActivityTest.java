/*
 * Checks MainActivity's first screen and drawer, and that the drawer choice survives recreation,
 * under Robolectric with the network stub.
 */
package com.cylevel.pollenallergyalert;

import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.diary.AppInfoFragment;
import com.cylevel.pollenallergyalert.ui.diary.ForecastFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsForecastAndFourDrawerItems() throws Exception {
        StubNetwork.start();
        // Grants location permission and sets a last known GPS fix, so the forecast opens for the
        // place the stub gives those coordinates and the title shows it with a leading space.
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_master)
                instanceof ForecastFragment);
        assertEquals(" Springfield, IL", activity.getSupportActionBar().getTitle().toString());
        TextView today = activity.findViewById(R.id.today_label);
        assertTrue(today.isShown());

        ListView drawer = activity.findViewById(R.id.list);
        // The drawer must show exactly these four labels in this order.
        String[] expected = {"Forecast", "Diary", "Info", "Email alerts"};
        assertEquals(expected.length, drawer.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            TextView text = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.text);
            assertEquals(expected[i], text.getText().toString());
        }
    }

    @Test
    public void drawerSelectionSurvivesRecreation() throws Exception {
        StubNetwork.start();
        // setup() runs create, start and resume; clicking row 2 then opens Info.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.list)).performItemClick(null, 2, 2);
        StubNetwork.settle();

        // recreate() tears the activity down and rebuilds it from its saved state, and
        // frame_master must still hold AppInfoFragment rather than the forecast screen shown on a
        // fresh start.
        controller.recreate();
        StubNetwork.settle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_master)
                instanceof AppInfoFragment);
    }
}
