/*
 * Static helpers for app settings. They build cache directories under the external cache dir, keep
 * the diary user and the ad unit id in the default SharedPreferences, and pick device-specific
 * values such as the affiliated id. User fields are written with commit, which blocks until they
 * are stored, while the ad unit id uses apply.
 */
package com.cylevel.pollenallergyalert.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.model.DiaryUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppSettings {
  private static final String KEY_USER_ID = "userId";
  private static final String KEY_USER_EMAIL = "userEmail";
  private static final String KEY_AD_UNIT_ID = "addUnitId";

  /**
   * Names each diary folder by its date as eight digits, year then month then day, so one day maps
   * to one folder.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

  public static File getDiaryDir(Context context, Date date) {
    return new File(context.getExternalCacheDir(), "diary/" + DATE_FORMAT.format(date));
  }

  public static String getVersion() {
    return "2.4.1";
  }

  public static String getAffiliatedId(Context context) {
    // Kindle builds get their own affiliated id resource, chosen by the manufacturer check.
    return context.getString((isAmazonDevice() ? R.string.AFFILIATED_ID_KINDLE : R.string.AFFILIATED_ID_ANDROID));
  }

  @SuppressLint("ApplySharedPref")
  private static void saveUserId(Context context, int userId) {
    getPreferences(context).edit().putInt(KEY_USER_ID, userId).commit();
  }

  public static void saveUser(Context context, DiaryUser user) {
    // The user's name is stored under the email key, and getUser later passes it back as the
    // second DiaryUser argument.
    saveUserId(context, user.getId());
    saveUserEmail(context, user.getName());
  }

  public static void saveAdUnitId(Context context, String unitId) {
    getPreferences(context).edit().putString(KEY_AD_UNIT_ID, unitId).apply();
  }


  public static File getForecastDir(Context context) {
    return new File(context.getExternalCacheDir(), "forecast");
  }


  @SuppressLint("ApplySharedPref")
  private static void saveUserEmail(Context context, String userEmail) {
    getPreferences(context).edit().putString(KEY_USER_EMAIL, userEmail).commit();
  }

  private static boolean isAmazonDevice() {
    try {
      // An exact, case-sensitive match on the manufacturer string; any exception is logged and
      // counts as not Amazon.
      return "Amazon".equals(Build.MANUFACTURER);
    } catch (Exception e) {
      Log.e(AppSettings.class.getName(), e.toString());
    }
    return false;
  }

  public static File getGenusDir(Context context) {
    return new File(context.getExternalCacheDir(), "pollen/genus");
  }

  public static File getImageDir(Context context) {
    return new File(context.getExternalCacheDir(), "pollen/img");
  }

  public static File getGaugeDir(Context context) {
    return new File(context.getExternalCacheDir(), "allergy/gauge");
  }

  public static File getTestDir(Context context) {
    return new File(context.getExternalCacheDir(), "test");
  }

  public static boolean hasUser(Context context) {
    // A user counts as present only when the stored id differs from the -1 default and the email
    // key holds a value.
    return getUserId(context) != -1 && getUserEmail(context) != null;
  }

  public static DiaryUser getUser(Context context) {
    // Returns null when either stored field is missing.
    return hasUser(context) ? new DiaryUser(getUserId(context), getUserEmail(context)) : null;
  }

  /**
   * Falls back to the banner_ad_unit_id resource until saveAdUnitId stores another value.
   */
  public static String getAdUnitId(Context context) {
    return getPreferences(context).getString(KEY_AD_UNIT_ID, context.getString(R.string.banner_ad_unit_id));
  }


  private static SharedPreferences getPreferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  private static int getUserId(Context context) {
    // -1 means no id has been stored.
    return getPreferences(context).getInt(KEY_USER_ID, -1);
  }

  private static String getUserEmail(Context context) {
    // null means no email has been stored.
    return getPreferences(context).getString(KEY_USER_EMAIL, null);
  }


}
