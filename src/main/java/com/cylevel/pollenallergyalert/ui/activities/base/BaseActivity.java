/*
 * Hosts screens as fragments that are picked by an integer action ID, and serves as the shared
 * base activity for the app's screens. showFragment turns an action ID into the tag "f" plus the
 * ID. It then either returns a fragment already registered under that tag or asks createFragment
 * for a new one and swaps it into the given container. Action IDs are either the small FRAGMENT_*
 * constants or string resource IDs of menu entries. onCreate makes the window fullscreen and tries
 * to force the action bar overflow button to appear.
 */
package com.cylevel.pollenallergyalert.ui.activities.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;
import com.cylevel.pollenallergyalert.ui.diary.AppInfoFragment;
import com.cylevel.pollenallergyalert.ui.diary.CityAddFragment;
import com.cylevel.pollenallergyalert.ui.diary.CityEditorFragment;
import com.cylevel.pollenallergyalert.ui.diary.DiaryFragment;
import com.cylevel.pollenallergyalert.ui.diary.DiaryLoginFragment;
import com.cylevel.pollenallergyalert.ui.diary.DiaryRegisterFragment;
import com.cylevel.pollenallergyalert.ui.diary.FordSyncFragment;
import com.cylevel.pollenallergyalert.ui.diary.ForecastFragment;
import com.cylevel.pollenallergyalert.ui.diary.PollenInfoFragment;
import com.cylevel.pollenallergyalert.ui.diary.LocationInfoFragment;
import com.cylevel.pollenallergyalert.ui.diary.PasswordResetFragment;
import com.cylevel.pollenallergyalert.ui.diary.PollenLevelInfoFragment;
import com.cylevel.pollenallergyalert.ui.diary.TermsOfUseFragment;

import java.lang.reflect.Field;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "ActionBarActivity";

    /**
     * Action IDs for screens reached without a menu entry. createFragment mixes them with string
     * resource IDs in one switch, and they stay distinct because generated Android resource IDs
     * are far larger than these small values.
     */
    public static final int FRAGMENT_CITY_ADD = 11;
    public static final int FRAGMENT_CITY_EDIT = 12;
    public static final int FRAGMENT_POLLEN_INFO = 13;
    public static final int FRAGMENT_POLLEN_LEVEL_INFO = 14;
    public static final int FRAGMENT_LOCATION_INFO = 16;
    public static final int FRAGMENT_DIARY_LOGIN = 17;
    public static final int FRAGMENT_DIARY_REGISTER = 18;
    public static final int FRAGMENT_PASSWORD_RESET = 19;
    public static final int FRAGMENT_TERMS_OF_USE = 20;
    public static final int FRAGMENT_ID_21 = 21;

    /**
     * Intent extra key under which an action ID travels, as AppInfoFragment does when it starts
     * ModalActivity.
     */
    public static final String ACTION_ID_KEY = "actionId";

    /* Renders an action */
    protected Fragment showFragment(int actionId, int fragmentContainer) {
        // Defaults to reuse, so calling again with the same action ID returns the fragment the
        // manager already holds.
        return showFragment(actionId, fragmentContainer, true);
    }

    /**
     * Renders an action as a root fragment.
     *
     * @param actionId          The action ID.
     * @param fragmentContainer The fragment container Id.
     * @param reuseExisting     True to allow reuse of an existing fragment if the action ID and tag match.
     * @return The created or retrieved action root fragment.
     */
    protected Fragment showFragment(int actionId, int fragmentContainer, boolean reuseExisting) {
        Fragment fragment;
        // For example, action ID 13 gives the tag "f13". The reuse lookup below finds fragments
        // only because the same tag is stored when one is added.
        String fragmentTag = "f" + actionId;
        Log.v(TAG, "Showing fragment " + fragmentTag + ", reuse=" + reuseExisting);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The lookup runs only when reuseExisting is true. A fragment found here is returned as it
        // is, with no transaction, so it is not moved into fragmentContainer.
        if (reuseExisting && (fragment = fragmentManager.findFragmentByTag(fragmentTag)) != null) {
            Log.v(TAG, "Fragment " + fragmentTag + " exists and will be reused");
        } else {
            // createFragment returns null for an unknown ID, in which case no transaction runs and
            // null is returned.
            if ((fragment = this.createFragment(actionId)) != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // replace removes whatever the container held and registers the new fragment under
                // fragmentTag for later reuse lookups.
                transaction.replace(fragmentContainer, fragment, fragmentTag);
                // commit only schedules the transaction, so the returned fragment is not yet
                // attached when this method returns. Committing after the activity has saved its
                // state throws IllegalStateException.
                transaction.commit();

                Log.v(TAG, "Fragment " + fragmentTag + " created and committed");
            }
        }

        return fragment;
    }

    /**
     * Maps an action ID to a new, not yet attached fragment. Any ID without a case, including
     * FRAGMENT_ID_21, yields null. Subclasses may override it to add screens.
     */
    protected ActionFragment createFragment(int actionId) {

        ActionFragment fragment = null;

        switch (actionId) {
            case R.string.menu_info:
                fragment = new AppInfoFragment();
                break;

            case R.string.menu_forecast:
                fragment = new ForecastFragment();
                break;

            case R.string.menu_ford_sync:
                fragment = new FordSyncFragment();
                break;

            case FRAGMENT_CITY_ADD:
                fragment = new CityAddFragment();
                break;

            case FRAGMENT_CITY_EDIT:
                fragment = new CityEditorFragment();
                break;

            case FRAGMENT_POLLEN_INFO:
                fragment = new PollenInfoFragment();
                break;

            case FRAGMENT_POLLEN_LEVEL_INFO:
                fragment = new PollenLevelInfoFragment();
                break;

            case R.string.menu_diary:
                fragment = new DiaryFragment();
                break;

            case FRAGMENT_LOCATION_INFO:
                fragment = new LocationInfoFragment();
                break;

            case FRAGMENT_DIARY_LOGIN:
                fragment = new DiaryLoginFragment();
                break;

            case FRAGMENT_DIARY_REGISTER:
                fragment = new DiaryRegisterFragment();
                break;

            case FRAGMENT_PASSWORD_RESET:
                fragment = new PasswordResetFragment();
                break;

            case FRAGMENT_TERMS_OF_USE:
                fragment = new TermsOfUseFragment();
                break;

        }

        return fragment;
    }

    /**
     * Uses reflection to set ViewConfiguration's private flag for a permanent menu key to false,
     * so devices with a hardware menu key still get an overflow button in the action bar. A
     * missing field is logged at info level and other reflection errors at error level, and
     * neither stops the activity.
     */
    public void showOverflowMenuButton() {
        if (isHoneycombOrLater()) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field hasPermanentMenu = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (hasPermanentMenu != null) {
                    hasPermanentMenu.setAccessible(true);
                    // The field is static, so setBoolean ignores the config instance passed here
                    // and changes the value for the whole process.
                    hasPermanentMenu.setBoolean(config, false);
                }
            } catch (NoSuchFieldException e) {
                Log.i(getClass().getName(), "No physical Menu button found.");
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }
    }

    public boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Read from a boolean resource, so its value comes from whichever resource set the build
     * includes.
     */
    public boolean isDebugBuild() {
        return getResources().getBoolean(R.bool.IS_DEBUG);
    }

    /* Event Listeners */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, so it is in place before any subclass
        // sets its content view. The overflow tweak runs afterwards, once the activity is created.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        showOverflowMenuButton();
    }
}
