/*
 * Lists the saved places and lets the user delete them one at a time after a confirmation.
 * onActivityCreated attaches CityListAdapter and starts LoadCitiesTask, which reads every place
 * from CityRepository into cities and switches between the list and the empty view. Each row's
 * remove button opens confirmDelete. Confirming runs DeleteCityTask, which marks the host's result
 * as RESULT_OK, deletes the place in the background, and then reloads the whole list.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.database.CityRepository;
import com.cylevel.pollenallergyalert.model.Place;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

import java.util.ArrayList;

public class CityEditorFragment extends ActionFragment {
    private static final String TAG = "CityEditorFragment";
    private ListView cityList;
    private CityListAdapter adapter;
    /**
     * The places from the last load. This is null before the first load finishes and after a
     * failed one.
     */
    private ArrayList<Place> cities;
    private View emptyView;
    private ProgressBar progressBar;

    /**
     * The yes and no buttons share one listener. Only BUTTON_POSITIVE starts a delete, so "no"
     * falls through the switch and the dialog just closes.
     */
    private void confirmDelete(final Place place) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteCityTask().execute(place);
                        return;
                }
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());
        b.setTitle(place.toString()).setMessage(R.string.prompt_delete_city).setPositiveButton(android.R.string.yes, dialogListener).setNegativeButton(android.R.string.no, dialogListener);
        b.show();
    }

    /**
     * Each call starts a new task. It runs once on creation and again after every delete.
     */
    private void loadCities() {
        new LoadCitiesTask().execute();
    }

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter = new CityListAdapter(getActivity());
        this.cityList.setAdapter(this.adapter);
        // Loading starts only after the adapter is attached, so the results have a list to show
        // in.
        this.loadCities();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActionBarTitleRes(R.string.title_manage_cities);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_edit, container, false);
        this.emptyView = view.findViewById(R.id.empty);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.cityList = view.findViewById(R.id.list);
        return view;
    }

    private class CityListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        CityListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public Place getCity(int index) {
            return CityEditorFragment.this.cities.get(index);
        }

        @Override
        public int getCount() {
            return CityEditorFragment.this.cities == null ? 0 : CityEditorFragment.this.cities.size();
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
                convertView = this.inflater.inflate(R.layout.view_city_edit_item, parent, false);
            }

            // Stored as final so the click listener can capture it. The listener is set again on
            // every bind, so a recycled row deletes the place it now shows.
            final Place city = this.getCity(position);
            ((TextView) convertView.findViewById(R.id.city)).setText(city.toString());
            ((TextView) convertView.findViewById(R.id.zip)).setText(city.getZipCode());
            convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CityEditorFragment.this.confirmDelete(city);
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    private class DeleteCityTask extends AsyncTask<Place, Void, Void> {
        @Override
        protected Void doInBackground(Place... cities) {
            // Deletes every Place passed in, although confirmDelete only ever passes one.
            CityRepository repository = new CityRepository(CityEditorFragment.this.getActivity());
            for (Place city : cities) {
                repository.deleteCity(city);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (CityEditorFragment.this.isAdded()) {
                // The list is reloaded from the repository rather than edited in memory, so it
                // shows what is actually stored.
                CityEditorFragment.this.loadCities();
            }

        }

        @Override
        protected void onPreExecute() {
            // RESULT_OK is set on the main thread before the delete runs, so the host reports a
            // change even if the fragment is detached before the task finishes.
            CityEditorFragment.this.getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private class LoadCitiesTask extends AsyncTask<Void, Void, ArrayList<Place>> {
        private Exception error;

        @Override
        protected ArrayList<Place> doInBackground(Void... params) {
            try {
                // Any exception is logged and turned into a null result, which onPostExecute shows
                // as an empty list.
                return new CityRepository(CityEditorFragment.this.getActivity()).getAllCities();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                this.error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Place> cities) {
            if (CityEditorFragment.this.isAdded()) {
                CityEditorFragment.this.progressBar.setVisibility(View.INVISIBLE);
                CityEditorFragment.this.cities = cities;

                // A failed load (null) and an empty repository both show the empty view.
                boolean isEmpty = (cities == null) || (cities.size() == 0);
                if (isEmpty) {
                    CityEditorFragment.this.emptyView.setVisibility(View.VISIBLE);
                    CityEditorFragment.this.cityList.setVisibility(View.INVISIBLE);
                } else {
                    CityEditorFragment.this.emptyView.setVisibility(View.INVISIBLE);
                    CityEditorFragment.this.cityList.setVisibility(View.VISIBLE);
                }
                // The adapter is notified after cities is replaced, so the list reads the new
                // contents and the new count.
                CityEditorFragment.this.adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onPreExecute() {
            // While a load runs, only the progress bar is visible, even on reloads after a delete.
            CityEditorFragment.this.progressBar.setVisibility(View.VISIBLE);
            CityEditorFragment.this.emptyView.setVisibility(View.INVISIBLE);
            CityEditorFragment.this.cityList.setVisibility(View.INVISIBLE);
        }
    }
}
