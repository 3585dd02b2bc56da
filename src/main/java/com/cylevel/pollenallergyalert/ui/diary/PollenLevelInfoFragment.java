/*
 * Shows a fixed list of pollen levels, one row per level with a title, a description and a colored
 * bar. The three values come from parallel resource arrays that onActivityCreated loads after
 * onCreateView has found the list view. The inner adapter reads them by row position, so entry i
 * of each array describes the same level.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

public class PollenLevelInfoFragment extends ActionFragment {

    /**
     * Screen name returned by getScreenName, which the base class uses for analytics tracking.
     */
    private static final String TAG = "PollenLevelInfoFragment";

    private ListView listView;

    private String[] levelDescriptions;
    private String[] levelTitles;
    private int[] levelColors;

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitleRes(R.string.menu_forecast_info);

        // The row count comes from levelTitles, so the colors and descriptions arrays need at
        // least as many entries as the titles.
        levelColors = getResources().getIntArray(R.array.allergy_level_colors);
        levelTitles = getResources().getStringArray(R.array.allergy_level_title);
        levelDescriptions = getResources().getStringArray(R.array.allergy_level_description);

        // listView is set only in onCreateView, which runs before this callback, so it is not null
        // here.
        PollenLevelAdapter adapter = new PollenLevelAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen adds no items to the action bar menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pollen_level_info, container, false);
        listView = view.findViewById(R.id.list);

        return view;
    }

    private class PollenLevelAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        PollenLevelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public String getTitle(int position) {
            return levelTitles[position];
        }

        @Override  public int getCount() {
            // Zero rows until onActivityCreated has loaded the arrays.
            return levelTitles == null ? 0 : levelTitles.length;
        }

        @Override public Object getItem(int position) {
            return getTitle(position);
        }

        @Override public long getItemId(int position) {
            // Ids are the positions themselves, and the list never changes, which is what lets
            // hasStableIds return true.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; every field is set again below, so no
            // content from an earlier row remains.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.view_pollen_level_info, null);

            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(levelTitles[position]);

            TextView descriptionView = view.findViewById(R.id.description);
            descriptionView.setText(levelDescriptions[position]);

            View barView = view.findViewById(R.id.bar);
            barView.setBackgroundColor(levelColors[position]);

            return view;
        }
    }
}
