/*
 * Shows one forecast page per place in a ViewPager and keeps that list current from the device
 * location, the user's saved places and a reload timer. Location permission is checked in
 * onActivityCreated. Once it is held, refreshLocation reads the last known location and, if that
 * is missing or stale, starts tracking; the tracking broadcasts return through locationReceiver
 * while the fragment is resumed. Every fetch goes through fetchForecasts into ForecastLoadTask.
 * Its onPostExecute replaces the forecasts list, refreshes the pager adapter, jumps to a newly
 * added place and updates the title and background through onPageSelected. The pager adapter and
 * its per-page list adapter both read the shared forecasts field, and lastLoadTime, saved across
 * recreation, limits how often reloads happen on resume.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.appwidgets.ForecastWidgetService;
import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.model.PollenDay;
import com.cylevel.pollenallergyalert.service2.ForecastService;
import com.cylevel.pollenallergyalert.service2.LocationService;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.bind.ForecastBinder;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;
import com.cylevel.pollenallergyalert.ui.util.OnSelectedListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Shows the pollen forecasts in a pager, one page per location.
 */
public class ForecastFragment extends ActionFragment implements
        ViewPager.OnPageChangeListener
{
    /**
     * Drives setViewState: LOADING shows the spinner over whatever the pager already shows,
     * COMPLETE reveals the pager, and NO_LOCATION swaps the pager for the retry, add and settings
     * panel.
     */
    private enum LoadState
    {
        LOADING, COMPLETE, NO_LOCATION
    }

    /**
     * Used both as the log tag and as the screen name returned by getScreenName.
     */
    private static final String TAG = "ForecastFragment";

    /**
     * Request code matched in onRequestPermissionsResult; any other code arriving there is only
     * logged.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 101;

    // The location is considering as stale for updating when its age is older than this many milliseconds.
    private static final long STALE_LOCATION_MS = 20 * 60 * 1000; // 20 min

    // When no change on location, reload forecast data for the the interval.
    private static final long RELOAD_INTERVAL_MS = 10 * 60 * 1000; // 10 min

    /**
     * Bundle key under which onSaveInstanceState stores lastLoadTime and onActivityCreated reads
     * it back. The default of 0 makes the first reloadIfStale always call fetchForecasts.
     */
    private static final String LAST_LOAD_TIME_KEY = "lastLoadTime";

    // forecast data list
    private ArrayList<Forecast> forecasts;

    private ViewPager pager;

    /**
     * The adapter reads the forecasts field directly, so notifyDataSetChanged must follow every
     * replacement of that list.
     */
    private ForecastPagerAdapter pagerAdapter;

    private CirclePageIndicator indicator;

    // progress bar
    private View progressBar;
    // "No location" UI
    private View noLocationView;

    // the last known location
    @Nullable
    private Location lastLocation;
    // true if location permission requested
    private boolean permissionRequested = false;


    // selected city for updating selected to pager
    private Place selectedCity;


    // location for notifying what location has changed.
    private IntentFilter locationFilter;
    /**
     * Created once in onActivityCreated, registered in onResume and unregistered in onPause, so
     * location broadcasts only reach onLocationChanged while the fragment is resumed.
     */
    private BroadcastReceiver locationReceiver;

    /**
     * Set by showAlert when a dialog opens and cleared by that dialog's dismiss listener, so
     * repeated load errors show at most one alert at a time.
     */
    private boolean dialogShowing = false;

    /**
     * Only reloadIfStale updates this value; fetches from the menu, location changes or activity
     * results leave it unchanged.
     */
    private long lastLoadTime = 0l;

    @Override
    protected String getScreenName() {
        return TAG;
    }

    /**
     * accuracy is whatever refreshLocation received: 0 from the automatic paths, 1 from the
     * location menu item and 2 from the retry button.
     */
    protected void startLocationTracking(int accuracy) {
        LocationService.getInstance(getContext()).startTracking(accuracy);
    }

    /**
     * Called by locationReceiver for each broadcast. It rereads the stored location instead of
     * reading the Intent, then showLastLocation either shows a toast when there is no location or
     * returns to page 0 and fetches.
     */
    public void onLocationChanged() {
        Log.i(TAG, "Received location change notification");
        this.lastLocation = LocationService.getLastKnownLocation(getContext());
        Log.i(TAG, "Last location is " + this.lastLocation);
        showLastLocation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = this.getContext();

        // Only lastLoadTime survives recreation; forecasts starts null again, so reloadIfStale in
        // onResume still fetches.
        if (savedInstanceState != null) {
            lastLoadTime = savedInstanceState.getLong(LAST_LOAD_TIME_KEY, 0l);
        }

        // The adapter must be set on the pager before indicator.setViewPager, which in this
        // indicator library rejects a pager without an adapter.
        pagerAdapter = new ForecastPagerAdapter(context);
        pager.setAdapter(pagerAdapter);

        indicator.setViewPager(pager);

        // The action the location broadcast is sent with, so that onLocationChanged is called.
        locationFilter = new IntentFilter(LocationService.LOCATION_CHANGED_ACTION);
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocationChanged();
            }
        };

        // Runs last, after the views, adapter and receiver exist, because when permission is
        // already held it goes straight to refreshLocation, which may touch the pager.
        checkLocationPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city codes are the ones used by openAddLocation and openEditLocations; 21 refreshes
        // the location whatever the result and skips the fetch below.
        switch (requestCode) {
            // Location added
            case BaseActivity.FRAGMENT_CITY_ADD:
                // A cancelled add returns without refetching.
                if (resultCode != Activity.RESULT_OK) return;
                // Read back in onPostExecute to jump to the added place's page, then cleared.
                selectedCity = (Place) data.getSerializableExtra(CityAddFragment.EXTRA_CITY);
                break;
            // Locations edited
            case BaseActivity.FRAGMENT_CITY_EDIT:
                // Only a confirmed edit reaches the refetch below.
                if (resultCode != Activity.RESULT_OK) return;
                break;
            case 21:
                refreshLocation(0);
                return;
            default:
                return;
        }
        // Not forced, so the service may serve cached data; the Refresh menu item is the forced
        // path.
        fetchForecasts(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forecast_opt, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forecast_pager, container, false);

        progressBar = view.findViewById(R.id.progress_bar);

        // ViewPager
        pager = view.findViewById(R.id.pager);
        indicator = view.findViewById(R.id.indicator);
        // Registering on the indicator matters: its setViewPager, called in onActivityCreated,
        // takes over the pager's single listener slot and forwards page events to the listener set
        // here.
        pager.setOnPageChangeListener(this);
        indicator.setOnPageChangeListener(this);

        // Location not found
        noLocationView = view.findViewById(R.id.no_location);
        view.findViewById(R.id.action_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-zero value makes refreshLocation start tracking even when a fresh
                // location exists.
                refreshLocation(2);
            }
        });
        view.findViewById(R.id.action_add_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddLocation();
            }
        });
        view.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationSettings();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_location:
                // A non-zero value, so tracking starts whatever the age of the last location.
                refreshLocation(1);
                break;
            case R.id.action_add:
                openAddLocation();
                break;
            case R.id.action_edit:
                openEditLocations();
                break;
            case R.id.action_refresh:
                // A forced reload that skips the cache; every other fetch in this class passes
                // false.
                fetchForecasts(true);
                break;
            case R.id.action_share:
                shareForecast();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.v(TAG,"onPageSelected:" + position);
        // The host activity must implement OnSelectedListener, or the cast throws. A null activity
        // means the fragment is detached, so nothing is updated.
        OnSelectedListener activity = (OnSelectedListener)this.getActivity();
        if (activity == null) {
            return;
        }

        int resId;
        // position indexes forecasts directly, so it must be below forecasts.size(). The
        // background icon comes from the pollen type of the page's first detail entry, or from the
        // null-type icon when there are no forecasts; in that case the title is left unchanged.
        if (forecasts != null && forecasts.size() > 0) {
            Forecast forecast = forecasts.get(position);
            String title = forecast.getPlace().toString();
            setActionBarTitle(title);
            resId = ForecastBinder.getPollenIcon(forecast.detailAt(0).getPollenType());
        }else{
            resId = ForecastBinder.getPollenIcon(null);
        }

        try {
            activity.onSelected(resId);
        }catch (OutOfMemoryError ex){
            Log.w(TAG,"Not enough memory to set background.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context ctx = getContext();
        // getContext() returns null once the fragment is detached; onResume uses the same guard
        // when registering, so the two calls stay paired.
        if (ctx != null){
            ctx.unregisterReceiver(locationReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Cleared before handling the result so that onPostExecute can show the no-location
            // view again.
            permissionRequested = false;
            // An explicit denial only logs, and no fetch starts here; the next load decides
            // whether the no-location panel appears.
            if (grantResults.length > 0) {
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    Log.i(TAG, "Location permission granted");
                    onLocationPermissionGranted();
                } else {
                    Log.i(TAG, "Location permission denied");
                }
            }else{
                Log.i(TAG, "Location permission denied");
                // Request was cancelled: reload forecast if stale
                reloadIfStale();
            }
        }
        else {
            Log.e(TAG, "Unknown permission request code: " + requestCode);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getContext();
        if (ctx != null) {
            ctx.registerReceiver(locationReceiver, locationFilter);
        }
        // Example: resuming 5 minutes after a load with pages showing gives 300,000 ms, which is
        // under RELOAD_INTERVAL_MS, so nothing reloads; after 11 minutes it refetches.
        reloadIfStale();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(LAST_LOAD_TIME_KEY, lastLoadTime);
    }


    /**
     * Set fragment state
     * @param st
     */
    private void setViewState(LoadState st){
        switch (st) {
            // LOADING leaves the pager's visibility untouched, so existing pages stay visible
            // under the spinner during a reload; only NO_LOCATION hides them.
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                noLocationView.setVisibility(View.INVISIBLE);
                break;
            case NO_LOCATION:
                progressBar.setVisibility(View.INVISIBLE);
                noLocationView.setVisibility(View.VISIBLE);
                pager.setVisibility(View.INVISIBLE);
                break;
            case COMPLETE:
            default:
                progressBar.setVisibility(View.INVISIBLE);
                noLocationView.setVisibility(View.INVISIBLE);
                pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Download forecast data.
     * @param force true if skip cache.
     */
    private void fetchForecasts(boolean force) {
        // checkNetworkAndWarn comes from the base class; when it returns false, no task starts and
        // the view state is not touched.
        if (!checkNetworkAndWarn()) {
            return;
        }
        // A new task is needed per call because an AsyncTask instance runs only once; overlapping
        // calls each start their own task, and each completion overwrites forecasts.
        new ForecastLoadTask().execute(force);
    }

    /**
     * Geolocate and download forecast, when location updated.
     * @param locUpdate location update flag
     */
    private void refreshLocation(int locUpdate) {
        Log.i(TAG,"Geolocating...");

        // Reading and showing come first, so a cached location produces pages at once; a new fix,
        // if tracking starts below, arrives later through onLocationChanged and fetches again.
        readLastLocation();
        showLastLocation();

        // Requests a location update when asked to, or when the last location is missing or stale.
        if (locUpdate != 0 || lastLocation == null
                || System.currentTimeMillis() - lastLocation.getTime() > STALE_LOCATION_MS) {
            startLocationTracking(locUpdate);
        }
    }


    private void showAlert(String msg) {
        // A second error that arrives while a dialog is up is dropped, not queued.
        if (dialogShowing) {
            // Already showing.
            return;
        }
        Context ctx = getContext();
        // A detached fragment cannot build a dialog, so the message is dropped.
        if (ctx == null) return;

        new AlertDialog.Builder(ctx)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                }).show();
        // Set after show(); both steps run on the main thread, so the dismiss listener cannot
        // clear the flag in between.
        dialogShowing = true;
    }

    private boolean hasLocationPermission() {
        return LocationService.hasLocationPermission(getContext());
    }

    private void checkLocationPermission(){
        Log.i(TAG, "Checking location permission...");
        // With permission held, the location flow starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (hasLocationPermission()){
            Log.i(TAG,"Has location permission");
            onLocationPermissionGranted();
        } else {
            Log.i(TAG,"No location permission, will request");
            requestLocationPermission();
        }
    }

    private void requestLocationPermission(){
        // While true, onPostExecute will not switch to the no-location view, because the user has
        // not answered the prompt yet.
        permissionRequested = true;
        // The user's answer arrives in onRequestPermissionsResult under
        // REQUEST_LOCATION_PERMISSION.
        LocationService.requestLocationPermissionWithRationale(this, REQUEST_LOCATION_PERMISSION);
    }

    private void onLocationPermissionGranted() {
        Log.i(TAG,"Location permission granted.");
        // 0 means tracking starts only if the last location is missing or stale.
        refreshLocation(0);
    }


    private void readLastLocation() {
        lastLocation = LocationService.getLastKnownLocation(getContext());
        Log.i(TAG,"Last location: " + lastLocation);
    }

    private void showLastLocation() {
        // A missing location only shows a toast and does not fetch; the saved places are still
        // loaded by reloadIfStale in onResume, because forecasts is null then.
        if (lastLocation == null) {
            Toast.makeText(getActivity(), R.string.msg_no_location_data,Toast.LENGTH_SHORT).show();
        } else {
            Log.i(TAG,"Showing last location");
            // Page 0 is selected before the fetch; onPostExecute then reapplies the title and icon
            // for whichever page is current.
            pager.setCurrentItem(0);
            fetchForecasts(false);
        }
    }

    private void openLocationSettings(){
        LocationService.openLocationSettings(this);
    }

    private void reloadIfStale(){
        long now = System.currentTimeMillis();
        // Reloads when there is nothing to show or when the last timed reload is more than
        // RELOAD_INTERVAL_MS old.
        if (forecasts == null || forecasts.size() == 0 || (now - lastLoadTime) > RELOAD_INTERVAL_MS) {
            fetchForecasts(false);
            // The timestamp is taken when the fetch is requested, not when it finishes, and it is
            // taken even when fetchForecasts returns early for lack of network.
            lastLoadTime = now;
        }
    }

    private void openAddLocation() {
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_CITY_ADD);
        // The same constant both selects the ModalActivity screen and serves as the request code
        // that onActivityResult switches on.
        startActivityForResult(intent, BaseActivity.FRAGMENT_CITY_ADD);
    }

    private void openEditLocations() {
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_CITY_EDIT);
        startActivityForResult(intent, BaseActivity.FRAGMENT_CITY_EDIT);
    }

    private void shareForecast() {
        int position = pager.getCurrentItem();
        // unsupported covers having no data yet and a current index outside the list; both that
        // case and a forecast without a place fall through to the no-location dialog.
        boolean unsupported = forecasts == null || position < 0 || forecasts.size() <= position;
        if (!unsupported) {
            // Checks if the current forecast has the place.
            Forecast forecast = forecasts.get(pager.getCurrentItem());
            Place forecastPlace = forecast.getPlace();
            if (forecastPlace != null) {
                try {
                    // The place's zip code is formatted into a fixed forecast page URL, which is
                    // shared as the text; the place's toString fills the subject.
                    String forecastUrl = String.format("http://www.pollen.com/allergy-forecast.asp?zip=%s", forecastPlace.getZipCode());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            String.format(getString(R.string.txt_forecast_share_subject), forecastPlace));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, forecastUrl);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_forecast)));
                } catch (Exception ex) {
                    reportError(ex);
                }
                // Returns even after an error, so the no-location dialog appears only when there
                // is no place to share.
                return;
            }
        }

        Context ctx = getContext();
        if (ctx != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(R.string.msg_no_current_location);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Lists the days after today for one forecast inside a pager page; day 0 is shown separately
     * by ForecastBinder.bindToday in instantiateItem.
     */
    private class ForecastListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private int minItemHeight = 0;
        private Forecast forecast;
        private ListView listView;

        ForecastListAdapter(Context context, ListView listView, Forecast forecast) {
            inflater = LayoutInflater.from(context);
            this.forecast = forecast;
            this.listView = listView;
        }

        public PollenDay getForecastItem(int position) {
            position++;  // For first item is TODAY and not using in list.
            return forecast.pollenAt(position);
        }

        @Override
        public int getCount() {
            // Example: a 5-day forecast gives 4 rows, with positions 0 to 3 mapping to days 1 to
            // 4; a null forecast gives no rows.
            return forecast == null ? 0 : forecast.size() - 1;
        }

        @Override
        public Object getItem(int position) {
            return getForecastItem(position);
        }

        /**
         * The id doubles as the day index passed to bindDay and never changes for a position,
         * which matches hasStableIds.
         */
        @Override
        public long getItemId(int position) {
            // First item is today
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_forecast_item, parent, false);
                try {
                    // Sizing runs only for the first inflated row, while listView is still held;
                    // later rows reuse minItemHeight. The list height is split evenly so the rows
                    // together fill the list. Example: height 800, 4 rows and a divider of 2 give
                    // floor(200 - 2) = 198 px.
                    if (listView != null){
                        int h = listView.getHeight();
                        // A list not yet laid out reports 0. minItemHeight then stays 0, no
                        // minimum is applied, and it is not computed again because listView is
                        // cleared below.
                        if (h > 0){
                            minItemHeight = (int)Math.floor(h / (float)getCount() - listView.getDividerHeight());
                        }
                    }
                    if (minItemHeight > 0){
                        convertView.setMinimumHeight(minItemHeight);
                    }
                }catch (Exception ex){
                    Log.e(TAG,ex.toString());
                }finally {
                    listView=null; // Frees listview reference
                }
            }

            try {
                int day = (int) getItemId(position);
                // A binding error in one row is logged, so the rest of the list still renders.
                ForecastBinder.bindDay(getActivity(), convertView, forecast, day);
            }catch(Exception ex){
                Log.e(TAG,ex.toString());
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }


    /**
     * Provides item views for forecast view pager.
     */
    private class ForecastPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        private ForecastPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // ViewPager

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public int getCount() {
            // Reads the fragment's forecasts field, so the notifyDataSetChanged after each
            // replacement in onPostExecute is what makes pages appear or disappear.
            return forecasts == null ? 0 : forecasts.size();
        }

        @Override
        public int getItemPosition(@NonNull Object obj) {
            // POSITION_NONE makes ViewPager destroy and rebuild a page. A page whose tagged
            // forecast is still in the list, found by indexOf through Forecast.equals, is moved to
            // its new index instead of being rebuilt.
            if (forecasts == null)
                return POSITION_NONE;
            if (forecasts.size() == 0)
                return POSITION_NONE;

            View view = (View) obj;
            Forecast item = (Forecast) view.getTag();
            int index = forecasts.indexOf(item);
            return index == -1 ? POSITION_NONE : index;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Forecast forecast = forecasts.get(position);

            View view = inflater.inflate(R.layout.view_forecast, container, false);
            // The tag lets getItemPosition find this page's forecast after the list is replaced.
            view.setTag(forecast);

            // Today's entry fills the page's header views; the list below holds the later days.
            ForecastBinder.bindToday(getActivity(), container, view, forecast);

            ListView listView = view.findViewById(R.id.forecast_list);
            // The ListView itself is passed so its adapter can size rows to the list's height.
            listView.setAdapter(new ForecastListAdapter(getActivity(), listView, forecast));
            container.addView(view, 0);

            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }
    }

    /**
     * Refreshes forecast list.
     */
    private class ForecastLoadTask extends AsyncTask<Boolean, Void, ForecastService.ForecastResult>
    {
        @Override
        protected ForecastService.ForecastResult doInBackground(Boolean ... params) {
            boolean force = params[0];
            ForecastService sv = ForecastService.getInstance(getContext());
            ForecastService.ForecastResult result = sv.loadForecast(getContext(), force, false);
            ForecastWidgetService.startUpdate(getContext());
            return result;
        }

        @Override
        protected void onPostExecute(ForecastService.ForecastResult result) {
            // The fragment may have been detached while loading, which would leave its views and
            // pagerAdapter stale.
            if (!isAdded()) {
                return;
            }
            setViewState(LoadState.COMPLETE);
            // An error with stored locations becomes a long toast; any other error becomes an
            // alert dialog, limited to one at a time by showAlert. forecasts is replaced in both
            // cases.
            if (result.error != null) {
                if (result.usedStoredLocations) {
                    Toast.makeText(getActivity(), result.error.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    showAlert(result.error.getMessage());
                }
            }
            forecasts = result.forecasts;

            pagerAdapter.notifyDataSetChanged();

            // Navigate to selected location (if set)
            if (selectedCity != null) {
                int newPos = 0;
                for (Forecast forecast : forecasts) {
                    if (selectedCity.equals(forecast.getPlace())) {
                        break;
                    }
                    newPos++;
                }
                pager.setCurrentItem(newPos);
                selectedCity = null;
            }

            // The no-location panel appears only when there are no pages, no known location and no
            // pending permission prompt; otherwise the pager stays as COMPLETE left it.
            if ((forecasts == null || forecasts.size() == 0)
                    && lastLocation == null
                    && !permissionRequested) {
                setViewState(LoadState.NO_LOCATION);
            }
            // Called directly because replacing the data does not fire onPageSelected when the
            // index stays the same; this refreshes the title and background for the current page.
            onPageSelected(pager.getCurrentItem());
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the spinner appears right away.
            setViewState(LoadState.LOADING);
        }
    }
}
