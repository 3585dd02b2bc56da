/*
 * Downloads an XML ad response and pulls out the text of its AdUnitID element. fetchAdUnitId opens
 * the stream through the inherited openStream, hands a reader to the static parser and closes the
 * stream afterwards. The parser is a pull loop that remembers only the current tag name.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdService extends CachedResource {
    private static final String ADS_URL = "http://forecast-api.example/AllergyAlertWebSvc/api/1.0/Ads/Get?Affiliateid=YOUR_AFFILIATE_ID";

    public static String parseAdUnitId(Reader reader) throws IOException, XmlPullParserException {
        String id = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);

        int eventType = parser.getEventType();
        String tagName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            }
            // Any end tag clears the tag name, so whitespace text after the AdUnitID close is not
            // taken as the id; if several AdUnitID elements occur, the last one wins.
            if (eventType == XmlPullParser.END_TAG) {
                tagName = null;
            } else {
                // A failure reading one text node is logged and parsing continues, leaving id as
                // it was.
                try {
                    if (eventType == XmlPullParser.TEXT && "AdUnitID".equals(tagName)) {
                        id = parser.getText();
                    }
                } catch (Exception ex) {
                    Log.e(AdService.class.getName(), ex.toString());
                }
            }
            eventType = parser.next();
        }
        // Null when no AdUnitID text was found.
        return id;
    }

    public String fetchAdUnitId() throws UnsupportedVersionException,NotFoundException,
            ProxyException, IOException, XmlPullParserException {
        String unitId = null;
        InputStream stream = openStream(ADS_URL);
        // A null stream yields a null id rather than an error; the reader decodes with the
        // platform default charset.
        if (stream != null) {
            try {
                Reader reader = new InputStreamReader(stream);
                unitId = parseAdUnitId(reader);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return unitId;
    }
}
