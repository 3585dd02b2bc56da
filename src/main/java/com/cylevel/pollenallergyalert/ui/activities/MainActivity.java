/*
 * Hosts the app's main screen: a navigation drawer lists four fixed menu entries, and picking one
 * shows the matching fragment in the master frame or, for email alerts, opens a web page instead.
 * The selected index is the one piece of shared state: selectItem sets it, the drawer adapter
 * reads it to highlight a row, and it survives recreation through the saved-instance bundle.
 * onCreate restores the index, builds the views (which selects the item), then starts a worker
 * thread. That thread posts banner setup to the main thread and fetches a fresh ad unit ID over
 * the network.
 */
package com.cylevel.pollenallergyalert.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.service.AdService;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.util.DrawerMenuItem;
import com.cylevel.pollenallergyalert.ui.util.OnSelectedListener;

public class MainActivity extends BaseActivity
        implements OnSelectedListener {

    private static final String LOG_TAG = "MainActivity";
    private static final String KEY_LAST_VIEW_INDEX = "lastViewIndex";

    public static final DrawerMenuItem FORECAST_ITEM =
            new DrawerMenuItem(R.string.menu_forecast, R.drawable.ic_menu_forecast);
    /**
     * Drawer rows and selectItem positions index straight into this array, so reordering it
     * changes which screen each position opens and which saved index maps to which screen.
     */
    public static final DrawerMenuItem[] MENU_ITEMS = new DrawerMenuItem[]{
            FORECAST_ITEM,
            new DrawerMenuItem(R.string.menu_diary, R.drawable.ic_menu_diary),
            new DrawerMenuItem(R.string.menu_info, R.drawable.ic_menu_info),
            new DrawerMenuItem(R.string.menu_email_alerts, R.drawable.ic_menu_email_alert),
    };

    private DrawerLayout drawerLayout;
    private MenuAdapter menuAdapter;
    private int selectedIndex = 0;

    /**
     * Swaps fragments in the main content view
     */
    private void selectItem(int position, boolean removeSelf) {
        DrawerMenuItem item = MENU_ITEMS[position];
        // Update the main content
        Fragment fragment = showFragment(item.getTitleRes(), R.id.frame_master, !removeSelf);
        // Close the navigation drawer
        drawerLayout.closeDrawers();
        // The selection and highlight change only when a fragment was shown, so tapping the email
        // alerts entry leaves the previous row highlighted.
        if (fragment == null) {
            if (item.getTitleRes() == R.string.menu_email_alerts) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Launches a browser view of an external page rather than an in-app screen.
                i.setData(Uri.parse("http://www.allergy-alerts.example/alert.asp"));
                startActivity(i);
            }

        } else {
            selectedIndex = position;
            // Redraws the drawer rows so getView moves the highlight to the new selectedIndex.
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run on the main thread; AdLoaderThread posts it there.
     */
    private void initAdView(Context context) {
        try {
            ViewGroup adFrame = findViewById(R.id.frame_ad);
            // Skips setup when the frame already holds a view, so repeated calls do not stack a
            // second banner.
            if (adFrame.getChildCount() == 0) {
                // Reads whatever ad unit ID is currently stored. fetchAdUnitId may replace it, and
                // the new value applies to whichever initAdView call reads it afterwards.
                String adUnitId = AppSettings.getAdUnitId(this);
                Log.i(LOG_TAG, "Ads: Using ad unit id: " + adUnitId);

                //Create an ad.
                PublisherAdView adView = new PublisherAdView(context);
                adView.setAdUnitId(adUnitId);
                adView.setAdSizes(AdSize.SMART_BANNER);
                adFrame.addView(adView);
                PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                adRequestBuilder.addTestDevice("5005F276972AD6442A90A3A1E5FA17B8");
                adView.loadAd(adRequestBuilder.build());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to initialize ad view", e);
        }
    }

    /**
     * Fetches the ad unit ID from the web service and saves it.
     */
    private void fetchAdUnitId(Context context) {
        try {
            AdService adService = new AdService();
            String adUnitId = adService.fetchAdUnitId();
            // A null or empty reply leaves the previously stored ID untouched.
            if (adUnitId != null && adUnitId.length() > 0) {
                AppSettings.saveAdUnitId(context, adUnitId);
                Log.d(LOG_TAG, "Ads: Got ad unit id " + adUnitId + " from the web service.");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Ads: Failed to load ad unit ID from web service", e);
        }
    }

    protected void initViews() {
        setContentView(R.layout.activity_main);

        // Set up the drawer.
        ListView drawerList = findViewById(R.id.list);
        menuAdapter = new MenuAdapter(this);

        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, false);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout, toolbar, R.string.label_open_drawer,
                    R.string.label_close_drawer) {

                public void onDrawerClosed(View view) {
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.app_logo);
            drawerToggle.syncState();
        }

        // Uses selectedIndex, which onCreate may already have restored, so the screen shown before
        // recreation comes back.
        selectItem(selectedIndex, false);
    }

    @Override
    public void onSelected(int resourceId) {
        try {
            findViewById(R.id.frame_master).setBackgroundResource(resourceId);
            Log.v(LOG_TAG, "Set background to resource " + resourceId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error setting background resource", e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Out of memory setting background resource");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring before initViews matters because initViews immediately selects selectedIndex.
        // If the key is absent, getInt returns 0, the forecast entry.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(KEY_LAST_VIEW_INDEX);
        }
        initViews();
        Thread initAdThread = new AdLoaderThread(this);
        initAdThread.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LAST_VIEW_INDEX, selectedIndex);
    }

    /**
     * Holds the application context rather than the activity, so the ad view and settings calls do
     * not depend on this activity's context.
     */
    private class AdLoaderThread extends Thread {
        private final Context appContext;
        private AdLoaderThread(Context appContext) {
            this.appContext = appContext.getApplicationContext();
        }
        @Override
        public void run() {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            //Ad init must be done in the main thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    initAdView(appContext);
                }
            });
            fetchAdUnitId(appContext);
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        public DrawerMenuItem getMenuItem(int position) {
            return MENU_ITEMS[position];
        }
        @Override
        public int getCount() {
            return MENU_ITEMS.length;
        }
        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = inflater.inflate(R.layout.view_menu_item, parent, false);
            }
            // Recycled rows may still carry the selected background, so every row explicitly sets
            // or clears it (0 removes the background).
            if (position == selectedIndex) {
                v.setBackgroundResource(R.drawable.bg_list_item_selected);
            } else {
                v.setBackgroundResource(0);
            }
            DrawerMenuItem menuItem = getMenuItem(position);
            ((TextView) v.findViewById(R.id.text)).setText(getText(menuItem.getTitleRes()));
            ((ImageView) v.findViewById(R.id.image)).setImageResource(menuItem.getIconRes());
            return v;
        }
    }
}
