package com.cylevel.pollenallergyalert;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.service2.ForecastService;
import com.cylevel.pollenallergyalert.service2.LocationService;
import com.cylevel.pollenallergyalert.settings.ServiceRegistry;
import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import webservice.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The run's own setup: starts the web-service replacement in stubs/ and points the JVM's proxy
 * settings at it, and lets the app's background work finish.
 */
public final class StubNetwork {
    private static WebServiceStub stub;

    private StubNetwork() {
    }

    /** Starts the replacement once, points the JVM at it, and drops the app's singletons of an earlier run. */
    public static synchronized WebServiceStub start() throws Exception {
        for (Class<?> type : new Class<?>[]{ForecastService.class, LocationService.class, ServiceRegistry.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // JobIntentService keeps the job scheduler of the first app it saw.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        if (stub == null) {
            SSLContext ssl = WebServiceStub.sslContext(new File("target"));
            stub = new WebServiceStub();
            stub.start(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
        String port = Integer.toString(stub.httpPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(stub.tunnelPort()));
        stub.minimumVersion = "1.8.2";
        return stub;
    }

    /** The device's part: location permission and a last known fix at the given place. */
    public static Location giveFix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** Starts MainActivity as the launcher does and lets its loads finish. */
    public static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Starts ModalActivity with the given intent and lets its loads finish. */
    public static ModalActivity startModal(Intent intent) throws InterruptedException {
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        settle();
        return modal;
    }

    /** The text of the view with the given id in the latest dialog. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog");
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the background tasks have finished and nothing is left to run. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 20 : 50);
        }
    }
}
