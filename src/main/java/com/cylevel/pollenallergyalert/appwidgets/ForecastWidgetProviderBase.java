/*
 * Base for the forecast widget providers: every system update request enqueues one
 * ForecastWidgetService job, and that job refreshes the widgets.
 */
package com.cylevel.pollenallergyalert.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

public abstract class ForecastWidgetProviderBase extends AppWidgetProvider {
  private static final String TAG = "ForecastWidgetProvider";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    try {
      // The given ids are not used here, because the service updates all instances of each
      // provider in its list by component name.
      ForecastWidgetService.startUpdate(context);
    } catch (Exception e) {
      Log.e(TAG, "Failed to launch ForecastWidgetService");
    }
  }
}
