/*
 * On creation the screen disables its three buttons, shows the user's gold, and loads the bought
 * chapter ids and the chapter list in the background. showChoices then picks the start chapter,
 * prices the three choices with cost and enables the buttons. A click buys through BuyChapterTask:
 * success returns the result and finishes, too little gold opens the recharge dialog, and a
 * cancelled sign-in is ignored.
 */
package com.pelverix.activity;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.User;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Buys an online book's chapters from a start chapter: that one, the next ten, or all the rest.
 * The result (RESULT_OK) carries "start_chapter_id_index", the start's index in the chapter list.
 */
public class BatchBuyActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_batch_buy_title_tv)
    TextView titleTv;

    @InjectView(R.id.act_batch_buy_gold_tv)
    TextView goldTv;

    @InjectView(R.id.act_batch_buy_btn_one)
    Button oneBtn;

    @InjectView(R.id.act_batch_buy_btn_ten)
    Button tenBtn;

    @InjectView(R.id.act_batch_buy_btn_all)
    Button allBtn;

    @Inject
    UserDao userDao;

    private Book book;

    private List<OnLineChapterInfo> chapters;

    /**
     * Ids of chapters already bought, assigned on the loading thread before chapters is set.
     */
    private List<String> boughtIds;

    /** Index in chapters of the first chapter to buy; -1 while unknown or when none is left. */
    private int start = -1;

    /** From the details screen: starts at the first paid chapter not bought yet. */
    public static Intent newBatchBuyIntent(Context context, Book book) {
        // Passes "-1"; when no chapter has that id, showChoices takes the first chapter still to
        // buy.
        return newIntent(context, book, "-1");
    }

    /** From the reader: starts at the chapter (its id; "-1" for the first paid one not bought yet). */
    public static Intent newIntent(Context context, Book book, String chapterId) {
        Intent intent = new Intent(context, BatchBuyActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("chapter_id", chapterId);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_batch_buy;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("购买章节");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        oneBtn.setOnClickListener(this);
        tenBtn.setOnClickListener(this);
        allBtn.setOnClickListener(this);
        // Kept disabled until the chapter list has loaded, since start stays -1 until then and
        // clicks would do nothing.
        setButtonsEnabled(false);
        titleTv.setText(book.getBookTitle());
        User user = userDao.getUser(SupperApplication.getLoginUserName());
        // A missing user shows 0, and the gold number is cast to int, dropping any fraction.
        goldTv.setText("当前金币：" + (user == null ? 0 : (int) user.getAndroidGoldNum()));
        loadChapters();
    }

    private void setButtonsEnabled(boolean enabled) {
        oneBtn.setEnabled(enabled);
        tenBtn.setEnabled(enabled);
        allBtn.setEnabled(enabled);
    }

    private void loadChapters() {
        new BaseRoboAsyncTask<List<OnLineChapterInfo>>(this) {
            @Override
            protected List<OnLineChapterInfo> runTask() throws Exception {
                // boughtIds is assigned before the list is returned, so needsBuying can already
                // use it when onSuccess runs.
                boughtIds = DownloadOnLineFreeBookTask.getBoughtChapterIds(book.getBookID());
                return DownloadOnLineFreeBookTask.loadChapterList(book.getBookID());
            }

            @Override
            protected void onSuccess(List<OnLineChapterInfo> list) throws Exception {
                super.onSuccess(list);
                chapters = list;
                // Uses the chapter id from the intent; a missing extra is null and matches no
                // chapter.
                showChoices(getIntent().getStringExtra("chapter_id"));
            }
        }.execute();
    }

    private boolean needsBuying(OnLineChapterInfo chapter) {
        // Free chapters (coin 0 or less) and bought ones never need buying.
        return chapter.getCoin() > 0 && !boughtIds.contains(chapter.getId());
    }

    private void showChoices(String chapterId) {
        start = -1;
        // First pass: the requested chapter, matched ignoring case, even if it is free or already
        // bought.
        for (int i = 0; i < chapters.size() && start < 0; i++) {
            if (chapters.get(i).getId().equalsIgnoreCase(chapterId)) {
                start = i;
            }
        }
        // Second pass, reached only when the first found nothing: the first paid chapter not yet
        // bought, at which the start < 0 condition stops.
        for (int i = 0; i < chapters.size() && start < 0; i++) {
            if (needsBuying(chapters.get(i))) {
                start = i;
            }
        }
        if (start < 0) {
            titleTv.setText(book.getBookTitle() + "：没有需要购买的章节");
            return;
        }
        titleTv.setText(book.getBookTitle() + "：从“" + chapters.get(start).getName() + "”开始购买");
        // rest counts the chapters from start to the end: with 30 chapters and start 24, rest is
        // 6, so the ten button reads 6 chapters and cost(10) stops at the list end.
        int rest = chapters.size() - start;
        oneBtn.setText("购买本章（" + cost(1) + "金币）");
        tenBtn.setText("购买后" + Math.min(10, rest) + "章（" + cost(10) + "金币）");
        allBtn.setText("购买余下" + rest + "章（" + cost(rest) + "金币）");
        setButtonsEnabled(true);
    }

    /** The gold count chapters from the start cost: bought and free ones nothing, the rest their price or the discount price. */
    private int cost(int count) {
        int sum = 0;
        // The bound stops at the list end, so a count past it covers only the chapters left.
        // Example: start 5 in 12 chapters with count 10 covers indexes 5 to 11; if three of them
        // are unbought paid chapters at 8 gold each the sum is 24, or three times the discount
        // price when the book has one.
        for (int i = start; i < Math.min(chapters.size(), start + count); i++) {
            if (needsBuying(chapters.get(i))) {
                sum += book.hasDiscount() ? book.getDiscountGoldNum() : chapters.get(i).getCoin();
            }
        }
        return sum;
    }

    @Override
    public void onClick(View v) {
        if (start < 0) {
            return;
        }
        // Ten is passed even when fewer chapters remain; the price still comes from cost, which
        // counts only existing chapters.
        int count = v == oneBtn ? 1 : v == tenBtn ? 10 : chapters.size() - start;
        // "-3" buys at the discount price from the first paid chapter not bought yet
        String chapterId = book.hasDiscount() ? "-3" : chapters.get(start).getId();
        buy(chapterId, count, cost(count));
    }

    private void buy(String chapterId, int count, int price) {
        new BuyChapterTask(this, book, chapterId, count, price) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Disabling the buttons for the purchase keeps a second tap from starting another
                // buy.
                setButtonsEnabled(false);
                showProgressDialog("处理中...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // The gold shown is what the returned OnLineBuyResult reports, not the price
                // computed here.
                ToastUtil.show(getContext(), "购买成功!实际扣除:" + ((OnLineBuyResult) o).getBuyCoin() + "金币");
                Intent data = new Intent();
                data.putExtra("start_chapter_id_index", start);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Too little gold opens the recharge offer, a cancelled sign-in is dropped without
                // any message, and everything else takes the base handling.
                if (e instanceof GoldCoinTooLittleException) {
                    BookDetailsActivity.showRechargeDialog(BatchBuyActivity.this);
                } else if (!(e instanceof OperationCanceledException)) {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Re-enabled whether the buy failed or succeeded; on success the screen is
                // finishing anyway.
                setButtonsEnabled(true);
            }
        }.execute();
    }
}
