/*
 * Widget provider that keeps the shared refresh trigger unchanged.
 */
package com.cylevel.pollenallergyalert.appwidgets;

public class DefaultForecastWidgetProvider extends ForecastWidgetProviderBase {
}
