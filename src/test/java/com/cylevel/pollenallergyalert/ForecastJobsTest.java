/*
 * Runs the forecast screens in MainActivity and ModalActivity against the service StubNetwork
 * starts before each test. It covers the current-location page, saved-city pages and their disk
 * cache, refresh, adding and removing cities, sharing, location tracking and permission, and the
 * pollen detail screen. It also covers how failures are worded to the user. A fix is given with
 * StubNetwork.giveFix before MainActivity starts, and leaving it out or denying permission takes
 * the no-location paths. Many tests note the request count before an action, so only that action's
 * requests are searched.
 */
package com.cylevel.pollenallergyalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.database.CityRepository;
import com.cylevel.pollenallergyalert.model.DayDetail;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.service.GeoForecastService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forecast jobs, each from MainActivity or ModalActivity, on the replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForecastJobsTest {
    /**
     * Its requests list is searched for the calls the app made.
     */
    private WebServiceStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stub = StubNetwork.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    /** The text of the view with the given id on the pager's current page. */
    private static String pageText(Activity activity, int id) {
        // The pager also holds neighbouring pages as children, so the child whose adapter position
        // equals the current item is the one read.
        ViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (pager.getAdapter().getItemPosition(page) == pager.getCurrentItem()) {
                return ((TextView) page.findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError("no current page");
    }

    /** Types the query into the add-city screen and searches. */
    private static void search(Activity modal, String query) throws InterruptedException {
        ((TextView) modal.findViewById(R.id.query)).setText(query);
        modal.findViewById(R.id.search_button).performClick();
        StubNetwork.settle();
    }

    /** Taps the first row's remove icon in the city editor and confirms. */
    private static void removeFirstAndConfirm(ListView list) throws InterruptedException {
        // getView with no view to reuse builds a fresh row. Its remove icon opens a confirmation
        // dialog, and only that dialog's positive button removes the city.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubNetwork.settle();
    }

    private static String title(MainActivity activity) {
        // Titles start with a space, so every expected title includes it.
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void currentLocationShowsItsPlaceTodayAndFollowingDays() throws Exception {
        // giveFix returns the Location it set, which is used again below to read the cached zip
        // code.
        Location fix = StubNetwork.giveFix(30.2712, -97.7431);
        MainActivity activity = StubNetwork.startMain();

        assertEquals(" Austin, TX", title(activity));
        assertEquals("11.4", pageText(activity, R.id.allergy_index_label));
        assertEquals("High", pageText(activity, R.id.allergy_level_label));
        assertEquals("Humidity 35%", pageText(activity, R.id.humidity_label));
        ListView days = activity.findViewById(R.id.forecast_list);
        // Four rows for the following days; the last, at position 3, shows the index 1.2.
        assertEquals(4, days.getAdapter().getCount());
        View lastDay = days.getAdapter().getView(3, null, days);
        assertEquals("1.2", ((TextView) lastDay.findViewById(R.id.allergy_index_label)).getText().toString());
        // The zip code found for this fix is cached in the forecast dir and can be read back with
        // the same fix.
        assertEquals("78701", new GeoForecastService().readCachedZipCode(fix, AppSettings.getForecastDir(context)));
    }

    @Test
    public void savedCityAddsAPageServedFromCacheOnTheNextLoad() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        // A saved city adds a second page after the current location. Its forecast is written to a
        // file named by its zip code in the forecast dir.
        new CityRepository(context).saveCity(new Place("Madison", "WI", "53703"));
        MainActivity activity = StubNetwork.startMain();

        assertEquals(2, pager(activity).getAdapter().getCount());
        pager(activity).setCurrentItem(1);
        assertEquals(" Madison, WI", title(activity));
        assertTrue(new File(AppSettings.getForecastDir(context), "53703").isFile());

        // A second start sends no /Forecast/ request, so both pages are served from the cached
        // files.
        int requests = stub.requests.size();
        StubNetwork.startMain();
        assertFalse(stub.requests.subList(requests, stub.requests.size()).stream()
                .anyMatch(r -> r.contains("/Forecast/")));
    }

    @Test
    public void refreshFetchesPastTheCache() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();
        int requests = stub.requests.size();

        // Refresh sends ForecastForZipCode for the current zip code even though the start has just
        // filled the cache.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        StubNetwork.settle();

        assertTrue(stub.requests.subList(requests, stub.requests.size()).stream()
                .anyMatch(r -> r.contains("ForecastForZipCode?Zipcode=62701")));
        assertEquals(" Springfield, IL", title(activity));
    }

    @Test
    public void addCitySearchesSavesAndShowsItsPage() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();

        // Action 11 is the add-city screen; searching "aus" there gives one row.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, request.intent.getIntExtra("actionId", -1));
        ModalActivity modal = StubNetwork.startModal(request.intent);
        search(modal, "aus");
        ListView results = modal.findViewById(R.id.list);
        assertEquals(1, results.getAdapter().getCount());
        // A later search with no result leaves the list no stale row count.
        search(modal, "zzz");
        assertEquals(0, results.getCount());
        search(modal, "aus");
        // Picking the row saves the city and finishes the modal with RESULT_OK. Once its result
        // intent is passed back, MainActivity selects the new page at position 1.
        results.performItemClick(null, 0, 0);
        StubNetwork.settle();

        assertTrue(modal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
        assertEquals(Arrays.asList(new Place("Austin", "TX", "78701")), new CityRepository(context).getAllCities());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(modal).getResultIntent());
        StubNetwork.settle();
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(" Austin, TX", title(activity));
    }

    @Test
    public void manageCitiesRemovesAfterConfirmation() throws Exception {
        CityRepository cities = new CityRepository(context);
        cities.saveCity(new Place("Austin", "TX", "78701"));
        cities.saveCity(new Place("Madison", "WI", "53703"));
        // Action 12 opens the city editor, which lists the saved cities.
        ModalActivity modal = StubNetwork.startModal(new Intent(context, ModalActivity.class).putExtra("actionId", 12));
        ListView list = modal.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        removeFirstAndConfirm(list);

        assertEquals(Arrays.asList(new Place("Madison", "WI", "53703")), cities.getAllCities());
        assertEquals(1, list.getAdapter().getCount());
        // The modal already reports RESULT_OK after the first removal, while it is still open.
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());

        removeFirstAndConfirm(list);
        assertTrue(cities.getAllCities().isEmpty());
        // After the last removal both the repository and the list are empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void shareSendsPlaceAndLinkOrSaysThereIsNoLocation() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share action starts an intent whose EXTRA_INTENT carries the ACTION_SEND. Its
        // subject names the place, and its text ends in the zip parameter.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Pollen forecast for Springfield, IL", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("zip=62701"));

        // With permission denied and a fresh service there is no current location, so sharing
        // shows a dialog instead of sending.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StubNetwork.start();
        MainActivity empty = StubNetwork.startMain();
        shadowOf(empty).clickMenuItem(R.id.action_share);
        assertEquals("There is no current location to share.", StubNetwork.dialogText(android.R.id.message));
    }

    @Test
    public void locationMenuTracksAndANewFixReloadsTheForecast() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();
        assertEquals(" Springfield, IL", title(activity));

        // The location menu item starts tracking. A new GPS fix simulated on the LocationManager
        // then reloads the forecast and changes the title.
        shadowOf(activity).clickMenuItem(R.id.action_location);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(43.0731);
        moved.setLongitude(-89.4012);
        moved.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(moved);
        StubNetwork.settle();

        assertEquals(" Madison, WI", title(activity));
    }

    @Test
    public void withoutPermissionTheAppAsksWithItsRationale() throws Exception {
        // Without granted permission, the start requests ACCESS_FINE_LOCATION. When a rationale
        // should be shown, a dialog explains first, and its positive button then makes the
        // request.
        MainActivity plain = StubNetwork.startMain();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(plain).getLastRequestedPermission().requestedPermissions[0]);

        StubNetwork.start();
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity asked = StubNetwork.startMain();
        assertEquals("The forecast for where you are needs your location.", StubNetwork.dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubNetwork.settle();
        assertNotNull(shadowOf(asked).getLastRequestedPermission());
    }

    @Test
    public void noFixAndNoForecastShowsNoLocationViewWithSettings() throws Exception {
        // Permission is granted but there is no fix and nothing cached, so the no-location view
        // shows. Its settings button starts the system location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = StubNetwork.startMain();

        View noLocation = activity.findViewById(R.id.no_location);
        assertEquals(View.VISIBLE, noLocation.getVisibility());
        activity.findViewById(R.id.action_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void selectedPagePollenTypeSetsTheBackground() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        new CityRepository(context).saveCity(new Place("Madison", "WI", "53703"));
        MainActivity activity = StubNetwork.startMain();
        View frame = activity.findViewById(R.id.frame_master);
        // The background follows the pollen type of the selected page: tree pollen on the first
        // page, and ragweed after switching to the saved city.
        assertEquals(R.drawable.bg_pollen_tree, shadowOf(frame.getBackground()).getCreatedFromResId());

        pager(activity).setCurrentItem(1);
        assertEquals(R.drawable.bg_pollen_ragweed, shadowOf(frame.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pollenLinkOpensDetailsWithImagesCachedOnDisk() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = StubNetwork.startMain();
        // pollen_label holds one clickable view per pollen. The first view opens action 13 with
        // its DayDetail passed as a serializable extra.
        ViewGroup links = activity.findViewById(R.id.pollen_label);
        assertEquals("Oak", ((TextView) links.getChildAt(0)).getText().toString());
        links.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(13, intent.getIntExtra("actionId", -1));
        assertEquals("Quercus", ((DayDetail) intent.getSerializableExtra("pollen")).getPollenInfo().getGenus());

        ModalActivity modal = StubNetwork.startModal(intent);
        StubNetwork.settle();
        assertEquals(" Oak", modal.getSupportActionBar().getTitle().toString());
        assertEquals("Severe", ((TextView) modal.findViewById(R.id.allergenicity)).getText().toString());
        assertTrue(((TextView) modal.findViewById(R.id.description)).getText().toString().contains("Oaks flower"));
        // The detail pager shows two images, and each is written to the image dir under a name
        // built from the genus and the image kind.
        assertEquals(2, pager(modal).getAdapter().getCount());
        File images = AppSettings.getImageDir(context);
        assertTrue(new File(images, "quercus-pollen").isFile());
        assertTrue(new File(images, "quercus-tree").isFile());
    }

    @Test
    public void errorsReachTheUserAsTheCodeWordsThem() throws Exception {
        // A city with a zip code the service has no forecast for produces a toast that names the
        // city.
        new CityRepository(context).saveCity(new Place("Nowhere", "ZZ", "99999"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StubNetwork.startMain();
        assertEquals("No forecast was found for Nowhere, ZZ.", ShadowToast.getTextOfLatestToast());
        new CityRepository(context).deleteCity(new Place("Nowhere", "ZZ", "99999"));

        // A saved city whose forecast request gets a 503 from the service.
        new CityRepository(context).saveCity(new Place("Springfield", "IL", "62701"));
        // A local server on a free port answers every request with 503 and no body. Setting
        // http.proxyPort to its port makes the forecast request reach it.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyPort", Integer.toString(failing.getAddress().getPort()));
        try {
            StubNetwork.startMain();
            assertEquals("The forecast service failed. Please try again later.", ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) shuts the server down at once, including when an assertion fails.
            failing.stop(0);
        }
        new CityRepository(context).deleteCity(new Place("Springfield", "IL", "62701"));

        // A minimum version above the app's own makes the start show the unsupported-version
        // dialog.
        StubNetwork.start().minimumVersion = "9.0";
        StubNetwork.giveFix(39.7817, -89.6501);
        StubNetwork.startMain();
        assertTrue(StubNetwork.dialogText(android.R.id.message).startsWith("This version is no longer supported."));

        StubNetwork.start();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start shows a toast. ShadowToast.reset clears earlier toasts,
        // so the latest one comes from this start.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        StubNetwork.startMain();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
    }
}
