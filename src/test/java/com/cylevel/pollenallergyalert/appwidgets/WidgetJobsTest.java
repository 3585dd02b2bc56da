/*
 * Checks that home-screen widgets are refreshed through ForecastWidgetService, scheduled as job
 * 1000. It also checks that the service writes the first forecast day into both the 1x1 and 2x1
 * layouts, and that starting the main screen asks for that job. The ProviderUpdates shadow sends
 * provider-wide updates to every widget id, so views can be read back per widget. setUp starts the
 * stub service and gives a location fix. The stub's nearest place to that fix is Springfield, so
 * the expected labels and the 7.3 index come from that entry.
 */
package com.cylevel.pollenallergyalert.appwidgets;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.StubNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets, on the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.ProviderUpdates.class)
public class WidgetJobsTest {
    /** The host's part: an update for a provider reaches each of its widgets, as the launcher does. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * This sends the ComponentName overload on to the per-id overload for every widget id of
         * that provider, so getViewFor returns what the service pushed.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Context context;
    private WebServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = StubNetwork.start();
        context = RuntimeEnvironment.getApplication();
        // The nearest stub place to this fix is Springfield (39.80, -89.65). Its first index is
        // 7.3 and its first pollen type is Tree, which gives the gauge path checked below.
        StubNetwork.giveFix(39.7817, -89.6501);
    }

    /**
     * The id must name a TextView in the layout; anything else throws ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetUpdateStartsTheServiceWhichBindsTheFirstForecastIntoBothLayouts() throws Exception {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ForecastWidgetService service = Robolectric.buildService(ForecastWidgetService.class).create().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
        int small = widgets.createWidget(ForecastWidgetProvider1x1.class, R.layout.widget_forecast_1x1);
        // Creating the first widget alone must leave job 1000 pending for the service, which is
        // why this is asserted before the second widget exists.
        assertEquals(ForecastWidgetService.class.getName(),
                jobs.getPendingJob(1000).getService().getClassName());
        int wide = widgets.createWidget(ForecastWidgetProvider2x1.class, R.layout.widget_forecast_2x1);

        // Calling onHandleWork directly runs the refresh on the test thread, so the views are set
        // when the checks below run.
        service.onHandleWork(new Intent(context, ForecastWidgetService.class));

        for (int id : new int[]{small, wide}) {
            View view = widgets.getViewFor(id);
            assertEquals("Springfield, IL", text(view, R.id.label_location));
            assertEquals("7.3", text(view, R.id.allergy_index_value));
            assertEquals("medium-high", text(view, R.id.value_description));
            assertNotNull(((ImageView) view.findViewById(R.id.value_gauge)).getDrawable());
        }
        // The stub logs host, path, "?" and the raw query, so a URL with no query is recorded with
        // "?null". The path carries the type and the 7.3 level.
        assertTrue(stub.requests.contains("gauges.example/email/aa/images/levels/app/tree/gauge-7.3.png?null"));
    }

    @Test
    public void forecastLoadAsksForAWidgetUpdate() throws Exception {
        StubNetwork.startMain();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Starting the main screen loads a forecast, and the test expects that load alone to leave
        // job 1000 pending for the service.
        assertEquals(ForecastWidgetService.class.getName(), jobs.getPendingJob(1000).getService().getClassName());
    }
}
