/*
 * Drives MainActivity under Robolectric to check the Info screen, the email-alerts drawer entry
 * and the banner ad, with network traffic going to the stub started in setUp. Drawer entries are
 * opened by clicking the drawer list and then settling the main looper and AsyncTask pool. Intents
 * the activity fires are read back from its shadow in the order they were started, and
 * ModalActivity is launched by hand with a captured intent to check the screen it would show.
 */
package com.cylevel.pollenallergyalert;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Info, email alerts and ads, from MainActivity, on the replacement. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    @Before
    public void setUp() throws Exception {
        StubNetwork.start();
    }

    /**
     * Clicks the drawer row at the given position, with no row view, and settles so the fragment
     * change and its loads finish before the caller asserts.
     */
    private static MainActivity openDrawerItem(int position) throws Exception {
        MainActivity activity = StubNetwork.startMain();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, position);
        StubNetwork.settle();
        return activity;
    }

    private static void clickInfoItem(MainActivity activity, int position) {
        // The Info rows sit in the list inside frame_master, which shares the id R.id.list with
        // the drawer, so the lookup is scoped to that frame; the row view is built from the
        // adapter and clicked directly.
        ListView list = activity.findViewById(R.id.frame_master).findViewById(R.id.list);
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void infoShowsNameAndVersionAndOpensItsItems() throws Exception {
        MainActivity activity = openDrawerItem(2);
        assertEquals("Pollen Allergy Alert v2.4.1", ((TextView) activity.findViewById(R.id.app_info)).getText().toString());

        // Row 0 must start the level screen with actionId 14; opened in ModalActivity it lists
        // five bands, the last being high with a title, a description and a solid colour bar.
        clickInfoItem(activity, 0);
        Intent levels = shadowOf(activity).getNextStartedActivity();
        assertEquals(14, levels.getIntExtra("actionId", -1));
        ModalActivity levelInfo = StubNetwork.startModal(levels);
        ListView rows = levelInfo.findViewById(R.id.list);
        assertEquals(5, rows.getAdapter().getCount());
        View high = rows.getAdapter().getView(4, null, rows);
        assertEquals("High (9.7 to 12)", ((TextView) high.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) high.findViewById(R.id.description)).getText().length() > 0);
        assertEquals(0xFFE53935, ((ColorDrawable) high.findViewById(R.id.bar).getBackground()).getColor());

        // Row 1 starts the location screen with actionId 16, whose title begins with a space.
        clickInfoItem(activity, 1);
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(16, location.getIntExtra("actionId", -1));
        ModalActivity locationInfo = StubNetwork.startModal(location);
        assertEquals(" Location settings", locationInfo.getSupportActionBar().getTitle().toString());
        // Without location permission the settings button opens the app's details page; once fine
        // location is granted the same button opens location source settings for a result, which
        // is why the second check reads a different shadow getter.
        locationInfo.findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(locationInfo).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationInfo.findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(locationInfo).getNextStartedActivityForResult().intent.getAction());

        // Row 2 opens a web page with ACTION_VIEW.
        clickInfoItem(activity, 2);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.pollen.com/m/", page.getDataString());

        // Row 3 starts an ACTION_SEND email whose subject carries the version.
        clickInfoItem(activity, 3);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains("2.4.1"));
        // With checkActivities on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, so the second feedback click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickInfoItem(activity, 3);
        assertEquals("No app can send this email.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailAlertsOpensTheAlertsPage() throws Exception {
        // Email alerts opens the alerts page straight from the drawer click with ACTION_VIEW, with
        // no screen of its own in between.
        MainActivity activity = openDrawerItem(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.allergy-alerts.example/alert.asp", intent.getDataString());
    }

    @Test
    public void adUnitIdIsFetchedSavedAndGivenToTheOneAdView() throws Exception {
        // This first start sets off the ad unit id fetch.
        StubNetwork.startMain();
        // The ad unit id is fetched on a thread of its own.
        for (int i = 0; i < 100 && AppSettings.getAdUnitId(RuntimeEnvironment.getApplication()).startsWith("/default"); i++) {
            // Polls at most 100 × 50 ms = 5 s for the stored id to lose its default prefix; the
            // assertion after the loop reports a timeout.
            Thread.sleep(50);
        }
        assertEquals("/5813/pollen.android.banner", AppSettings.getAdUnitId(RuntimeEnvironment.getApplication()));

        // A second start must read the saved id and put exactly one PublisherAdView carrying it
        // into frame_ad.
        MainActivity next = StubNetwork.startMain();
        ViewGroup adFrame = next.findViewById(R.id.frame_ad);
        assertEquals(1, adFrame.getChildCount());
        assertEquals("/5813/pollen.android.banner", ((PublisherAdView) adFrame.getChildAt(0)).getAdUnitId());
    }
}
