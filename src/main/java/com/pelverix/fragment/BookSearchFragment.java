/*
 * Runs the "发现" (discover) screen: a search box, a grid of hot keywords, an advert grid, a grid of
 * specials and a short list of book reviews. Each section loads once from onViewCreated through
 * its own async task. Hot keys, specials and reviews each keep the full loaded list plus a queue,
 * and their refresh buttons take the next batch from the queue without a network call. Review rows
 * carry a BookReviewStatus imported flag, which is kept current by loadImportedBooks, download
 * callbacks and book-imported events, all of which end in handleMessage or the import loader.
 */
package com.pelverix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnAdapterItemStateChangeListener;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.BookReviewActivity;
import com.pelverix.activity.BookReviewDetailActivity;
import com.pelverix.activity.SpecialListActivity;
import com.pelverix.adapter.BookReviewListAdapter;
import com.pelverix.adapter.BookSearchAdapter;
import com.pelverix.adapter.FragmentAdvertLocationItemAdapter;
import com.pelverix.adapter.SpecialListAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.holder.BookReviewStatus;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.model.Special;
import com.pelverix.model.StringItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.BookCollectTask;
import com.pelverix.task.BookDownloadRoboTask;
import com.pelverix.task.BookHotKeysLoadTask;
import com.pelverix.task.BookListByIdsTask;
import com.pelverix.task.BookReviewListDataTask;
import com.pelverix.task.LoadReviewImportedBookList;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.SpecialListLoadTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.util.KeyBoardManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import roboguice.inject.InjectView;

/**
 * Desc:fragment 搜索书籍
 */
public class BookSearchFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    // 热门关键字每次展示8个
    private static final int HOT_KEY_LIMIT = 8;
    // 专题每次展示6个
    private static final int SPECIAL_LIMIT = 6;
    // 书评每次展示3个
    private static final int REVIEW_LIMIT = 3;

    /**
     * Shows up to HOT_KEY_LIMIT keywords; tapping one opens BookListActivity searching for that
     * keyword.
     */
    @InjectView(R.id.act_book_search_hot_key_gridview)
    ScrollbarGridView hotKeyGridView;
    @InjectView(R.id.act_book_search_keyword_refresh)
    View hotKeyRefreshView;

    /**
     * Made visible only when the advert load returns a non-empty purchase list, and hidden
     * otherwise.
     */
    @InjectView(R.id.act_book_search_advert_layout)
    View advertLayout;
    @InjectView(R.id.act_book_search_advert_gv)
    ScrollbarGridView advertGridView;

    @InjectView(R.id.act_book_search_special_gv)
    ScrollbarGridView specialGridView;
    /**
     * Created in onViewCreated and set to null in onDestroyView, so task handlers that run later
     * check it for null before they touch it.
     */
    SpecialListAdapter specialAdapter;
    @InjectView(R.id.act_book_search_special_refresh)
    View specialRefreshView;
    @InjectView(R.id.act_book_search_special_look_more)
    TextView specialLookMoreView;

    @InjectView(R.id.act_book_search_comments_gv)
    ScrollbarListView commentsListView;
    /**
     * Its rows pair each BookReviewInfo with a BookReviewStatus and report row controls through
     * reviewStateListener.
     */
    BookReviewListAdapter commentsAdapter;
    @InjectView(R.id.act_book_search_comments_refresh)
    View commentsRefreshView;
    @InjectView(R.id.act_book_search_comments_look_more)
    View commentsLookMoreView;

    /**
     * Like the other three adapters, it is destroyed and cleared in onDestroyView.
     */
    BookSearchAdapter hotKeyAdapter = null;
    FragmentAdvertLocationItemAdapter advertAdapter = null;

    @InjectView(R.id.layout_actionbar_search_edittext)
    EditText searchEdit = null;
    @InjectView(R.id.layout_actionbar_search_iv)
    ImageView searchIcon = null;


    /**
     * hotKeys is the whole last non-empty result; hotKeyQueue holds the keys not yet shown in the
     * current cycle. showHotKeys polls from the queue and refills it from hotKeys when it runs
     * dry. With 10 keys, the first show gives 1–8, and the next gives 9, 10, then 1–6 after a
     * refill, leaving 7–10 queued.
     */
    ArrayList<String> hotKeys = new ArrayList<>();
    LinkedBlockingQueue<String> hotKeyQueue = new LinkedBlockingQueue<>();


    /**
     * Same list-plus-queue rotation as the hot keys, used by showSpecials with SPECIAL_LIMIT.
     */
    ArrayList<Special> specials = new ArrayList<>();
    LinkedBlockingQueue<Special> specialQueue = new LinkedBlockingQueue<>();

    /**
     * Same rotation for reviews, used by showReviews with REVIEW_LIMIT.
     */
    ArrayList<BookReviewInfo> reviews = new ArrayList<>();
    LinkedBlockingQueue<BookReviewInfo> reviewQueue = new LinkedBlockingQueue<>();

    /**
     * The click type stored on the review data picks the action: 2 toggles the favourite, 1 opens
     * the book details, 3 opens or imports the book. Any other value is ignored.
     */
    private final OnAdapterItemStateChangeListener<BookReviewInfo, BookReviewStatus> reviewStateListener = new OnAdapterItemStateChangeListener<BookReviewInfo, BookReviewStatus>() {
        @Override
        public void onStateChanged(AdapterItem<BookReviewInfo, BookReviewStatus> adapterItem, View targetView, int... position) {
            BookReviewInfo t = adapterItem.getData();
            int clickType = t.getClickType();
            switch (clickType) {
                case 2: {// 收藏
                    collectBook(t.getBookID());
                }
                break;
                case 1: {// 书名
                    startActivity(BookDetailsActivity.newIntentWithIdAndTitle(getActivity(), t.getBookID(), t.getBookTitle()));
                }
                break;
                case 3: {// 导入
                    // The import state picks the mode: openMode opens the book in the reader, and
                    // downloadMode downloads or imports it first.
                    if (adapterItem.getState().isImported()) {// 已经导入只打开
                        openBookById(t.getBookID(), openMode);
                    } else {// 未导入导入后打开
                        openBookById(t.getBookID(), downloadMode);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Time in milliseconds of the last throttled comments redraw. It is written inside a posted UI
     * task and read in refreshCommentsThrottled, which may run on the download callback's thread,
     * so volatile makes the write visible there.
     */
    private volatile long lastRefreshTime = 0;

    public BookSearchFragment() {
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_search;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("发现");
    }

    /**
     * Listeners are attached to every view before the first loads start, so results that arrive
     * early land in adapters that are already wired.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchIcon.setOnClickListener(this);

        hotKeyAdapter = new BookSearchAdapter(getActivity());
        hotKeyGridView.setAdapter(hotKeyAdapter);
        hotKeyGridView.setOnItemClickListener(this);
        hotKeyRefreshView.setOnClickListener(this);

        advertAdapter = new FragmentAdvertLocationItemAdapter(getActivity());
        advertGridView.setAdapter(advertAdapter);
        advertGridView.setOnItemClickListener(this);

        specialAdapter = new SpecialListAdapter(getActivity(), 2);
        specialGridView.setAdapter(specialAdapter);
        specialGridView.setOnItemClickListener(this);
        specialRefreshView.setOnClickListener(this);
        specialLookMoreView.setOnClickListener(this);

        commentsAdapter = new BookReviewListAdapter(getActivity());
        commentsListView.setAdapter(commentsAdapter);
        commentsListView.setOnItemClickListener(this);
        commentsRefreshView.setOnClickListener(this);
        commentsLookMoreView.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(this);

        onViewsInitialized();

        // Only the review load shows a progress dialog on first entry. The hot key and special
        // loads run silently, and the advert load never shows one.
        loadHotKeys(false);
        loadAdverts();
        loadSpecials(false);
        loadReviews(true);
    }

    /**
     * Handles the IME send action or an Enter key. It hides the soft keyboard and returns true so
     * the editor does nothing further. Other actions return false and get the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            View view = getActivity().getCurrentFocus();
            if (view != null)
                KeyBoardManager.getInstance(getActivity())
                        .hideSoftInputFromWindow(view.getWindowToken());
            // A hardware Enter comes as key down and key up: the search runs once, on the down.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                doSearch();
            return true;
        }
        return false;
    }

    /**
     * Each adapter is destroyed and set to null. The advert, special and import handlers test for
     * null afterwards, so a task that finishes after the view is gone skips its UI work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hotKeyAdapter != null) {
            hotKeyAdapter.destory();
            hotKeyAdapter = null;
        }
        if (advertAdapter != null) {
            advertAdapter.destory();
            advertAdapter = null;
        }
        if (specialAdapter != null) {
            specialAdapter.destory();
            specialAdapter = null;
        }
        if (commentsAdapter != null) {
            commentsAdapter.destory();
            commentsAdapter = null;
        }
    }

    /**
     * The AdapterView that was clicked tells which section the tap came from. Each branch casts
     * the item data to that section's model type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == hotKeyGridView) {
            AdapterItem adapterItem = hotKeyAdapter.getItem(position);
            StringItem stringItem = (StringItem) adapterItem.getData();
            String keyword = stringItem.getStr();
            Intent intent = BookListActivity.newIntent(getActivity(), keyword);
            startActivity(intent);
        } else if (parent == advertGridView) {
            AdapterItem adapterItem = advertAdapter.getItem(position);
            AdvertLocationItem advertLocationItem = (AdvertLocationItem) adapterItem.getData();
            AdvertFragment.processAdvertItemClick(advertLocationItem, getActivity());
        } else if (parent == specialGridView) {
            AdapterItem adapterItem = specialAdapter.getItem(position);
            Special special = (Special) adapterItem.getData();
            Intent intent = BookListActivity.createSpecialIntent(getActivity(), special);
            startActivity(intent);
        } else if (parent == commentsListView) {
            // List positions count header views, so the header count is taken off to get the
            // adapter index. With one header, a tap at position 1 reads adapter item 0.
            AdapterItem adapterItem = commentsAdapter.getItem(position - commentsListView.getHeaderViewsCount());
            BookReviewInfo bookReviewInfo = (BookReviewInfo) adapterItem.getData();
            startActivity(BookReviewDetailActivity.newIntent(getActivity(), bookReviewInfo));
        }
    }

    /**
     * The refresh views reshow the next batch from the in-memory queue. A network load happens
     * only when that section's list is still empty.
     */
    @Override
    public void onClick(View v) {
        if (v == searchIcon) {
            doSearch();
        } else if (v == specialLookMoreView) {
            startActivity(SpecialListActivity.createIntent(getActivity()));
        } else if (v == hotKeyRefreshView) {
            showHotKeys();
        } else if (v == specialRefreshView) {
            showSpecials();
        } else if (v == commentsRefreshView) {
            showReviews();
        } else if (v == commentsLookMoreView) {
            startActivity(BookReviewActivity.newIntent(getActivity()));
        }
    }

    /**
     * 搜索
     */
    private void doSearch() {
        // Trimming means input made only of spaces counts as empty and gets the "请输入关键字" (enter a
        // keyword) toast instead of a search.
        String keyword = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtil.show(getActivity(), "请输入关键字");
        } else {
            Intent intent = BookListActivity.newIntent(getActivity(), keyword);
            startActivity(intent);
        }
    }

    /**
     * 加载热门关键字数据(第一次，或刷新时使用)
     */
    private void loadHotKeys(final boolean showProgress) {
        new BookHotKeysLoadTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleHotKeys((ArrayList<String>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showProgress) {
                    closeProgressDialog();
                }
            }

            @Override
            protected boolean shouldShowErrorDialog() {
                return false;
            }

            protected void handleHotKeys(ArrayList<String> o) throws Exception {
                // Both the list and the queue are replaced, so a reload restarts the rotation from
                // the first new key.
                if (o != null && o.size() != 0) {
                    hotKeys.clear();
                    hotKeys.addAll(o);
                    hotKeyQueue.clear();
                    hotKeyQueue.addAll(o);
                    showHotKeys();
                }
            }
        }.execute();
    }

    /**
     * 显示热门关键字
     */
    private void showHotKeys() {
        if (destroyed) {
            return;
        }
        if (hotKeys.size() == 0) {
            loadHotKeys(true);
            return;
        }
        hotKeyAdapter.clearItems();
        String t = null;
        while (true) {
            if (hotKeyQueue.size() == 0) {
                for (String h : hotKeys) {
                    hotKeyQueue.add(h);
                }
            }
            t = hotKeyQueue.poll();
            if (t != null) {
                hotKeyAdapter.addItem(new StringItem(t), null);
                if (hotKeyAdapter.getCount() >= HOT_KEY_LIMIT) {
                    break;
                }
            }
        }
        hotKeyAdapter.notifyDataSetChanged();
    }

    /**
     * 加载广告数据(第一次)
     */
    private void loadAdverts() {
        if (destroyed) {
            return;
        }
        new AdvertLocationLoadTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleAdvert((AdvertLocation) o);
            }

            protected void handleAdvert(AdvertLocation o) throws Exception {
                // The fragment view may have been destroyed while the task ran.
                if (advertAdapter == null) {
                    return;
                }
                advertAdapter.clearItems();
                // Each purchase item goes into the grid as it is, with no limit on count.
                if (o != null && o.getPurchase() != null && o.getPurchase().size() != 0) {
                    advertLayout.setVisibility(View.VISIBLE);
                    for (AdvertLocationItem item : o.getPurchase()) {
                        advertAdapter.addItem(item, null);
                    }
                } else {
                    advertLayout.setVisibility(View.GONE);
                }
            }

            // Notifying in onFinally redraws the grid after a success or a failure, as long as the
            // adapter still exists.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Notified in onFinally so the grid is redrawn whether the handler ran or not, while
                // the view is there.
                if (advertAdapter != null) {
                    advertAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * 加载专题数据(第一次，或刷新时使用)
     */
    private void loadSpecials(final boolean showProgress) {
        if (destroyed) {
            return;
        }
        new SpecialListLoadTask(getActivity(), 1) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSpecials((List<Special>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showProgress) {
                    closeProgressDialog();
                }
            }

            protected void handleSpecials(List<Special> o) throws Exception {
                // An empty or null result keeps the previous specials.
                if (o != null && o.size() != 0) {
                    if (specialAdapter == null) {
                        return;
                    }
                    specials.clear();
                    specials.addAll(o);
                    specialQueue.clear();
                    specialQueue.addAll(o);
                    showSpecials();
                }
            }
        }.execute();
    }

    /**
     * 显示专题
     */
    private void showSpecials() {
        if (destroyed) {
            return;
        }
        if (specials.size() == 0) {
            loadSpecials(true);
            return;
        }
        specialAdapter.clearItems();
        Special t = null;
        while (true) {
            if (specialQueue.size() == 0) {
                for (Special k : specials) {
                    specialQueue.add(k);
                }
            }
            t = specialQueue.poll();
            if (t != null) {
                specialAdapter.addItem(t, null);
                if (specialAdapter.getCount() >= SPECIAL_LIMIT) {
                    break;
                }
            }
        }
        specialAdapter.notifyDataSetChanged();
    }

    /**
     * Each time the fragment becomes visible to the user, import flags are reloaded unless a load
     * is already running. loadImportedBooks does nothing while the review list is empty or the
     * view is gone.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadImportedBooks(false);
        }
    }

    /**
     * 加载书评数据(第一次，或刷新时使用)
     */
    private void loadReviews(final boolean showProgress) {
        if (destroyed) {
            return;
        }
        new BookReviewListDataTask(getActivity(), 1) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleReviews((List<BookReviewInfo>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showProgress) {
                    closeProgressDialog();
                }
            }

            protected void handleReviews(List<BookReviewInfo> o) throws Exception {
                super.onSuccess(o);
                if (o != null && o.size() != 0) {
                    reviews.clear();
                    reviews.addAll(o);
                    reviewQueue.clear();
                    reviewQueue.addAll(o);
                    showReviews();
                    // Forced, so the new rows get their flags even if an earlier import load is
                    // still running.
                    loadImportedBooks(true);
                }
            }

            @Override
            protected boolean shouldShowErrorDialog() {
                return false;
            }
        }.execute();
    }

    /**
     * 显示书评
     */
    private void showReviews() {
        if (destroyed) {
            return;
        }
        if (reviews.size() == 0) {
            loadReviews(true);
            return;
        }
        commentsAdapter.clearItems();
        BookReviewInfo t = null;
        // Same rotation as the hot keys, with a limit of 3. Each review gets a fresh
        // BookReviewStatus whose imported flag comes from the last loaded import map.
        while (true) {
            if (reviewQueue.size() == 0) {
                for (BookReviewInfo r : reviews) {
                    reviewQueue.add(r);
                }
            }
            t = reviewQueue.poll();
            if (t != null) {
                commentsAdapter.addItem(t, new BookReviewStatus(importedBookIds.containsKey(t.getBookID())), reviewStateListener);
                if (commentsAdapter.getCount() >= REVIEW_LIMIT) {
                    break;
                }
            }
        }
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * 收藏/取消收藏 书籍
     *
     * @param bookId
     */
    private void collectBook(String bookId) {
        boolean isCollect = MyFavoritesBooksLoadTask.isBookCollected(bookId);
        new BookCollectTask(getActivity(), bookId, !isCollect) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleCollectResult((Boolean) o);
            }

            protected void handleCollectResult(Boolean o) throws Exception {
                String msg = null;
                // The Boolean is unboxed here, so the task must deliver a non-null result.
                if (o) {
                    if (isCollect()) {
                        msg = "收藏成功";
                    } else {
                        msg = "取消收藏成功";
                    }
                    commentsAdapter.notifyDataSetChanged();
                } else {
                    if (isCollect()) {
                        msg = "收藏失败";
                    } else {
                        msg = "取消收藏失败";
                    }
                }
                ToastUtil.show(getContext(), msg);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                String err = null;
                if (isCollect()) {
                    err = "收藏失败";
                } else {
                    err = "取消收藏失败";
                }
                ToastUtil.show(getContext(), err);
            }
        }.execute();
    }

    /**
     * 获取书籍后打开或下载
     *
     * @param bookId
     */
    private void openBookById(String bookId, int type) {
        BaseRoboAsyncTask<List<Book>> task = new BookListByIdsTask(getActivity(), bookId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleBooks((List<Book>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在获取书籍信息");
            }

            protected void handleBooks(List<Book> o) throws Exception {
                // No book was found for the id, so the tap ends with no message.
                if (o == null || o.size() == 0) {
                    return;
                }
                // Only the first returned book is used.
                Book book = o.get(0);
                Bundle bundle = getExtras();
                // The mode travels in the task extras under "operate_type". Only openMode and
                // downloadMode act; any other value fetches the book and does nothing.
                int operateType = bundle.getInt("operate_type");
                if (operateType == openMode) {
                    Intent intent = BookReadingActivityNew.newIntent(getContext(), book);
                    startActivity(intent);
                } else if (operateType == downloadMode) {
                    onBookAction(book);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        };
        Bundle bundle = new Bundle();
        bundle.putInt("operate_type", type);
        task.setExtras(bundle);
        task.execute();
    }

    /**
     * 下载书籍
     *
     * @param book
     */
    private void onBookAction(Book book) {
        if (book.getBookType() == Book.BookType.ONLINE) {
            downloadOnlineBook(book);
        } else {
            BookDownloadRoboTask.sendDownloadEvent(this, downloadCallback, book);
        }
    }

    /**
     * 下载在线书籍
     *
     * @param book 书籍信息
     */
    private void downloadOnlineBook(final Book book) {
        DownloadOnLineFreeBookTask downloadOnLineFreeBookTask = new DownloadOnLineFreeBookTask(getActivity(), book, "", "") {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleDownloadResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
            }

            protected void handleDownloadResult(Boolean o) throws Exception {
                if (o) {
                    // Sent before the book is opened, so the shelf refresh is queued even when the
                    // reader starts at once.
                    BookSearchFragment.this.onBookDownloaded();
                    if (isStopped()) {
                        BookDetailsActivity.openBook(getBook(), BookSearchFragment.this.getActivity());
                    }
                    // Not forced: if an import load is already running, this one is skipped.
                    loadImportedBooks(false);
                } else {
                    ToastUtil.show(getContext(), "下载失败，请点击重试!");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(getContext(), "下载失败，请点击重试!");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        };
        // Marks the fetch as one to open once done (handleDownloadResult checks isStopped()); this
        // fragment shows its own failure toast in both the false result and the exception paths.
        downloadOnLineFreeBookTask.setStopped(true);
        downloadOnLineFreeBookTask.execute();
    }

    /**
     * 在线书籍已存入书架,通知书架刷新
     */
    private void onBookDownloaded() {
        sendEvent(new BaseEvent(findLocation(BookShelfFragment.class), SettingService.EVENT_BOOK_LIST_CHANGED));
    }


    /**
     * Callback handed to BookDownloadRoboTask. It reports the fragment's destroyed flag through
     * isDisabled. Completion becomes a type 1 message, progress becomes a throttled redraw of the
     * review rows, and task creation becomes a toast. Errors, cancels and status changes are
     * ignored here.
     */
    private IWatcherCallback<Book> downloadCallback = new IWatcherCallback<Book>() {

        @Override
        public void onSuccess(String taskID, Book data) {
            onDownloaded(taskID, data);
        }

        public void onDownloaded(String taskID, Book taskData) {
            // A type 1 message shows the download-complete toast in handleMessage and then marks
            // the matching review rows imported.
            postMessage(taskID, 1);
        }

        @Override
        public void onError(String source, Throwable error) {

        }

        @Override
        public void onProgressUpdate(String taskID, com.core.sdk.task.Task.Progress taskProgress) {
            // Progress can arrive many times a second, so redraws go through the one-second
            // throttle.
            refreshCommentsThrottled();
        }

        @Override
        public void onCanceled(String data) {

        }

        @Override
        public void onCreated(com.core.sdk.task.Task task) {
            // The task name rides as the UITask data and is read back in run to build the
            // "已加入到下载队列!" (added to the download queue) toast. The application context is used for
            // the toast.
            postRunOnUi(new UITask(getActivity(), task.getName()) {
                @Override
                public void run() {
                    String bookName = (String) getData();
                    ToastUtil.show(SupperApplication.getAppContext(), bookName + "已加入到下载队列!");
                }
            });
        }

        @Override
        public void onStatusChanged(String data, com.core.sdk.task.Task t, com.core.sdk.task.Task.Status oldStatus, com.core.sdk.task.Task.Status newStatus) {

        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public boolean isDisabled() {
            return destroyed;
        }
    };

    /**
     * 下载状态刷新  刷新adapter
     */
    private void refreshCommentsThrottled() {
        if (System.currentTimeMillis() - lastRefreshTime > 1000) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    lastRefreshTime = System.currentTimeMillis();
                    commentsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 发消息
     *
     * @param data
     * @param type
     */
    private void postMessage(String data, int type) {
        Message message = new Message();
        message.obj = data;
        message.what = type;
        sendMessage(message);
    }

    /**
     * A book-imported event carries the book id in its extras under "bookId". It is turned into a
     * type 2 message, so both the download path and the import path update rows in handleMessage.
     */
    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.EVENT_BOOK_IMPORTED) {
            String bookId = (String) event.getExtra().get("bookId");
            postMessage(bookId, 2);
        }
    }

    @Override
    public void executeMessage(Message message) {
        super.executeMessage(message);
        handleMessage(message);
    }

    /**
     * 处理消息  1.下载完成刷新  2.标记书籍已导入并刷新
     *
     * @param message
     */
    private void handleMessage(Message message) {
        if (message != null) {
            if (message.what == 1) {
                ToastUtil.show(getActivity(), "书籍下载完成");
            }

            // The message object must be non-null here.
            String bookId = message.obj.toString();
            for (AdapterItem<BookReviewInfo, BookReviewStatus> adapterItem : commentsAdapter.getItems()) {
                BookReviewInfo t = adapterItem.getData();
                if (t.getBookID().equals(bookId)) {
                    adapterItem.getState().setImported(true);
                }
            }
            commentsAdapter.notifyDataSetChanged();
            loadImportedBooks(false);
        }
    }

    /**
     * Keys are the book ids of imported books from the last non-empty import load. showReviews
     * reads this map to set the flag on newly created rows. An empty result leaves the old map in
     * place.
     */
    Map<String, String> importedBookIds = new HashMap<String, String>();
    /**
     * The two modes passed through openBookById's task extras: openMode starts the reader, and
     * downloadMode runs onBookAction.
     */
    private final int openMode = 1;
    private final int downloadMode = 2;
    /**
     * Set in onPreExecute and cleared in onFinally, so an unforced loadImportedBooks call is
     * skipped while a load is running.
     */
    private boolean importedLoading = false;

    /**
     * 加载已导入的书籍id
     */
    private void loadImportedBooks(boolean force) {
        if (commentsAdapter == null || commentsAdapter.getCount() == 0) {
            return;
        }

        if (force || !importedLoading) {
            new LoadReviewImportedBookList(this.getActivity()) {
                @Override
                protected boolean shouldShowErrorDialog() {
                    return false;
                }

                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleImported((Map<String, String>) o);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    importedLoading = true;
                }

                protected void handleImported(Map<String, String> o) throws Exception {
                    super.onSuccess(o);
                    if (o == null || o.size() == 0) {
                        return;
                    }
                    importedBookIds.clear();
                    importedBookIds.putAll(o);
                    // The fragment view may have been destroyed while the task ran.
                    if (commentsAdapter == null) {
                        return;
                    }

                    for (AdapterItem<BookReviewInfo, BookReviewStatus> adapterItem : commentsAdapter.getItems()) {
                        BookReviewInfo t = adapterItem.getData();
                        // Each row's flag is set to true or false, so a row whose book is no
                        // longer in the map loses its imported mark.
                        boolean isImport = o.containsKey(t.getBookID());
                        adapterItem.getState().setImported(isImport);
                    }

                    commentsAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    importedLoading = false;
                }
            }.execute();
        }
    }
}
