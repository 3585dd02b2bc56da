/*
 * Stores saved places in the city table of the SQLite database that DatabaseHelper sets up. Rows
 * are keyed by the place's keyHash, so saving and deleting find a place by that hash. The listing
 * rebuilds Place objects from the stored columns. Each method opens the database itself and closes
 * it before returning.
 */
package com.cylevel.pollenallergyalert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.cylevel.pollenallergyalert.model.Place;

import java.util.ArrayList;

public class CityRepository extends DatabaseHelper {

  public CityRepository(Context context) {
    super(context);
  }

  public ArrayList<Place> getAllCities() {
    synchronized (this) {
      ArrayList<Place> cities = new ArrayList<>();
      Cursor cursor;
      SQLiteDatabase database = this.getReadableDatabase();
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

      queryBuilder.setTables(KEY_CITY);
      // Reads all rows and columns, ordered by city name.
      cursor = queryBuilder.query(database, null, null, null, null, null, KEY_NAME);

      // An empty table yields an empty list.
      if (cursor != null) {
        final int nameIndex, stateIndex, zipCodeIndex, countryIndex;
        nameIndex = cursor.getColumnIndex(KEY_NAME);
        stateIndex = cursor.getColumnIndex(KEY_STATE);
        zipCodeIndex = cursor.getColumnIndex(KEY_ZIP_CODE);
        countryIndex = cursor.getColumnIndex(KEY_COUNTRY);

        for (cursor.moveToFirst();
             !cursor.isAfterLast();
             cursor.moveToNext()) {
          Place place = new Place();
          place.setCity(cursor.getString(nameIndex));
          place.setState(cursor.getString(stateIndex));
          place.setZipCode(cursor.getString(zipCodeIndex));
          place.setCountry(cursor.getString(countryIndex));

          cities.add(place);
        }
        cursor.close();
      }
      database.close();
      return cities;
    }
  }

  public void saveCity(Place place) {
    SQLiteDatabase database = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    // replace inserts or overwrites, so saving a place whose keyHash already exists updates that
    // row instead of adding a second one. It returns -1 on error.
    values.put(KEY_ID, place.keyHash());
    values.put(KEY_NAME, place.getCity());
    values.put(KEY_STATE, place.getState());
    values.put(KEY_ZIP_CODE, place.getZipCode());
    values.put(KEY_COUNTRY, place.getCountry());
    long id = database.replace(KEY_CITY, null, values);

    Log.d(this.getClass().getName(), place.toString() + " inserted into city at " + id);
    database.close();
  }


  public void deleteCity(Place city) {
    SQLiteDatabase database = this.getWritableDatabase();
    // The hash is passed as a text argument against the integer id, and the count is 0 when no row
    // has that id.
    long rows = database.delete(KEY_CITY, KEY_ID + " = ?", new String[]{Integer.toString(city.keyHash())});
    database.close();
    Log.d(this.getClass().getName(), String.format("%s rows deleted", rows));
  }
}
