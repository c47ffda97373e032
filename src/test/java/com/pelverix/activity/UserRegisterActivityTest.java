/*
 * Exercises registration started from the login screen. A wrong captcha must be rejected and must
 * clear only the captcha field. The right captcha must register the user, return RESULT_OK to
 * login and leave the new account signed in. The register screen is built from the exact intent
 * that login started for a result. Its result is fed back by hand, because the test drives both
 * activities itself. The expected captcha digits come from PlatformServer, keyed by the device id.
 */
package com.pelverix.activity;

import static com.pelverix.activity.LoginActivityTest.dialogShows;
import static com.pelverix.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.SupperApplication;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class UserRegisterActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void aWrongCaptchaClearsOnlyItsFieldAndTheRightOneRegistersAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(SupperApplication.getAppContext())).setup().get();
        login.findViewById(R.id.act_login_register).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        final UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class, forResult.intent).setup().get();
        // The test waits for the captcha image to arrive before it asks PlatformServer for the
        // digits that were issued.
        waitFor(() -> ((ImageView) reg.findViewById(R.id.act_reg_img_authcode)).getDrawable() != null);
        String digits = PlatformServer.captchaForTest(ShareRefrenceUtil.getDeviceId());

        type(reg, R.id.act_reg_username, "newreader");
        type(reg, R.id.act_reg_nickname, "新读者");
        type(reg, R.id.act_reg_password1, "secret1");
        type(reg, R.id.act_reg_password2, "secret1");
        type(reg, R.id.act_reg_email, "new@example.com");
        // Enters a code that is certainly wrong: the right one plus one, wrapped to four digits.
        // For example 0427 becomes 0428, and 9999 becomes 0000.
        type(reg, R.id.act_reg_et_authcode, String.format("%04d", (Integer.parseInt(digits) + 1) % 10000));
        reg.findViewById(R.id.act_reg_register).performClick();
        waitFor(() -> dialogShows("验证码错误"));
        // Only the captcha is cleared and the other fields keep their input, so the retry below
        // needs to retype only the code.
        assertEquals("", text(reg, R.id.act_reg_et_authcode));
        assertEquals("newreader", text(reg, R.id.act_reg_username));

        type(reg, R.id.act_reg_et_authcode, digits);
        reg.findViewById(R.id.act_reg_register).performClick();
        // isFinishing turns true once the screen has called finish. The result it set before
        // finishing must be RESULT_OK.
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // Both activities were built by the test, so the test hands reg's result intent to login
        // itself. Login then finishes, and the new account must be stored.
        shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals("newreader", AccountUtils.getAccount(AccountManager.get(login)).name);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
