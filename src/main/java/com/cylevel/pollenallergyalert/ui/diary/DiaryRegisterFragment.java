/*
 * Runs the diary sign-up form. The controls shown depend on the status given to onSignInResult,
 * which starts at STATUS_NONE. At that status the register-new button calls the inherited
 * attemptSignIn. At STATUS_OTHER, attemptSignUp validates the fields and runs RegisterTask.
 * RegisterTask creates the account, stores it as the diary user, shows a confirmation dialog and
 * closes the screen with OK once that dialog is dismissed. An OK result from the terms-of-use
 * screen ticks the agreement box.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.model.Account;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.service.AccountService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.diary.base.AccountFormFragment;

public class DiaryRegisterFragment extends AccountFormFragment {

  private static final String SCREEN_TAG = "DiaryRegisterFragment";

  /**
   * These views are toggled together in onSignInResult and must all be found in onCreateView
   * before it first runs.
   */
  private View existingUserLabel;
  private EditText zipCodeField;
  private View registerNewButton;
  private View forgotPasswordButton;
  private View signupButton;
  private CheckBox acceptAgreementBox;
  private View showAgreementButton;

  /**
   * Validates in the order email, zip code, password, terms; the first failure shows its own
   * message and stops the sign-up.
   */
  private void attemptSignUp() {
    if (!isValidEmail()) {
      return;
    }

    if (!validateZipCode()) {
      return;
    }

    if (!isValidPassword()) {
      return;
    }

    if (!validateTermsAccepted()) {
      return;
    }

    new RegisterTask().execute();
  }

  private boolean validateZipCode() {
    // String.matches must match the whole text against the regex resource, so surrounding spaces
    // fail unless the regex allows them.
    boolean accept = zipCodeField.getText().toString().matches(getString(R.string.ZIPCODE_REGEX));
    if (!accept) {
      showMessage(R.string.msg_invalid_zipcode);
    }
    return accept;
  }

  private boolean validateTermsAccepted() {
    boolean accept = acceptAgreementBox.isChecked();
    if (!accept) {
      showMessage(R.string.msg_must_accept_tou);
    }
    return accept;
  }

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  // NONE: email entry only, MEMBER: existing user, OTHER: new user sign-up form
  @Override public void onSignInResult(int result) {
    // Any other result, e.g. STATUS_SUBSCRIBER, hides every control listed here.
    existingUserLabel.setVisibility(result == STATUS_MEMBER ? View.VISIBLE : View.GONE);
    // Zip code, password, agreement and sign-up controls appear only for STATUS_OTHER.
    zipCodeField.setVisibility(result == STATUS_OTHER ? View.VISIBLE : View.GONE);
    passwordField.setVisibility(result == STATUS_OTHER ? View.VISIBLE : View.GONE);
    registerNewButton.setVisibility(result == STATUS_NONE ? View.VISIBLE : View.GONE);
    forgotPasswordButton.setVisibility(result == STATUS_MEMBER ? View.VISIBLE : View.GONE);
    acceptAgreementBox.setVisibility(result == STATUS_OTHER ? View.VISIBLE : View.GONE);
    showAgreementButton.setVisibility(result == STATUS_OTHER ? View.VISIBLE : View.GONE);
    signupButton.setVisibility(result == STATUS_OTHER ? View.VISIBLE : View.GONE);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setActionBarTitleRes(R.string.title_diary_register);
    // Every screen opens in the email-only state.
    onSignInResult(STATUS_NONE);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == BaseActivity.FRAGMENT_TERMS_OF_USE) {
      // Accepting on the terms screen ticks the box, which satisfies validateTermsAccepted.
      acceptAgreementBox.setChecked(true);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_register, container, false);
    progressView = view.findViewById(R.id.progress_bar);
    formView = view.findViewById(R.id.content);
    existingUserLabel = view.findViewById(R.id.label_existing_user);
    emailField = view.findViewById(R.id.email);
    zipCodeField = view.findViewById(R.id.zip_code);
    passwordField = view.findViewById(R.id.password);
    registerNewButton = view.findViewById(R.id.register_new);
    forgotPasswordButton = view.findViewById(R.id.forgot_password);
    acceptAgreementBox = view.findViewById(R.id.accept_agreement);
    showAgreementButton = view.findViewById(R.id.show_agreement);
    signupButton = view.findViewById(R.id.signup);

    registerNewButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Calls attemptSignIn from the base class; the button is visible only at STATUS_NONE.
        attemptSignIn();
      }
    });

    forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestPasswordReset();
      }
    });

    signupButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        attemptSignUp();
      }
    });

    showAgreementButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // openTermsOfUse comes from the base class; an OK result from it comes back to
        // onActivityResult.
        openTermsOfUse();
      }
    });

    return view;
  }

  /**
   * Creates the account in the background and stores it as the diary user before the UI reacts.
   */
  private class RegisterTask extends AsyncTask<Void, Void, Account> {

    private String email;
    private String password;
    private String zipCode;
    private Exception error;

    /**
     * email, password and zipCode must already be set by onPreExecute.
     */
    @Override protected Account doInBackground(Void... params) {
      AccountService accountService = new AccountService();
      Account user = null;
      try {
        user = accountService.signup(email, password, zipCode);
        if (user != null) {
          // The user is stored only for a non-null result, and this happens on the background
          // thread.
          AppSettings.saveUser(getActivity(), new DiaryUser(user.getId(), email));
        }
      } catch (Exception e) {
        Log.e(getClass().getName(), e.toString());
        this.error = e;
      }
      return user;
    }

    @Override protected void onPostExecute(Account account) {
      if (isAdded()) {
        showProgress(false);
        if (error != null) {
          handleError(error);
        } else if (account == null) {
          showErrorDialog(getString(R.string.msg_unknown_error));
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(R.string.msg_title_account_created);
          builder.setMessage(R.string.msg_body_account_created);
          builder.setPositiveButton(android.R.string.ok, null);
          AlertDialog dialog = builder.create();
          // The result is set and the screen closed on any dismissal, whether by the OK button or
          // otherwise.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
              getActivity().setResult(Activity.RESULT_OK);
              getActivity().finish();
            }
          });
          dialog.show();
        }
      }
    }

    @Override protected void onPreExecute() {
      showProgress(true);
      // Field text is copied on the main thread so doInBackground never touches views.
      email = emailField.getText().toString();
      password = passwordField.getText().toString();
      zipCode = zipCodeField.getText().toString();
    }

  }

}
