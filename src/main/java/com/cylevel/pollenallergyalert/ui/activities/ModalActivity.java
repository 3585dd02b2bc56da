/*
 * Shows one fragment full screen with a title bar and a back button that closes the activity. The
 * caller picks the fragment with the ACTION_ID_KEY extra.
 */
package com.cylevel.pollenallergyalert.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;

public class ModalActivity extends BaseActivity {
    private TextView titleView;

    protected void initViews() {
        setContentView(R.layout.activity_modal);
        this.titleView = this.findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // With no extra, -1 is passed on to showFragment unchanged.
        int actionId = intent.getIntExtra(ACTION_ID_KEY, -1);
        // Views are built before the fragment is shown so the master frame exists to host it.
        initViews();
        showFragment(actionId, R.id.frame_master);
    }

    public void setTitle(int resource) {
        // titleView is set only in initViews, so a call before that throws. The catch logs it
        // after the superclass title may already have been set.
        try {
            super.setTitle(resource);
            this.titleView.setText(resource);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.toString());
        }
    }

    public void setTitle(CharSequence title) {
        try {
            super.setTitle(title);
            this.titleView.setText(title);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.toString());
        }
    }
}
