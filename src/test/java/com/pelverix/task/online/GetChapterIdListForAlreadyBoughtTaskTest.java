/*
 * Logs in as vipuser against a PlatformServer that the test starts itself. It then asks
 * GetChapterIdListForAlreadyBoughtTask which chapters of one book that account has bought. The
 * answer is a map, and only its keys are checked.
 */
package com.pelverix.task.online;

import static com.pelverix.activity.LoginActivityTest.resultOf;
import static com.pelverix.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.account.AccountUtils;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.UserLoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class GetChapterIdListForAlreadyBoughtTaskTest {

    @Test
    public void answersTheChaptersTheAccountBoughtOfTheBook() throws Exception {
        // A server on port 18480 is started here rather than by a rule; the finally block stops it
        // even when an assertion fails.
        PlatformServer server = PlatformServer.start(18480);
        try {
            Context app = SupperApplication.getAppContext();
            new UserLoginTask(app, "vipuser", "vip888").execute();
            // Waits only for the account, the one thing the query below needs from the login.
            waitFor(() -> AccountUtils.getAccount(AccountManager.get(app)) != null);

            HashMap<String, String> bought = resultOf(new GetChapterIdListForAlreadyBoughtTask(app, "5d1e8b3a9c2f47e6b0a4c7d9e2f11008"));
            // The map's keys must be exactly the fourth chapter's id.
            assertEquals(Collections.singleton("5d1e8b3a9c2f47e6b0a4c7d9e2f11008-04"), bought.keySet());
        } finally {
            server.stop();
        }
    }
}
