/*
 * Fetches a forecast for a device location by caching the zip code that location resolves to. On a
 * miss, the forecast comes from the latitude/longitude endpoint, and the zip code in its place is
 * saved in a file named after the rounded coordinates. On a hit, the call goes through
 * ZipForecastService, which keeps its own forecast cache per zip code. Both cache helpers log and
 * swallow errors, so a cache failure turns into a miss rather than an exception.
 */
package com.cylevel.pollenallergyalert.service;

import android.location.Location;
import android.util.Log;

import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

public class GeoForecastService extends ForecastParser {
    private static final String FORECAST_LATLON_URL =
            "http://forecast-api.example/AllergyAlertWebSVC/api/1.0/Forecast/GetForecastForLatLon" +
                    "?lat=%1$s&lon=%2$s&Affiliateid=%3$s&AppID=%4$s&uid=%5$s";

    public Forecast fetchForecast(Location location, String affiliateId, String password,
                                  File cacheDirectory, boolean refresh)
            throws UnsupportedVersionException, NotFoundException, ProxyException, IOException,
            XmlPullParserException {
        String cachedZipCode = readCachedZipCode(location, cacheDirectory);
        Log.i(GeoForecastService.class.getName(),
                String.format(cachedZipCode == null ?
                        "Cache miss: %1$s,%2$s :-(" : "Cache hit: %1$s,%2$s :-)",
                        location.getLatitude(), location.getLongitude()));
        Forecast forecast = null;
        // On a miss the refresh flag plays no part, and the forecast itself is not cached here;
        // only its zip code is.
        if (cachedZipCode == null) {
            // Coordinates go in with default double formatting; the password is sent URL-encoded
            // as AppID, and the key built from it as uid.
            InputStream stream = openStream(String.format(FORECAST_LATLON_URL,
                    location.getLatitude(), location.getLongitude(), affiliateId,
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(buildKey(password), "UTF-8")));
            if (stream != null) {
                try {
                    Reader reader = new InputStreamReader(stream);
                    forecast = parseForecast(reader);
                    // The zip code is saved only when the forecast, its place and the zip are all
                    // non-null, so a response without one is requested again next time.
                    if (forecast != null &&
                            forecast.getPlace() != null && forecast.getPlace().getZipCode() != null) {
                        saveZipCodeCache(
                                location,
                                forecast.getPlace().getZipCode(),
                                cacheDirectory);
                    }
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
        } else {
            // A new ZipForecastService handles the hit and receives refresh for its own cache.
            forecast = new ZipForecastService().fetchForecastByZip(
                    cachedZipCode, affiliateId, password, cacheDirectory, refresh);
        }
        return forecast;
    }

    public String readCachedZipCode(Location location, File cacheDirectory) {
        String zipCode = null;
        try {
            zipCode = (String) readCache(cacheFileFor(location, cacheDirectory));
        } catch (Exception ex) {
            Log.e(GeoForecastService.class.getName(), ex.toString());
        }
        // A read or cast failure leaves null, which fetchForecast treats as a miss.
        return zipCode;
    }

    private void saveZipCodeCache(Location location, String zipCode, File cacheDirectory) {
        try {
            writeCache(cacheFileFor(location, cacheDirectory), zipCode);
        } catch (Exception ex) {
            Log.e(GeoForecastService.class.getName(), ex.toString());
        }
    }

    // Coordinates are rounded to three decimals so nearby locations share a cache entry
    private static File cacheFileFor(Location location, File cacheDirectory) {
        // For example, 40.71278,-74.00597 scales to 40712.78 and -74005.97, rounds to 40713 and
        // -74006, and names the file 40.713,-74.006.
        String locationKey =
                String.format("%1$s,%2$s",
                        Math.round(location.getLatitude() * 1000) / 1000.0,
                        Math.round(location.getLongitude() * 1000) / 1000.0);
        return new File(cacheDirectory, locationKey);
    }
}
