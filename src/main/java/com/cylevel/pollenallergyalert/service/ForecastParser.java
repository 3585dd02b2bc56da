/*
 * Turns forecast XML into a Forecast, and also supplies a date-based key built from a URL and a
 * daily cache expiry. parseForecast walks the document with a two-level tag tracker and routes
 * each text value by its parent element. ForecastInfo fills the place and date, allergyForecast
 * fills per-day pollen indexes and per-pollen details, and weatherForecast fills per-day weather.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.model.Ad;
import com.cylevel.pollenallergyalert.model.Forecast;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ForecastParser extends CachedResource {
	/**
	 * 86,400,000 ms. The product fits in an int, so nothing overflows before it widens to long.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Each pattern captures a single digit and is applied with matches(), so the whole tag must
	 * fit. Day1Hi does not match DAY_PATTERN, and Day10 matches none of the patterns.
	 */
	private static final Pattern DAY_PATTERN = Pattern.compile("Day(\\d)");
	private static final Pattern DAY_COND_PATTERN = Pattern
			.compile("Day(\\d)Cond");
	private static final Pattern DAY_HI_PATTERN = Pattern
			.compile("Day(\\d)Hi");
	private static final Pattern DAY_LO_PATTERN = Pattern
			.compile("Day(\\d)Lo");
	private static final Pattern DAY_POP_PATTERN = Pattern
			.compile("Day(\\d)POP");
	private static final Pattern DAY_RH_PATTERN = Pattern
			.compile("Day(\\d)RH");
	private static final Pattern DAY_WIND_PATTERN = Pattern
			.compile("Day(\\d)Wind");
	private static final Pattern POLLEN_FAMILY_PATTERN = Pattern
			.compile("Pollen(\\d)Family");
	private static final Pattern POLLEN_GENUS_PATTERN = Pattern
			.compile("Pollen(\\d)Genus");
	private static final Pattern POLLEN_NAME_PATTERN = Pattern
			.compile("Pollen(\\d)Name");
	private static final Pattern POLLEN_TYPE_PATTERN = Pattern
			.compile("Pollen(\\d)Type");

	public static Forecast parseForecast(Reader reader) throws IOException,
			XmlPullParserException {
		Forecast forecast = new Forecast();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);

		// tag is the current element and parent is the one enclosing it. With
		// <ForecastInfo><City>, City's text sees parent ForecastInfo. Its end tag restores tag to
		// ForecastInfo and clears parent, and the next sibling's start tag sets parent back to
		// ForecastInfo.
		String parent = null, tag = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				parent = tag;
				tag = parser.getName();
			}
			if (eventType == XmlPullParser.END_TAG) {
				tag = parent;
				parent = null;
			}
			if (eventType == XmlPullParser.TEXT) {
				try {
					if ("ForecastInfo".equals(parent)) {
						if ("City".equals(tag)) {
							forecast.getPlace().setCity(parser.getText());
						} else if ("State".equals(tag)) {
							forecast.getPlace().setState(parser.getText());
						} else if ("ForecastDate".equals(tag)) {
							// The text is parsed as month/day/year with English rules. A value
							// that does not parse is logged by the catch below, and the date stays
							// unset.
							forecast.setDate(new SimpleDateFormat("M/d/yyyy",
									Locale.ENGLISH).parse(parser.getText()));
						} else if ("Zip".equals(tag)) {
							forecast.getPlace().setZipCode(parser.getText());
						}
					} else if ("allergyForecast".equals(parent)) {
						Matcher matcher = DAY_PATTERN.matcher(tag);
						if (matcher.matches()) {
							int day = Integer.parseInt(matcher.group(1));
							float level = Float.parseFloat(parser.getText());
							forecast.pollenAt(day).setOverallIndex(level);
						} else {
							matcher = POLLEN_FAMILY_PATTERN.matcher(tag);
							if (matcher.matches()) {
								// Pollen numbers in tags are one-based, so Pollen1Family fills
								// detailAt(0). Day numbers, by contrast, go to pollenAt unchanged,
								// so Day1 goes to pollenAt(1).
								int i = Integer.parseInt(matcher.group(1)) - 1;
								forecast.detailAt(i).setFamily(parser.getText());
							} else {
								matcher = POLLEN_GENUS_PATTERN.matcher(tag);
								if (matcher.matches()) {
									int i = Integer.parseInt(matcher.group(1)) - 1;
									// The genus text is wrapped in an Ad. PollenInfoService.fetch
									// later reads the genus from a detail's pollen info to load
									// the rest.
									forecast.detailAt(i).setPollenInfo(new Ad(parser.getText()));
								} else {
									matcher = POLLEN_NAME_PATTERN.matcher(tag);
									if (matcher.matches()) {
										int i = Integer.parseInt(matcher.group(1)) - 1;
										forecast.detailAt(i).setName(parser.getText());
									} else {
										matcher = POLLEN_TYPE_PATTERN.matcher(tag);
										if (matcher.matches()) {
											int i = Integer.parseInt(matcher.group(1)) - 1;
											forecast.detailAt(i).setPollenType(parser.getText());
										}
									}
								}
							}
						}
					} else if ("weatherForecast".equals(parent)) {
						// The condition check stands apart from the chain below. A Cond tag then
						// fails every later pattern, so no tag sets two fields.
						Matcher matcher = DAY_COND_PATTERN.matcher(tag);
						if (matcher.matches()) {
							int day = Integer.parseInt(matcher.group(1));
							forecast.pollenAt(day).setWeatherCondition(parser.getText());
						}
						matcher = DAY_HI_PATTERN.matcher(tag);
						if (matcher.matches()) {
							int day = Integer.parseInt(matcher.group(1));
							int temp = Integer.parseInt(parser.getText());
							forecast.pollenAt(day).setHighTemperature(temp);
						} else {
							matcher = DAY_LO_PATTERN.matcher(tag);
							if (matcher.matches()) {
								int day = Integer.parseInt(matcher.group(1));
								int temp = Integer.parseInt(parser.getText());
								forecast.pollenAt(day).setLowTemperature(temp);
							} else {
								matcher = DAY_POP_PATTERN.matcher(tag);
								if (matcher.matches()) {
									int day = Integer
											.parseInt(matcher.group(1));
									int pop = Integer.parseInt(parser.getText());
									forecast.pollenAt(day).setPrecipitationChance(pop);
								} else {
									matcher = DAY_RH_PATTERN.matcher(tag);
									if (matcher.matches()) {
										int day = Integer.parseInt(matcher.group(1));
										int humidity = Integer.parseInt(parser.getText());
										forecast.pollenAt(day).setHumidity(humidity);
									} else {
										matcher = DAY_WIND_PATTERN.matcher(tag);
										if (matcher.matches()) {
											int day = Integer.parseInt(matcher.group(1));
											int wind = Integer.parseInt(parser.getText());
											forecast.pollenAt(day).setWindSpeed(wind);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A bad value, such as non-numeric temperature text, is logged and skipped so
					// the rest of the document still parses.
					Log.e(Forecast.class.getName(), e.toString());
				}
			}
		}
		return forecast;
	}

	// Hex-encodes each character shifted by a key derived from the current date.
	static String buildKey(String url) {
		String sum = "";

		Calendar calendar = getGmtCalendar();
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);

		String[] salt = { "SALT_01", "SALT_02", "SALT_03", "SALT_04",
				"SALT_05", "SALT_06", "SALT_07", "SALT_08", "SALT_09",
				"SALT_10", "SALT_11", "SALT_12", "SALT_13", "SALT_14",
				"SALT_15", "SALT_16", "SALT_17", "SALT_18", "SALT_19",
				"SALT_20", "SALT_21", "SALT_22", "SALT_23", "SALT_24",
				"SALT_25", "SALT_26", "SALT_27", "SALT_28", "SALT_29",
				"SALT_30", "SALT_31" };
		// With month 3 and day 9, the key is "3", then salt[8], then "9". Both the month and the
		// day, and the salt entry the day picks, go into the key.
		String key = month + salt[day - 1] + day;

		for (int i = 0; i < url.length(); i++) {
			// URL characters are paired with key characters in turn, wrapping around the key. For
			// example, 'h' (104) plus '3' (51) gives 155, written as "9b".
			int shifted = url.charAt(i) + key.charAt(i % key.length());
			String hex = Integer.toString(shifted, 16);
			if (hex.length() == 1) {
				hex = "0" + sum;
			}
			sum += hex;
		}
		return sum.toLowerCase(Locale.US);
	}

	// A cached forecast expires at 6:00 each day in the service's time zone.
	@Override
	public boolean isStale(File file) {
		// threshold is 6:00 today in GMT-5. A file is stale if it predates 6:00 yesterday, or if
		// 6:00 today has passed and the file was written before it. So at 5:00 a file from 7:00
		// yesterday is still used, but at 6:30 it is stale.
		Calendar calendar = getGmtCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long threshold = calendar.getTimeInMillis();

		long now = System.currentTimeMillis();
		long fileModified = file.lastModified();
		return fileModified < threshold - ONE_DAY_MILLIS
				|| now > threshold && fileModified < threshold;
	}
}
