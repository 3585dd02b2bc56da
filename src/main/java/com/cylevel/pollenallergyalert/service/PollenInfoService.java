/*
 * Loads the description of a pollen genus. fetch first checks a per-genus file cache under a base
 * directory. On a miss it requests the genus from the web service, parses the XML into an Ad with
 * parsePollenInfo, and stores the result. Cache files are named by the lower-cased genus and are
 * used only when their canonical path stays inside the base directory.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.model.Ad;
import com.cylevel.pollenallergyalert.model.DayDetail;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PollenInfoService extends CachedResource {
	private static final String PRE_DOMINANT_URL_FORMAT = "http://alerts.example/AllergyAlertWebSVC/api/1.0/Forecast/PreDominantPollenInfo?PollenName=%1$s";
	private static final String IMAGE_BASE_URL = "http://www.botany-images.example/library_images/plant/";
	private static final Pattern GENUS_IMG_PATTERN = Pattern
			.compile("GenusImg\\d");

	public static Ad parsePollenInfo(Reader reader, String genus)
			throws IOException, XmlPullParserException {
		Ad ad = new Ad(genus);
		// The list starts empty, so an Ad without GenusImg elements still has a non-null list of
		// URIs.
		ad.setUris(new ArrayList<URI>());

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);

		String tag = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = parser.getName();
			}
			if (eventType == XmlPullParser.END_TAG) {
				tag = null;
			}
			// Text is read only while a start tag is open. After an end tag the name is null, so
			// whitespace between elements is skipped.
			if (tag != null) {
				if (eventType == XmlPullParser.TEXT) {
					try {
						if ("Allergenicity".equals(tag)) {
							ad.setAllergenicity(parser.getText());
						} else if ("CommonName".equals(tag)) {
							ad.setCommonName(parser.getText());
						} else if ("Description".equals(tag)) {
							ad.setDescription(parser.getText());
						} else {
							Matcher matcher = GENUS_IMG_PATTERN.matcher(tag);
							if (matcher.matches()) {
								// Each GenusImg element's text is appended to the image base URL.
								// Text that forms an invalid URI throws and is logged, and the
								// other images are still collected.
								URI uri = new URI(IMAGE_BASE_URL
										+ parser.getText());
								ad.getUris().add(uri);
							}
						}
					} catch (Exception e) {
						Log.e(PollenInfoService.class.getName(), e.toString());
					}
				}
			}
		}
		return ad;
	}

	public Ad fetch(DayDetail dayDetail, File base)
			throws UnsupportedVersionException, NotFoundException,
			ProxyException, IOException, XmlPullParserException {
		Ad ad = null;
		String genus = dayDetail.getPollenInfo().getGenus();
		File pollenLibraryFile = new File(base, genus.toLowerCase(Locale.US));
		// A genus such as "../x" resolves outside base. The cache is then neither read nor
		// written, but the genus is still fetched from the network.
		boolean cacheable = isWithin(base, pollenLibraryFile);
		Object object = cacheable ? readCache(pollenLibraryFile) : null;
		if (object == null) {
			String url = String.format(PRE_DOMINANT_URL_FORMAT, URLEncoder.encode(genus, ENCODING));
			InputStream is = openStream(url);
			if (is != null) {
				try {
					ad = parsePollenInfo(new InputStreamReader(is), genus);
					if (ad != null && cacheable) {
						writeCache(pollenLibraryFile, ad);
					}
				} finally {
					is.close();
				}
			}
		} else {
			// The cached Ad is returned as stored, without contacting the service. This class
			// keeps the default isStale, so the file is reused for as long as it exists and
			// deserializes.
			ad = (Ad) object;
		}
		return ad;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		// A null base means the current directory. A separator is appended so that base
		// /data/cache does not count /data/cachex/oak as inside it.
		String basePath = (base != null ? base : new File(".")).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
