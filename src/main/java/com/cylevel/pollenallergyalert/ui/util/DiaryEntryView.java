/*
 * Edits one diary entry in place: a feel level set by a seek bar or three face icons, and symptoms
 * toggled in a grid of checkboxes. setEntry shows the given entry at once and starts a background
 * load of the stored entry for that date. When that stored entry arrives, it is copied into the
 * same object. Two conversions between the bar's 0..max progress and a 1..5 index keep the bar and
 * the level in step: a user drag writes the level, and level changes move the bar through
 * refreshFeel.
 */
package com.cylevel.pollenallergyalert.ui.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.model.DiaryEntry;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.model.Symptom;
import com.cylevel.pollenallergyalert.service.DiaryService;

import java.io.File;

public class DiaryEntryView extends FrameLayout {

    private View contentView;
    private View progressView;
    private TextView feelDescription;
    private String[] feelDescriptions;
    private SeekBar feelSeekBar;
    private SymptomAdapter symptomAdapter;

    /**
     * The object the controls write into directly; callers read the edits back through getEntry.
     */
    private DiaryEntry entry;

    public DiaryEntry getEntry() {
        return entry;
    }

    public void setEntry(DiaryEntry entry) {
        this.entry = entry;
        // Runs before the load starts, so the bar and checkboxes show the passed values while the
        // stored copy is fetched.
        refreshFeel();

        // Must come after the assignment above, because the new task captures the current entry
        // when it is created.
        new LoadEntryTask().execute();
    }

    public DiaryEntryView(Context context) {
        super(context);
        initViews(context);
    }

    public DiaryEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DiaryEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private class LoadEntryTask extends AsyncTask<Void, Void, DiaryEntry> {
        // The entry this load is for; setEntry may replace the view's entry while it runs.
        private final DiaryEntry target = DiaryEntryView.this.entry;

        @Override
        protected DiaryEntry doInBackground(Void... params) {
            DiaryEntry entry = null;

            try {
                DiaryService diaryService = new DiaryService();

                DiaryUser user = AppSettings.getUser(getContext());

                File file = AppSettings.getDiaryDir(getContext(), target.getDate());

                entry = diaryService.fetchDiaryEntry(target.getDate(), user, file, false);
            } catch (NotFoundException exception) {
                // A missing entry is only logged as a warning; with a null result, onPostExecute
                // leaves the entry as it was given.
                Log.w(getClass().getName(), exception.toString());
            } catch (Exception exception) {
                Log.e(getClass().getName(), exception.toString());
            }


            return entry;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(DiaryEntry result) {
            try {
                showProgress(false);
                if (result != null) {
                    // Copies into the entry captured at the start, so a load that finishes after
                    // setEntry has switched entries does not overwrite the newer one.
                    target.copyFrom(result);
                    refreshFeel();
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }
    }

    private void refreshFeel() {
        // Moves the bar in code, so the listener sees byUser as false and does not write the level
        // back.
        feelSeekBar.setProgress(getSeekbarPositionForFeelIndex());
        symptomAdapter.notifyDataSetChanged();
        updateFeelDescription();
    }

    private void onFaceSelected(int index) {
        // feel index: 1 = good, 3 = normal, 5 = bad
        entry.setLevel(index);
        refreshFeel();
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and added as the only child at the end of this method.
        View view = inflater.inflate(R.layout.view_diary_entry, null);
        contentView = view.findViewById(R.id.content);
        progressView = view.findViewById(R.id.progress_bar);

        feelDescriptions = context.getResources().getStringArray(R.array.feel_index_description);
        feelDescription = view.findViewById(R.id.label_feel_description);
        feelSeekBar = view.findViewById(R.id.seek_bar);
        feelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean byUser) {
                // Only drags by the user change the level; setProgress calls from refreshFeel are
                // ignored here.
                if (byUser) {
                    // update description
                    entry.setLevel(getFeelIndexForSeekbarPosition());
                    updateFeelDescription();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        GridView gridView = view.findViewById(R.id.grid_symptom);
        symptomAdapter = new SymptomAdapter(context);
        gridView.setAdapter(symptomAdapter);

        View face = view.findViewById(R.id.smily_face_icon);
        face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFaceSelected(DiaryEntry.LEVEL_LOW);
            }
        });
        face = view.findViewById(R.id.normal_face_icon);
        face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFaceSelected(DiaryEntry.LEVEL_MEDIUM);
            }
        });
        face = view.findViewById(R.id.frown_face_icon);
        face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFaceSelected(DiaryEntry.LEVEL_HIGH);
            }
        });

        addView(view);
    }

    private void showProgress(boolean show) {
        contentView.setVisibility(show ? INVISIBLE : VISIBLE);
        progressView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    private void updateFeelDescription() {
        int index = getFeelIndexForSeekbarPosition();
        // The index runs from 1 to 5, so the descriptions array needs five entries, the first one
        // for index 1.
        feelDescription.setText(feelDescriptions[index - 1]);
    }

    // maps the seek bar progress onto a feel index from 1 to 5
    private int getFeelIndexForSeekbarPosition() {
        int maxProgress = feelSeekBar.getMax();
        // With a max of 100, progress 60 gives round(3.4) = 3, so any position snaps to the
        // nearest of the five levels.
        return Math.round(4f * feelSeekBar.getProgress() / maxProgress + 1);
    }

    private int getSeekbarPositionForFeelIndex() {
        int maxProgress = feelSeekBar.getMax();
        // The inverse mapping: with a max of 100, level 3 gives round(50) = 50 and level 5 gives
        // 100.
        return Math.round(maxProgress * ((float) entry.getLevel() - 1) / 4);
    }

    private class SymptomAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        SymptomAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public Symptom getSymptom(int position) {
            return Symptom.values()[position];
        }

        @Override  public int getCount() {
            // One cell per Symptom constant, in declaration order; ids are positions, which never
            // change, so the ids are stable.
            return Symptom.values().length;
        }

        @Override public Object getItem(int position) {
            return getSymptom(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each recycled cell gets a fresh click listener below, bound to this position's
            // symptom, so a reused checkbox never updates an old symptom.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.view_symptom_item, parent, false);
            final Symptom symptom = getSymptom(position);
            final CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setText(symptom.getLabelResId());
            // Without an entry, the box keeps whatever state the view already had; clicks below
            // still need an entry to have been set.
            if (entry != null) {
                checkBox.setChecked(entry.hasSymptom(symptom));
            }
            checkBox.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // isChecked already reflects the new state when the click is delivered, so
                    // checked means add.
                    if (checkBox.isChecked()) {
                        entry.addSymptom(symptom);
                    } else {
                        entry.removeSymptom(symptom);
                    }
                }
            });

            return view;
        }
    }
}
