/*
 * Opens one book's comment list for a signed-in account. It checks that a sent comment is trimmed,
 * stored with a nickname and a doubled rating, and listed first, and that a blank comment is
 * refused. Setup adds the account, builds the activity and waits for the two existing comments, so
 * every test starts from that count.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Comments;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class CommentsListActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private CommentsListActivity activity;

    @Before
    public void openBook1001Comments() throws Exception {
        Context app = SupperApplication.getAppContext();
        // Adding the account straight to AccountManager lets the activity see a logged-in reader
        // without going through the login screen.
        AccountManager.get(app).addAccountExplicitly(new Account("reader01", app.getPackageName()), "pass123", null);
        activity = Robolectric.buildActivity(CommentsListActivity.class, CommentsListActivity.newIntent(app, "5d1e8b3a9c2f47e6b0a4c7d9e2f11001")).setup().get();
        waitUntilCommentsShown(2);
    }

    @Test
    public void aSentCommentIsStoredAndListedFirst() throws Exception {
        // Four stars come back as a rating of 8, so the stored value is twice the rating bar's
        // value.
        activity.ratingBar.setRating(4);
        activity.commentEditText.setText("  巷子里的猫写活了  ");
        activity.sendButton.performClick();

        // Sending happens asynchronously, and the list growing to three rows means the reload has
        // finished.
        waitUntilCommentsShown(3);
        Comments newest = activity.adapter.getItem(0).getData();
        assertEquals("巷子里的猫写活了", newest.getContent());
        assertEquals("书虫小王", newest.getNickName());
        assertEquals(8, newest.getRating());
        assertEquals("", activity.commentEditText.getText().toString());
    }

    @Test
    public void anEmptyCommentIsRefusedWithAToast() {
        activity.commentEditText.setText("   ");
        activity.sendButton.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.adapter.getCount());
    }

    private void waitUntilCommentsShown(int count) throws InterruptedException {
        // Polls up to 200 times with 50 ms pauses, about ten seconds in total. If the count is
        // never reached, the assertion message reports the count it actually got.
        for (int i = 0; i < 200 && activity.adapter.getCount() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("comments shown: " + activity.adapter.getCount(), activity.adapter.getCount() == count);
    }
}
