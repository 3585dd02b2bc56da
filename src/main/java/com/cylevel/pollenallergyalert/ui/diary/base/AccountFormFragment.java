/*
 * Base for account screens that take an email and password, validate them, and run sign-in or
 * password reset on background tasks. Subclasses supply the views in the protected fields and call
 * attemptSignIn or requestPasswordReset. Each task swaps the form for a progress view, then on the
 * main thread shows the error dialog, reports a status through onSignInResult, or shows a
 * confirmation dialog. The typed email is saved in a shared registry on pause and put back on
 * resume.
 */
package com.cylevel.pollenallergyalert.ui.diary.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.cylevel.pollenallergyalert.R;
import com.cylevel.pollenallergyalert.settings.ServiceRegistry;
import com.cylevel.pollenallergyalert.model.Account;
import com.cylevel.pollenallergyalert.service.AccountService;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;
import com.cylevel.pollenallergyalert.ui.activities.base.BaseActivity;

public abstract class AccountFormFragment extends ActionFragment {

    /**
     * Key under which the typed email is kept in ServiceRegistry; it is scoped to this base class,
     * so every subclass shares one saved value.
     */
    private static final String EMAIL_PREF_KEY = "email";
    /**
     * Sign-in outcome passed to onSignInResult: a member, a subscriber or any other account. NONE
     * is never produced in this class.
     */
    protected static final int STATUS_MEMBER = 1;
    protected static final int STATUS_SUBSCRIBER = 2;
    protected static final int STATUS_OTHER = 3;
    protected static final int STATUS_NONE = 0;

    protected EditText passwordField;
    protected EditText emailField;
    protected View formView;
    protected View progressView;

    private void showResetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_reset_password_confirm);
        builder.setMessage(R.string.msg_reset_password_confirm);
        builder.setPositiveButton(R.string.action_done, null);
        builder.setNegativeButton(R.string.action_contact, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                contactSupport();
            }
        });
        AlertDialog dialog = builder.create();
        // Closing the dialog in any way, including with either button, ends in this listener and
        // finishes the host activity; after Contact, the mail chooser is started first.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Empty hook for subclasses; SignInTask calls it only when the fetch threw nothing and
     * returned an account.
     */
    protected void onSignInResult(int result) {
    }

    protected void showProgress(boolean showProgress) {
        // INVISIBLE rather than GONE keeps the space of both views in the layout, so the screen
        // does not shift while toggling.
        formView.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    protected void requestPasswordReset() {
        // The field text is sent as typed; unlike attemptSignIn, there is no email check first.
        new ResetPasswordTask().execute(emailField.getText().toString());
    }

    protected void showMessage(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageResId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    protected boolean isValidEmail() {
        boolean emailValid = android.util.Patterns.EMAIL_ADDRESS
                .matcher(emailField.getText().toString())
                .matches();
        if (!emailValid) {
            // The user is told here, so callers only need to stop when false comes back.
            showMessage(R.string.msg_invalid_email);
        }
        return emailValid;
    }

    protected boolean isValidPassword() {
        // Only the length is checked: seven characters fail and eight pass.
        boolean passwordValid = passwordField.getText().toString().length() >= 8;
        if (!passwordValid) {
            showMessage(R.string.msg_invalid_password);
        }
        return passwordValid;
    }

    protected void attemptSignIn() {
        if (!isValidEmail()) return;
        // Only the email is validated and passed on; the task fetches the account by email alone.
        new SignInTask().execute(emailField.getText().toString());
    }

    protected void contactSupport() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.CONTACT_EMAIL)});
        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(emailIntent, null));
    }

    protected void openTermsOfUse() {
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra(BaseActivity.ACTION_ID_KEY, BaseActivity.FRAGMENT_TERMS_OF_USE);
        // The request code reuses the fragment id sent in the extra.
        startActivityForResult(intent, BaseActivity.FRAGMENT_TERMS_OF_USE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (emailField != null) {
            // Stored each time the screen leaves the foreground, so a new instance can restore it
            // in onResume.
            ServiceRegistry.getInstance().register(AccountFormFragment.class, EMAIL_PREF_KEY, emailField.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (emailField != null) {
            // Defaults to an empty field when nothing has been saved yet.
            emailField.setText(ServiceRegistry.getInstance().lookup(AccountFormFragment.class, EMAIL_PREF_KEY, "").toString());
        }
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, Void> {

        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground ends.
         */
        private Exception error;

        @Override
        protected Void doInBackground(String... params) {
            try {
                AccountService accountService = new AccountService();
                accountService.resetPassword(params[0]);
            } catch (Exception exception) {
                Log.e(getClass().getName(), exception.toString());
                error = exception;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached during the request, so views and dialogs are
            // touched only while it is still added.
            if (isAdded()) {
                showProgress(false);
                if (error != null) {
                    handleError(error);
                } else {
                    showResetPasswordDialog();
                }
            }
        }
    }

    private class SignInTask extends AsyncTask<String, Void, Account> {

        private Exception error;

        @Override
        protected Account doInBackground(String... params) {
            Account account = null;
            AccountService accountService = new AccountService();
            try {
                account = accountService.fetchAccount(params[0]);
            } catch (Exception exception) {
                Log.e(getClass().getName(), exception.toString());
                error = exception;
            }
            return account;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Account account) {
            if (isAdded()) {
                showProgress(false);
                if (error != null) {
                    handleError(error);
                } else if (account != null) {
                    // Membership takes precedence over subscription: an account that is both
                    // reports STATUS_MEMBER.
                    int status = account.isMember() ? STATUS_MEMBER :
                        account.isSubscriber() ? STATUS_SUBSCRIBER : STATUS_OTHER;
                    onSignInResult(status);
                }
            }
        }
    }
}
