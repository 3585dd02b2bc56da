/*
 * Drives the account screens in ModalActivity against the service that StubNetwork.start() brings
 * up before each test. The open helper picks a screen by its actionId extra; the controls each
 * test then uses show that 17 is login, 18 register, 19 password reset and 20 terms of use. Clicks
 * go through click(), which calls StubNetwork.settle() so the work started by the click ends
 * before anything is asserted. Results are read from the stored user in AppSettings, from accounts
 * fetched with AccountService, and from dialog texts, result codes and the request log the stub
 * keeps.
 */
package com.cylevel.pollenallergyalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.model.Account;
import com.cylevel.pollenallergyalert.service.AccountService;
import com.cylevel.pollenallergyalert.settings.AppSettings;
import com.cylevel.pollenallergyalert.ui.activities.ModalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (login, register, password reset, terms of use), each in ModalActivity, on the replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Its requests list records, as text, each request the service received; asked() searches it.
     */
    private WebServiceStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stub = StubNetwork.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Package-visible so DiaryRulesTest can open the register screen the same way. ModalActivity
     * reads which screen to show from the actionId extra.
     */
    static ModalActivity open(int actionId) throws Exception {
        return StubNetwork.startModal(new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class).putExtra("actionId", actionId));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Settling after each click matters because the dialogs and the stored state that the tests
     * check come from work the click starts.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        StubNetwork.settle();
    }

    /**
     * True when any recorded request contains the given text. Emails appear URL-encoded in these
     * requests, with @ written as %40.
     */
    private boolean asked(String call) {
        return stub.requests.stream().anyMatch(r -> r.contains(call));
    }

    @Test
    public void loginChecksCredentialsStoresActiveUsersAndTakesInactiveOnesThroughTheTerms() throws Exception {
        // A wrong password comes first: the error dialog shows and no user is stored.
        ModalActivity login = open(17);
        type(login, R.id.email, "sam@example.com");
        type(login, R.id.password, "wrong-password");
        click(login, R.id.login);
        assertEquals("The email or password is not correct.", StubNetwork.dialogText(android.R.id.message));
        assertNull(AppSettings.getUser(context));

        type(login, R.id.password, "goldenrod8");
        // This click skips settle so the in-flight state can be seen. The progress bar is visible
        // and the form is invisible until settle lets the login finish.
        login.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.content).getVisibility());
        StubNetwork.settle();
        assertEquals("sam@example.com", AppSettings.getUser(context).getName());
        // An active account completes login: its name is stored as the user and the screen reports
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The second account is inactive. Login starts the terms screen (20) for a result instead
        // of finishing, and the account stays inactive until RESULT_OK comes back. After that the
        // account is active, it is stored as the user, and the login screen finishes.
        ModalActivity inactive = open(17);
        type(inactive, R.id.email, "pat@example.com");
        type(inactive, R.id.password, "sunflower1");
        click(inactive, R.id.login);
        ShadowActivity.IntentForResult terms = shadowOf(inactive).getNextStartedActivityForResult();
        assertEquals(20, terms.intent.getIntExtra("actionId", -1));
        assertFalse(new AccountService().fetchAccount("pat@example.com").isActive());
        shadowOf(inactive).receiveResult(terms.intent, Activity.RESULT_OK, null);
        StubNetwork.settle();
        assertTrue(new AccountService().fetchAccount("pat@example.com").isActive());
        assertEquals("pat@example.com", AppSettings.getUser(context).getName());
        assertTrue(inactive.isFinishing());
    }

    @Test
    public void registerShowsExistingUsersTheirLineAndSignsUpNewOnes() throws Exception {
        // An email that already has an account makes register_new show the existing-user line and
        // the forgot-password link, and keeps signup hidden.
        ModalActivity known = open(18);
        type(known, R.id.email, "sam@example.com");
        click(known, R.id.register_new);
        assertEquals(View.VISIBLE, known.findViewById(R.id.label_existing_user).getVisibility());
        assertEquals(View.VISIBLE, known.findViewById(R.id.forgot_password).getVisibility());
        assertEquals(View.GONE, known.findViewById(R.id.signup).getVisibility());

        // nanoTime makes the address new on every run, so the service has no account for it yet.
        String email = "new" + System.nanoTime() + "@example.com";
        ModalActivity register = open(18);
        type(register, R.id.email, email);
        click(register, R.id.register_new);
        assertEquals(View.VISIBLE, register.findViewById(R.id.signup).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.label_existing_user).getVisibility());
        type(register, R.id.zip_code, "62701");
        type(register, R.id.password, "ragweed-2026");
        ((CheckBox) register.findViewById(R.id.accept_agreement)).setChecked(true);
        click(register, R.id.signup);

        // On success a dialog shows, and by then the account already exists as an active member
        // and is stored as the user. RESULT_OK is set only once the dialog is dismissed and
        // settled.
        assertEquals("Your account is ready. You can now save diary entries.", StubNetwork.dialogText(android.R.id.message));
        Account created = new AccountService().fetchAccount(email);
        assertTrue(created.isMember() && created.isActive());
        assertEquals(email, AppSettings.getUser(context).getName());
        ShadowDialog.getLatestDialog().dismiss();
        StubNetwork.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    @Test
    public void signupInputChecksShowTheirMessageAndSendNothing() throws Exception {
        // Each case breaks one input while the others stay valid, and each must show its own
        // message. The run-unique prefix lets the last check prove that no Signup request carried
        // this run's email.
        String email = "checks" + System.nanoTime() + "@example.com";
        ModalActivity register = open(18);
        type(register, R.id.email, email);
        click(register, R.id.register_new);
        String[][] cases = {
                {"not-an-email", "62701", "ragweed-2026", "yes", "Please enter a valid email address."},
                {email, "6270", "ragweed-2026", "yes", "Please enter a valid five-digit zip code."},
                {email, "62701", "short", "yes", "The password needs 8 characters or more."},
                {email, "62701", "ragweed-2026", "no", "Please accept the terms of use."},
        };
        for (String[] c : cases) {
            type(register, R.id.email, c[0]);
            type(register, R.id.zip_code, c[1]);
            type(register, R.id.password, c[2]);
            ((CheckBox) register.findViewById(R.id.accept_agreement)).setChecked("yes".equals(c[3]));
            click(register, R.id.signup);
            assertEquals(c[4], StubNetwork.dialogText(android.R.id.message));
        }
        // Matches the encoded start of a Signup request for this run's address; any such request
        // would mean a check let the form through.
        assertFalse(asked("Signup?em=checks"));
    }

    @Test
    public void passwordResetFromLoginAndRegisterAsksTheReplacementAndConfirms() throws Exception {
        ModalActivity login = open(17);
        // On the login screen, forgot_password starts the reset screen (19) for a result. The test
        // starts that intent itself, because an activity that is started for a result is not
        // launched on its own here.
        click(login, R.id.forgot_password);
        ShadowActivity.IntentForResult reset = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(19, reset.intent.getIntExtra("actionId", -1));
        ModalActivity resetScreen = StubNetwork.startModal(reset.intent);
        type(resetScreen, R.id.email, "sam@example.com");
        click(resetScreen, R.id.reset_password);
        assertTrue(asked("ResetPassword?em=sam%40example.com"));
        assertEquals("We sent you an email to reset your password.", StubNetwork.dialogText(android.R.id.message));

        // On the register screen, for a known email, forgot_password sends the reset for the typed
        // email from there, and the same confirmation dialog follows.
        ModalActivity register = open(18);
        type(register, R.id.email, "pat@example.com");
        click(register, R.id.register_new);
        click(register, R.id.forgot_password);
        assertTrue(asked("ResetPassword?em=pat%40example.com"));
        assertEquals("We sent you an email to reset your password.", StubNetwork.dialogText(android.R.id.message));

        // An email the service does not know ends in an alert titled Error instead of the
        // confirmation.
        ModalActivity unknown = open(19);
        type(unknown, R.id.email, "nobody@example.com");
        click(unknown, R.id.reset_password);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void termsAcceptReturnsOkAndBackingOutDoesNot() throws Exception {
        // accept finishes the screen with RESULT_OK, while back finishes it with RESULT_CANCELED.
        ModalActivity accepted = open(20);
        click(accepted, R.id.accept);
        assertTrue(accepted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());

        ModalActivity backedOut = open(20);
        click(backedOut, R.id.back);
        assertTrue(backedOut.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());

        // From register, show_agreement opens the terms (20) for a result. A canceled result
        // leaves the agreement box unchecked, and an OK result checks it.
        ModalActivity register = open(18);
        type(register, R.id.email, "new" + System.nanoTime() + "@example.com");
        click(register, R.id.register_new);
        click(register, R.id.show_agreement);
        ShadowActivity.IntentForResult terms = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(20, terms.intent.getIntExtra("actionId", -1));
        CheckBox box = register.findViewById(R.id.accept_agreement);
        shadowOf(register).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        assertFalse(box.isChecked());
        click(register, R.id.show_agreement);
        terms = shadowOf(register).getNextStartedActivityForResult();
        shadowOf(register).receiveResult(terms.intent, Activity.RESULT_OK, null);
        assertTrue(box.isChecked());
    }
}
