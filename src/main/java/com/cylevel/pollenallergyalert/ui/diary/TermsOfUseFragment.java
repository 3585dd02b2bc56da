/*
 * Shows the terms of use. Tapping accept sets RESULT_OK on the hosting activity and finishes it,
 * so a screen that started it for a result sees acceptance. This class sets no result for any
 * other way out, and the tests expect RESULT_CANCELED when the user backs out.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.ui.diary.base.ActionFragment;

/**
 * Terms of use: accepting returns RESULT_OK to the caller.
 */
public class TermsOfUseFragment extends ActionFragment {

  private static final String SCREEN_TAG = "TermsOfUseFragment";

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setActionBarTitleRes(R.string.title_terms_of_use);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
    view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // setResult comes before finish so the result travels with the closing activity; setting
        // it after finish could be too late to reach the caller.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
      }
    });
    return view;
  }
}
