/*
 * Fetches the forecast for a zip code, serving it from a per-zip cache file unless refresh is set.
 * On a miss it requests the zip endpoint, parses the response with the inherited parseForecast and
 * writes the result to that file. cacheFileFor first checks that the zip code names a file inside
 * the cache directory. GeoForecastService also calls this for locations whose zip code it has
 * cached.
 */
package com.cylevel.pollenallergyalert.service;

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

public class ZipForecastService extends ForecastParser {
    private static final String FORECAST_ZIP_URL =
            "http://forecast-api.example/AllergyAlertWebSVC/api/1.0/Forecast/ForecastForZipCode" +
                    "?Zipcode=%1$s&Affiliateid=%2$s&AppID=%3$s&uid=%4$s";

    public Forecast fetchForecastByZip(String zipCode, String affiliateId, String password,
                                       File cacheDirectory, boolean refresh)
            throws UnsupportedVersionException, NotFoundException, ProxyException, IOException,
            XmlPullParserException {
        File cacheFile = cacheFileFor(zipCode, cacheDirectory);

        // With refresh set the cache is skipped, and the new result overwrites the cached one
        // after parsing.
        Forecast forecast = refresh ? null : (Forecast) readCache(cacheFile);
        if (forecast == null) {
            InputStream stream = openStream(String.format(FORECAST_ZIP_URL, zipCode, affiliateId,
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(buildKey(password), "UTF-8")));
            if (stream != null) {
                try {
                    Reader reader = new InputStreamReader(stream);
                    forecast = parseForecast(reader);
                    writeCache(cacheFile, forecast);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
        }
        return forecast;
    }

    private static File cacheFileFor(String zipCode, File cacheDirectory) throws IOException {
        File cacheFile = new File(cacheDirectory, zipCode);
        // A null directory falls back to the current working directory, which is where new
        // File(null, zipCode) resolves too.
        File base = (cacheDirectory != null ? cacheDirectory : new File("")).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator makes the prefix test match whole directory names, so a sibling
        // such as cache2 does not pass for cache.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // A zip code that resolves outside the directory, such as one containing ../, raises
        // IOException before any request is made.
        if (!cacheFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid zip code: " + zipCode);
        }
        return cacheFile;
    }
}
