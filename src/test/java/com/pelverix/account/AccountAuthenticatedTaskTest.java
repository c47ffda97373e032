/*
 * Checks how CheckLoginTask behaves when it needs an account: it starts the sign-in screen from
 * the application, then goes on once that screen adds an account, or fails if the screen closes.
 * The last test checks the declared authenticator service and that adding an account leads to
 * LoginActivity. Polling reuses LoginActivityTest.waitFor.
 */
package com.pelverix.account;

import static com.pelverix.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.activity.LoginActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.CheckLoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class AccountAuthenticatedTaskTest {

    /**
     * A single slot written by the task's callbacks: it holds the Account on success or the
     * exception on failure, and stays null until the task finishes, which is the condition the
     * tests poll for.
     */
    private final Object[] outcome = new Object[1];

    /**
     * Runs the task, waits until it has started an activity on the application, and returns that
     * intent, which also removes it from the shadow's queue.
     */
    private Intent runCheckLoginTask() throws Exception {
        Application app = (Application) SupperApplication.getAppContext();
        new CheckLoginTask(app) {
            @Override
            protected void onSuccess(Void v) {
                outcome[0] = getAccount();
            }

            @Override
            protected void onException(Exception e) {
                outcome[0] = e;
            }
        }.execute();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aTaskWithoutAccountBringsUpSignInAndGoesOnWithTheAccount() throws Exception {
        // This test starts the server itself because signing in talks to it, and the finally block
        // stops the server even when an assertion fails.
        PlatformServer server = PlatformServer.start(18480);
        try {
            Intent intent = runCheckLoginTask();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            login.findViewById(R.id.act_login_platform_reader).performClick();
            ((EditText) login.findViewById(R.id.popup_act_login_user_name)).setText("reader01");
            ((EditText) login.findViewById(R.id.popup_act_login_password)).setText("pass123");
            login.findViewById(R.id.popup_act_login_btn_ok).performClick();
            // The task resumes only once sign-in completes, and it hands over the new account,
            // named after the user name that was typed in.
            waitFor(() -> outcome[0] != null);
            assertEquals("reader01", ((Account) outcome[0]).name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void closingTheSignInScreenCancelsTheTask() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, runCheckLoginTask()).setup();
        // Closing the sign-in screen without signing in must end the task with
        // OperationCanceledException.
        login.pause().stop().destroy();
        waitFor(() -> outcome[0] != null);
        assertEquals(OperationCanceledException.class, outcome[0].getClass());
    }

    @Test
    public void theAccountSettingsReachTheSignInScreenThroughTheDeclaredAuthenticator() throws Exception {
        Application app = (Application) SupperApplication.getAppContext();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The service is found through the standard authenticator action, limited to the app's
        // package; its metadata must point at R.xml.authenticator, and binding to it must return a
        // binder.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(AccountAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(R.xml.authenticator, services.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        assertNotNull(Robolectric.setupService(AccountAuthenticatorService.class).onBind(bind));

        // addAccount does not add an account itself: it answers with a bundle whose KEY_INTENT
        // opens LoginActivity.
        Intent signIn = new AccountAuthenticator(app).addAccount(null, LoginActivity.getAccountType(), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
