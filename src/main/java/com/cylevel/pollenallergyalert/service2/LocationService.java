/*
 * Handles Android location access. Static helpers check and request ACCESS_FINE_LOCATION, open the
 * relevant settings screen and read the most recent cached fix. The singleton instance listens for
 * a single live update: startTracking registers it with the best enabled provider, and the first
 * onLocationChanged unregisters it and broadcasts LOCATION_CHANGED_ACTION. That broadcast carries
 * no location extras, so receivers have to read the fix themselves, for example through
 * getLastKnownLocation. The instance keeps only the application context, so the static reference
 * holds no activity.
 */
package com.cylevel.pollenallergyalert.service2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.cylevel.pollenallergyalert.R;

import java.util.List;

public class LocationService implements LocationListener {
    private static final String TAG = "LocationService";

    public static final String LOCATION_CHANGED_ACTION = "com.cylevel.pollenallergyalert.LOCATION_CHANGED_BROADCAST";
    @SuppressLint("StaticFieldLeak")
    private static LocationService instance;
    private final Context context;
    /**
     * This is null until the first startTracking call gets past the permission check; stopTracking
     * uses it to unregister.
     */
    private LocationManager locationManager;

    private LocationService(Context context) {
        // Keeping the application context, rather than the caller's, lets the static singleton
        // outlive any activity or fragment passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }

        return instance;
    }

    /**
     * This does nothing before tracking has started. Failures from removeUpdates are logged rather
     * than thrown, so callers can always go on to register again.
     */
    private void stopTracking() {
        if (this.locationManager != null) {
            try {
                this.locationManager.removeUpdates(this);
                Log.d(TAG, "Location tracking OFF");
            } catch (Exception e) {
                Log.e(TAG, "Failed to end location tracking", e);
            }
        }
    }

    /**
     * Opens either application settings or location settings, depending on whether the app has permission to see location.
     */
    public static void openLocationSettings(final Fragment fragment){
        final Context context = fragment.getContext();
        // getContext is null when the fragment is not attached, and then nothing is opened.
        if (context == null) {
            return;
        }

        // With permission, the location-source settings open with request code 21, which comes
        // back to the fragment's onActivityResult. Without permission, the app's own details page
        // opens instead, where the permission can be granted; it is started without a result.
        if (hasLocationPermission(context)) {
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            fragment.startActivityForResult(locationIntent, 21);
        } else {
            Intent appSettingIntent = new Intent();
            appSettingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            fragment.startActivity(appSettingIntent);
        }
    }

    public static void requestLocationPermissionWithRationale(final Fragment fragment, final int requestCode) {
        final Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        // When a rationale is due, the permission is requested only after the user taps OK;
        // dismissing the dialog requests nothing.
        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Showing location permission rationale");
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestLocationPermission(fragment, requestCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            requestLocationPermission(fragment, requestCode);
        }
    }

    public static boolean hasLocationPermission(@Nullable Context context) {
        if (context == null) {
            return false;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLastKnownLocation(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        if (!hasLocationPermission(context)) {
            Log.w(TAG, "readLastLocation() called without permission");
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are considered. They are scanned from the last in the list to the
        // first, and the first non-null cached fix wins, so the result is null when no provider
        // has one.
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            location = locationManager.getLastKnownLocation(providers.get(i));
            if (location != null)
                break;
        }

        return location;
    }

    private static void requestLocationPermission(Fragment fragment, int requestCode) {
        Log.i(TAG, "Requesting location permission...");
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    @SuppressLint("MissingPermission")
    public void startTracking(int accuracyCriteria) {
        // Unregistering first keeps repeated calls from leaving more than one registration active.
        this.stopTracking();

        if (!hasLocationPermission(this.context)) {
            Log.w(TAG, "beginLocationTracking called without permission");
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // The value is passed straight to Criteria.setAccuracy, so it should be one of the
        // Criteria accuracy constants.
        criteria.setAccuracy(accuracyCriteria);
        criteria.setAltitudeRequired(false);
        // Only enabled providers are eligible; null means none currently matches.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider == null) {
            Log.e(TAG, "No location provider available");
            return;
        }

        Log.d(TAG, "Best location provider: " + locationProvider);
        // Zero minimum time and distance request updates as often as the provider delivers them,
        // but onLocationChanged stops tracking after the first one.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
        Log.d(TAG, "Location tracking ON");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Tracking is one-shot: listening stops before the broadcast is sent.
        stopTracking();
        Log.i(TAG, "Location changed to " + location + ". Sending broadcast.");
        Intent intent = new Intent(LOCATION_CHANGED_ACTION);
        context.sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, "Location provider " + provider + " changed status: " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "Location provider " + provider + " is enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "Location provider " + provider + " is disabled");
    }
}
