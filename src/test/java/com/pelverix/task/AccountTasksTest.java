/*
 * Exercises the account tasks against the ServerStandIn server after a real login as reader01. The
 * tests cover logout, the daily gold bonuses and the reading-progress sync. The setup starts
 * UserLoginTask and polls until both the system account and the stored user exist. Results are
 * then checked through AccountManager, UserDao, ReadRecordDao, the share preferences and
 * UserService itself.
 */
package com.pelverix.task;

import static com.pelverix.activity.LoginActivityTest.resultOf;
import static com.pelverix.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.ServerStandIn;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class AccountTasksTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * Both fields are taken from the application context when the test instance is built, before
     * the login runs.
     */
    private final Context app = SupperApplication.getAppContext();
    private final AccountManager accounts = AccountManager.get(SupperApplication.getAppContext());

    @Before
    public void signIn() throws Exception {
        new UserLoginTask(app, "reader01", "pass123").execute();
        // execute does not block, so the setup polls until the account and the preference user
        // both exist, since the tests read both.
        waitFor(() -> AccountUtils.getAccount(accounts) != null && ShareRefrenceUtil.getUser() != null);
    }

    @Test
    public void logoutRemovesTheAccountAndTheStoredUser() throws Exception {
        // The logout task must answer true and clear the account, the UserDao row and the stored
        // preference user.
        assertEquals(true, resultOf(new UserLogoutTask(app)));
        assertNull(AccountUtils.getAccount(accounts));
        assertNull(new UserDao(app).getUser("reader01"));
        assertNull(ShareRefrenceUtil.getUser());
    }

    @Test
    public void bonusGoldOfAKindIsAddedOnceADay() throws Exception {
        assertEquals(true, resultOf(new UserAddGoldTask(app, 20, UserAddGoldTask.ProductId.sign)));
        // A second sign bonus of the same kind on the same day is refused.
        assertEquals(false, resultOf(new UserAddGoldTask(app, 20, UserAddGoldTask.ProductId.sign)));
        // 500 from the login plus one accepted 20 gives 520; the refused bonus added nothing.
        assertEquals(520f, new UserDao(app).getUser("reader01").getAndroidGoldNum(), 0f);
    }

    @Test
    public void aShareOnALaterDayIsCountedForThatDay() throws Exception {
        // Seeds a share record for an earlier day that counts three shares.
        app.getSharedPreferences("com_ireader_city_you_qi", Context.MODE_PRIVATE).edit()
                .putString("KEY_SHARE_COUNT_RECORD", "{\"date\":\"20200101\",\"shareCount\":3}").commit();
        assertEquals(true, resultOf(new UserAddGoldTask(app, 10, UserAddGoldTask.ProductId.share)));
        // A share on a new day starts the count again: it becomes 1, not 4, and the day's share
        // task is marked finished.
        assertEquals(1, ShareRefrenceUtil.getShareInfo().getShareCount());
        assertTrue(ShareRefrenceUtil.getShareInfo().isFinishedByTask());
    }

    @Test
    public void progressIsUploadedAndAnotherDevicesProgressComesBack() throws Exception {
        Book book = new Book();
        book.setBookID("5d1e8b3a9c2f47e6b0a4c7d9e2f11001");
        book.setBookTitle("夜航船");
        // A saved book with a local record at chapter 2, 35 percent, gives the sync something to
        // upload.
        new BookDao(app).saveBook(book);
        ReadRecord mine = ReadRecord.createRecord("5d1e8b3a9c2f47e6b0a4c7d9e2f11001");
        mine.setChapter(2);
        mine.setTotalPercent(35);
        mine.setLastReadTime(System.currentTimeMillis());
        ReadRecordDao records = new ReadRecordDao(app);
        records.saveRecord(mine);
        UserService service = new UserService();
        // Before the task runs, another device's progress for a different book, chapter 5 at 60
        // percent, is put on the server under the same account.
        service.uploadProgress(Collections.singletonList(new UpdateProgressParam("5d1e8b3a9c2f47e6b0a4c7d9e2f11002", 5, 10, 60, System.currentTimeMillis())),
                "reader01", "", "pass123");

        // One run must both bring the server's record into ReadRecordDao and send the local one
        // up.
        resultOf(new UpdateProgressTask(app));
        assertEquals(60, records.getRecord("5d1e8b3a9c2f47e6b0a4c7d9e2f11002").getTotalPercent());
        assertEquals(5, records.getRecord("5d1e8b3a9c2f47e6b0a4c7d9e2f11002").getChapter());
        // An empty upload is used here only to read back what the server holds.
        List<UpdateProgressParam> onServer = service.uploadProgress(Collections.<UpdateProgressParam>emptyList(), "reader01", "", "pass123");
        UpdateProgressParam uploaded = null;
        // Keeps the entry for the local book; its 35 percent shows the local record reached the
        // server.
        for (UpdateProgressParam p : onServer) {
            uploaded = "5d1e8b3a9c2f47e6b0a4c7d9e2f11001".equals(p.getBookid()) ? p : uploaded;
        }
        assertEquals(35, uploaded.getTotalPercent());
    }
}
