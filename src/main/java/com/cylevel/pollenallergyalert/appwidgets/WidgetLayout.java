/*
 * Pairs a widget layout resource with the provider class whose widgets receive it.
 */
package com.cylevel.pollenallergyalert.appwidgets;

class WidgetLayout {
  final int layoutId;
  final Class providerClass;

  WidgetLayout(int layoutId, Class providerClazz) {
    this.layoutId = layoutId;
    this.providerClass = providerClazz;
  }
}
