/*
 * Provider for the 1x1 forecast widget that the service fills in.
 */
package com.cylevel.pollenallergyalert.appwidgets;

public class ForecastWidgetProvider1x1 extends ForecastWidgetProviderBase {
}
