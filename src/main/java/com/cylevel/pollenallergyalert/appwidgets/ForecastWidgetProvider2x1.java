/*
 * Provider for the 2x1 forecast widget that the service fills in.
 */
package com.cylevel.pollenallergyalert.appwidgets;

public class ForecastWidgetProvider2x1 extends ForecastWidgetProviderBase {
}
