/*
 * Builds the password reset form and hands the typed email to the reset request that
 * AccountFormFragment provides. onCreateView inflates the layout and fills the inherited
 * emailField, progressView and formView fields. Only after that does it attach the reset button's
 * listener, so those fields are set before any click can call requestPasswordReset. The action bar
 * title is set once the hosting activity has been created.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.ui.diary.base.AccountFormFragment;

/**
 * Password reset: sends the typed email to the account service's reset.
 */
public class PasswordResetFragment extends AccountFormFragment {

  private static final String SCREEN_TAG = "PasswordResetFragment";

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Called after super.onActivityCreated, when the hosting activity exists and its action bar
    // can be reached.
    setActionBarTitleRes(R.string.title_reset_password);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_password_reset, container, false);
    emailField = view.findViewById(R.id.email);
    progressView = view.findViewById(R.id.progress_bar);
    formView = view.findViewById(R.id.content);

    // The listener does no input checks of its own; the inherited requestPasswordReset reads the
    // email field.
    view.findViewById(R.id.reset_password).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestPasswordReset();
      }
    });
    return view;
  }
}
