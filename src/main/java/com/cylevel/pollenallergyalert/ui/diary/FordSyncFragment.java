/*
 * A diary action screen that supplies its screen tag and turns on its options menu, with no other
 * behavior of its own.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.os.Bundle;

import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

public class FordSyncFragment extends ActionFragment {

  private static final String SCREEN_TAG = "FordSyncFragment";

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

}
