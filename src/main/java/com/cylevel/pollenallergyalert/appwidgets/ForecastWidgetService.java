/*
 * Rebuilds the forecast widgets in a background job. startUpdate enqueues work, onHandleWork calls
 * updateWidgets, and updateWidgets builds one RemoteViews for each entry in WIDGETS. Each view
 * gets a click handler that opens MainActivity. bindForecast then fills it from two
 * ForecastService loads, and the view is pushed to every instance of that entry's provider.
 */
package com.cylevel.pollenallergyalert.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.RemoteViews;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.image.ImageLoader;
import com.cylevel.pollenallergyalert.model.Download;
import com.cylevel.pollenallergyalert.model.Forecast;
import com.cylevel.pollenallergyalert.service2.ForecastService;
import com.cylevel.pollenallergyalert.ui.activities.MainActivity;
import com.cylevel.pollenallergyalert.ui.bind.ForecastBinder;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class ForecastWidgetService extends JobIntentService {
  private static final String TAG = "ForecastWidgetService";
  /**
   * A fixed id, so repeated enqueueWork calls for this service always use the same job id.
   */
  private static final int JOB_ID = 1000;

  /**
   * The layouts the service refreshes, each paired with the provider whose instances receive it.
   */
  private final WidgetLayout[] WIDGETS = {
          new WidgetLayout(R.layout.widget_forecast_1x1, ForecastWidgetProvider1x1.class),
          new WidgetLayout(R.layout.widget_forecast_2x1, ForecastWidgetProvider2x1.class)
  };

  public ForecastWidgetService() {
    Log.d(TAG, "ForecastWidgetService created");
  }

  public static void startUpdate(Context ctx) {
    enqueueWork(ctx, ForecastWidgetService.class, JOB_ID, new Intent(ctx, ForecastWidgetService.class));
  }

  private static void bindForecast(final Context ctx, final RemoteViews views, ForecastService.ForecastResult result) {
    try {
      // Nothing is bound when the result is null, its list is empty or the first forecast is
      // empty, so the views keep whatever was set before.
      if (result != null && result.forecasts != null && result.forecasts.size() > 0) {
        final Forecast f = result.forecasts.get(0);
        if (f.size() > 0) {
          final float allergyIndex = f.pollenAt(0).getOverallIndex();
          views.setTextViewText(R.id.value_description, ctx.getString(ForecastBinder.getAllergyLabel(allergyIndex)).toLowerCase());

          String type = f.detailAt(0).getPollenType().toLowerCase();
          // Pollen types other than grass, tree, ragweed and none fall back to other. The index is
          // rounded to one decimal with US digits, so index 7.34 with type Tree gives the file
          // part tree/gauge-7.3.png.
          String gaugeUrl = String.format(Locale.US, "http://gauges.example/email/aa/images/levels/app/%s/gauge-%.1f.png",
                  "grass".equals(type) || "tree".equals(type) || "ragweed".equals(type) || "none".equals(type) ? type : "other",
                  allergyIndex
          );
          try {
            File targetDir = AppSettings.getGaugeDir(ctx);
            Download download = new Download(new URI(gaugeUrl), targetDir);
            download.completed = true;
            // The gauge bitmap is set from the loader callback, apart from the text fields below.
            ImageLoader.loadBitmapWithCallback(download, new ImageLoader.BitmapCallback() {
              @Override
              public void onBitmapLoaded(Bitmap bitmap, boolean isNew) {
                views.setImageViewBitmap(R.id.value_gauge, bitmap);
              }
            });
          } catch (Exception ex) {
            // A gauge failure is caught here, so the location and index text below are still set.
            Log.e(TAG, "Failed to load gauge image", ex);
          }
          views.setTextViewText(R.id.label_location, f.getPlace().toString());
          // Float.toString shows the unrounded index, for example 7.34, while the gauge file name
          // uses 7.3.
          views.setTextViewText(R.id.allergy_index_value, Float.toString(allergyIndex));
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to apply forecast in widget", e);
    }
  }

  protected void updateWidgets() {
    Log.d(TAG, "onHandleIntent: start");
    AppWidgetManager wm = AppWidgetManager.getInstance(this);
    for (WidgetLayout widgetDescription : WIDGETS) {
      RemoteViews views = new RemoteViews(getPackageName(), widgetDescription.layoutId);
      final ComponentName wn = new ComponentName(this, widgetDescription.providerClass);

      // register click on widget container to launch main activity
      Intent mainIntent = new Intent(this, MainActivity.class);
      // The request code comes from the clock, so calls made in different milliseconds create
      // distinct PendingIntents instead of matching an earlier one.
      PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), mainIntent, 0);
      views.setOnClickPendingIntent(R.id.widget_container, pIntent);

      // bind forecast info
      ForecastService fs = ForecastService.getInstance(this);
      // Both loads bind into the same views. The second overwrites the fields the first set
      // whenever it yields a forecast, and otherwise the first load's values remain.
      bindForecast(this, views, fs.loadForecast(this, false, true));
      bindForecast(this, views, fs.loadForecast(this, true, true));

      wm.updateAppWidget(wn, views);
    }
    Log.d(TAG, "onHandleIntent: end");
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    updateWidgets();
  }
}
