/*
 * Checks the model and view rules the other tests depend on. Symptoms are bit flags in one int,
 * and copyFrom accepts only an entry of the same day. DiaryService.isStale applies a cache age
 * limit that the test pins between one and three hours. Feel levels and seek-bar progress map onto
 * each other. The register screen shows a different set of controls for each kind of email.
 */
package com.cylevel.pollenallergyalert;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.model.DiaryEntry;
import com.cylevel.pollenallergyalert.model.Symptom;
import com.cylevel.pollenallergyalert.service.DiaryService;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.util.DiaryEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the diary and account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DiaryRulesTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void symptomsAreBitsOfTheEntry() throws Exception {
        // SSindex gives the level, and each DiarySymptom id is one bit value. Here 2 is ITCHY_EYES
        // and 2048 is NASAL_CONGESTION, so SNEEZING's bit stays clear.
        DiaryEntry entry = DiaryService.parseDiaryEntry(new Date(), new StringReader("<DiaryEntry>"
                + "<SSindex>4</SSindex><DiarySymptom><id>2</id></DiarySymptom>"
                + "<DiarySymptom><id>2048</id></DiarySymptom></DiaryEntry>"));
        assertEquals(4, entry.getLevel());
        assertTrue(entry.hasSymptom(Symptom.ITCHY_EYES));
        assertTrue(entry.hasSymptom(Symptom.NASAL_CONGESTION));
        assertFalse(entry.hasSymptom(Symptom.SNEEZING));

        entry.removeSymptom(Symptom.ITCHY_EYES);
        entry.addSymptom(Symptom.WHEEZING);
        entry.removeSymptom(Symptom.FATIGUE);
        // Removing ITCHY_EYES leaves 2048 and adding WHEEZING sets 128. Removing FATIGUE, which
        // was not set, changes nothing, so the result is 2048|128.
        assertEquals(2048 | 128, entry.getSymptoms());
    }

    @Test
    public void copyFromTakesOnlyAnEntryOfTheSameDay() {
        Date today = new Date();
        DiaryEntry entry = new DiaryEntry(today);
        DiaryEntry yesterday = new DiaryEntry(new Date(today.getTime() - 24 * HOUR));
        yesterday.setLevel(5);
        yesterday.addSymptom(Symptom.COUGHING);
        // An entry from another day and a null entry are both ignored, so the new entry keeps its
        // defaults: level 3 and no symptoms.
        entry.copyFrom(yesterday);
        entry.copyFrom(null);
        assertEquals(3, entry.getLevel());
        assertEquals(0, entry.getSymptoms());

        DiaryEntry sameDay = new DiaryEntry(today);
        sameDay.setLevel(1);
        sameDay.addSymptom(Symptom.COUGHING);
        entry.copyFrom(sameDay);
        assertEquals(1, entry.getLevel());
        assertTrue(entry.hasSymptom(Symptom.COUGHING));
    }

    @Test
    public void diaryCacheLastsTwoHours() throws Exception {
        File file = File.createTempFile("diary", null);
        DiaryService service = new DiaryService();
        // One hour old is fresh and three hours old is stale. A file that no longer exists also
        // counts as stale.
        file.setLastModified(System.currentTimeMillis() - HOUR);
        assertFalse(service.isStale(file));
        file.setLastModified(System.currentTimeMillis() - 3 * HOUR);
        assertTrue(service.isStale(file));
        file.delete();
        assertTrue(service.isStale(file));
    }

    @Test
    public void feelIndexAndSeekBarMapOntoEachOther() {
        DiaryEntryView view = new DiaryEntryView(RuntimeEnvironment.getApplication());
        DiaryEntry entry = new DiaryEntry(new Date());
        entry.setLevel(2);
        view.setEntry(entry);
        SeekBar seekBar = view.findViewById(R.id.seek_bar);
        TextView description = view.findViewById(R.id.label_feel_description);
        // Level 2 shows as progress 25, which fits 25 points per level alongside 1→0, 3→50 and
        // 5→100.
        assertEquals(25, seekBar.getProgress());
        assertEquals("I feel fairly good", description.getText().toString());

        // Progress rounds to the nearest level mark. 12 is below the halfway point 12.5 and gives
        // level 1, while 13 is past it and gives 2; 60 is nearest 50 and gives 3, and 90 is
        // nearest 100 and gives 5.
        int[][] progressToLevel = {{0, 1}, {12, 1}, {13, 2}, {60, 3}, {90, 5}, {100, 5}};
        for (int[] pair : progressToLevel) {
            seekBar.setProgress(pair[0]);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, pair[0], true);
            assertEquals(pair[1], entry.getLevel());
        }
        // The last value set was 100, so the description is level 5's text.
        assertEquals("I feel bad", description.getText().toString());
    }

    @Test
    public void signInStatusShowsMemberSubscriberAndOtherControls() throws Exception {
        StubNetwork.start();
        // There are three kinds of email: an existing member, a second known account that shows
        // none of the listed controls, and a new address that gets the signup controls.
        String[] emails = {"sam@example.com", "pat@example.com", "new" + System.nanoTime() + "@example.com"};
        int[][] visible = {
                {R.id.label_existing_user, R.id.forgot_password},
                {},
                {R.id.zip_code, R.id.password, R.id.accept_agreement, R.id.show_agreement, R.id.signup},
        };
        // Every control is checked. Each must be VISIBLE if listed for the email and GONE
        // otherwise, so register_new itself must be hidden after the click.
        int[] all = {R.id.label_existing_user, R.id.zip_code, R.id.password, R.id.register_new,
                R.id.forgot_password, R.id.accept_agreement, R.id.show_agreement, R.id.signup};
        for (int i = 0; i < emails.length; i++) {
            ModalActivity register = AccountJobsTest.open(18);
            ((TextView) register.findViewById(R.id.email)).setText(emails[i]);
            register.findViewById(R.id.register_new).performClick();
            StubNetwork.settle();
            for (int id : all) {
                boolean shown = false;
                for (int v : visible[i]) {
                    // shown ends true only when id appears in this email's visible list.
                    shown |= v == id;
                }
                assertEquals(emails[i] + " " + id, shown ? View.VISIBLE : View.GONE,
                        register.findViewById(id).getVisibility());
            }
        }
    }
}
