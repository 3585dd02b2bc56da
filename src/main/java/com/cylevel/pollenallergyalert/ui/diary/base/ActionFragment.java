/*
 * Base fragment that gives each screen action bar titling, error dialogs, network checks and
 * analytics. The analytics helper is created in onCreate and may stay null if creation fails, so
 * every use checks it first. Subclasses name themselves through getScreenName, which is sent on
 * each resume and with every reported error.
 */
package com.cylevel.pollenallergyalert.ui.diary.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.service2.Analytics;

public abstract class ActionFragment extends Fragment {

    private static final String TAG = "ActionFragment";

    private Analytics analytics;

    /**
     * Name under which this screen is tracked and its errors are reported.
     */
    protected abstract String getScreenName();

    /**
     * Update title
     * @param title
     */
    public void setActionBarTitle(String title) {
        // The cast assumes the host is an AppCompatActivity; a detached fragment or a host without
        // an action bar makes this a no-op.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // add leading space
                actionBar.setTitle(" " + title);
            }
        }
    }

    /**
     * Update title
     * @param titleResId String resource id
     */
    public void setActionBarTitleRes(int titleResId) {
        // getString needs the fragment to be attached to a context.
        setActionBarTitle(getString(titleResId));
    }

    protected void reportError(Exception exception) {
        // Does nothing when analytics failed to initialize; a failure while reporting is only
        // logged, so it never reaches the caller.
        if (analytics != null) try {
            analytics.reportError(getScreenName(), exception);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

    protected void handleError(Exception exception) {
        // Shows the exception's own message text, with no mapping to other wording.
        showErrorDialog(exception.getMessage());
    }

    protected void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle(R.string.title_error);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    protected boolean isNetworkAvailable() {
        Context context = getContext();
        if (context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the presence of an active network is checked, not whether it is connected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    protected boolean checkNetworkAndWarn() {
        boolean networkAvailable = false;
        try {
            // Any exception from the check is logged and treated as no network, so this returns
            // false.
            networkAvailable = isNetworkAvailable();
            if (!networkAvailable) {
                Toast.makeText(getActivity(), getText(R.string.msg_no_network), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        return networkAvailable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            analytics = Analytics.getInstance(getContext());
        } catch (Exception e) {
            Log.e(TAG, "Cannot instantiate Analytics", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            analytics.trackScreen(getScreenName());
        }
    }
}
