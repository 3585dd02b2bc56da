/*
 * Calls the account web service and turns its XML replies into Account objects. The request
 * methods build a GET URL, URL-encode their text values as UTF-8, and open it through
 * CachedResource.openStream. Where a reply is expected, parseAccount reads the body. A non-200
 * status reaches the caller as the exception openStream throws, except that fetchAccount turns a
 * 404 into a fresh account marked "New". signup chains into acceptTerms, so a successful signup
 * sends two requests in that order.
 */
package com.cylevel.pollenallergyalert.service;

import android.util.Log;

import com.cylevel.pollenallergyalert.model.Account;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.exception.ProxyException;
import com.cylevel.pollenallergyalert.exception.UnsupportedVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountService extends CachedResource {
	/**
	 * Only the latest start tag name is kept, and each end tag clears it, so text is assigned only
	 * when it sits directly inside ID, Location, Status or TOU. Whitespace between elements
	 * arrives with a null name and is ignored.
	 */
	public static Account parseAccount(Reader reader) throws IOException,
			XmlPullParserException {
		Account account = new Account();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);

		String tagName = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			}
			if (eventType == XmlPullParser.END_TAG) {
				tagName = null;
			}
			if (eventType == XmlPullParser.TEXT) {
				// A bad field is logged and skipped, and the rest of the parse goes on. For
				// example, an ID of "abc" throws NumberFormatException here and leaves the
				// account's id as Account sets it by default.
				try {
					if ("ID".equals(tagName)) {
						account.setId(Integer.parseInt(parser.getText()));
					} else if ("Location".equals(tagName)) {
						account.setEmail(parser.getText());
					} else if ("Status".equals(tagName)) {
						account.setMembershipType(parser.getText());
					} else if ("TOU".equals(tagName)) {
						// Boolean.parseBoolean gives true only for "true" in any letter case, so
						// any other text sets the flag to false.
						account.setActive(Boolean.parseBoolean(parser.getText()));
					}
				} catch (Exception e) {
					Log.e(AccountService.class.getName(), e.toString());
				}
			}
		}
		return account;
	}

	public Account fetchAccount(String email)
			throws UnsupportedVersionException, ProxyException, IOException,
			XmlPullParserException {
		String url = String.format(
				"https://www.alerts.example/AllergyAlertWebSVC/api/1.0/PollenAccount/CheckUser?em=%1$s",
				URLEncoder.encode(email, ENCODING));
		Account account;
		try {
			InputStream is = openStream(url);
			if (is != null) {
				try {
					account = parseAccount(new InputStreamReader(is));
				} finally {
					is.close();
				}
			} else
				account = null;
		} catch (NotFoundException e) {
			// The 404 is not passed on: the caller gets an empty Account whose membership type is
			// "New". login and signup, by contrast, let NotFoundException propagate.
			Log.e(getClass().getName(), e.toString());
			account = new Account();
			account.setMembershipType("New");
		}
		return account;
	}

	public Account login(String email, String password)
			throws UnsupportedVersionException, NotFoundException,
			ProxyException, IOException, XmlPullParserException {
		String url = String
				.format("https://www.alerts.example/AllergyAlertWebSVC/api/1.0/PollenAccount/Login?em=%1$s&p=%2$s",
						URLEncoder.encode(email, ENCODING),
						URLEncoder.encode(password, ENCODING));
		Account account;
		InputStream is = openStream(url);
		if (is != null) {
			try {
				account = parseAccount(new InputStreamReader(is));
			} finally {
				is.close();
			}
		} else
			account = null;
		return account;
	}

	public Account signup(String email, String password, String postalCode)
			throws UnsupportedVersionException, NotFoundException,
			ProxyException, IOException, XmlPullParserException {
		String url = String
				.format("https://www.alerts.example/AllergyAlertWebSVC/api/1.0/PollenAccount/Signup?em=%1$s&p=%2$s&pc=%3$s",
						URLEncoder.encode(email, ENCODING),
						URLEncoder.encode(password, ENCODING),
						URLEncoder.encode(postalCode, ENCODING));
		Account account;
		InputStream is = openStream(url);
		if (is != null) {
			try {
				account = parseAccount(new InputStreamReader(is));
			} finally {
				is.close();
			}
		} else
			account = null;
		// Uses the id parsed from the signup reply, so the terms request is sent only after that
		// reply has been read and its stream closed.
		acceptTerms(account);
		return account;
	}

	public void acceptTerms(Account account)
			throws UnsupportedVersionException, NotFoundException,
			ProxyException, IOException {
		String url = String
				.format("https://www.alerts.example/AllergyAlertWebSVC/api/1.0/PollenAccount/setTOU?u=%1$s",
						account.getId());
		openStream(url);
	}

	public void resetPassword(String email) throws UnsupportedVersionException,
			NotFoundException, ProxyException, IOException {
		String url = String.format(
				"https://www.alerts.example/AllergyAlertWebSVC/api/1.0/PollenAccount/ResetPassword?em=%1$s",
				URLEncoder.encode(email, ENCODING));
		openStream(url);
	}
}
