/*
 * Walks through opening VIP time for a signed-in user. The screen shows the days left. A plan
 * costing more gold than the user holds is refused after confirmation and leaves the days
 * unchanged. An affordable plan is bought and adds its days. The user is signed in by running
 * UserLoginTask against a PlatformServer, and VIP state is read back through
 * ShareRefrenceUtil.getVipInfo.
 */
package com.pelverix.activity;

import static com.pelverix.activity.LoginActivityTest.dialogShows;
import static com.pelverix.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.UserLoginTask;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class VipOpenActivityTest {

    @Test
    public void showsTheVipDaysLeftRefusesAPlanBeyondTheGoldAndOpensOneWithinIt() throws Exception {
        // Started on a fixed port and stopped in finally, so a failed assertion still frees the
        // port for later tests.
        PlatformServer server = PlatformServer.start(18480);
        try {
            new UserLoginTask(SupperApplication.getAppContext(), "vipuser", "vip888").execute();
            // The screen is built only after login has stored VIP info, because its top tip and
            // button text depend on the remaining days.
            waitFor(() -> ShareRefrenceUtil.getVipInfo() != null);

            VipOpenActivity vip = Robolectric.buildActivity(VipOpenActivity.class, VipOpenActivity.createIntent(SupperApplication.getAppContext())).setup().get();
            assertEquals("您的VIP服务还剩于30天", ((TextView) vip.findViewById(R.id.act_vip_open_top_tips_tv)).getText().toString());
            Button ok = vip.findViewById(R.id.act_vip_open_btn_ok);
            assertEquals("继续开通", ok.getText().toString());

            GridView grid = vip.findViewById(R.id.act_vip_open_lv);
            // Position 3 is the plan whose confirmation asks for 9800 gold for 360 days, which is
            // more than this user can pay.
            grid.performItemClick(null, 3, 3);
            ok.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(true, dialogShows("你确定要花费9800金币开通360天VIP服务吗?"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> dialogShows("金币不足，请先充值"));
            // The refusal leaves the remaining days at 30.
            assertEquals(30, ShareRefrenceUtil.getVipInfo().getVipFreeTime());

            grid.performItemClick(null, 0, 0);
            ok.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> dialogShows("你已成功开通VIP服务(30)天档"));
            // The 30-day plan adds to the time already left: 30 + 30 = 60.
            assertEquals(60, ShareRefrenceUtil.getVipInfo().getVipFreeTime());
        } finally {
            server.stop();
        }
    }
}
