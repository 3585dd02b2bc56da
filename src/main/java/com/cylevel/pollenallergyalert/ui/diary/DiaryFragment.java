/*
 * Shows the last seven days as swipeable diary-entry pages and titles the action bar with the
 * selected day. The save menu item saves the entry on the current page. Saving runs a chain: check
 * location permission (or request it and resume in onRequestPermissionsResult), check the network,
 * then either open the login screen for a result (resumed in onActivityResult) or run
 * SaveEntryTask. The entries array built in onCreate is shared by the adapter, the page listener
 * and the save task. onCreateView must assign pager and indicator before onActivityCreated wires
 * the adapter to them.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.service2.LocationService;
import com.cylevel.pollenallergyalert.model.DiaryEntry;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.service.DiaryService;
import com.cylevel.pollenallergyalert.service.GeoForecastService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;
import com.cylevel.pollenallergyalert.ui.util.DiaryEntryView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DiaryFragment extends ActionFragment implements ViewPager.OnPageChangeListener {

  private static final String SCREEN_TAG = "DiaryFragment";

  /**
   * Sets both the number of entries built in onCreate and the number of pages the adapter reports.
   */
  private static final int DAY_COUNT = 7;
  /**
   * onRequestPermissionsResult matches this code; it logs any other code as an error.
   */
  private static final int LOCATION_PERMISSION_REQUEST = 101;
  /**
   * Only onPageSelected uses this shared formatter, on the main thread. SimpleDateFormat must not
   * be shared across threads. "EEEE M/d" gives the full weekday and month/day, e.g.
   * "Tuesday 3/5".
   */
  private static final @SuppressLint("SimpleDateFormat") SimpleDateFormat
      DATE_FORMAT = new SimpleDateFormat("EEEE M/d");

  /**
   * Index 0 holds the day six days back and index DAY_COUNT - 1 holds today, so a pager position
   * is also an index into this array.
   */
  private DiaryEntry[] entries;
  private DiaryPagerAdapter adapter;

  private ViewPager pager;
  private CirclePageIndicator indicator;

  /**
   * The save starts only after permission is granted, either here or later in
   * onRequestPermissionsResult.
   */
  private void checkLocationPermission() {
    if (LocationService.hasLocationPermission(getContext())) {
      saveEntryOrLogin();
    } else {
      LocationService.requestLocationPermissionWithRationale(this, LOCATION_PERMISSION_REQUEST);
    }
  }

  /**
   * Returns without saving when checkNetworkAndWarn returns false.
   */
  private void saveEntryOrLogin() {
    if (checkNetworkAndWarn()) {
      if (!AppSettings.hasUser(getActivity())) {
        // Opens the diary login screen; its result triggers the save
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        // The request code equals the action id; onActivityResult matches on it.
        intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_DIARY_LOGIN);
        startActivityForResult(intent, BaseActivity.FRAGMENT_DIARY_LOGIN);
      } else {
        saveEntry();
      }
    }
  }

  /**
   * Creates a new task on each call because an AsyncTask instance can be executed only once.
   */
  private void saveEntry() {
    new SaveEntryTask().execute();
  }

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setActionBarTitleRes(R.string.menu_diary);
    adapter = new DiaryPagerAdapter();
    pager.setAdapter(adapter);
    indicator.setViewPager(pager);
    // Opens on the last page, which is today, without animation; this relies on onCreate having
    // filled entries and onCreateView having set pager.
    pager.setCurrentItem(entries.length - 1, false);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // After a successful login the user is now stored, so the pending save goes straight to the
    // task.
    if (resultCode == Activity.RESULT_OK && requestCode == BaseActivity.FRAGMENT_DIARY_LOGIN) {
      saveEntry();
      adapter.notifyDataSetChanged();
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    entries = new DiaryEntry[DAY_COUNT];
    Date now = new Date();

    // One entry per day, ending with today
    for (int i = 0; i < DAY_COUNT; i++) {
      Calendar date = Calendar.getInstance();
      date.setTime(now);
      // Each pass starts a fresh Calendar from the same instant, so all dates are relative to one
      // moment; with DAY_COUNT 7, i = 0 shifts by -6 days and i = 6 shifts by 0, which is today.
      date.add(Calendar.DATE, i + 1 - DAY_COUNT);
      entries[i] = new DiaryEntry(date.getTime());
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.diary_opt, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_pager, container, false);
    pager = view.findViewById(R.id.pager);
    indicator = view.findViewById(R.id.indicator);
    // Page changes reach this fragment through the indicator once onActivityCreated attaches the
    // pager to it.
    indicator.setOnPageChangeListener(this);
    return view;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.action_save:
        // Starts the permission, network and login check chain that ends in SaveEntryTask.
        checkLocationPermission();
        return false;

      default:
        return false;
    }
  }

  @Override public void onPageScrollStateChanged(int state) {
    // Empty
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Empty
  }

  /**
   * The position indexes entries directly; for example, the last page shows today's weekday and
   * date.
   */
  @Override public void onPageSelected(int position) {
    Date date = entries[position].getDate();
    setActionBarTitle(DATE_FORMAT.format(date));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode == LOCATION_PERMISSION_REQUEST) {
      // Only the first result is checked; an empty array counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.i(SCREEN_TAG, "Location permission granted");
        saveEntryOrLogin();
      } else {
        Log.i(SCREEN_TAG, "Location permission denied");
      }
    } else {
      Log.e(SCREEN_TAG, "Unknown permission request code: " + requestCode);
    }
  }

  /**
   * Saves one entry in the background, then reports success with a toast or passes the failure to
   * handleError.
   */
  private class SaveEntryTask extends AsyncTask<Void, Void, Void> {

    /**
     * Captured on the main thread in onPreExecute, so the background step never reads the pager.
     */
    private DiaryEntry entry;
    /**
     * Set in the background and read in onPostExecute; null there means the save succeeded.
     */
    private Exception error;

    @Override protected Void doInBackground(Void... params) {
      try {
        Location location = LocationService.getLastKnownLocation(getContext());
        // With no last-known location the save stops, and the message goes to the user through
        // error.
        if (location == null) {
          throw new Exception(getString(R.string.msg_no_location_data));
        }

        DiaryService diaryService = new DiaryService();
        DiaryUser user = AppSettings.getUser(getContext());
        File forecastDir = AppSettings.getForecastDir(getContext());
        GeoForecastService geoForecastService = new GeoForecastService();
        String zipCode = geoForecastService.readCachedZipCode(location, forecastDir);
        if (null == zipCode) {
          // A missing cached zip code does not block the save; "0" is stored instead.
          zipCode = "0";
        }

        // The target directory depends on the entry's date, not on today.
        File diaryDir = AppSettings.getDiaryDir(getContext(), entry.getDate());
        diaryService.saveDiaryEntry(entry, user, zipCode, diaryDir);
      } catch (Exception e) {
        Log.e(getClass().getName(), e.toString());
        this.error = e;
      }
      return null;
    }

    @Override protected void onPostExecute(Void param) {
      // If the fragment detached while the task ran, the outcome is dropped without any UI.
      if (isAdded()) {
        if (error != null) {
          handleError(error);
        } else {
          Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override protected void onPreExecute() {
      entry = entries[pager.getCurrentItem()];
      Toast.makeText(getContext(), R.string.msg_saving, Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Builds one DiaryEntryView per entry when the pager asks for a page and removes it when the
   * page is destroyed.
   */
  private class DiaryPagerAdapter extends PagerAdapter {

    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
      ((ViewPager)container).removeView((View)object);
    }

    @Override public int getCount() {
      // Reports no pages until onCreate has built entries.
      return entries == null ? 0 : entries.length;
    }

    @NonNull @Override
    public Object instantiateItem(@NonNull View container, int position) {
      DiaryEntry entry = entries[position];
      DiaryEntryView view = new DiaryEntryView(getActivity());
      view.setEntry(entry);
      view.setTag(position);
      ((ViewPager)container).addView(view, 0);
      return view;
    }

    @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }

  }

}
