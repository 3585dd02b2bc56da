/*
 * Runs the diary login form: it checks the network, validates email and password, then signs in on
 * a background LoginTask. An active account is stored at once, while an inactive one is first sent
 * to the terms-of-use screen. On an OK result from that screen, LinkAccountTask accepts the terms
 * before the user is stored. The credentials field is created in LoginTask.onPreExecute and
 * carries the account to LinkAccountTask and finishWithResult, so both depend on a login having
 * run first. An OK result from the register or password-reset screen also closes this screen with
 * OK.
 */
package com.cylevel.pollenallergyalert.ui.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.model.Account;
import com.cylevel.pollenallergyalert.model.DiaryUser;
import com.cylevel.pollenallergyalert.service.AccountService;
import com.cylevel.pollenallergyalert.exception.NotFoundException;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;
import com.cylevel.pollenallergyalert.ui.diary.base.AccountFormFragment;

/**
 * Login screen opened for a result. On success it stores a DiaryUser and finishes with RESULT_OK.
 * Inactive accounts first pass through the terms of use, then accept them.
 */
public class DiaryLoginFragment extends AccountFormFragment {

  private static final String SCREEN_TAG = "DiaryLoginFragment";

  /**
   * Null until the first login attempt; finishWithResult and LinkAccountTask dereference it
   * without a check.
   */
  public LoginCredentials credentials;

  /**
   * Checks the network, then email, then password; the first check that fails stops the attempt.
   */
  private void attemptLogin() {
    if (checkNetworkAndWarn()) {
      if (!isValidEmail()) {
        return;
      }

      if (!isValidPassword()) {
        return;
      }

      new LoginTask().execute();
    }
  }

  /**
   * The terms-of-use screen's OK result is what triggers LinkAccountTask in onActivityResult.
   */
  private void openAccountLink() {
    Intent intent = new Intent(getActivity(), ModalActivity.class);
    intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_TERMS_OF_USE);
    startActivityForResult(intent, BaseActivity.FRAGMENT_TERMS_OF_USE);
  }

  /**
   * Needs credentials to hold a non-null account; stores that account's id together with the email
   * as typed.
   */
  private void finishWithResult() {
    AppSettings.saveUser(getActivity(), new DiaryUser(credentials.getAccount().getId(),
        credentials.getEmail()));
    getActivity().setResult(Activity.RESULT_OK);
    getActivity().finish();
  }

  private void openRegister() {
    Intent intent = new Intent(getActivity(), ModalActivity.class);
    intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_DIARY_REGISTER);
    startActivityForResult(intent, BaseActivity.FRAGMENT_DIARY_REGISTER);
  }

  @Override protected String getScreenName() {
    return SCREEN_TAG;
  }

  @Override protected void requestPasswordReset() {
    Intent intent = new Intent(getActivity(), ModalActivity.class);
    intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_PASSWORD_RESET);
    startActivityForResult(intent, BaseActivity.FRAGMENT_PASSWORD_RESET);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setActionBarTitleRes(R.string.title_diary_login);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results other than OK are ignored, so the user stays on the form.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // Success on either child screen is passed back to whatever opened this login screen.
        case BaseActivity.FRAGMENT_DIARY_REGISTER:
        case BaseActivity.FRAGMENT_PASSWORD_RESET:
          getActivity().setResult(Activity.RESULT_OK);
          getActivity().finish();
          break;

        case BaseActivity.FRAGMENT_TERMS_OF_USE:
          new LinkAccountTask().execute();
          break;

        default:
          break;
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_login, container, false);

    emailField = view.findViewById(R.id.email);
    passwordField = view.findViewById(R.id.password);
    progressView = view.findViewById(R.id.progress_bar);
    formView = view.findViewById(R.id.content);

    view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        attemptLogin();
      }
    });

    view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openRegister();
      }
    });

    view.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPasswordReset();
      }
    });

    return view;
  }

  private class LinkAccountTask extends AsyncTask<Void, Void, Void> {

    private Exception error;

    @Override protected Void doInBackground(Void... params) {
      try {
        // Uses the account returned by the last LoginTask.
        new AccountService().acceptTerms(credentials.getAccount());
      } catch (Exception e) {
        Log.e(getClass().getName(), e.toString());
        error = e;
      }
      return null;
    }

    @Override protected void onPostExecute(Void param) {
      if (isAdded()) {
        showProgress(false);
        if (error != null) {
          handleError(error);
        } else {
          finishWithResult();
        }
      }
    }

    @Override protected void onPreExecute() {
      showProgress(true);
    }

  }

  private class LoginCredentials {

    private String email;
    private String password;
    private Account account;

    /**
     * Reads both fields when constructed, which happens on the main thread in
     * LoginTask.onPreExecute, so the background step only sees plain strings.
     */
    private LoginCredentials() {
      email = emailField.getText().toString();
      password = passwordField.getText().toString();
    }

    public Account getAccount() {
      return account;
    }

    public void setAccount(Account account) {
      this.account = account;
    }

    public String getEmail() {
      return email;
    }

    String getPassword() {
      return password;
    }

  }

  private class LoginTask extends AsyncTask<Void, Void, Account> {

    private Exception error;

    @Override protected Account doInBackground(Void... params) {
      Account account = null;
      try {
        account = new AccountService().login(credentials.getEmail(), credentials.getPassword());
      } catch (Exception e) {
        Log.e(getClass().getName(), e.toString());
        error = e;
      }
      return account;
    }

    @Override protected void onPostExecute(Account account) {
      if (isAdded()) {
        showProgress(false);
        // Stored even when it is null or an error occurred, replacing any earlier account.
        credentials.setAccount(account);
        if (error != null) {
          // A NotFoundException is shown as invalid credentials; every other exception goes to
          // handleError.
          if (error instanceof NotFoundException) {
            showMessage(R.string.msg_invalid_credentials);
          } else {
            handleError(error);
          }
        } else if (account == null) {
          // A null account without an exception is treated as an unknown error.
          showErrorDialog(getString(R.string.msg_unknown_error));
        } else if (account.isActive()) {
          finishWithResult();
        } else {
          openAccountLink();
        }
      }
    }

    @Override protected void onPreExecute() {
      showProgress(true);
      credentials = new LoginCredentials();
    }


  }

}
