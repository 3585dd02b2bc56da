/*
 * Exercises the diary reached from MainActivity's drawer. It covers the seven day pages with today
 * last, loading a stored entry into its page, and editing the level and symptoms through the view.
 * It also covers saving from the menu: with a stored user, through the login screen when none is
 * stored, and to a no-location message when there is no fix. Entries are stored and read back
 * through DiaryService with a separate cache path, so those calls do not share the app's own cache
 * files.
 */
package com.cylevel.pollenallergyalert;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.model.DiaryEntry;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.model.Symptom;
import com.cylevel.pollenallergyalert.service.DiaryService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.util.DiaryEntryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diary jobs (the seven days and saving), from MainActivity's drawer, on the replacement. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {
    /**
     * An account the service knows by this id and email. Logging in with that email makes later
     * saves carry u=1000.
     */
    static final DiaryUser SAM = new DiaryUser(1000, "sam@example.com");
    private WebServiceStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stub = StubNetwork.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Row 1 of the drawer list opens the diary, and settle lets its pages and their entry loads
     * finish.
     */
    static MainActivity openDiary() throws Exception {
        MainActivity activity = StubNetwork.startMain();
        ListView drawer = activity.findViewById(R.id.list);
        drawer.performItemClick(null, 1, 1);
        StubNetwork.settle();
        return activity;
    }

    /**
     * Pages carry their adapter position as their tag. Only pages the pager has created as
     * children can be found, and a missing one fails the test.
     */
    static DiaryEntryView page(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) {
                return (DiaryEntryView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + position + " not shown");
    }

    private static CheckBox symptomBox(DiaryEntryView view, Symptom symptom) {
        GridView grid = view.findViewById(R.id.grid_symptom);
        // The grid lists symptoms in enum order, so the ordinal is the row position. getView with
        // no view to reuse builds that row, and clicking its checkbox changes the entry.
        return grid.getAdapter().getView(symptom.ordinal(), null, grid).findViewById(R.id.checkbox);
    }

    /**
     * A new path on each call keeps the test's direct saves and reads apart from any cache the
     * activity uses.
     */
    private File elsewhere() {
        return new File(context.getCacheDir(), "other-" + System.nanoTime());
    }

    @Test
    public void diaryShowsSevenDaysAndLoadsAndEditsTheStoredEntry() throws Exception {
        // An entry for today with level 5 and two symptoms is saved for the account before the
        // diary opens, so today's page must load it.
        AppSettings.saveUser(context, SAM);
        DiaryEntry stored = new DiaryEntry(new Date());
        stored.setLevel(5);
        stored.addSymptom(Symptom.SNEEZING);
        stored.addSymptom(Symptom.HEADACHE);
        new DiaryService().saveDiaryEntry(stored, SAM, "62701", elsewhere());

        MainActivity activity = openDiary();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Seven pages with the current item at 6, which is today. The title is a space followed by
        // the weekday and month/day.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(6, pager.getCurrentItem());
        assertEquals(" " + new SimpleDateFormat("EEEE M/d").format(new Date()),
                activity.getSupportActionBar().getTitle().toString());
        DiaryEntryView today = page(activity, 6);
        DiaryEntry entry = today.getEntry();
        assertEquals(5, entry.getLevel());
        assertEquals(Symptom.SNEEZING.getBitValue() | Symptom.HEADACHE.getBitValue(), entry.getSymptoms());
        SeekBar seekBar = today.findViewById(R.id.seek_bar);
        // Level 5 shows as full progress, 100. The smiley sets level 1 and progress 0, and
        // progress 50 reported as coming from the user gives level 3.
        assertEquals(100, seekBar.getProgress());
        assertTrue(symptomBox(today, Symptom.HEADACHE).isChecked());

        today.findViewById(R.id.smily_face_icon).performClick();
        assertEquals(1, entry.getLevel());
        assertEquals(0, seekBar.getProgress());
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        assertEquals(3, entry.getLevel());
        symptomBox(today, Symptom.HEADACHE).performClick();
        symptomBox(today, Symptom.FATIGUE).performClick();
        // Clicking HEADACHE clears its bit and FATIGUE sets its own, so SNEEZING|HEADACHE becomes
        // SNEEZING|FATIGUE.
        assertEquals(Symptom.SNEEZING.getBitValue() | Symptom.FATIGUE.getBitValue(), entry.getSymptoms());

        // A view given another date while its first load is still out keeps that load's data out
        // of the new entry (both dates fall on the 16th).
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DiaryEntry earlier = new DiaryEntry(day.parse("2025-11-16"));
        earlier.setLevel(5);
        new DiaryService().saveDiaryEntry(earlier, SAM, "62701", elsewhere());
        DiaryEntryView view = new DiaryEntryView(activity);
        view.setEntry(new DiaryEntry(earlier.getDate()));
        // Waits at most 500 × 20 ms, which is 10 s, for something to be queued on the main looper,
        // so the first load is out when the date changes.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        DiaryEntry later = new DiaryEntry(day.parse("2025-12-16"));
        view.setEntry(later);
        StubNetwork.settle();
        // The later entry keeps the default level 3 instead of taking the earlier entry's 5.
        assertEquals(3, later.getLevel());
    }

    @Test
    public void saveSendsThePageWithTheCachedZipAndTheReplacementReturnsIt() throws Exception {
        // The id falls between 5000 and 104999 and differs from run to run, so entries saved by
        // earlier runs do not answer the fetch below.
        DiaryUser user = new DiaryUser(5000 + (int) (System.nanoTime() % 100000), "kim@example.com");
        AppSettings.saveUser(context, user);
        StubNetwork.giveFix(30.2712, -97.7431);
        MainActivity activity = openDiary();
        DiaryEntryView today = page(activity, 6);
        // The frown sets level 5, and one symptom is ticked; both must come back from the service
        // after saving.
        today.findViewById(R.id.frown_face_icon).performClick();
        symptomBox(today, Symptom.COUGHING).performClick();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        StubNetwork.settle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The save request carries, as l=, the zip code that the service resolved for this fix.
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("saveEntry") && r.contains("l=78701")));
        DiaryEntry back = new DiaryService().fetchDiaryEntry(today.getEntry().getDate(), user, elsewhere(), true);
        assertEquals(5, back.getLevel());
        assertEquals(Symptom.COUGHING.getBitValue(), back.getSymptoms());
    }

    @Test
    public void saveWithoutUserOpensLoginAndSavesAfterIt() throws Exception {
        StubNetwork.giveFix(39.7817, -89.6501);
        MainActivity activity = openDiary();
        // With no stored user, save starts the login screen (17) for a result. Passing the modal's
        // own result code back to the activity makes it save, and the request then carries user id
        // 1000 and the encoded email.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(17, login.intent.getIntExtra("actionId", -1));

        ModalActivity modal = StubNetwork.startModal(login.intent);
        ((TextView) modal.findViewById(R.id.email)).setText("sam@example.com");
        ((TextView) modal.findViewById(R.id.password)).setText("goldenrod8");
        modal.findViewById(R.id.login).performClick();
        StubNetwork.settle();
        assertTrue(modal.isFinishing());
        shadowOf(activity).receiveResult(login.intent, shadowOf(modal).getResultCode(), null);
        StubNetwork.settle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.requests.stream().anyMatch(r -> r.contains("saveEntry?u=1000&m=sam%40example.com")));
    }

    @Test
    public void saveWithoutFixShowsTheNoLocationMessage() throws Exception {
        AppSettings.saveUser(context, SAM);
        // Permission is granted but no fix is given, so the location is unknown when saving.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openDiary();
        // The request count is taken before saving, so only requests made by the save are
        // searched.
        int requests = stub.requests.size();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        StubNetwork.settle();

        assertEquals("Your location is not known yet.", StubNetwork.dialogText(android.R.id.message));
        assertFalse(stub.requests.subList(requests, stub.requests.size()).stream()
                .anyMatch(r -> r.contains("saveEntry")));
    }
}
