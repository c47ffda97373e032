/*
 * Shows one book's details screen and handles what the user can do from it: download, buy, read
 * online, share, collect and open related books. The book comes in one of two ways. It may arrive
 * serialized in the intent, or arrive as an id (an extra or a view URI) and then be fetched before
 * display. showBookDetails binds the fields and starts the related, comments, everybody-look and
 * tag loads. The download button works as a small state machine: its view tag holds one of three
 * marker strings, onClick branches on that tag, and refreshActionButton turns it into label text.
 * Download progress and completion come back through TaskService watcher callbacks, and bought
 * book ids are cached per user in a JSON file.
 */
package com.pelverix.activity;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.UITask;
import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskService;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.FileUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.NumberUtil;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.adapter.BookTagListAdapter;
import com.pelverix.adapter.CommentsListAdapter;
import com.pelverix.adapter.EverybodyLookAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.model.Book;
import com.pelverix.model.BookTag;
import com.pelverix.model.Comments;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookCollectTask;
import com.pelverix.task.BookDownloadRoboTask;
import com.pelverix.task.BookEverybodyLookLoadTask;
import com.pelverix.task.BookListByIdsTask;
import com.pelverix.task.BookRelatedLoadTask;
import com.pelverix.task.BookTagListLoadTask;
import com.pelverix.task.BuyBookTask;
import com.pelverix.task.CommentsListTask;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.task.pv.AddBookPageViewTask;
import com.pelverix.util.PDFReaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.widget.ExpandableTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import roboguice.inject.InjectView;

/**
 * Registered with TaskService as a watcher for the current book id, so the IWatcherCallback
 * methods near the end receive progress, success, cancel and error for that book. isDisabled
 * reports true once onDestroy has run.
 */
public class BookDetailsActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, IWatcherCallback
{
    /**
     * Request code passed to BatchBuyActivity; a RESULT_OK reply with this code marks the book as
     * openable in onActivityResult.
     */
    public static final int REQUEST_CODE_BUY=1;

    /**
     * Tap target for the VIP or offer banner; refreshVipBanner sets its text and, for VIP books,
     * the "vip" tag that onClick checks.
     */
    @InjectView(R.id.act_book_detail_coin_act_tips_tv)
    TextView coinTipsTv;

    @InjectView(R.id.act_book_detail_everybody_look_layout)
    View everybodyLookLayout;

    /**
     * Laid out by loadEverybodyLook as a single row, with one column per returned book.
     */
    @InjectView(R.id.act_book_detail_everybody_look_horizontal_list)
    GridView everybodyLookList;

    private EverybodyLookAdapter everybodyLookAdapter;

    @InjectView(R.id.act_book_detail_iv)
    ImageView coverIv;

    @InjectView(R.id.act_book_detail_iv_vip_flag)
    View vipFlagView;

    @InjectView(R.id.act_book_detail_book_name)
    TextView bookNameTv;

    @InjectView(R.id.act_book_detail_author)
    TextView authorTv;

    @InjectView(R.id.act_book_detail_size)
    TextView sizeTv;

    @InjectView(R.id.act_book_detail_rating_bar)
    RatingBar ratingBar;

    /**
     * Main action button. Once status is known its tag is one of successTag, notExistsTag or
     * runingTag, and onClick ignores taps while the tag is null or runingTag.
     */
    @InjectView(R.id.act_book_detail_download)
    TextView downloadTv;

    @InjectView(R.id.act_book_detail_online_read)
    TextView onlineReadTv;

    @InjectView(R.id.act_book_detail_desc)
    ExpandableTextView descTv;

    @InjectView(R.id.act_book_detail_share_iv)
    View shareIv;

    /**
     * Tag "1" means collected and "0" means not collected; only setCollectedIcon writes it, and
     * the collect click reads it to decide which way to toggle.
     */
    @InjectView(R.id.act_book_detail_collect_iv)
    ImageView collectIv;

    @InjectView(R.id.act_book_detail_start_to_comments)
    View startToComments;

    @InjectView(R.id.act_book_detail_related_lv)
    ScrollbarListView relatedListView;

    @InjectView(R.id.act_book_detail_comments_list_view)
    ScrollbarListView commentsListView;

    @InjectView(R.id.act_book_detail_look_more)
    View lookMoreView;

    @InjectView(R.id.act_book_detail_user_like_layout)
    View userLikeLayout;

    @InjectView(R.id.act_book_detail_pub_info)
    View pubInfoView;

    @InjectView(R.id.act_book_detail_pattern_tv)
    TextView patternTv;

    @InjectView(R.id.act_book_detail_tag_layout)
    View tagLayout;

    @InjectView(R.id.act_book_detail_tag_gv)
    ScrollbarGridView tagGridView;

    BookTagListAdapter tagAdapter;

    @Inject
    BookDao bookDao;

    BookListAdapter relatedAdapter = null;

    CommentsListAdapter commentsAdapter = null;

    /**
     * Written from the intent, from loadBookById and from setBookAndMarkReady. The last one
     * assigns it and then posts work to the UI thread, and volatile makes the new reference
     * visible to that posted task.
     */
    private volatile Book currentBook = null;

    /**
     * Created once in onCreate and released in onDestroy.
     */
    ShareUtil shareUtil = null;

    /**
     * 详情页最多显示的评论条数
     */
    final private int maxCount = 3;

    /**
     * Owned here: loadCover detaches and recycles the previous one before replacing it, and
     * onDestroy recycles it after clearing coverIv.
     */
    private Bitmap coverBitmap=null;

    /**
     * Derived from coverBitmap when EVENT_COVER_LOADED is handled and null until then, so sharing
     * before the cover loads passes null to setShareContent.
     */
    private Bitmap shareBitmap = null;

    /**
     * These three strings are the only values written to downloadTv's tag: book ready to open, not
     * yet obtained, and download in progress.
     */
    final String successTag="SUCCESSED";

    final String notExistsTag="NOT_EXISTS";

    final String runingTag="RUNING";


    /**
     * Watcher callback for a finished task on the watched book; the result object is cast to Book
     * and handed on.
     */
    @Override
    public void onSuccess(String s, Object o) {
        setBookAndMarkReady(s,(Book)o);
    }

    /**
     * onActionBarCreate reads the "data" extra back as a Serializable, which lets onCreate show
     * the book without a network load.
     */
    public static Intent newIntent(Context context, Book book)
    {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("data", book);
        return intent;
    }

    public static Intent newCollectedIntent(Context context, Book book, boolean isCollected)
    {
        Intent intent=newIntent(context,book);
        intent.putExtra("collected",isCollected);
        return intent;
    }

    /**
     * onCreate reads only bookId from this intent, and loads the book only when the trimmed id has
     * at least 30 characters.
     */
    public static Intent newIntentWithIdAndTitle(Context context, String bookId, String bookTitle)
    {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("bookTitle",bookTitle);
        return intent;
    }

    /**
     * onCreate recognizes ACTION_VIEW and reads the bookId query parameter back from this URI.
     */
    public static Intent newViewIntent(String bookId)
    {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("irc://reader.example/book_detail_act?bookId="+bookId));
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_detail;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {

        // currentBook is set here rather than in onCreate; onCreate checks it only after
        // super.onCreate returns. For ACTION_VIEW launches it stays null and the id comes from the
        // URI. Any cast or extra failure is swallowed and leaves currentBook null.
        try
        {
            String action=getIntent().getAction();
            if(!Intent.ACTION_VIEW.equalsIgnoreCase(action))
            {
                currentBook = (Book) getIntent().getSerializableExtra("data");
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        ActionBarMenu menu = new ActionBarMenu("书籍详情");
        List<ActionBarMenu.ItemView> items = new ArrayList<ActionBarMenu.ItemView>();
        ActionBarMenu.ItemView itemView = new ActionBarMenu.ItemView(createActionBarIcon());
        itemView.setClickable(true);
        items.add(itemView);
        menu.setItems(items);
        return menu;
    }



    /**
     * Builds a square icon 40dp wide with one eighth of that as padding on each side. On a screen
     * with density 3 that gives 120 px and 15 px of padding.
     */
    private ImageView createActionBarIcon(){
        ImageView defaultActionView = new ImageView(this);
        int w = ScreenUtil.dip2px(this,40);
        int paddingSize=w/8;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, w);
        defaultActionView.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
        defaultActionView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        defaultActionView.setLayoutParams(lp);
        defaultActionView.setImageResource(R.drawable.img_download_3);
        return defaultActionView;
    }

    /**
     * The single action bar icon always opens the task list, whatever book is shown.
     */
    @Override
    public void onActionBarClick(View v) {
        startActivity(TaskListAcitivity.newTaskListIntent(this));
    }

    /**
     * A null icon does nothing; the tag written here is what the collect click reads to choose
     * between collecting and removing.
     */
    private void setCollectedIcon(boolean isCollected,ImageView icon)
    {
        if(icon!=null)
        {
            if(isCollected)
            {
                icon.setImageResource(R.drawable.ic_book_collect_selected);
                icon.setTag("1");
            }else
            {
                icon.setImageResource(R.drawable.ic_book_collect);
                icon.setTag("0");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Listeners and adapters are wired before any book data exists, because the book may
        // arrive later from loadBookById.
        downloadTv.setOnClickListener(this);
        coinTipsTv.setOnClickListener(this);
        if(shareUtil==null)
        {
            shareUtil = new ShareUtil(this);
        }
        lookMoreView.setOnClickListener(this);
        relatedAdapter = new BookListAdapter(this);
        relatedListView.setAdapter(relatedAdapter);
        relatedListView.setOnItemClickListener(this);
        commentsAdapter = new CommentsListAdapter(this);
        commentsListView.setAdapter(commentsAdapter);
        commentsListView.setHaveScrollbar(false);
        onlineReadTv.setOnClickListener(this);
        shareIv.setOnClickListener(this);
        collectIv.setOnClickListener(this);
        startToComments.setOnClickListener(this);
        patternTv.setOnClickListener(this);
        pubInfoView.setOnClickListener(this);
        authorTv.setOnClickListener(this);
        tagAdapter = new BookTagListAdapter(this);
        tagGridView.setAdapter(tagAdapter);
        tagGridView.setOnItemClickListener(this);
        everybodyLookAdapter = new EverybodyLookAdapter(this);
        everybodyLookList.setAdapter(everybodyLookAdapter);
        everybodyLookList.setOnItemClickListener(this);
        // There are three sources for the id: the deserialized book, the view URI's bookId
        // parameter, or the "bookId" extra. Only the last two start a network load, and only when
        // the trimmed id has at least 30 characters. A shorter id leaves the screen unbound, but
        // the page view and collect icon below still use it.
        String bookId=null;
        if (currentBook != null)
        {
            bookId=currentBook.getBookID();
            showBookDetails();
        }else
        {
            String action=getIntent().getAction();

            if(Intent.ACTION_VIEW.equalsIgnoreCase(action))
            {
                bookId=getIntent().getData().getQueryParameter("bookId");
            }else
            {
                bookId=getIntent().getStringExtra("bookId");
            }
            if(bookId!=null&&bookId.trim().length()>=30)
            {
                loadBookById(bookId);
            }
        }
        if(StringUtil.isNotEmpty(bookId))// 记录书籍PV
        {
            recordPageView(bookId);
        }
        // Runs even when bookId is null, for example an intent with neither data nor bookId.
        boolean isCollected=MyFavoritesBooksLoadTask.isBookCollected(bookId);
        setCollectedIcon(isCollected,collectIv);
    }

    /**
     * Fetches a single book by id under a progress dialog. An empty result or a null first element
     * shows a failure toast and finishes the activity; otherwise the book becomes currentBook and
     * is shown. onFinally closes the dialog on every outcome.
     */
    private void loadBookById(final String bookId)
    {
        new BookListByIdsTask(this,bookId)
        {

            @Override
            protected void onSuccess(Object t) throws Exception {
                handleBooks((List<Book>)t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("努力加载中...");
            }

            protected void handleBooks(List<Book> books) throws Exception{
                if(books!=null&&books.size()>0)
                {
                    currentBook=books.get(0);
                    if(currentBook==null)
                    {
                        ToastUtil.show(getContext(), "书籍加载失败");
                        BookDetailsActivity.this.finish();
                    }else
                    {
                        showBookDetails();
                    }
                }else
                {
                    ToastUtil.show(getContext(),"书籍加载失败");
                    BookDetailsActivity.this.finish();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Binds the fields first so the action button can get a label, then starts four independent
     * loads whose results may arrive in any order. executeEvent handles EVENT_BOOK_DETAILS_SHOWN
     * by loading the cover and computing the download state. Registering the watcher by book id
     * routes later download callbacks for this book here.
     */
    private void showBookDetails()
    {
        if(currentBook!=null)
        {
            bindBookInfo();
            loadRelatedBooks();
            loadComments();
            loadEverybodyLook();
            loadBookTags(currentBook.getBookID());
            sendEvent(new BaseEvent(getLocation(), SettingService.EVENT_BOOK_DETAILS_SHOWN));
            TaskService.addWatcher(this,this,currentBook.getBookID());
        }
    }

    private void loadRelatedBooks()
    {
        new BookRelatedLoadTask(this,currentBook.getBookID())
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleRelatedBooks((List<Book>)t);
            }

            // An empty or null list hides the whole section. Otherwise the adapter is cleared
            // before refilling, so a repeated load does not duplicate rows.
            protected void handleRelatedBooks(List<Book> books)throws Exception
            {
                if(books==null||books.size()==0)
                {
                    userLikeLayout.setVisibility(View.GONE);
                }else
                {
                    userLikeLayout.setVisibility(View.VISIBLE);
                    relatedAdapter.clearItems();
                    for(Book book:books)
                    {
                        relatedAdapter.addItem(book,null);
                    }
                    relatedAdapter.notifyDataSetChanged();
                }
            }

            // The section is hidden on any failure, but JsonSyntaxException is kept from the
            // default handling in super.onException.
            @Override
            protected void onException(Exception e) throws RuntimeException {
                userLikeLayout.setVisibility(View.GONE);
                if(!(e instanceof JsonSyntaxException))
                {
                    super.onException(e);
                }
            }
        }.execute();
    }

    private void loadComments()
    {
        // Asks for 4 comments but shows at most maxCount (3), so the fourth only tells whether
        // more exist. With 4 returned, 3 rows show and lookMoreView becomes visible; with 2
        // returned, both show and it is hidden. An empty result returns early and leaves the rows
        // and lookMoreView as they were.
        new CommentsListTask(this,currentBook.getBookID(),4)
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleComments((List<Comments>)t);
            }

            protected void handleComments(List<Comments> t)throws Exception
            {
                if(t==null||t.size()==0)
                {
                    return;
                }
                commentsAdapter.clearItems();
                int totalCount=t.size();
                int index=0;
                for(Comments comment:t)
                {
                    commentsAdapter.addItem(comment,null);
                    index++;
                    if(index>=maxCount)
                    {
                        break;
                    }
                }
                if(totalCount>maxCount)
                {
                    lookMoreView.setVisibility(View.VISIBLE);
                }else
                {
                    lookMoreView.setVisibility(View.GONE);
                }
                commentsAdapter.notifyDataSetChanged();
            }

            // Closes any open progress dialog on every outcome of the comment load.
            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    // 根据书籍类型打开图书
    public static void openBook(Book book, Context context)
    {
        // Dispatches on book type. PDF goes to PDFBrowseActivity, PDFV2 to PDFReaderUtil, and
        // EPUB, TXT and ONLINE to BookReadingActivityNew. Any other type, including a null type,
        // only shows a toast, and a null book does nothing.
        if (book == null)
        {
            return;
        }
        Book.BookType bookType = book.getBookType();
        if(bookType==Book.BookType.PDF)
        {
            context.startActivity(PDFBrowseActivity.newBrowseIntent(context,book));
        }else if(bookType==Book.BookType.PDFV2)
        {
            PDFReaderUtil.openPdfBook(context,book);
        }else if(bookType==Book.BookType.EPUB||bookType==Book.BookType.TXT||bookType==Book.BookType.ONLINE)
        {
            context.startActivity(BookReadingActivityNew.newIntent(context,book));
        }else
        {
            ToastUtil.show(context,bookType+"未知书籍类型");
        }
    }

    /**
     * Counts a book as downloaded only if its file exists and is non-empty, so a zero-length file
     * reads as not downloaded.
     */
    public static boolean isBookDownloaded(Book book)
    {
        String filePath=PathUtil.getBookFilePath(book);
        File bookFile = new File(filePath);
        return bookFile.exists()&&bookFile.length()>0;
    }

    private void showMessageDialog(String title,String msg)
    {
        AlertDialog alertDialog = LightAlertDialog.create(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onClick(View v)
    {

        // Each branch matches the clicked view by identity. Branches guarded by currentBook!=null
        // match nothing while the book has not loaded, so the tap is ignored.
        if(v==coinTipsTv)
        {
            // Acts only once refreshVipBanner has tagged the banner "vip"; the tag is never set in
            // the free or discount banner state.
            Object vipTag=coinTipsTv.getTag();
            if("vip".equals(vipTag))
            {
                startActivity(VipOpenActivity.createIntent(this));
            }
        }else if(v==patternTv&&currentBook!=null)
        {
            // Both the uploader link and the author link need a non-blank partner; without one the
            // tap is ignored.
            String partner=currentBook.getBookPartner();
            if(partner==null||partner.trim().length()==0)
            {
                return;
            }
            startActivity(BookListActivity.newUploaderIntent(this, getUploaderName(), partner));
        }else if(v==pubInfoView)
        {
            startActivity(WebViewActivity.createIntent(this,"云端书库免责声明",getResources().getString(R.string.url_for_mian_zhe_sheng_ming),false));
        }
        else if(v==authorTv&&currentBook!=null)
        {
            String partner=currentBook.getBookPartner();
            if(partner==null||partner.trim().length()==0)
            {
                return;
            }
            startActivity(BookListActivity.newAuthorIntent(this,currentBook.getBookAuthor()));
        }
        else if(v==downloadTv)
        {
            // A null tag means status has not been computed yet, and runingTag means a download is
            // already queued; both ignore the tap so no second request starts.
            Object _tag=downloadTv.getTag();
            if(_tag==null||_tag.toString().equals(runingTag))
            {
                return;
            }
            if(_tag.toString().equals(notExistsTag))
            {
                if(currentBook==null)
                {
                    return;
                }
                // A return of -1 is treated as no storage present. Otherwise the value is compared
                // in the same unit the log line prints as kb.
                float size=IOUtil.getAvailCountForSDCard(PathUtil.ROOT_PATH);
                if(size==-1)
                {
                    ToastUtil.show(this,"未检测到sd卡");
                    return;
                }
                LogUtil.d(tag,"磁盘剩于空间大小:"+size+"kb");
                // Example: a book size of 2,097,152 gives (2,097,152/1024)*3 = 6144, so with 5000
                // reported free the dialog appears and nothing downloads.
                if(size<(currentBook.getBookSize()/1024)*3)// 剩余空间小于书的3倍时提示空间不足
                {
                    showMessageDialog("提示","磁盘空间不足，无法下载");
                    return;
                }
                VipInfo vipInfo=ShareRefrenceUtil.getVipInfo();
                // Online books are not downloaded as files here. Paid ones go through the VIP,
                // free-chapter, batch or confirm-purchase paths, and free ones through
                // downloadFreeOnlineBook.
                if(currentBook.getBookType()==Book.BookType.ONLINE)
                {
                    // The score becomes a coin count by multiplying by 100 and truncating. A score
                    // of 0.5 costs 50 coins, while 0.004 gives 0 and takes the free branch.
                    int bookPrice=(int)(currentBook.getBookScore()*100);
                    if(bookPrice>0)
                    {
                        // A VIP book with remaining VIP free time opens at once without a charge.
                        if(currentBook.isVip()&&vipInfo!=null&& vipInfo.getVipFreeTime()>0)
                        {
                            openOnlineBook();
                        }else {
                            // Books with free chapters call buyChapter with the "-2" chapter id,
                            // and buyChapter's onFinally follows that by opening the reader.
                            if(currentBook.hasFree()){
                                buyChapter("-2",1,0);
                                return;
                            }
                            // purchaseFlag 1 sends the user to BatchBuyActivity and waits for
                            // REQUEST_CODE_BUY. Any other flag shows the coin confirmation, whose
                            // button calls buyChapter with "-1".
                            int purchaseFlag=currentBook.getPurchaseFlag();
                            if(purchaseFlag==1)// 优惠购买
                            {
                                Intent intent=BatchBuyActivity.newBatchBuyIntent(this,currentBook);
                                startActivityForResult(intent,REQUEST_CODE_BUY);
                            }else
                            {
                                showBatchBuyConfirm(bookPrice, "-1", 10086, (int) (currentBook.getBookScore() * 100));
                            }
                        }
                    }else
                    {
                        downloadFreeOnlineBook();
                    }
                }else
                {
                    int bookPrice=(int)(currentBook.getBookScore()*100);
                    if(bookPrice>0)
                    {
                        // The bought check reads the current user's cached id list from disk on
                        // every click.
                        boolean bought=containsBookId(currentBook.getBookID());
                        // VIP free time or an earlier purchase skips payment. Only an unbought
                        // paid book without VIP time reaches the gold confirmation, which calls
                        // buyBook.
                        if(currentBook.isVip()&&vipInfo!=null&& vipInfo.getVipFreeTime()>0)
                        {
                            startDownload();
                        }else
                        {
                            if(bought)
                            {
                                startDownload();
                            }else
                            {
                                showGoldBuyConfirm(bookPrice);
                            }
                        }
                    }else
                    {
                        startDownload();
                    }
                }
                return;
            }
            // For PDFV2 the second key may be missing from the in-memory book, so it is filled
            // from the local database before opening. If the database has none either, the book
            // opens as it is.
            if(_tag.toString().equals(successTag))
            {
                if(currentBook!=null&&currentBook.getBookType()==Book.BookType.PDFV2)
                {
                    String bookKey2=currentBook.getBookKey2();
                    if(StringUtil.isEmpty(bookKey2)){
                        String _bookKey2=bookDao.queryBookKey2(currentBook.getBookID());
                        if(StringUtil.isNotEmpty(_bookKey2)){
                            currentBook.setBookKey2(_bookKey2);
                        }
                    }
                }
                openBook(currentBook, this);
            }
        }else if(v==onlineReadTv)
        {
            openOnlineBook();
        }else if(v==shareIv)
        {
            // Uses whatever shareBitmap holds at that moment, which may still be null before the
            // cover has loaded.
            String shareText = shareUtil.getShareText(currentBook);
            String url = ShareUtil.getBookShareUrl(currentBook);
            shareUtil.setShareContent(shareText, url,shareBitmap);
            shareUtil.show();
        }else if(v==collectIv)
        {
            // Anything other than "1", including no tag, requests collecting; "1" requests
            // removal.
            Object tag=v.getTag();
            boolean r;
            if(tag!=null)
            {
                if("1".equals(tag.toString()))
                {
                    r = false;
                }else
                {
                    r = true;
                }
            }else
            {
                r = true;
            }
            collectBook(r);
        }else if(v==lookMoreView||v==startToComments)
        {
            if(currentBook!=null)
            {
                startActivity(CommentsListActivity.newIntent(this,currentBook.getBookID()));
            }
        }
    }

    /**
     * Marks the button as running before queuing, so onClick ignores further taps. The outcome
     * arrives later through the watcher callbacks.
     */
    private void startDownload()
    {
        downloadTv.setTag(runingTag);
        BookDownloadRoboTask.sendDownloadEvent(this,this,currentBook);
        ToastUtil.show(this,"已加入到下载队列");
        refreshActionButton();
    }

    /**
     * Fetches a free online book. On success the button becomes openable and the user record is
     * reloaded; on a false result or an exception it returns to notExistsTag. The button is
     * unclickable while the task runs and gets a new label in onFinally.
     */
    private void downloadFreeOnlineBook()
    {
        DownloadOnLineFreeBookTask action=new DownloadOnLineFreeBookTask(this,currentBook,"","")
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleDownloadResult((Boolean)t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                downloadTv.setClickable(false);
                showProgressDialog("处理中...");
            }

            protected void handleDownloadResult(Boolean succ)throws Exception
            {
                if(succ)
                {
                    refreshUserInfo();
                    downloadTv.setTag(successTag);
                    if(isStopped())
                    {
                        openBook(currentBook, BookDetailsActivity.this);
                    }
                }else
                {
                    downloadTv.setTag(notExistsTag);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                downloadTv.setTag(notExistsTag);
                ToastUtil.show(getContext(), "下载失败，请点击重试!");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadTv.setClickable(true);
                refreshActionButton();
            }
        };
        // With the stopped flag set to false, handleDownloadResult opens the book only if
        // isStopped() reports true when the result arrives.
        action.setStopped(false);
        action.execute();
    }

    /**
     * Runs the same task as downloadFreeOnlineBook but with the stopped flag set to true, so a
     * successful result opens the book directly. It leaves downloadTv's tag untouched on every
     * outcome.
     */
    private void openOnlineBook()
    {
        if(currentBook==null)
        {
            return;
        }
        DownloadOnLineFreeBookTask action=new DownloadOnLineFreeBookTask(this,currentBook,"","")
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleDownloadResult((Boolean)t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                downloadTv.setClickable(false);
                showProgressDialog("处理中...");
            }

            protected void handleDownloadResult(Boolean succ)throws Exception
            {
                if(succ)
                {
                    refreshUserInfo();
                    if(isStopped())
                    {
                        openBook(currentBook, BookDetailsActivity.this);
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(getContext(), "打开失败，请点击重试!");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadTv.setClickable(true);
            }
        };
        action.setStopped(true);
        action.execute();
    }

    /**
     * Buys a whole non-online book at the book's score. runTask goes through buyWithAccount, so a
     * successful purchase is written to the bought-id cache before onSuccess runs; containsBookId
     * later reads that cache.
     */
    private void buyBook()
    {
        if(currentBook==null)
        {
            return;
        }
        BuyBookTask task=new BuyBookTask(this,currentBook,currentBook.getBookScore())
        {
            @Override
            protected Object runTask(Account account) throws Exception {
                return buyWithAccount(account);
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                handleBuyResult((Boolean)t);
            }

            @Override
            protected Boolean buyWithAccount(Account account) throws Exception {
                boolean succ=super.buyWithAccount(account);
                if(succ)
                {
                    saveBookIdToCache(getBookId(),getUser().getUserID());
                }
                return succ;
            }

            protected void handleBuyResult(Boolean succ)throws Exception
            {
                if(!succ)
                {
                    ToastUtil.show(getContext(),"购买失败");
                    return;
                }
                String userId=getUser().getUserID();
                // Reports the coin amount as price times 100, truncated, next to the raw price,
                // then queues the download.
                int num=(int)(getPrice()*100);
                reportBuySuccess(BookDetailsActivity.this.getApplicationContext(),userId,num,getPrice(),getBookId());
                startDownload();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled account operation is dropped silently, too few coins opens the
                // recharge prompt, and anything else goes to the default handler.
                if(e instanceof OperationCanceledException)
                {

                }else if(e instanceof GoldCoinTooLittleException){
                    showRechargeDialog(BookDetailsActivity.this);
                }
                else{
                    super.onException(e);
                }
            }
        };
        task.execute();
    }

    /**
     * Sends an analytics event through MobclickAgent with the buyer, price, coin count and book
     * id. reportChapterBuySuccess uses the same event name with chapter fields in place of the
     * price.
     */
    private void reportBuySuccess(Context context,String userId,int num,float price,String bookId)
    {
        Map<String,String> map=new HashMap<String, String>();
        map.put("user_id",userId);
        map.put("price",String.valueOf(price));
        map.put("gold_num",String.valueOf(num));
        map.put("book_id",bookId);
        MobclickAgent.onEventValue(context,"buy_success",map,1);
    }

    private void reportChapterBuySuccess(Context context,String userId,int num,String bookId ,String startId,int buyCount)
    {
        Map<String,String> map=new HashMap<String, String>();
        map.put("user_id",userId);
        map.put("gold_num",String.valueOf(num));
        map.put("book_id",bookId);
        map.put("start_chapter_id",startId);
        map.put("buy_count",String.valueOf(buyCount));
        MobclickAgent.onEventValue(context,"buy_success",map,1);
    }

    /**
     * Holds the chapter arguments so the confirm dialog's positive button can pass them to
     * buyChapter later.
     */
    private class MyDialogOnClickListener implements DialogInterface.OnClickListener
    {
        final String chapterId;

        final int chapterIndex;

        final int count;

        private MyDialogOnClickListener(String chapterId,int chapterIndex,int count){
            this.chapterId=chapterId;
            this.chapterIndex=chapterIndex;
            this.count=count;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            buyChapter(chapterId,chapterIndex,count);
        }
    }

    /**
     * The coin figure appears only in the message text; the purchase itself uses the three chapter
     * arguments held by the listener.
     */
    private void showBatchBuyConfirm(int coin,String chapterId,int chapterIndex,int count)
    {
        AlertDialog alertDialog = LightAlertDialog.create(this);
        alertDialog.setTitle("温馨提示");
        alertDialog.setMessage("购买本书需要扣除" + coin + "金币,确定要购买吗？");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "购买",new MyDialogOnClickListener(chapterId,chapterIndex,count));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showGoldBuyConfirm(int coin)
    {
        AlertDialog alertDialog = LightAlertDialog.create(this);
        alertDialog.setTitle("温馨提示");
        alertDialog.setMessage("购买本书需要扣除" + coin + "金币,确定要购买吗？");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "购买", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                buyBook();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Buys chapters of an online book. Success marks the button openable, reloads the user, and
     * toasts the coins actually charged, except for the "-2" id, where the toast is skipped. Any
     * exception resets the button to notExistsTag.
     */
    private void buyChapter(String chapterId,int chapterIndex,int count)
    {
        if(currentBook==null)
        {
            return;
        }
        BuyChapterTask task=new BuyChapterTask(this,currentBook,chapterId,chapterIndex,count)
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleChapterBuyResult((OnLineBuyResult) t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                downloadTv.setClickable(false);
                showProgressDialog("处理中...");
            }

            // A null result returns without changing the button's tag or reporting anything.
            protected void handleChapterBuyResult(OnLineBuyResult result)throws Exception{
                if(result==null)
                {
                    return;
                }
                String accountName=getAccountName();
                reportChapterBuySuccess(BookDetailsActivity.this.getApplicationContext(), accountName, getPrice(), getBook().getBookID(), getChapterId(), getCount());
                downloadTv.setTag(successTag);
                refreshUserInfo();
                if(!"-2".equals(getChapterId())) {
                    ToastUtil.show(BookDetailsActivity.this.getApplicationContext(), "购买成功!" + "实际扣除:" + result.getBuyCoin() + "金币");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                downloadTv.setTag(notExistsTag);
                if(e instanceof OperationCanceledException)
                {

                }else if(e instanceof GoldCoinTooLittleException){
                    showRechargeDialog(BookDetailsActivity.this);
                } else{
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                downloadTv.setClickable(true);
                refreshActionButton();
                // This runs after success and failure alike, so a "-2" request always ends by
                // opening BookReadingActivityNew.
                if("-2".equals(getChapterId())) {
                    BookDetailsActivity.this.startActivity(BookReadingActivityNew.newIntent(getContext(), getBook()));
                }
            }
        };
        task.execute();
    }

    /**
     * Only a RESULT_OK for REQUEST_CODE_BUY changes state; a cancelled batch purchase leaves the
     * button as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&requestCode==REQUEST_CODE_BUY)
        {
            refreshUserInfo();
            downloadTv.setTag(successTag);
            refreshActionButton();
        }
    }

    /**
     * Static so other activities can use it; the positive button opens RechargeGoldCoinActivity
     * from the given activity.
     */
    public static void showRechargeDialog(final Activity activity)
    {
        AlertDialog alertDialog = LightAlertDialog.create(activity);
        alertDialog.setTitle("温馨提示");
        alertDialog.setMessage("金币不足是否前去充值？");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "去充值", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.startActivity(new Intent(activity, RechargeGoldCoinActivity.class));
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing BookDetailsActivity in the
     * task, so opening another book from this screen replaces the instance instead of stacking a
     * new one on top.
     */
    private static Intent newClearTopIntent(Context context, Book book)
    {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", book);
        return intent;
    }

    /**
     * Finds the source list by identity; each adapter item's getData() supplies the book or tag to
     * open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent==relatedListView)
        {
            startActivity(newClearTopIntent(this, relatedAdapter.getItem(position).getData()));
        }else if(parent==tagGridView)
        {
            startActivity(BookListActivity.newTagIntent(this,tagAdapter.getItem(position).getData()));
        }else if(parent==everybodyLookList)
        {
            startActivity(newClearTopIntent(this, everybodyLookAdapter.getItem(position).getData()));
        }
    }

    /**
     * isDiscard is set first so the watcher reports disabled from here on. The cover is detached
     * from coverIv before recycling, so the view never holds a recycled bitmap.
     */
    @Override
    protected void onDestroy() {
        isDiscard=true;
        coverIv.setImageBitmap(null);
        recycleBitmap(coverBitmap);
        recycleBitmap(shareBitmap);
        if(relatedAdapter!=null)
        {
            relatedAdapter.destory();
        }
        if(commentsAdapter!=null)
        {
            commentsAdapter.destory();
        }
        if(tagAdapter!=null)
        {
            tagAdapter.destory();
        }
        if(everybodyLookAdapter!=null)
        {
            everybodyLookAdapter.destory();
        }
        shareUtil.release();
        super.onDestroy();
    }

    @Override
    public void executeEvent(BaseEvent event)
    {
        super.executeEvent(event);
        // The details-shown event loads the cover and computes the button state, choosing the
        // online or local check by book type.
        if(event.getWhat()==SettingService.EVENT_BOOK_DETAILS_SHOWN&&currentBook!=null)
        {
            loadCover();
            if(currentBook.getBookType()==Book.BookType.ONLINE) {
                refreshOnlineStatus();
            } else {
                refreshLocalStatus();
            }

        }else if(event.getWhat()== SettingService.EVENT_COVER_LOADED)
        {
            try {
                shareBitmap = ImageUtil.compressImage(coverBitmap,32);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out whether an online book counts as obtained. A local database row makes it true. For
     * a paid book, any bought chapter makes it true, and a book without VIP free time and without
     * free chapters is forced to false. Example: score 0.3, no bought chapters, not VIP and no
     * free chapters gives false even with a database row.
     */
    private void refreshOnlineStatus()
    {
        Book book=null;
        if(currentBook!=null)
        {
            try {
                book=bookDao.getBookById(currentBook.getBookID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else
        {
            return;
        }
        boolean tag = false;
        if(book!=null)
        {
            tag=true;
        }
        if(currentBook.getBookScore()>0)
        {

            List<String> chapterIds=DownloadOnLineFreeBookTask.loadBoughtChapterIds(currentBook.getBookID());
            VipInfo vipInfo=ShareRefrenceUtil.getVipInfo();
            if(chapterIds!=null&&chapterIds.size()>0)
            {
                tag=true;
            } else {
                if((!currentBook.isVip()||vipInfo==null|| vipInfo.getVipFreeTime()<=0)&&!currentBook.hasFree())
                {
                    tag=false;
                }
            }
        }
        Bundle bundle=new Bundle();
        bundle.putBoolean("ext",tag);
        // The view changes are posted through postRunOnUi, with the result carried in the bundle
        // under "ext".
        postRunOnUi(new UITask(this,bundle)
        {
            @Override
            public void run() {
                // The online-read button shows only for paid online books.
                int v=currentBook.getBookScore()>0?View.VISIBLE:View.GONE;
                onlineReadTv.setVisibility(v);
                Bundle bundle=getExtra();
                boolean tag=bundle.getBoolean("ext");
                // Precedence is obtained first, then a download still present in TaskService's
                // poll map, then not obtained.
                if(tag)
                {
                    downloadTv.setTag(successTag);
                }else if(TaskService.isExistsFromPollTaskMap(currentBook.getBookID()))
                {
                    downloadTv.setTag(runingTag);
                }
                else
                {
                    downloadTv.setTag(notExistsTag);
                }
                refreshActionButton();
            }
        });
    }

    /**
     * A local book is openable only when its file exists and its database row holds a non-empty
     * second key, which is also copied into currentBook. A missing row or a DAO exception gives
     * false.
     */
    private void refreshLocalStatus() {
        boolean downloaded=isBookDownloaded(currentBook);
        boolean tag=downloaded; // 如果文件存在则为true

        try {
            Book book = bookDao.getBookById(currentBook.getBookID());
            if(book!=null&&StringUtil.isNotEmpty(book.getBookKey2()))
            {
                currentBook.setBookKey2(book.getBookKey2());
            }else
            {
                tag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tag = false;
        }

        tag&=downloaded;
        Bundle bundle=new Bundle();
        bundle.putBoolean("ext",tag);
        postRunOnUi(new UITask(this,bundle)
        {
            @Override
            public void run() {
                // Local books never show the online-read button.
                onlineReadTv.setVisibility(View.GONE);
                Bundle bundle=getExtra();
                boolean tag=bundle.getBoolean("ext");
                if(tag)
                {
                    downloadTv.setTag(successTag);
                }else if(TaskService.isExistsFromPollTaskMap(currentBook.getBookID()))
                {
                    downloadTv.setTag(runingTag);
                }
                else
                {
                    downloadTv.setTag(notExistsTag);
                }
                refreshActionButton();
            }
        });
    }

    /**
     * Turns the button tag into its label, and changes nothing when there is no book or no tag.
     * For tags other than success and running, the label follows price and VIP state. For example,
     * an unbought non-online book with score 0.2 and no VIP time reads 20 coins. An online book
     * whose purchaseFlag is neither 0 nor 1 keeps its previous label.
     */
    private void refreshActionButton()
    {
        if((currentBook==null)||(downloadTv.getTag()==null))
        {
            return;
        }
        String tag=downloadTv.getTag().toString();
        if(successTag.equals(tag))
        {
            downloadTv.setText("点击打开");
        }else if(runingTag.equals(tag))
        {
            downloadTv.setText("下载中...");
        }else
        {
            VipInfo vipInfo = ShareRefrenceUtil.getVipInfo();
            if(currentBook.getBookType()!=Book.BookType.ONLINE)
            {
                int price=(int)(currentBook.getBookScore()*100);
                boolean bought=containsBookId(currentBook.getBookID());
                if(price>0&&!bought)
                {
                    if(currentBook.isVip()&&vipInfo!=null&&vipInfo.getVipFreeTime()>0)
                    {
                        downloadTv.setText("免费下载");
                    }else
                    {
                        downloadTv.setText(""+price+"金币");
                    }
                }else
                {
                    downloadTv.setText("免费下载");
                }
            }else
            {
                int price=(int)(currentBook.getBookScore()*100);
                if(price<=0)
                {
                    downloadTv.setText("开始阅读");
                }else if(currentBook.isVip()&&vipInfo!=null&&vipInfo.getVipFreeTime()>0)
                {
                    downloadTv.setText("开始阅读");
                }else if(currentBook.hasFree())
                {
                    downloadTv.setText("开始阅读");
                }else
                if(currentBook.hasDiscount())
                {
                    downloadTv.setText(currentBook.getDiscountGoldNum()+"分/章");
                }else
                {
                    int purFlag=currentBook.getPurchaseFlag();
                    if(purFlag==0)
                    {
                        downloadTv.setText(""+price+"金币");
                    }else
                    if(purFlag==1)// 优惠购买
                    {
                        downloadTv.setText("优惠购买");
                    }
                }
            }
        }
    }

    /**
     * Falls back to a fixed name when the uploader field is blank; the result feeds both the label
     * and the uploader book list.
     */
    private String getUploaderName()
    {
        String uploader=currentBook.getBookUploadedUserName();
        if(uploader==null||uploader.trim().length()==0)
        {
            uploader="zw";
        }
        return uploader;
    }

    /**
     * Fills the header views from currentBook. The refreshActionButton call here changes nothing
     * until a tag has been set, which happens after the details-shown event.
     */
    private void bindBookInfo()
    {
        if(currentBook!=null)
        {
            vipFlagView.setVisibility(currentBook.isVip()?View.VISIBLE:View.GONE);
            patternTv.setText(String.format("本文档由用户%s上传至云端书库", getUploaderName()));
            String partner=currentBook.getBookPartner();
            if(partner==null||partner.trim().length()==0)
            {
                // Without a partner the uploader line's compound drawables are cleared, and
                // onClick also ignores taps on it in that case.
                patternTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            bookNameTv.setText("书名:" + StringUtil.replaceTrim_R_N(currentBook.getBookTitle()));
            authorTv.setText(currentBook.getBookAuthor());
            partner=currentBook.getBookPartner();
            // The author text gets the border_normal colour only when a partner exists, which is
            // the same condition under which onClick links it to the author's books.
            if(partner!=null&&partner.trim().length()>0)
            {
                authorTv.setTextColor(getResources().getColor(R.color.border_normal));
            }
            refreshActionButton();
            // Example: a size of 3,145,728 gives 3072 KB, which is over 1024, so it is shown in MB
            // with one decimal.
            float sizeKb=currentBook.getBookSize()/1024f;
            String sStr=NumberUtil.formatNumber(sizeKb,1)+" KB";
            if(sizeKb>1024)
            {
                sStr=NumberUtil.formatNumber(sizeKb/1024f,1)+"MB";
            }
            if(currentBook.getBookType()==Book.BookType.ONLINE)// 在线书
            {
                int words = currentBook.getBookWords();
                String text=null;
                if(words<=0){
                    int c=new Random().nextInt(40);
                    c+=10;
                    text=c+"万字";
                }else
                {
                    // Word counts under 10,000 show as plain words. Larger counts use integer
                    // division by 10,000, which drops the remainder, so 25,000 shows as 2
                    // ten-thousands.
                    if(words<10000)
                    {
                        text=words+"字";
                    }else
                    {
                        int w=words/10000;
                        text=w+"万字";
                    }
                }
                sizeTv.setText("大小:"+text+" ("+currentBook.getWriteStatusText()+")");
            }else
            {
                sizeTv.setText("大小:" + sStr + " (" + currentBook.getBookFormat() + ")");
            }
            ratingBar.setNumStars(5);
            // The average rating is halved to fit five stars, so 8 becomes 4.0 stars, and then
            // formatted to one decimal by NumberUtil.
            float rating=currentBook.getBookAverageRating();
            rating/=2;
            rating=NumberUtil.formatNumber(rating,1);
            ratingBar.setRating(rating);
            // Only the first part from splitBookDesc is shown; a null or empty array leaves the
            // previous text.
            String[] strs=currentBook.splitBookDesc();
            if(strs!=null&&strs.length>=1)
            {
                descTv.setText(strs[0]);
            }
            refreshVipBanner();
        }
    }

    /**
     * The banner is rebuilt each time the screen returns to the foreground, re-reading VIP info
     * from ShareRefrenceUtil.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshVipBanner();
    }

    /**
     * Free or discount offers take priority over the VIP banner and show a countdown to the
     * offer's end date. Otherwise VIP books get a banner that leads to VipOpenActivity, and
     * non-VIP books hide it.
     */
    private void refreshVipBanner() {
        if(currentBook==null)
        {
            return;
        }
        if(currentBook.hasFree()||currentBook.hasDiscount()) {
            long endTimeMillons=DateUtil.getMillonsByDateStr(currentBook.getEndDate(),"yyyy/MM/dd HH:mm:ss");
            long currMillons=System.currentTimeMillis();
            // After the end time passes, the banner shows an expired message but stays visible.
            if(currMillons>endTimeMillons)
            {
                coinTipsTv.setText("活动已过期");
            }else {
                // Example: 90,061,000 ms remaining gives 1 day, 1 hour and 1 minute. Hours and
                // minutes come from remainders, so they never exceed 23 and 59.
                long _m=endTimeMillons-currMillons;

                long day=_m/(1000l*60*60*24);
                long hour=_m%(1000l*60*60*24)/(1000*60*60);
                long min=_m%(1000l*60*60)/(1000*60);

                coinTipsTv.setText("距离活动结束还有："+day+"天"+hour+"小时"+min+"分钟");
            }
            coinTipsTv.setVisibility(View.VISIBLE);
            return;
        }
        boolean vip=currentBook.isVip();
        if(vip)
        {
            VipInfo vipInfo=ShareRefrenceUtil.getVipInfo();
            long t=0;
            if(vipInfo!=null)
            {
                t=vipInfo.getVipFreeTime();
            }
            Drawable drawableNext=getResources().getDrawable(R.drawable.arrow_right_black);
            coinTipsTv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableNext, null);
            // This tag is what makes a tap on the banner open VipOpenActivity.
            coinTipsTv.setTag("vip");
            if(t<=0)
            {
                coinTipsTv.setText("点击此处开通VIP服务,免费阅读本书");
            }else
            {
                coinTipsTv.setText("VIP服务还剩于"+t+"天,点击继续订购");
            }
            coinTipsTv.setVisibility(View.VISIBLE);
        } else
        {
            coinTipsTv.setVisibility(View.GONE);
        }
    }


    /**
     * Any earlier cover is detached and recycled first, so a repeated details-shown event does not
     * keep the old bitmap. Nothing loads when the cover URL is null or its getter throws. The
     * loader gets the book's local cover path and a width of 120dp in pixels.
     */
    private void loadCover()
    {
        int w = ScreenUtil.dip2px(this, 120);
        if(coverBitmap!=null)
        {
            coverIv.setImageBitmap(null);
            recycleBitmap(coverBitmap);
        }
        String path=null;
        try {
            path=currentBook.getGenericBookCoverURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(path!=null)
        {
            String localPath= PathUtil.getBookCoverPath(currentBook);
            ImageLoadTask imageTask=new ImageLoadTask(this,path,localPath)
            {
                @Override
                protected void onSuccess(Bitmap bitmap) throws Exception {
                    // The new bitmap is stored even when null, and only a non-null one sends the
                    // cover-loaded event.
                    coverIv.setImageBitmap(bitmap);
                    coverBitmap=bitmap;
                    if(bitmap!=null)
                    {
                        BookDetailsActivity.this.sendEvent(new BaseEvent(BookDetailsActivity.this.getLocation(), SettingService.EVENT_COVER_LOADED));
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    LogUtil.e(BookDetailsActivity.this.tag,"Exception:",e);
                }
            };
            imageTask.setImageWidth(w);

            imageTask.execute();
        }

    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    private void recycleBitmap(Bitmap bitmap)
    {
        if(bitmap!=null&&!bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }


    /**
     * Does nothing for a null book or a blank id.
     */
    private void collectBook(boolean isCollect) {
        if(currentBook== null || currentBook.getBookID() == null || currentBook.getBookID().trim().length() == 0)
            return ;
        BookCollectTask task = new BookCollectTask(this,currentBook.getBookID(),isCollect){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleCollectResult((Boolean)o);
            }

            // isCollect() gives the requested direction. The icon ends up collected when
            // collecting succeeded or removal failed, so it shows the state the result implies.
            protected void handleCollectResult(Boolean isSuccess)throws Exception{
                boolean isCollect=false;
                String msg=null;

                if(isCollect())
                {
                    isCollect=isSuccess;
                    msg=isSuccess?"收藏成功":"收藏失败";
                }else
                {
                    isCollect=!isSuccess;
                    msg=isSuccess?"取消收藏成功":"取消收藏失败";
                }
                setCollectedIcon(isCollect, collectIv);
                ToastUtil.show(BookDetailsActivity.this.getApplicationContext(),msg);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                LogUtil.e(this.logTag,"collect Exception:",e);
            }
        };
        task.execute();
    }

    /**
     * Returns null when the current user id is empty, when the user's file is missing or empty, or
     * when reading or parsing fails. Callers treat null like an empty list.
     */
    public static List<String> loadBoughtBookIds()
    {
        List<String> result=null;

        String userId= SupperApplication.getCurrentUserId();
        if(!TextUtils.isEmpty(userId))
        {
            String path=PathUtil.getBoughtBooksFilePath(userId);
            File file=new File(path);
            if(!file.exists()||file.length()<=0)
            {
                return null;
            }
            String json=null;
            try {
                json=FileUtil.getTextByFilePath(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(json))
            {
                try {
                    result=GsonUtil.getGson().fromJson(json,new TypeToken<List<String>>(){}.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole list, appends to it and rewrites the file, with no duplicate check, so
     * saving the same id twice stores it twice; containsBookId still gives the same answer. An
     * empty user or book id is ignored.
     */
    public static void saveBookIdToCache(String bookId,String userId)
    {
        if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(bookId))
        {
            return;
        }
        String path=PathUtil.getBoughtBooksFilePath(userId);
        List<String> result=loadBoughtBookIds();
        if(result==null||result.size()==0)
        {
            result=new ArrayList<String>();
        }
        result.add(bookId);
        String json=GsonUtil.getGson().toJson(result);
        try {
            FileUtil.saveTextToFilePath(path,json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the current user's list rather than a given user's; a missing or empty list returns
     * false, and a load failure is swallowed.
     */
    public static boolean containsBookId(String bookId)
    {
        List<String> result=null;
        try {
            result=loadBoughtBookIds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(result!=null&&result.size()>0)
        {
            return result.contains(bookId);
        }
        return false;
    }

    @Override
    public void onCreated(Task task) {

    }

    /**
     * Only logs; the button state is driven by the progress, success, cancel and error callbacks.
     */
    @Override
    public void onStatusChanged(String s, Task task, Task.Status oldStatus, Task.Status newStatus) {
        LogUtil.d(tag,"book status changed,oldStatus="+oldStatus.name()+" newStatus="+newStatus.name());
    }

    @Override
    public void onProgressUpdate(String s, Task.Progress progress) {
        // The label update is posted through postRunOnUi and leaves the tag alone, so taps stay
        // ignored while it is runingTag.
        postRunOnUi(new UITask(this,progress) {
            @Override
            public void run() {
                Task.Progress p=(Task.Progress)getData();

                int scale=p.getScale();
                downloadTv.setText("已下载("+scale+"%)");

            }
        });
    }

    /**
     * Returns the button to a retryable state and recomputes its label from the book's price.
     */
    @Override
    public void onCanceled(String s) {
        LogUtil.e(tag,"canceled");
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadTv.setClickable(true);
                downloadTv.setTag(notExistsTag);
                refreshActionButton();
            }
        });
    }

    /**
     * Replaces currentBook with the book delivered by the watcher, so a later open uses that
     * object. It then posts the switch to openable and a user reload.
     */
    public void setBookAndMarkReady(String bookKey,Book book)
    {
        this.currentBook=book;
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadTv.setClickable(true);
                downloadTv.setTag(successTag);
                downloadTv.setText("点击打开");
                refreshUserInfo();
            }
        });
    }

    /**
     * Sets notExistsTag so the next tap starts the purchase or download path again, and shows a
     * retry label in place of the price.
     */
    @Override
    public void onError(String s, Throwable throwable) {
        LogUtil.e(tag,"book download exception:",throwable);
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                downloadTv.setClickable(true);
                downloadTv.setTag(notExistsTag);
                downloadTv.setText("下载失败，重新下载");
            }
        });
    }


    /**
     * Set only in onDestroy and returned by isDisabled for the watcher registered in
     * showBookDetails.
     */
    private volatile boolean isDiscard=false;
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isDisabled() {
        return isDiscard;
    }

    /**
     * Shows at most 6 tags; the adapter count is checked after each add, so a seventh is never
     * added. onFinally hides the section whenever the adapter ends up empty, including after a
     * failure.
     */
    private void loadBookTags(String bookId)
    {
        new BookTagListLoadTask(this,bookId,null)
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleTags((List<BookTag>)t);
            }

            protected void handleTags(List<BookTag> t)throws Exception
            {
                super.onSuccess(t);
                if(t==null||t.size()==0)
                {
                    return;
                }
                tagAdapter.clearItems();
                for(BookTag bookTag:t)
                {
                    tagAdapter.addItem(bookTag,null);
                    if(tagAdapter.getCount()>=6)
                    {
                        break;
                    }
                }
                tagAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                int sum=tagAdapter==null?0:tagAdapter.getCount();
                if(sum==0)
                {
                    tagLayout.setVisibility(View.GONE);
                }else
                {
                    tagLayout.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Builds a one-row grid in which each book gets two sevenths of the screen width and the grid
     * is sized to hold all of them. Example: a 1080 px screen gives 1080/7 = 154, times 2 = 308 px
     * per column, so 5 books make a grid 1540 px wide.
     */
    private void loadEverybodyLook()
    {
        new BookEverybodyLookLoadTask(this,currentBook.getBookID())
        {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleEverybodyLook((List<Book>)t);
            }

            protected void handleEverybodyLook(List<Book> bookList)throws Exception
            {
                super.onSuccess(bookList);
                if(bookList==null||bookList.size()==0)
                {
                    everybodyLookLayout.setVisibility(View.GONE);
                    return;
                }
                int numColumns=bookList.size();
                int childWidth=ScreenUtil.getDisplay(getContext()).getWidth()/7*2;
                int w=numColumns*childWidth;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT);

                everybodyLookList.setLayoutParams(params);
                everybodyLookList.setColumnWidth(childWidth);
                everybodyLookList.setHorizontalSpacing(0);
                everybodyLookList.setStretchMode(GridView.NO_STRETCH);
                everybodyLookList.setNumColumns(numColumns);
                everybodyLookList.setHorizontalScrollBarEnabled(false);
                everybodyLookLayout.setVisibility(View.VISIBLE);

                everybodyLookAdapter.clearItems();
                for(Book bookItem:bookList)
                {
                    everybodyLookAdapter.addItem(bookItem,null);
                }
                everybodyLookAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                everybodyLookLayout.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Records one page view per onCreate for any non-empty id, even one too short to trigger a
     * load.
     */
    private void recordPageView(String bookId)
    {
        new AddBookPageViewTask(this,bookId){}.execute();
    }

    /**
     * Reloads the signed-in user (gold, VIP) from the server after a purchase or download.
     */
    private void refreshUserInfo()
    {
        new UserLoadTask(this,true).execute();
    }
}
