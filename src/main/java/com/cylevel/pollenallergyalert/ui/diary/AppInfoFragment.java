/*
 * Shows an "about" screen with the app name and version above a fixed four-row menu. onCreateView
 * inflates the layout and keeps its views, and onActivityCreated fills the version text, sets the
 * host's background through OnSelectedListener and attaches MenuAdapter. Each row's text resource
 * ID doubles as the key that handleMenuItem switches on. A tap opens a modal screen carrying a
 * BaseActivity action ID, a web page, or an email composer.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;
import com.cylevel.pollenallergyalert.ui.util.SecondaryMenuItem;
import com.cylevel.pollenallergyalert.ui.util.OnSelectedListener;

public class AppInfoFragment extends ActionFragment {

    private static final String TAG = "AppInfoFragment";


    private TextView versionText;
    private ListView menuList;
    @Override
    protected String getScreenName() {
        return TAG;
    }

    /**
     * Array order is row order on screen. Each item's text resource ID is also its case in
     * handleMenuItem, so a new item needs a matching case or tapping it does nothing.
     */
    public static final SecondaryMenuItem[] MENU_ITEMS = new SecondaryMenuItem[]{
            new SecondaryMenuItem(R.string.menu_forecast_info),
            new SecondaryMenuItem(R.string.menu_setting_location),
            new SecondaryMenuItem(R.string.menu_pollen_dot_com),
            new SecondaryMenuItem(R.string.menu_feedback),
    };

    /**
     * Builds an intent from the item's text resource ID and starts it at the end of the method.
     * The feedback case starts its own intent and returns early, and an ID without a case returns
     * without starting anything.
     */
    protected void handleMenuItem(SecondaryMenuItem item) {
        Intent intent = null;

        switch (item.getTextResId()) {
            case R.string.menu_forecast_info:
                intent = new Intent(getActivity(), ModalActivity.class);
                // ModalActivity receives FRAGMENT_POLLEN_LEVEL_INFO under ACTION_ID_KEY, the
                // action ID that BaseActivity.createFragment maps to PollenLevelInfoFragment.
                intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_POLLEN_LEVEL_INFO);

                break;

            case R.string.menu_setting_location:
                intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_LOCATION_INFO);

                break;

            case R.string.menu_pollen_dot_com:
                intent = new Intent();
                // A view intent with the browsable category lets any app that handles web links
                // open the address.
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://www.pollen.com/m/"));

                break;


            case R.string.menu_feedback:
                // The subject is a format string from resources, filled with
                // AppSettings.getVersion(), and the recipient comes from the CONTACT_EMAIL
                // resource.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.CONTACT_EMAIL)});
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.txt_feedback_email_subject), AppSettings.getVersion()));

                // If no app can take the send intent, a toast explains this instead. Both branches
                // return, so this intent is never started again at the end of the method.
                try {
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.toast_no_compatible_app, Toast.LENGTH_LONG).show();
                    return;
                }

            default:
                return;
        }

        startActivity(intent);
    }

    /* Event Listeners */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setActionBarTitleRes(R.string.menu_info);
        // The host activity is cast to OnSelectedListener and given a drawable resource ID to use
        // as a background. OutOfMemoryError is caught so that failing to load that image only logs
        // a warning and the screen still opens.
        OnSelectedListener listener = (OnSelectedListener) getActivity();
        if (listener != null) {
            try {
                listener.onSelected(R.drawable.bg_pollen_none);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "Not enough memory to set background.");
            }
        }

        // With an app name of "Pollen" and a version of "3.0", the text reads "Pollen v3.0".
        this.versionText.setText(String.format("%1$s v%2$s", getString(R.string.app_name), AppSettings.getVersion()));

        // The adapter is attached here because menuList is assigned in onCreateView, which runs
        // before this callback.
        MenuAdapter adapter = new MenuAdapter(getActivity());
        menuList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no items to the options menu.
        this.setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        this.versionText = view.findViewById(R.id.app_info);
        this.menuList = view.findViewById(R.id.list);

        return view;
    }

    /**
     * Serves the rows of MENU_ITEMS, inflating view_secondary_menu_item and reusing recycled rows.
     */
    private class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public SecondaryMenuItem getMenuItem(int index) {
            return MENU_ITEMS[index];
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
            // The position doubles as the ID. hasStableIds can return true because MENU_ITEMS
            // holds a fixed set of items in a fixed order.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_secondary_menu_item, parent, false);
            }

            final SecondaryMenuItem item = getMenuItem(position);

            // The listener is set again on every bind, so a recycled row triggers the item it now
            // shows and not the one it held before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleMenuItem(item);
                }
            });
            ((TextView) convertView.findViewById(R.id.text)).setText(AppInfoFragment.this.getString(item.getTextResId()));

            return convertView;
        }
    }
}
