/*
 * Loads and saves a user's daily symptom diary against a remote service, keeping each entry in a
 * cache file. fetchDiaryEntry uses the cache unless refresh is set; otherwise it requests the
 * entry for the user and date, parses the XML into a DiaryEntry and caches it. saveDiaryEntry
 * sends the level and symptom bits and rewrites the cache only after an HTTP 200. Cache files
 * older than two hours count as stale.
 */
package com.cylevel.pollenallergyalert.service;

import com.cylevel.pollenallergyalert.model.DiaryEntry;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DiaryService extends CachedResource {
    private static final String GET_ENTRY_URL =
            "http://www.forecast-api.example/AllergyAlertWebSVC/api/1.0/Diary/getEntry" +
                    "?u=%1$s&m=%2$s&d=%3$s";
    private static final String SAVE_ENTRY_URL =
            "http://www.forecast-api.example/AllergyAlertWebSVC/api/1.0/Diary/saveEntry" +
                    "?u=%1$s&m=%2$s&d=%3$s&l=%4$s&ss=%5$s&sympt=%6$s";
    /**
     * Dates enter both URLs as two-digit month and day and four-digit year in US form, then
     * URL-encoding turns the slashes into %2F.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy",
            Locale.US);

    public static DiaryEntry parseDiaryEntry(Date date, Reader reader)
            throws IOException, XmlPullParserException {
        DiaryEntry entry = new DiaryEntry(date);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);

        int eventType = parser.getEventType();
        String tagName = null;
        // Only two levels of nesting are tracked: on an end tag the parent becomes the current tag
        // and the parent is forgotten, which is enough to spot an id directly inside DiarySymptom.
        String parentTagName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                parentTagName = tagName;
                tagName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                tagName = parentTagName;
                parentTagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                if ("SSindex".equals(tagName)) {
                    // The text must be a bare integer, or parseInt throws NumberFormatException
                    // and the parse ends; an entry without SSindex keeps the medium default level.
                    entry.setLevel(Integer.parseInt(parser.getText()));
                } else if ("DiarySymptom".equals(parentTagName) && "id".equals(tagName)) {
                    // Each symptom id is ORed in, so ids 1 and 4 give symptoms 5, and a repeated
                    // id changes nothing.
                    entry.addSymptomBits(Integer.parseInt(parser.getText()));
                }
            }
            eventType = parser.next();
        }
        return entry;
    }

    public DiaryEntry fetchDiaryEntry(Date date,
                                      DiaryUser user,
                                      File cacheFile,
                                      boolean refresh)
            throws UnsupportedVersionException, NotFoundException, ProxyException,
            IOException, XmlPullParserException {
        // With refresh set the cache is not read at all; a cache miss falls through to the
        // network.
        DiaryEntry entry = refresh ? null : (DiaryEntry) readCache(cacheFile);
        if (entry == null) {
            // Without a user nothing can be requested, so a cache miss then returns null.
            if (user != null) {
                InputStream stream =
                        openStream(String.format(GET_ENTRY_URL,
                                Integer.toString(user.getId()),
                                URLEncoder.encode(user.getName(), "UTF-8"),
                                URLEncoder.encode(DATE_FORMAT.format(date), "UTF-8")));
                if (stream != null) {
                    try {
                        Reader reader = new InputStreamReader(stream);
                        entry = parseDiaryEntry(date, reader);
                        if (entry != null) {
                            writeCache(cacheFile, entry);
                        }
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            }
        }
        return entry;
    }

    public void saveDiaryEntry(DiaryEntry entry, DiaryUser user, String zipCode,
                               File cacheFile) throws Exception {
        // The user id, level and symptom ints go in unencoded, and the zip code is sent as the l
        // parameter; level 3 with symptoms 5 gives ss=3&sympt=5.
        String url = String.format(SAVE_ENTRY_URL,
                user.getId(),
                URLEncoder.encode(user.getName(), "UTF-8"),
                URLEncoder.encode(DATE_FORMAT.format(entry.getDate()), "UTF-8"),
                URLEncoder.encode(zipCode, "UTF-8"),
                entry.getLevel(), entry.getSymptoms());
        URL fetchUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) fetchUrl.openConnection();
        con.setRequestMethod("GET");
        try {
            // The cache is rewritten only on success, so a failed save leaves the earlier cached
            // entry; the connection is disconnected however the block exits.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                writeCache(cacheFile, entry);
            } else {
                throw new Exception(con.getResponseMessage());
            }
        } finally {
            con.disconnect();
        }
    }

    @Override
    public boolean isStale(File file) {
        // 7200000 ms is two hours; a file modified three hours ago has an age of 10800000 and is
        // stale, as is a missing file.
        long now = System.currentTimeMillis();
        long age = now - file.lastModified();
        return !file.exists() || age > 7200000; // two hour cache
    }
}
