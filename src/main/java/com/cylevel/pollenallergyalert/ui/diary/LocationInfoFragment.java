/*
 * Displays a fixed, HTML-formatted explanation of location use with a single button that opens the
 * location settings; the screen is titled through the base class and has no options menu.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.service2.LocationService;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

/**
 * Shows location information with a button that opens the location settings.
 */
public class LocationInfoFragment extends ActionFragment {
    private static final String TAG = "LocationInfoFragment";

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitleRes(R.string.menu_setting_location);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false, so this screen adds no items to the host's options menu.
        setHasOptionsMenu(false);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_info, container, false);

        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LocationService receives the fragment itself rather than a Context.
                LocationService.openLocationSettings(LocationInfoFragment.this);
            }
        });

        TextView txtMessage = view.findViewById(R.id.text);
        String msg = getString(R.string.msg_location_info);
        // The string resource contains HTML markup, so it is parsed into styled text instead of
        // being set as is.
        txtMessage.setText(Html.fromHtml(msg));

        return view;
    }



}
