/*
 * Lets the user search for a place by text, pick one result and save it, then closes the host
 * activity with that place as its result. A search starts from the keyboard action or the search
 * button, hides the keyboard, and runs CitySearchTask in the background once the network check
 * passes. The results are kept in cities, which CitySearchAdapter reads to draw rows. Tapping a
 * row stores selectedCity and runs CityAddTask, which saves the place through CityRepository and
 * then returns RESULT_OK with the place under EXTRA_CITY. Both tasks toggle the progress bar,
 * empty view and list, and they only touch the UI while the fragment is still added.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.database.CityRepository;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.service.CitySearchService;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

import java.util.ArrayList;

public class CityAddFragment extends ActionFragment {
    private static final String TAG = "CityAddFragment";
    /**
     * The result intent's key for the chosen place.
     */
    public static final String EXTRA_CITY = "city";

    private View emptyView;
    private ProgressBar progressBar;
    private EditText queryField;
    private ListView cityList;

    /**
     * The latest search results. This is null before the first search finishes and after a failed
     * one, and both the adapter and the row click read it.
     */
    private ArrayList<Place> cities;
    private CitySearchAdapter searchAdapter;
    /**
     * Set when a row is tapped. CityAddTask saves it and returns it, and the adapter uses it to
     * highlight its row.
     */
    private Place selectedCity;

    /**
     * Does nothing when no view in the activity currently has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void addSelectedCity() {
        new CityAddTask().execute();
    }

    /**
     * The query is sent exactly as typed, empty text included, and the search runs only when
     * checkNetworkAndWarn returns true.
     */
    private void searchCities() {
        this.hideKeyboard();

        String query = this.queryField.getText().toString();

        if (this.checkNetworkAndWarn()) {
            new CitySearchTask().execute(query);
        }
    }

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here because cityList is assigned in onCreateView, which runs
        // first.
        this.searchAdapter = new CitySearchAdapter(getActivity());
        this.cityList.setAdapter(this.searchAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActionBarTitleRes(R.string.title_add_city);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_add, container, false);
        this.emptyView = view.findViewById(R.id.empty);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.cityList = view.findViewById(R.id.list);
        // The row position indexes cities directly because the adapter draws rows in list order.
        // The tap saves the place at once, with no confirmation step.
        this.cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityAddFragment.this.selectedCity = CityAddFragment.this.cities.get(position);
                CityAddFragment.this.addSelectedCity();
            }
        });

        this.queryField = view.findViewById(R.id.query);
        this.queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // These four keyboard actions all start a search and return true to consume the
                // event. Any other action returns false, so the field keeps its default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_SEND:
                        CityAddFragment.this.searchCities();
                        return true;
                }

                return false;
            }
        });

        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CityAddFragment.this.searchCities();

                // This second hide uses the query field's own window token, so it still works when
                // hideKeyboard found no focused view. Any failure here is only logged.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        });

        return view;
    }

    /**
     * Saves selectedCity on a background thread, then hands it back to the caller and finishes the
     * host activity.
     */
    private class CityAddTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            new CityRepository(CityAddFragment.this.getActivity()).saveCity(CityAddFragment.this.selectedCity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment was detached during the save, no result is set and the activity is
            // not finished, although the place has already been saved.
            if (CityAddFragment.this.isAdded()) {
                Intent data = new Intent();
                data.putExtra(EXTRA_CITY, CityAddFragment.this.selectedCity);

                // The caller receives RESULT_OK with the chosen Place under EXTRA_CITY, and then
                // the host activity closes.
                CityAddFragment.this.getActivity().setResult(Activity.RESULT_OK, data);
                CityAddFragment.this.getActivity().finish();
            }

        }

        @Override
        protected void onPreExecute() {
            // The list is hidden while saving, and invisible views get no touches, so a second tap
            // cannot start another save.
            CityAddFragment.this.progressBar.setVisibility(View.VISIBLE);
            CityAddFragment.this.emptyView.setVisibility(View.INVISIBLE);
            CityAddFragment.this.cityList.setVisibility(View.INVISIBLE);
        }
    }

    private class CitySearchAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public Place getCity(int index) {
            return CityAddFragment.this.cities.get(index);
        }

        CitySearchAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns zero rows while cities is null, so the list can be attached before any
            // search has run.
            return CityAddFragment.this.cities == null ? 0 : CityAddFragment.this.cities.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getCity(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.view_city_search_item, parent, false);
            }

            Place city = this.getCity(position);
            // Resource 0 clears the background, so a recycled row that once showed the selected
            // city loses its highlight.
            convertView.setBackgroundResource(city.equals(CityAddFragment.this.selectedCity) ? R.drawable.bg_list_item_selected : 0);
            ((TextView) convertView.findViewById(R.id.city)).setText(city.toString());
            ((TextView) convertView.findViewById(R.id.zip)).setText(city.getZipCode());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Runs CitySearchService off the main thread and shows either the result list or the empty
     * view.
     */
    private class CitySearchTask extends AsyncTask<String, Void, ArrayList<Place>> {
        private Exception error;

        @Override
        protected ArrayList<Place> doInBackground(String... params) {
            try {
                // Any exception is logged and turned into a null result, which onPostExecute shows
                // as an empty search.
                return CitySearchService.searchCities(params[0]);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                this.error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Place> cities) {
            if (CityAddFragment.this.isAdded()) {
                CityAddFragment.this.progressBar.setVisibility(View.INVISIBLE);
                CityAddFragment.this.cities = cities;

                // A failed search (null) and a search with no matches both show the empty view.
                boolean isEmpty = (cities == null) || (cities.size() == 0);
                if (isEmpty) {
                    CityAddFragment.this.emptyView.setVisibility(View.VISIBLE);
                    CityAddFragment.this.cityList.setVisibility(View.INVISIBLE);
                } else {
                    CityAddFragment.this.emptyView.setVisibility(View.INVISIBLE);
                    CityAddFragment.this.cityList.setVisibility(View.VISIBLE);
                }
                // Notified for an empty result too, so the hidden list drops its old row count.
                CityAddFragment.this.searchAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            CityAddFragment.this.progressBar.setVisibility(View.VISIBLE);
            CityAddFragment.this.emptyView.setVisibility(View.INVISIBLE);
            CityAddFragment.this.cityList.setVisibility(View.INVISIBLE);
        }
    }
}
