/*
 * Drives the login screens under the ServerStandIn rule through three flows. The first is a reader
 * account with a wrong password and then the right one. The second is a phone sign-in by SMS code,
 * once the online-config task has switched SMS on. The third covers the code-request paths for a
 * failed request, a 17 number and another country. Shared static helpers poll the main looper
 * until a condition holds, check the latest dialog's message, and run a BaseRoboAsyncTask to its
 * result, so tests wait on asynchronous work without fixed sleeps.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.base.TaskResultTempHandler;
import com.pelverix.task.UmengOnLineConfigLoadTask;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.smssdk.SMSSDK;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class LoginActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneFinishesWithTheAccount() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(SupperApplication.getAppContext())).setup().get();
        // The reader platform button is clicked first, and the user-name and password fields used
        // below belong to what it shows.
        login.findViewById(R.id.act_login_platform_reader).performClick();
        ((EditText) login.findViewById(R.id.popup_act_login_user_name)).setText("reader01");
        EditText password = login.findViewById(R.id.popup_act_login_password);

        password.setText("wrong");
        login.findViewById(R.id.popup_act_login_btn_ok).performClick();
        // A refused password ends in a dialog whose message contains the failure text, and no
        // account is added to AccountManager.
        waitFor(() -> dialogShows("登录失败"));
        assertEquals(null, AccountUtils.getAccount(AccountManager.get(login)));

        password.setText("pass123");
        login.findViewById(R.id.popup_act_login_btn_ok).performClick();
        // A successful login finishes the activity with RESULT_OK and the account name as a result
        // extra, and it also stores the account in AccountManager.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("reader01", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("reader01", AccountUtils.getAccount(AccountManager.get(SupperApplication.getAppContext())).name);
    }

    @Test
    public void withTheOnlineConfigsSmsSwitchOnAPhoneCodeFromTheSmsStandInSignsThePhoneIn() throws Exception {
        // The SMS path is only tried after the online-config task has turned the SMS switch on, so
        // the login screen is built with that switch enabled.
        new UmengOnLineConfigLoadTask(SupperApplication.getAppContext()).execute();
        waitFor(ShareRefrenceUtil::isShareSmsEnabled);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(SupperApplication.getAppContext())).setup().get();
        ((EditText) login.findViewById(R.id.act_login_account)).setText("13800138000");
        login.findViewById(R.id.act_login_btn_next_step).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent codeScreen = shadowOf(login).getNextStartedActivity();
        assertEquals(InputVerificationCodeActivity.class.getName(), codeScreen.getComponent().getClassName());

        InputVerificationCodeActivity input = Robolectric.buildActivity(InputVerificationCodeActivity.class, codeScreen).setup().get();
        EditText code = input.findViewById(R.id.act_input_verification_code_et_code);
        String sent = SMSSDK.lastCodeForTest();
        // The first attempt uses a code that always differs from the one sent: 0001 if the sent
        // code is 0000, and 0000 otherwise.
        code.setText(sent.equals("0000") ? "0001" : "0000");
        input.findViewById(R.id.act_input_verification_code_btn_ok).performClick();
        waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, AccountUtils.getAccount(AccountManager.get(login)));
        code.setText(sent);
        input.findViewById(R.id.act_input_verification_code_btn_ok).performClick();
        // A correct code finishes both the code screen and the login screen, and the phone number
        // becomes the account name.
        waitFor(login::isFinishing);
        assertTrue(input.isFinishing());
        assertEquals("13800138000", AccountUtils.getAccount(AccountManager.get(login)).name);
    }

    @Test
    public void aFailedCodeRequestStaysOnThePhoneScreenWhileA17NumberOrAnotherCountrysGetsTheCode() throws Exception {
        new UmengOnLineConfigLoadTask(SupperApplication.getAppContext()).execute();
        waitFor(ShareRefrenceUtil::isShareSmsEnabled);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(SupperApplication.getAppContext())).setup().get();
        // The inner listener is called directly with RESULT_ERROR to act out a failed code
        // request. The screen must then show the failure toast and start no activity.
        login.new SendCallbackListener("13800138000", "86").afterEvent(SMSSDK.EVENT_GET_VERIFICATION_CODE, SMSSDK.RESULT_ERROR, null);
        waitFor(() -> "获取验证码失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(login).peekNextStartedActivity());

        EditText account = login.findViewById(R.id.act_login_account);
        // A number starting with 17 still reaches the code screen, carried in the phone extra.
        account.setText("17700177000");
        login.findViewById(R.id.act_login_btn_next_step).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("17700177000", shadowOf(login).getNextStartedActivity().getStringExtra("phone"));

        login.findViewById(R.id.act_login_choose_country).performClick();
        ListView countries = (ListView) shadowOf(login.getApplication()).getLatestPopupWindow().getContentView();
        // After row 1 of the country popup is picked, an eight-digit number reaches the code
        // screen with 852 as its country extra.
        countries.performItemClick(null, 1, 1);
        account.setText("61234567");
        login.findViewById(R.id.act_login_btn_next_step).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("852", shadowOf(login).getNextStartedActivity().getStringExtra("country"));
    }

    public static boolean dialogShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text null, so the contains check never
        // throws on a dialog without a message.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to ten seconds. Before each check it idles the main looper, and between
        // checks it sleeps 20 ms. A condition that never holds fails the test with timed out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Runs the task and waits for its result, taken through the task's own result handler. */
    public static <T> T resultOf(BaseRoboAsyncTask<T> task) throws Exception {
        // The one-element array lets the anonymous handler pass the result back out to this
        // method.
        final Object[] out = new Object[1];
        task.setResultHandler(new TaskResultTempHandler<T>() {
            public void onStart() {}
            public void onSuccess(T result) { out[0] = result; }
            public void onError(Exception e) {}
            public void onFinish() {}
        }).execute();
        // A task that fails, or that succeeds with null, never fills the slot, so the wait ends in
        // the timed-out failure.
        waitFor(() -> out[0] != null);
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }
}
