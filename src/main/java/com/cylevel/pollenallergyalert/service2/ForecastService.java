/*
 * A process-wide singleton that gathers forecasts for the device's last known location and for
 * every city in CityRepository, and returns them with at most one error in a ForecastResult. The
 * first getInstance call reads the settings, cache directory and localized message templates once,
 * so later calls keep the first context's values. loadForecast asks the geographic source first,
 * then the zip-code source for each stored place. It turns not-found and proxy failures into
 * user-facing messages and reports each caught error to Analytics.
 */
package com.cylevel.pollenallergyalert.service2;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.database.CityRepository;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.service.GeoForecastService;
import com.cylevel.pollenallergyalert.service.ZipForecastService;

import java.io.File;
import java.util.ArrayList;

public class ForecastService {
    private static final String TAG = "ForecastService";

    /**
     * forecasts holds successful results in fetch order. error keeps the first failure recorded,
     * because the stored-city step never replaces an error that is already set.
     * usedStoredLocations is set once any stored city has been tried.
     */
    public class ForecastResult {
        public ArrayList<Forecast> forecasts;
        public Exception error;
        public boolean usedStoredLocations = false;
    }

    private final CityRepository cityRepository;
    private final Analytics logger;
    private final String affiliateId;
    private final File cacheDir;
    private final String apiKey;

    private static ForecastService instance;

    private final String forecastNotFoundMessage;
    private final String locationNotFoundMessage;
    private final String unknownProxyErrorMessage;

    private ForecastService(Context context) {
        this.logger = Analytics.getInstance(context);
        this.cityRepository = new CityRepository(context);
        this.affiliateId = AppSettings.getAffiliatedId(context);
        this.cacheDir = AppSettings.getForecastDir(context);
        // The value from AppSettings.getVersion is passed to both fetchers as their apiKey
        // argument.
        this.apiKey = AppSettings.getVersion();

        // These templates are formatted later with String.format, so each is expected to take one
        // %s argument, such as coordinates or a place.
        this.forecastNotFoundMessage = context.getString(R.string.msg_forecast_not_found);
        this.locationNotFoundMessage = context.getString(R.string.msg_location_not_found);
        this.unknownProxyErrorMessage = context.getString(R.string.msg_unknown_proxy_error);
    }

    /**
     * The instance is created lazily under the class lock. The context argument is used only on
     * the first call and ignored afterwards.
     */
    public static synchronized ForecastService getInstance(Context context) {
        if (instance == null) {
            instance = new ForecastService(context);
        }

        return instance;
    }

    /**
     * Tries the current location first, then every stored city. With firstForecastOnly the call
     * returns as soon as one forecast is collected. Without it, every source is tried and later
     * errors never overwrite an earlier one.
     */
    public ForecastResult loadForecast(@Nullable Context context, boolean receiveFreshDataInsteadOfCache, boolean firstForecastOnly) {
        ForecastResult result = new ForecastResult();
        result.forecasts = new ArrayList<>();

        Log.d(this.getClass().getName(), "Loading forecast for current location...");
        try {
            // This returns null when there is no context, no location permission or no cached fix.
            // In that case the location step is skipped without recording an error.
            Location location = LocationService.getLastKnownLocation(context);
            if (location != null) {
                Forecast forecast = new GeoForecastService().fetchForecast(location, this.affiliateId,
                        this.apiKey, this.cacheDir, receiveFreshDataInsteadOfCache);
                if (forecast != null) {
                    result.forecasts.add(forecast);
                } else {
                    // For a fix at 52.52, 13.405 the template receives "52.52,13.405".
                    String coordinates = Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
                    String notFoundMessage = String.format(this.forecastNotFoundMessage, coordinates);
                    result.error = new Exception(notFoundMessage);
                    logger.logError(TAG, result.error);
                }
            }
        } catch (NotFoundException e) {
            // The not-found detail is replaced by the generic location message; the original text
            // goes only to the verbose log.
            result.error = new Exception(this.locationNotFoundMessage);
            logger.logError(TAG, result.error);
            Log.v(TAG, "Not found: " + e.getMessage());
        } catch (ProxyException e) {
            result.error = new Exception(this.unknownProxyErrorMessage);
            logger.logError(TAG, result.error);
        } catch (Exception e) {
            result.error = e;
            logger.logError(TAG, e);
        }

        // With firstForecastOnly, a forecast for the current location means stored cities are
        // never queried.
        if (firstForecastOnly && result.forecasts.size() > 0) {
            return result;
        }

        Log.d(this.getClass().getName(), "Loading forecast for stored locations...");
        try {
            for (Place place : cityRepository.getAllCities()) {
                // This flag is set inside the loop, so it stays false when the repository returns
                // no cities.
                result.usedStoredLocations = true;
                try {
                    Forecast forecast = new ZipForecastService().fetchForecastByZip(place.getZipCode(),
                            this.affiliateId, this.apiKey, this.cacheDir, receiveFreshDataInsteadOfCache);
                    if (forecast == null) {
                        // Throwing here sends a null result through the same not-found handling as
                        // a thrown NotFoundException.
                        throw new NotFoundException(place.getZipCode());
                    }
                    result.forecasts.add(forecast);
                    if (firstForecastOnly) {
                        return result;
                    }
                } catch (NotFoundException e) {
                    // The message is formatted with the Place object itself, through its string
                    // form, not with its zip code.
                    String message = String.format(forecastNotFoundMessage, place);
                    e.setMessage(message);
                    if (result.error == null) {
                        result.error = e;
                    }
                    logger.logError(TAG, e);
                    Log.v(TAG, "Not found: " + e.getMessage());
                } catch (Exception e) {
                    if (result.error == null) {
                        // A ProxyException is recorded as the generic proxy message. Any other
                        // exception is kept as it is, unless an earlier error already exists.
                        result.error = e instanceof ProxyException ? new Exception(this.unknownProxyErrorMessage) : e;
                    }
                    logger.logError(TAG, e);
                }
            }

            Log.d(this.getClass().getName(), "Forecasts loaded.");
        } catch (Exception e) {
            if (result.error == null) {
                result.error = e;
            }
            logger.logError(TAG, e);
        }

        return result;
    }
}
