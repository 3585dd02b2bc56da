/*
 * Opens the app's SQLite database at schema version 6 and creates the city table. CityRepository
 * inherits the column name constants defined here.
 */
package com.cylevel.pollenallergyalert.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
  private static final int DB_VERSION = 6;
  private static final String DB_NAME = "allergyalertDB";

  final static String KEY_CITY = "city",
          KEY_COUNTRY = "country";
  static String KEY_ID = "id",
          KEY_NAME = "name",
          KEY_STATE = "state",
          KEY_ZIP_CODE = "zip_code";

  /**
   * The INTEGER PRIMARY KEY id holds each place's keyHash.
   */
  private static final String
          CREATE_CITY_TABLE = "CREATE TABLE IF NOT EXISTS " + KEY_CITY +
          " (" + KEY_ID + " INTEGER PRIMARY KEY, " +
          KEY_NAME + " TEXT, " +
          KEY_STATE + " TEXT, " +
          KEY_ZIP_CODE + " TEXT, " +
          KEY_COUNTRY + " TEXT );";

  DatabaseHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(CREATE_CITY_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // Only an upgrade that reaches version 6 runs the create statement, for example going from 5
    // to 6. IF NOT EXISTS keeps an existing city table and its rows.
    if (newVersion == 6) {
      sqLiteDatabase.execSQL(CREATE_CITY_TABLE);
    }
  }
}
