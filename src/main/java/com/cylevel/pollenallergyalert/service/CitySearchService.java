/*
 * Searches cities by free text. searchCities URL-encodes the query into the search URL, opens it
 * through the inherited openStream and passes a reader to parseCities, which turns each Location
 * element into a Place. A Place is added as soon as its element opens, then filled from City,
 * State and ZipCode text. A final pass drops entries without a usable name.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CitySearchService extends CachedResource {
    private static final String CITY_SEARCH_URL =
            "http://forecast-api.example/AllergyAlertWebSVC/api/1.0/CitySearch/Get?SearchText=%1$s";

    public static ArrayList<Place> parseCities(Reader reader) throws IOException,XmlPullParserException {
        ArrayList<Place> cities = new ArrayList<Place>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);

        int eventType = parser.getEventType();
        String tagName = null;
        Place place = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                // The Place joins the list before its children are read, so later text fills the
                // object already in the list.
                if ("Location".equals(tagName)) {
                    place = new Place();
                    cities.add(place);
                }
            }
            // Clearing the tag name on each end tag stops whitespace between elements from
            // overwriting fields; text before the first Location is ignored because place is still
            // null.
            if (eventType == XmlPullParser.END_TAG) {
                tagName = null;
            } else if (eventType == XmlPullParser.TEXT && place != null) {
                try {
                    if ("City".equals(tagName)) {
                        place.setCity(parser.getText());
                    } else if ("State".equals(tagName)) {
                        place.setState(parser.getText());
                    } else if ("ZipCode".equals(tagName)) {
                        place.setZipCode(parser.getText());
                    }
                } catch (Exception ex) {
                    Log.e(CitySearchService.class.getName(), ex.toString());
                }
            }
            eventType = parser.next();
        }

        // Remove bad responses.
        try {
            // Walks backwards so removing index i does not shift entries not yet visited. A place
            // goes when its city is null, or when city is empty and state is null or empty. A
            // Location with neither City nor State keeps Place's empty defaults and is dropped,
            // while one with only a State stays.
            for (int i = cities.size() - 1; i >= 0; i--) {
                Place pl = cities.get(i);
                if (pl == null || pl.getCity() == null) {
                    cities.remove(i);
                } else if ("".equals(pl.getCity())
                        && (pl.getState() == null || "".equals(pl.getState()))) {
                    cities.remove(i);
                }
            }
        } catch (Exception ex) {
            Log.e(CitySearchService.class.getName(), ex.toString());
        }

        return cities;
    }

    public static ArrayList<Place> searchCities(String query) throws UnsupportedVersionException,
            NotFoundException, ProxyException, IOException, XmlPullParserException {
        ArrayList<Place> cities = null;
        // The query is UTF-8 URL-encoded, so San Jose becomes San+Jose in the request.
        InputStream stream =
                openStream(String.format(CITY_SEARCH_URL, URLEncoder.encode(query, "UTF-8")));
        if (stream != null) {
            try {
                Reader reader = new InputStreamReader(stream);
                cities = parseCities(reader);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        // Null, not an empty list, when no stream was opened; an empty list means the response had
        // no usable places.
        return cities;
    }
}
