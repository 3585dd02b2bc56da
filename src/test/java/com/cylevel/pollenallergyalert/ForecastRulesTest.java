/*
 * Checks, under Robolectric, the rules the forecast code depends on: when a cached forecast file
 * goes stale, how a coordinate lookup caches its zip code, how a load over stored cities collects
 * errors, how places compare, which allergy band a score falls in, which parsed cities are kept,
 * and how a zip code that climbs out of the cache folder is refused. setUp starts the web-service
 * stub through StubNetwork.start, which also clears service singletons left by earlier tests, and
 * prepares the app's forecast folder that the tests write into. The network-backed tests rely on
 * what the stub replies.
 */
package com.cylevel.pollenallergyalert;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.cylevel.pollenallergyalert.database.CityRepository;
import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.service.CitySearchService;
import com.cylevel.pollenallergyalert.service.GeoForecastService;
import com.cylevel.pollenallergyalert.service.ZipForecastService;
import com.cylevel.pollenallergyalert.service2.ForecastService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.bind.ForecastBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the forecast jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used to step the staleness
     * threshold back by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Context context;
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // Must run before any service is built, so the proxy settings already point at the stub
        // and ForecastService.getInstance returns a fresh instance rather than one from an earlier
        // test.
        StubNetwork.start();
        context = RuntimeEnvironment.getApplication();
        cacheDir = AppSettings.getForecastDir(context);
        // Tests create files in this folder directly; mkdirs returning false when the folder
        // already exists is ignored.
        cacheDir.mkdirs();
    }

    /**
     * Builds a bare GPS Location with only latitude and longitude set; unlike StubNetwork.giveFix
     * it sets no time and registers nothing with the LocationManager.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void forecastCacheTurnsStaleAtSixInTheServicesTimeZone() throws Exception {
        // Today's date in GMT-5 with the clock set to exactly 6:00:00.000, the daily point at
        // which the test expects the cache to turn stale.
        Calendar six = Calendar.getInstance(TimeZone.getTimeZone("GMT-5"));
        six.set(Calendar.HOUR_OF_DAY, 6);
        six.set(Calendar.MINUTE, 0);
        six.set(Calendar.SECOND, 0);
        six.set(Calendar.MILLISECOND, 0);
        long threshold = six.getTimeInMillis();
        // Before today's 6:00 the last threshold passed was yesterday's.
        long lastSix = System.currentTimeMillis() > threshold ? threshold : threshold - DAY;
        File file = new File(cacheDir, "62701");
        file.createNewFile();
        ZipForecastService service = new ZipForecastService();

        // One minute after the last 6:00 the file is fresh and one minute before it is stale: at
        // 7:00 GMT-5, lastSix is today's 6:00, so 6:01 is fresh and 5:59 stale; at 5:00, lastSix
        // is yesterday's 6:00.
        file.setLastModified(lastSix + 60000);
        assertFalse(service.isStale(file));
        file.setLastModified(lastSix - 60000);
        assertTrue(service.isStale(file));
        // Two days before today's threshold is earlier than lastSix whichever branch chose it, so
        // it is stale at any time of day.
        file.setLastModified(threshold - 2 * DAY);
        assertTrue(service.isStale(file));
    }

    @Test
    public void zipIsCachedByCoordinatesRoundedToThreeDecimals() throws Exception {
        GeoForecastService service = new GeoForecastService();
        // 39.78171, -89.65009 and the later 39.7817, -89.6501 both round to 39.782, -89.650 at
        // three decimals, so the second lookup hits the cached zip; 39.7827 rounds to 39.783 and
        // finds nothing.
        service.fetchForecast(at(39.78171, -89.65009), AppSettings.getAffiliatedId(context),
                AppSettings.getVersion(), cacheDir, false);

        assertEquals("62701", service.readCachedZipCode(at(39.7817, -89.6501), cacheDir));
        assertNull(service.readCachedZipCode(at(39.7827, -89.6501), cacheDir));
    }

    @Test
    public void forecastServiceKeepsTheFirstErrorAndStopsOnTheFirstForecastWhenAsked() {
        // Three cities are stored in this order; only Madison is expected to yield a forecast, and
        // Atlantis, the first failure, must be the reported error even though Nowhere fails after
        // it.
        CityRepository cities = new CityRepository(context);
        cities.saveCity(new Place("Atlantis", "ZZ", "00000"));
        cities.saveCity(new Place("Madison", "WI", "53703"));
        cities.saveCity(new Place("Nowhere", "ZZ", "99999"));
        ForecastService service = ForecastService.getInstance(context);

        // With the last flag false every stored city is tried, so one forecast and one error come
        // back, and the result records that the stored cities were used.
        ForecastService.ForecastResult all = service.loadForecast(context, false, false);
        assertEquals(1, all.forecasts.size());
        assertEquals("No forecast was found for Atlantis, ZZ.", all.error.getMessage());
        assertTrue(all.usedStoredLocations);

        // Once Atlantis is removed Madison comes first; with the last flag true the load stops
        // after its forecast, so Nowhere is never tried and no error is kept.
        cities.deleteCity(new Place("Atlantis", "ZZ", "00000"));
        ForecastService.ForecastResult first = service.loadForecast(context, false, true);
        assertEquals(1, first.forecasts.size());
        assertNull(first.error);
    }

    @Test
    public void placesAreEqualByCityStateAndCountryIgnoringCase() {
        // The zip code plays no part in equality and the case of city and state is ignored;
        // changing only the state, or only the country, breaks it, and a String is never equal to
        // a Place.
        Place austin = new Place("Austin", "TX", "78701");
        assertEquals(austin, new Place("AUSTIN", "tx", "00000"));
        assertNotEquals(austin, new Place("Austin", "MN", "78701"));
        Place abroad = new Place("Austin", "TX", "78701");
        abroad.setCountry("CA");
        assertNotEquals(austin, abroad);
        assertNotEquals(austin, "Austin, TX");
    }

    @Test
    public void allergyLevelBandsIncludeTheirUpperBound() {
        // Each band includes its upper bound: 2.4 is low and 2.41 low-medium, 4.8 is still
        // low-medium, 7.2 medium, 9.6 medium-high and 9.61 high; negative scores fall into low.
        assertEquals(R.string.label_allergy_low, ForecastBinder.getAllergyLabel(-1f));
        assertEquals(R.string.label_allergy_low, ForecastBinder.getAllergyLabel(2.4f));
        assertEquals(R.string.label_allergy_low_medium, ForecastBinder.getAllergyLabel(2.41f));
        assertEquals(R.string.label_allergy_low_medium, ForecastBinder.getAllergyLabel(4.8f));
        assertEquals(R.string.label_allergy_medium, ForecastBinder.getAllergyLabel(7.2f));
        assertEquals(R.string.label_allergy_medium_high, ForecastBinder.getAllergyLabel(9.6f));
        assertEquals(R.string.label_allergy_high, ForecastBinder.getAllergyLabel(9.61f));

        // bindDay must choose the gauge drawable by the same bands, so an overall index of 2.4 on
        // day 0 gives the low gauge, read back from the resource id the drawable was created from.
        View day = LayoutInflater.from(context).inflate(R.layout.view_forecast_item, null);
        Forecast forecast = new Forecast();
        forecast.pollenAt(0).setOverallIndex(2.4f);
        ForecastBinder.bindDay(context, day, forecast, 0);
        ProgressBar gauge = day.findViewById(R.id.allergy_index_gauge);
        assertEquals(R.drawable.bg_allergy_gauge_low, shadowOf(gauge.getProgressDrawable()).getCreatedFromResId());
    }

    @Test
    public void citySearchDropsPlacesWithNeitherCityNorState() throws Exception {
        // Of four entries, the one with empty City and State and the one with neither element are
        // dropped; a State alone keeps 53703, and the input order is kept.
        ArrayList<Place> cities = CitySearchService.parseCities(new StringReader("<ArrayOfLocation>"
                + "<Location><City></City><State></State><ZipCode>00000</ZipCode></Location>"
                + "<Location><City>Austin</City><State>TX</State><ZipCode>78701</ZipCode></Location>"
                + "<Location><ZipCode>11111</ZipCode></Location>"
                + "<Location><State>WI</State><ZipCode>53703</ZipCode></Location>"
                + "</ArrayOfLocation>"));

        assertEquals(2, cities.size());
        assertEquals("78701", cities.get(0).getZipCode());
        assertEquals("53703", cities.get(1).getZipCode());
    }

    @Test
    public void zipCodeThatLeavesTheCacheFolderIsRefused() throws Exception {
        try {
            // The path-like zip must be rejected with an IOException naming it; reaching fail()
            // means no exception was thrown.
            new ZipForecastService().fetchForecastByZip("../../outside", "android", "2.4.1", cacheDir, false);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid zip code: ../../outside", e.getMessage());
        }
    }
}
