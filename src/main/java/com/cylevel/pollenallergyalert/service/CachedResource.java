/*
 * Base class for the service classes, covering HTTP access and a file cache. It opens HTTP GET
 * requests that ask for XML and turns non-200 statuses into exceptions. It also stores
 * Serializable objects in files using Java serialization. readCache checks isStale before reading,
 * so a subclass sets how long a cached file stays usable by overriding it; the default keeps every
 * existing file.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.params.HttpParams;

abstract class CachedResource {
	static final String ENCODING = "UTF-8";

	private static InputStream openConnection(String url,
			HttpParams parameters) throws UnsupportedVersionException,
			NotFoundException, ProxyException, IOException {
		URL locator = new URL(url);
		HttpURLConnection response = (HttpURLConnection) locator
				.openConnection();
		// openStream always passes null, so every request made through this class is a GET.
		response.setRequestMethod(parameters != null ? "POST" : "GET");
		response.setRequestProperty("Accept", "text/xml");

		// Status 200 returns the body stream, 403 becomes UnsupportedVersionException, and 404
		// becomes NotFoundException carrying the URL. Any other status is logged and becomes
		// ProxyException.
		int status = response.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			return response.getInputStream();
		} else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new UnsupportedVersionException();
		} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new NotFoundException(url);
		} else {
			Log.e(CachedResource.class.getName(), response.getResponseMessage());
			throw new ProxyException();
		}
	}

	static InputStream openStream(String url)
			throws UnsupportedVersionException, NotFoundException,
			ProxyException, IOException {
		return openConnection(url, null);
	}

	static Calendar getGmtCalendar() {
		// The calendar uses the fixed GMT-5 zone, not the device's zone, for both the request key
		// and cache expiry.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT-5"));
	}

	void writeCache(File file, Serializable object) {
		// A null object writes nothing and leaves any existing file untouched.
		if (object == null) {
			return;
		}

		try {
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e(CachedResource.class.getName(), e.toString());
			// A partly written file would only fail to read later.
			file.delete();
		}

	}

	public boolean isStale(File file) {
		return false;
	}

	Object readCache(File file) {
		Object object = null;
		// Returns null when the file is missing, stale or fails to deserialize, so callers treat
		// null as a cache miss.
		if (file.exists() && !isStale(file)) {
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					object = ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				Log.e(CachedResource.class.getName(), e.toString());
			}
		}
		return object;
	}
}
