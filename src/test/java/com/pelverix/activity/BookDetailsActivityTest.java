/*
 * Opens BookDetailsActivity against the platform server with a low-gold account and drives the
 * purchase button through its texts: the price, the confirmation dialog, the recharge dialog when
 * gold runs short, and the open label once the book is bought. PlatformServer.creditGoldForTest
 * adds gold on the server between steps. Each wait polls either the button text or the dialog
 * while idling the main looper.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookDetailsActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private BookDetailsActivity activity;

    /** Opens the details of book 1010 (300 gold) for poorguy, who has 3 gold. */
    @Before
    public void openPaidBookAsPoorguy() throws Exception {
        Context app = SupperApplication.getAppContext();
        // Adding the account to the AccountManager makes it the account the screen buys with.
        AccountManager.get(app).addAccountExplicitly(new Account("poorguy", app.getPackageName()), "poor000", null);
        // The Book handed to the screen is fetched from the running server by its ID.
        Book book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11010").get(0);
        activity = Robolectric.buildActivity(BookDetailsActivity.class, BookDetailsActivity.newIntent(app, book)).setup().get();
        waitForButtonText("300金币");
    }

    @Test
    public void tooLittleGoldIsRefusedWithTheRechargeDialog() throws Exception {
        clickBuy(300);
        AlertDialog recharge = waitForRechargeDialog();

        recharge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RechargeGoldCoinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withEnoughGoldTheBookIsBoughtAndDownloaded() throws Exception {
        // 3 gold plus the 300 credited makes 303, which is enough for the 300-gold price.
        PlatformServer.creditGoldForTest("poorguy", 300);

        clickBuy(300);

        waitForButtonText("点击打开");
        // Buying also downloads the file, after which the book is stored in the local BookDao.
        assertNotNull(new BookDao(SupperApplication.getAppContext()).getBookById("5d1e8b3a9c2f47e6b0a4c7d9e2f11010"));
    }

    /** The online serial 1008: 25 gold for the whole book, refused with 3 gold, bought after 22 more, then read. */
    @Test
    public void aPaidOnlineBookIsBoughtWholeAtItsPriceAndOpensInTheReader() throws Exception {
        Book book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11008").get(0);
        activity = Robolectric.buildActivity(BookDetailsActivity.class, BookDetailsActivity.newIntent(SupperApplication.getAppContext(), book)).setup().get();
        waitForButtonText("25金币");
        assertEquals(View.VISIBLE, activity.onlineReadTv.getVisibility());
        assertEquals("本文档由用户墨白工作室上传至云端书库", activity.patternTv.getText().toString());

        clickBuy(25);
        waitForRechargeDialog();
        // After the refusal, 3 + 22 = 25 gold covers the price exactly, so the second attempt
        // succeeds.
        PlatformServer.creditGoldForTest("poorguy", 22);
        clickBuy(25);
        waitForButtonText("点击打开");
        // Once the book is bought, the same button opens the reader.
        activity.downloadTv.performClick();
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** An advert's bookid:, a review's title or a shelf book without its file opens the details by id alone. */
    @Test
    public void openedByIdAloneTheBookIsFetchedFromTheServer() throws Exception {
        // Only the ID and an empty title are given, so the price text can appear only after the
        // book has been fetched.
        activity = Robolectric.buildActivity(BookDetailsActivity.class, BookDetailsActivity.newIntentWithIdAndTitle(
                SupperApplication.getAppContext(), "5d1e8b3a9c2f47e6b0a4c7d9e2f11010", "")).setup().get();
        waitForButtonText("300金币");
    }

    /** Taps the price button and confirms the purchase of the given gold. */
    private void clickBuy(int gold) {
        activity.downloadTv.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the exact amount of gold to be charged.
        assertEquals("购买本书需要扣除" + gold + "金币,确定要购买吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog waitForRechargeDialog() throws Exception {
        // Waits for the dialog that offers a recharge, which appears when the server refuses the
        // purchase.
        LoginActivityTest.waitFor(() -> LoginActivityTest.dialogShows("金币不足是否前去充值？"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void waitForButtonText(String text) throws InterruptedException {
        // Polls up to 300 times with 50 ms pauses, about 15 seconds in all; contentEquals compares
        // against the CharSequence that getText returns.
        for (int i = 0; i < 300 && !text.contentEquals(activity.downloadTv.getText()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The failure message shows the text the button ended with.
        assertTrue("button shows " + activity.downloadTv.getText(), text.contentEquals(activity.downloadTv.getText()));
    }
}
