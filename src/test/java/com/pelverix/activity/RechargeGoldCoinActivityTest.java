/*
 * Drives the gold-coin recharge screen through an SMS payment. A signed-in account is registered,
 * an order is placed for a phone number and a code is entered, and the test expects the payment to
 * be reported as unfinished with the user's gold unchanged. Each step polls the main looper up to
 * 200 times at 50 ms, about ten seconds, because the activity's results arrive on the main thread
 * after asynchronous work.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.http.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class RechargeGoldCoinActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void anSmsRechargeEndsUnpaidAndTheGoldStays() throws Exception {
        Context app = SupperApplication.getAppContext();
        // The account is added before the activity is built, so anything the screen reads at setup
        // already sees reader01.
        AccountManager.get(app).addAccountExplicitly(new Account("reader01", app.getPackageName()), "pass123", null);
        RechargeGoldCoinActivity activity = Robolectric.buildActivity(RechargeGoldCoinActivity.class).setup().get();

        activity.phoneEt.setText("13800138000");
        activity.orderBtn.performClick();
        for (int i = 0; i < 200 && activity.tipsTv.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("验证码将发送到13800138000，请输入收到的验证码", activity.tipsTv.getText().toString());

        activity.codeEt.setText("123456");
        activity.payBtn.performClick();
        String shown = null;
        for (int i = 0; i < 200 && !"支付未完成，金币未到账".equals(shown); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A missing dialog or message counts as nothing shown yet, so the loop keeps polling
            // instead of throwing. A dialog with another message is passed over until the expected
            // one appears.
            shown = dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
        }
        assertEquals("支付未完成，金币未到账", shown);
        // A fresh login reads the balance back through UserService rather than from the screen,
        // and it must still equal 500 exactly.
        assertEquals(500f, new UserService().login("reader01", "pass123").getAndroidGoldNum(), 0f);
    }
}
