/*
 * Runs the e-book reading screen: it opens the Book from its launch intent with a
 * BookOpenInitTask, gives the resulting BaseReaderHelper to the SimpleReaderView, and after each
 * page change refreshes the chapter title, progress bar, percentage, clock and battery display.
 * The style, progress, speech and search menus are plain views whose clicks all go through
 * onClick. Reader style and chapter list are static and shared by every instance; the reading
 * record and style are saved on pause and when settings change. Speech follows the page: a
 * finished page is turned with a synthetic touch in the foreground, or loaded directly in the
 * background and shown on resume.
 */
package com.pelverix.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.UITask;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.event.NetWorkEvent;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.listview.HorizontalListView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.NumberUtil;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NotDownloadExceptionHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.UserActionListener;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.core.old.OnTextSelectedListener;
import com.pelverix.core.old.YLShowable;
import com.pelverix.core.wdiget.CurlView;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReaderStyleDao;
import com.pelverix.exception.BookFileNotFoundException;
import com.pelverix.exception.ErrorCode;
import com.pelverix.exception.LoadChapterException;
import com.pelverix.exception.NotCanAutoDownloadException;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.holder.FontThemeStatus;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.FontTheme;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.PageInfoPositionRecord;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookMarkAddTask;
import com.pelverix.task.BookOpenInitTask;
import com.pelverix.task.FontThemeLoadTask;
import com.pelverix.task.GlobalSearchTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.task.online.GetBuyedListByBookIdTask;
import com.pelverix.task.online.GetChapterInfoListByUpdateTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ReglexUtil;
import com.pelverix.util.ScreenBrightnessControlUtils;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.util.TTSHelper;
import com.pelverix.widget.BatteryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The activity is its own click, item-click, seek-bar and touch listener, so one onClick,
 * onItemClick and onProgressChanged serve every menu; the view that fired is told apart by
 * comparing it with the injected fields, or by resource id for popup items that have no field.
 */
public class BookReadingActivityNew extends SupperActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, NotDownloadExceptionHandler,
        UserActionListener, OnTextSelectedListener {

    // 阅读视图的系统UI可见性标志
    private static final int SYSTEM_UI_HIDE_FLAG = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * handleIntent acts only on intents that carry this action, compared ignoring case; newIntent
     * sets it, so intents built any other way are ignored.
     */
    private static final String ACTION_NORMAL_DEFAULT_VALUE = "ACTION_NORMAL_DEFAULT";
    public static final Location ACTIVITY_LOCATION = new Location(BookReadingActivityNew.class.getName());// 此页面的事件nameSpace
    public static boolean needRefresh = false; // 是否需要音频重新播放
    // 当前阅读器全局样式
    private static ReaderStyle readerStyle = null;
    // 章节列表
    private static List<ChapterInfo> chapterList = null;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View nightMenu;
    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View backLayout;
    @InjectView(R.id.layout_reader_bottom_menu_title)
    TextView titleText;
    @InjectView(R.id.layout_reader_progress_menu_root)
    View progressMenuRoot;
    @InjectView(R.id.layout_reader_progress_chapter_pre)
    View prevChapterButton;
    @InjectView(R.id.layout_reader_progress_chapter_next)
    View nextChapterButton;
    @InjectView(R.id.layout_reader_progress_chapter_title)
    TextView progressChapterTitle; // 进度条上面的章节名
    @InjectView(R.id.layout_reader_progress_seekbar)
    SeekBar progressSeekBar; // 阅读进度条
    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View ttsMenuRoot; // 语音朗读最外层布局
    @InjectView(R.id.layout_reader_yuyin_play)
    View ttsPlayButton; // 语音朗读播放
    @InjectView(R.id.layout_reader_yuyin_pause)
    View ttsPauseButton; // 语音朗读暂停
    @InjectView(R.id.layout_reader_yuyin_stop)
    View ttsStopButton; // 语音朗读停止
    @InjectView(R.id.layout_reader_yuyin_choice_voicer)
    View ttsVoicerButton; // 语音朗读发音人
    @InjectView(R.id.layout_action_bar_search_back_iv)
    ImageView searchBackIcon; // 搜索界面返回按钮
    @InjectView(R.id.layout_reader_search_menu_root)
    View searchMenuRoot; // 搜索界面最外层布局
    @InjectView(R.id.layout_reader_search_lv)
    PullToRefreshListView searchListView; // 搜索界面内容ListView
    @InjectView(R.id.layout_actionbar_search_edittext)
    EditText searchEditText; // 搜索界面编辑框
    @InjectView(R.id.layout_actionbar_search_iv)
    ImageView searchIcon; // 搜索界面搜索按钮
    @InjectView(R.id.act_book_reading_battery_tv)
    BatteryView batteryView; // 电量显示
    @InjectView(R.id.act_book_reading_cur_time_tv)
    TextView currentTimeText; // 当前时间
    @InjectView(R.id.act_book_reading_grobal_progress_tv)
    TextView globalProgressText; // 阅读进度
    @InjectView(R.id.layout_reader_bottom_menu_buy)
    View buyButton; // 购买按钮
    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;
    @Inject
    ReadRecordDao readRecordDao;
    @Inject
    ReaderStyleDao readerStyleDao;
    // 笔记位置记录dao
    @Inject
    PageInfoPositionRecordDao pageInfoPositionRecordDao;
    /**
     * Paged text view that holds the current BaseReaderHelper; many methods check getHelper() for
     * null, because no helper exists until the first BookOpenInitTask succeeds.
     */
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.act_book_reading_progress_loading)
    View loadingView;
    @InjectView(R.id.act_read_sel_start_iv)
    ImageView selectionStartIcon;
    @InjectView(R.id.act_read_sel_end_iv)
    ImageView selectionEndIcon;
    @InjectView(R.id.act_read_sel_canvas_sv)
    SelectionView selectionView;
    @InjectView(R.id.layout_reader_style_current_font_size_tv)
    TextView fontSizeText; // 显示当前字体大小文本
    @InjectView(R.id.layout_reader_style_content_group)
    ViewGroup styleContentGroup; // 样式菜单内容ViewGroup
    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleMenuRoot;
    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceButton; // 递减字体大小按钮
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusButton; // 递增字体大小按钮
    @InjectView(R.id.layout_reader_style_font_simplified_traditional)
    TextView simplifiedTraditionalButton; // 简/繁体
    @InjectView(R.id.layout_reader_style_font_bold)
    TextView fontBoldButton; // 字体加粗
    @InjectView(R.id.layout_reader_style_seekbar)
    SeekBar brightnessSeekBar;
    // 标准行距
    @InjectView(R.id.layout_reader_style_line_space_small)
    ImageView lineSpaceSmallIcon;
    // 中等行距
    @InjectView(R.id.layout_reader_style_line_space_middle)
    ImageView lineSpaceMiddleIcon;
    // 最大行距
    @InjectView(R.id.layout_reader_style_line_space_big)
    ImageView lineSpaceBigIcon;
    @InjectView(R.id.layout_reader_style_font_theme_lv)
    HorizontalListView fontThemeListView;
    /**
     * Rebuilt by setupFontThemes at the end of every openBook; onItemClick moves the selected flag
     * between its items.
     */
    FontThemeAdapter fontThemeAdapter;
    @InjectView(R.id.layout_reader_style_more_setting)
    TextView moreSettingButton; // 更多设置
    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;
    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View directoryButton;
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View moreButton;
    @InjectView(R.id.layout_reader_bottom_menu_options)
    View optionsButton;
    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View ttsButton;
    @InjectView(R.id.layout_reader_bottom_menu_comments)
    View commentsButton;
    /**
     * Created once in onCreate as non-reference-counted, acquired with a timeout in onResume and
     * released in onPause, so a single release frees it however many acquires came before.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Registered in onCreate for battery changes and unregistered in onDestroy.
     */
    private BatteryReceiver batteryReceiver = null;
    /**
     * Measured on the first onResume, then used by toggleBottomMenu as the top margin that keeps
     * the menu clear of the status bar.
     */
    private int statusBarHeight = 0; // 当前阅读页面状态栏高度
    private volatile Book book = null; // 当前阅读电子书
    /**
     * Created by the first doSearch and reused for later searches; onDestroy destroys it.
     */
    GlobalSearchAdapter globalSearchAdapter = null;
    /**
     * Set when the search box gains focus and cleared by hideSearchKeyboard; onKeyUp reads it so
     * the first Back closes the keyboard and only the next one hides the search panel.
     */
    private volatile boolean searchFocused = false;
    /**
     * Moved to 1 after the first successful open, so the shelf scan event goes out once per
     * activity instance even though several loads may follow.
     */
    private volatile int shelfAddState = 0; // 0-未发送书架扫描事件，1-已发送
    /**
     * Copied from the displayed page in onPause; onResume compares its chapter with the page
     * loaded during background speech to decide whether the view must move.
     */
    private ReadRecord lastReadRecord = null; // 最后一笔阅读记录
    /**
     * Guard for openBook: it is set before a BookOpenInitTask starts and cleared in the task's
     * onFinally, and any openBook call made in between is dropped.
     */
    private boolean opening = false;
    // 阅读界面请求码
    private final int REQUEST_BOOK_DIR = 10;
    private final int REQUEST_BOOK_NOTE = 11;
    /**
     * Results for this code are handled even when the purchase screen is cancelled, unlike the
     * other request codes.
     */
    private final int REQUEST_BATCH_BUY = 12;
    /**
     * Created in onCreate and released in onDestroy; both the share menu item and onShareNote fill
     * and show it.
     */
    ShareUtil shareUtil = null;
    // 拖动进度条时待跳转的进度，-1表示没有
    int pendingSeekProgress = -1;
    // 阅读页面是否在前台
    private boolean resumed = false;
    // 后台连续朗读的页数，onResume时重置
    private volatile int ttsSpeakCount = 0;
    // 最近一次进度条的进度
    private volatile float lastSeekProgress = 0;
    // TTS朗读辅助类
    TTSHelper ttsHelper = null;
    /**
     * Becomes true after the first successful onInit, so a later success callback for the same
     * helper is treated as the engine having been restarted.
     */
    private boolean ttsInitialized = false;
    /**
     * Limits the engine warning to one alert per helper; startTts clears it whenever it creates a
     * new helper.
     */
    private boolean ttsErrorShown = false;

    /**
     * 初始化监听器。
     */
    private InitListener ttsInitListener = new InitListener() {
        @Override
        public void onInit(ISpeechModule module, int code) {
            // A nonzero code means the engine did not start; the helper is dropped so the next tap
            // on the speech button builds a new one through startTts.
            if (code != 0) {
                ToastUtil.show(BookReadingActivityNew.this.getApplicationContext(), "初始化失败");
                ttsInitialized = false;
                ttsErrorShown = true;
                ttsHelper.release();
                ttsHelper = null;
            } else if (!ttsInitialized) {
                // 首次初始化成功，开始朗读当前页
                restartSpeaking();
                ttsInitialized = true;
            } else {
                // 重复回调时提示语音服务异常并释放
                ttsInitialized = false;
                LogUtil.e(BookReadingActivityNew.this.tag, "onInit() method repeat exec,ttsHelper=" + ttsHelper);
                // The warning shows only once per helper, and the helper is released in the same
                // branch, so a later tap on the speech button starts over with a new helper.
                if (!ttsErrorShown) {
                    ttsErrorShown = true;
                    MainActivity.showAlert("温馨提示", "讯飞语音服务已被系统停止，建议您先关闭掉一些其它程序再试试！",
                            BookReadingActivityNew.this);
                    if (ttsHelper != null) {
                        ttsHelper.release();
                        ttsHelper = null;
                    }
                }
            }
        }
    };

    /**
     * 合成回调监听。
     */
    private SynthesizerListener ttsSynthListener = new SynthesizerListener.Stub() {

        // Only onCompleted acts; it moves to the UI thread with runOnUiThread before touching
        // views, since the callback is not assumed to arrive there.
        @Override
        public void onSpeakResumed() throws RemoteException {
            LogUtil.d(BookReadingActivityNew.this.tag, "onSpeakResumed() ");
        }

        @Override
        public void onSpeakProgress(int progress) throws RemoteException {
        }

        @Override
        public void onSpeakPaused() throws RemoteException {
            LogUtil.d(BookReadingActivityNew.this.tag, "onSpeakPaused() ");
        }

        @Override
        public void onSpeakBegin() throws RemoteException {
            LogUtil.d(BookReadingActivityNew.this.tag, "onSpeakBegin() ");
        }

        @Override
        public void onCompleted(int code) throws RemoteException {
            LogUtil.d(BookReadingActivityNew.this.tag, "onCompleted() code=" + code);
            // Code 0 is a normal end of the page's text; any other code leaves speech where it
            // stopped and turns no page.
            if (code == 0) {
                BookReadingActivityNew.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In the foreground the page is turned through the reader view's own touch
                        // handling with a synthetic tap on the lower-right corner, the same path a
                        // user tap takes.
                        if (resumed) {
                            // 前台时模拟点击翻到下一页
                            sendPageTurnTouch(true);
                        } else {
                            // 后台时直接加载下一页继续朗读
                            BookReadingActivityNew.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // On the first page spoken in the background, the helper
                                        // is moved to the position of the page on screen, so the
                                        // next page is computed from what was last displayed.
                                        if (ttsSpeakCount == 0) {
                                            PageInfo pi = readerView.getCurPageInfo();
                                            if (pi != null) {
                                                PageInfoPositionRecord pr = pi.getPositionRecord();
                                                readerView.getHelper().setPosition(pr);
                                            }
                                        }
                                        ttsSpeakCount++;
                                        // The loaded page is kept in pendingPageInfo for onResume
                                        // to display, spoken at once while speech is still
                                        // playing, and the record is saved through SettingService
                                        // rather than written straight to the database.
                                        pendingPageInfo = readerView.loadNextPageInfoByTTSHelper(resumed);
                                        if (pendingPageInfo != null) {
                                            speakIfPlaying(pendingPageInfo.getText());
                                        }
                                        saveReadRecord(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onBufferProgress(int progress) throws RemoteException {
        }
    };

    /**
     * 后台朗读时预加载的下一页，待onResume中再应用到阅读器.
     */
    private volatile PageInfo pendingPageInfo = null;

    public static ReaderStyle getReaderStyle() {
        return readerStyle;
    }

    /**
     * A null style is ignored, so once a style has been set the static field is never cleared.
     */
    public static void setReaderStyle(ReaderStyle style) {
        if (style != null) {
            BookReadingActivityNew.readerStyle = style;
        }
    }

    /**
     * The book travels as a Serializable extra under the key book, together with the action that
     * handleIntent requires, so callers should build the intent here.
     */
    public static Intent newIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookReadingActivityNew.class);
        intent.setAction(ACTION_NORMAL_DEFAULT_VALUE);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected boolean validFullScreen() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_reading;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle saveInstance) {
        // ActionBar悬浮于内容之上
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The window feature request above has to come before this call, because a feature cannot
        // be requested once content is set; the views and daos below are used only after it.
        super.onCreate(saveInstance);
        // The style comes from the database only when no earlier instance has set it, and the
        // default style is used when nothing is stored.
        if (readerStyle == null) {
            ReaderStyle savedStyle = readerStyleDao.getReaderStyle();
            setReaderStyle(savedStyle != null ? savedStyle : ReaderStyle.createDefault());
        }
        // The theme background is applied to the loading view before the book opens, so the
        // loading screen matches the reading colours.
        applyBackground();
        readerView.setSelectView(this.selectionStartIcon, this.selectionEndIcon, this.selectionView);
        readerView.setOnTextSelectedListener(this);
        readerView.setUserActionListener(this, this);
        // 阅读器样式字体管理器全局Load
        FontThemeLoadTask.loadAll();
        shareUtil = new ShareUtil(this);
        // 右边样式菜单事件
        this.styleMenuRoot.setOnClickListener(this);
        // 字体设置事件
        fontSizeReduceButton.setOnClickListener(this);
        fontSizePlusButton.setOnClickListener(this);
        simplifiedTraditionalButton.setOnClickListener(this);
        fontBoldButton.setOnClickListener(this);
        // 行间距设置事件
        lineSpaceSmallIcon.setOnClickListener(this);
        lineSpaceMiddleIcon.setOnClickListener(this);
        lineSpaceBigIcon.setOnClickListener(this);
        // 更多设置事件
        moreSettingButton.setOnClickListener(this);
        // 样式主菜单事件
        styleContentGroup.setOnClickListener(this);
        // 系统屏幕亮度
        int systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        brightnessSeekBar.setProgress(systemBrightness);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // 下面菜单事件监听
        bottomMenuRoot.setOnClickListener(this);
        directoryButton.setOnClickListener(this);
        nightMenu.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        ttsButton.setOnClickListener(this);
        commentsButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        // 进度条菜单事件监听
        progressMenuRoot.setOnClickListener(this);
        prevChapterButton.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // 语音朗读菜单事件监听
        ttsMenuRoot.setOnClickListener(this);
        ttsPlayButton.setOnClickListener(this);
        ttsPauseButton.setOnClickListener(this);
        ttsStopButton.setOnClickListener(this);
        ttsVoicerButton.setOnClickListener(this);
        // 搜索界面菜单事件监听
        this.searchBackIcon.setOnClickListener(this);
        searchListView.setOnItemClickListener(this);
        searchMenuRoot.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        // The listener only ever sets the flag; hideSearchKeyboard is the one place that clears
        // it.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchFocused = true;
                }
            }
        });
        moreButton.setOnClickListener(this);
        // 电量监听器
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);
        // The lock is only created here; onResume acquires it with a timeout taken from the reader
        // style.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ShowContent");
            wakeLock.setReferenceCounted(false);
        }
        // Hides the navigation bar over the reader view on platform versions that support system
        // UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            readerView.setSystemUiVisibility(SYSTEM_UI_HIDE_FLAG);
        }
        this.buyButton.setOnClickListener(this);
        // The intent is handled last, after every listener is wired, because it starts loading the
        // book at once.
        handleIntent(getIntent());
    }

    /**
     * Intents with the reader's action and a bundle load the book from its start record; a missing
     * bundle shows a dialog whose dismissal finishes the activity.
     */
    private void handleIntent(Intent intent) {
        if (ACTION_NORMAL_DEFAULT_VALUE.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                book = (Book) extras.getSerializable("book");
                loadBookRecord(null);
            } else {
                SupperActivity.showCloseDialog(this, "错误提示", "参数异常，Book对象为空", "关闭",
                        new ProxyOnDismissListener.DialogCloseCallBack() {
                            @Override
                            public void onDismiss(Context context, Bundle bundle) {
                                BookReadingActivityNew.this.finish();
                            }
                        }, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing instance that receives a new intent goes through the same path, so it
        // replaces the current book and starts a new load.
        handleIntent(intent);
    }

    /**
     * 设置标题与购买入口后打开电子书
     */
    private void loadBookRecord(ReadRecord readRecord) {
        // 标题
        String title = ("" + book.getBookTitle()).trim().replace("\r", "").replace("\n", "");
        titleText.setText(title);
        book.setBookTitle(title);
        // Only online books with a positive score change the buy button: free books hide it, VIP
        // books hide it while VIP free time remains, and all other such books show it; offline or
        // zero-score books leave it as it is.
        if (book.getBookType() == Book.BookType.ONLINE && book.getBookScore() > 0.0F) {
            if (book.hasFree()) {
                this.buyButton.setVisibility(View.GONE);
            } else {
                if (book.isVip()) {
                    // 查询Vip剩余时间
                    VipInfo vInfo = ShareRefrenceUtil.getVipInfo();
                    long freeTime = (vInfo == null) ? 0L : vInfo.getVipFreeTime();
                    if (freeTime <= 0L) {
                        this.buyButton.setVisibility(View.VISIBLE);
                    } else {
                        this.buyButton.setVisibility(View.GONE);
                    }
                } else {
                    this.buyButton.setVisibility(View.VISIBLE);
                }
            }
        }
        // When a load is already running, the opening flag makes openBook drop this call;
        // applyHelper calls this method from inside a finishing load.
        openBook(readRecord, true, true);
        applyTtsParameters();
        // The chapter update task starts only when BookShelfFragment.isUpdatable reports that the
        // book can be updated.
        checkChapterUpdate();
    }

    @Override
    public boolean handleException(Throwable e) {
        // Entry point for load errors reported through NotDownloadExceptionHandler; it shares the
        // decision logic used by openBook's onException.
        return handleLoadException(e);
    }

    /**
     * Returns true when the error was dealt with here. An error with CODE_001 reopens at the
     * current record without reapplying the view; a missing file for a downloaded non-online book
     * goes to the detail screen and finishes; a chapter that cannot auto-download opens the
     * purchase screen; anything else is logged and returns false, so the caller shows an error
     * dialog.
     */
    private boolean handleLoadException(Throwable e) {
        boolean handled;
        if (e instanceof LoadChapterException && ((LoadChapterException) e).getErrorCode() == ErrorCode.CODE_001) {
            openBook(readerView.getCurrentReaderRecord(), false, true);
            handled = true;
        } else if (e instanceof BookFileNotFoundException && book != null && book.isDownloadBook()
                && book.getBookType() != Book.BookType.ONLINE) {
            startActivity(BookDetailsActivity.newIntentWithIdAndTitle(this, book.getBookID(), book.getBookTitle()));
            finish();
            handled = true;
        } else if (!(e instanceof NotCanAutoDownloadException)) {
            LogUtil.e(tag, "Exception:", e);
            handled = false;
        } else {
            // 不能自动下载的付费章节，跳转到购买界面
            NotCanAutoDownloadException downloadException = (NotCanAutoDownloadException) e;
            // The chapter id travels as the UITask's data, and the purchase screen is started from
            // the UI thread.
            postRunOnUi(new UITask(this, downloadException.getChapterInfo().getId()) {
                @Override
                public void run() {
                    String chapterId = (String) getData();
                    BookReadingActivityNew.this.startBatchBuy(getContext(), chapterId);
                }
            });
            handled = true;
        }
        return handled;
    }

    private final void startBatchBuy(Context context, String chapterId) {
        // Speech is stopped and the helper released before leaving for the purchase screen; the
        // speech button makes a new one.
        if (ttsHelper != null && ttsHelper.isPlaying()) {
            ttsHelper.stop();
            ttsHelper.release();
            ttsHelper = null;
            ttsInitialized = false;
        }
        // The outcome comes back in onActivityResult under REQUEST_BATCH_BUY, which reopens the
        // book at the chapter the purchase screen returns.
        startActivityForResult(BatchBuyActivity.newIntent(context, book, chapterId), REQUEST_BATCH_BUY);
    }

    private void checkChapterUpdate() {
        if (BookShelfFragment.isUpdatable(book)) {
            // An anonymous subclass with no overrides, so only the task's own behaviour runs.
            new GetChapterInfoListByUpdateTask(this, book) {
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        readerView.onResume();
        resumed = true;
        // Back in the foreground, so the next background speech run starts by syncing the helper
        // to the page on screen again.
        ttsSpeakCount = 0;
        if (statusBarHeight <= 0) {
            statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        }
        // Starts the clock loop; executeMessage redraws the time and queues the next update every
        // 45 seconds while the screen is resumed.
        sendEmptyMessage(SettingService.MSG_UPDATE_TIME);
        // 应用后台朗读时加载的页
        if (pendingPageInfo != null && lastReadRecord != null && readerView != null && readerView.getHelper() != null) {
            String chapterId = lastReadRecord.getChapterId();
            ReadRecord pr = this.pendingPageInfo.getReadRecord();
            if (pr != null && !pr.getChapterId().equals(chapterId)) {
                PageInfoPositionRecord pirp = pendingPageInfo.getPositionRecord();
                if (pirp != null) {
                    readerView.getHelper().setPosition(pirp);
                }
                readerView.loadCurPageInfoByFirst();
                updateChapterTitle();
                speakCurrentPage();
            }
            pendingPageInfo = null;
        }
        // The stored lock time is clamped to 2–10 minutes: 30 becomes 10, giving 600000 ms, and 1
        // becomes 2, giving 120000 ms. Any failure to acquire is ignored.
        if (readerStyle != null && !wakeLock.isHeld()) {
            try {
                int lockMinutes = readerStyle.getScreenLockMinutes();
                if (lockMinutes > 10) {
                    lockMinutes = 10;
                } else if (lockMinutes < 2) {
                    lockMinutes = 2;
                }
                // 设置最大保持亮屏时长，2-10分钟
                wakeLock.acquire(lockMinutes * 60 * 1000);
            } catch (Throwable e) {
            }
        }
        // needRefresh is a public static flag; when it is set, the speech parameters are applied
        // again and a playing page is restarted from its start, and any failure leaves speech
        // stopped.
        if (needRefresh) {
            applyTtsParameters();
            needRefresh = false;
            if (ttsHelper != null && ttsHelper.isPlaying()) {
                try {
                    ttsHelper.stop();
                    speakText(readerView.getCurPageInfo().getText());
                } catch (Exception e) {
                    ttsHelper.stop();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        readerView.onPause();
        resumed = false;
        try {
            // The lock is released on every pause, so the screen keeps its timeout only while the
            // reader is in the foreground.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable e) {
        }
        // A copy is kept so that changes to the live record during background speech do not alter
        // what onResume compares against.
        if (readerView.getHelper() != null) {
            PageInfo pi = readerView.getCurPageInfo();
            if (pi != null && pi.getReadRecord() != null) {
                this.lastReadRecord = pi.getReadRecord().copy();
            }
        }
        // Both the record and the style are written straight to the database here, unlike the
        // background speech path, which goes through SettingService.
        saveReadRecord(true);
        saveReaderStyle(true);
    }

    private void sendSettingEvent() {
        // Sent to Location.any so any listening screen can reload its reading records.
        sendEvent(new BaseEvent(Location.any, SettingService.EVENT_READ_RECORD_CHANGED));
    }

    /**
     * 保存阅读记录，onlyDb为true时写入数据库，否则交给SettingService
     */
    private void saveReadRecord(boolean onlyDb) {
        // Nothing is saved until a helper exists and it has a current record; database errors are
        // printed and swallowed.
        if (readerView.getHelper() != null) {
            if (onlyDb) {
                try {
                    if (readerView.getCurrentReaderRecord() != null) {
                        readRecordDao.saveRecord(readerView.getCurrentReaderRecord());
                        // 发放全局事件
                        sendSettingEvent();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (readerView.getCurrentReaderRecord() != null) {
                    SettingService.saveReadRecord(readerView.getCurrentReaderRecord(), this);
                    // 发放全局事件
                    sendSettingEvent();
                }
            }
        }
    }

    /**
     * 保存阅读样式，onlyDb为true时写入数据库，否则交给SettingService
     */
    private void saveReaderStyle(boolean onlyDb) {
        // A null style is never saved; database errors are printed and swallowed.
        if (readerStyle != null) {
            if (onlyDb) {
                try {
                    readerStyleDao.saveReaderStyle(readerStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SettingService.saveReaderStyle(readerStyle, this);
            }
        }
    }

    // 本地背景图不存在时，用主题背景设置加载视图
    private void applyBackground() {
        if (readerStyle != null) {
            try {
                FontTheme ft = ThemeManager.getTheme(readerStyle.getThemeId());
                if (ft != null) {
                    // When the theme's background image exists on disk the loading view is left
                    // alone; otherwise a drawable resource id above zero is used, falling back to
                    // the theme's colour.
                    boolean exists = (ft.getBgLocalPath() != null && IOUtil.fileExist(ft.getBgLocalPath().trim()));
                    if (!exists) {
                        if (ft.getBgRes() > 0) {
                            this.loadingView.setBackgroundResource(ft.getBgRes());
                        } else {
                            this.loadingView.setBackgroundColor(ft.getBgColor());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Every release step shares one try block, so an exception in one skips those after it;
        // super.onDestroy runs in every case.
        try {
            BaseReaderHelper.releaseAll();
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
            if (globalSearchAdapter != null) {
                globalSearchAdapter.destory();
                globalSearchAdapter = null;
            }
            if (ttsHelper != null) {
                ttsHelper.release();
                ttsHelper = null;
            }
            this.shareUtil.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase result is handled before the RESULT_OK check. On success the book reopens
        // at the returned chapter index, 0 if absent, using a new record. On cancel the activity
        // finishes only when no helper has been applied, meaning the reader opened straight into
        // the purchase screen.
        if (requestCode == REQUEST_BATCH_BUY) {
            if (resultCode == RESULT_OK) {
                int requiredChapterIndex = data.getIntExtra("start_chapter_id_index", 0);
                ReadRecord readRecord = new ReadRecord();
                readRecord.setChapterIndex(requiredChapterIndex);
                readRecord.setBookId(book.getBookID());
                openBook(readRecord, false, false);
            } else if (readerView == null || readerView.getHelper() == null) {
                finish();
            }
            return;
        }

        // The directory and note results are used only on RESULT_OK, and data is read as non-null
        // from here on.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The directory screen returns one of three actions: a chapter index, a bookmark, or a
        // note position.
        if (requestCode == REQUEST_BOOK_DIR) {
            if ("ACTION_BOOK_DIR".equals(data.getAction())) {
                int index = data.getIntExtra("index", -1);
                if (index != -1) {
                    jumpToChapter(index);
                }
            } else if ("ACTION_BOOK_MARK".equals(data.getAction())) {
                final Bookmark res = (Bookmark) data.getSerializableExtra("data");
                if (res != null) {
                    // A bookmark opens through its own task, which skips openBook's opening guard,
                    // its loading view and its style reset.
                    new BookOpenInitTask(getApplicationContext(), book, readerStyle, res) {
                        @Override
                        protected void onSuccess(Object result) throws Exception {
                            applyHelper((BaseReaderHelper) result);
                        }

                        @Override
                        protected void onPreExecute() throws Exception {
                            BookReadingActivityNew.this.showProgressDialog("加载中...");
                        }

                        protected void applyHelper(BaseReaderHelper helper) throws Exception {
                            BookReadingActivityNew.this.applyHelper(helper);
                        }

                        @Override
                        protected void onFinally() throws RuntimeException {
                            BookReadingActivityNew.this.closeProgressDialog();
                        }
                    }.execute();
                }
            } else if ("ACTION_BOOK_NOTE".equals(data.getAction())) {
                // 笔记跳转
                PageInfoPositionRecord res = (PageInfoPositionRecord) data.getSerializableExtra("data");
                // The current record is reused when present, so its other fields carry over; only
                // chapter, showable index and offset are overwritten with the note's page start.
                if (res != null) {
                    ReadRecord rec = readerView.getCurrentReaderRecord();
                    if (rec == null) {
                        rec = new ReadRecord();
                        rec.setBookId(book.getBookID());
                    }
                    rec.setChapterIndex(res.getChapterIndex());
                    rec.setShowableIndex(res.getPageStartShowableIndex());
                    rec.setIndexOfShowable(res.getPageStartIndexOfShowable());
                    openBook(rec, false, false);
                }
            }
        } else if (requestCode == REQUEST_BOOK_NOTE) {
            // After a note is added, the helper's note records are updated and the page is redrawn
            // so the note mark appears.
            BaseReaderHelper.updateNoteRecord((PageInfoPositionRecord) data.getSerializableExtra("data"));
            reloadCurrentPage(false);
        }
    }

    // 跳转到指定章节，未购买的付费章节跳转到购买界面
    private void jumpToChapter(int chapterIndex) {
        ReadRecord readRecord;
        ReadRecord oRR = readerView.getCurrentReaderRecord();
        if (oRR != null) {
            readRecord = oRR.copy();
        } else {
            readRecord = new ReadRecord();
            readRecord.setBookId(book.getBookID());
        }
        // A chapter jump always lands on the chapter's first character.
        readRecord.setChapterIndex(chapterIndex);
        readRecord.setShowableIndex(0);
        readRecord.setIndexOfShowable(0);
        // Nothing happens when the chapter list is empty or the index is past its end.
        if (chapterList == null || chapterList.size() == 0) {
            return;
        }
        if (chapterIndex >= chapterList.size()) {
            return;
        }
        // Online books open directly when they are free or the VIP time is still running.
        // Otherwise a chapter with a coin price above zero goes to the purchase screen unless its
        // cached content file is larger than 10 bytes or its id is in the bought set. Example: a
        // chapter costing 5 coins with a 0-byte file that is not bought opens the purchase screen.
        if (book.getBookType() == Book.BookType.ONLINE) {
            if (book.hasFree()) {
                openBook(readRecord, false, false);
                return;
            }
            if (book.isVip()) {
                // 查询Vip剩余时间
                VipInfo vInfo = ShareRefrenceUtil.getVipInfo();
                if (vInfo != null && vInfo.getVipFreeTime() > 0L) {
                    openBook(readRecord, false, false);
                    return;
                }
            }
            if (chapterList == null && readerView.getHelper() != null) {
                chapterList = readerView.getHelper().getChapterList();
            }
            boolean showBatchBuy = false;
            OnLineChapterInfo oli = null;
            if (chapterList != null && chapterList.size() > 0 && chapterIndex < chapterList.size()) {
                oli = chapterList.get(chapterIndex).getOnLineChapterInfo();
                if (oli != null && oli.getCoin() > 0) {
                    if (IOUtil.getFileSize(PathUtil.getChapterContentPath(book.getBookID(), oli.getId())) > 10L) {
                        showBatchBuy = false;
                    } else if (!DownloadOnLineFreeBookTask.getBoughtChapterIds(book.getBookID()).contains(oli.getId())) {
                        showBatchBuy = true;
                    }
                }
            }
            if (showBatchBuy && oli != null) {
                startBatchBuy(this, oli.getId());
            } else {
                openBook(readRecord, false, false);
            }
            return;
        }
        // Books that are not online always open at the requested chapter.
        openBook(readRecord, false, false);
    }

    /**
     * needViewApply is passed through to the task, and needMainLoading decides whether the full
     * loading view covers the page during the load; the opening flag keeps loads from overlapping.
     */
    private void openBook(final ReadRecord readRecord, final boolean needViewApply, final boolean needMainLoading) {
        if (!opening) {
            opening = true;
            new BookOpenInitTask(this, book, readerStyle, readRecord, needViewApply) {
                @Override
                protected void onSuccess(Object result) throws Exception {
                    applyHelper((BaseReaderHelper) result);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    BookReadingActivityNew.this.showProgressDialog("加载中...");
                    BookReadingActivityNew.this.setLoadingVisible(needMainLoading);
                }

                protected void applyHelper(BaseReaderHelper helper) throws Exception {
                    // When the task reports that the book record changed, its book replaces the
                    // field before the helper is applied.
                    if (isBookUpdated()) {
                        BookReadingActivityNew.this.book = getBook();
                    }
                    BookReadingActivityNew.this.applyHelper(helper);
                    // The shelf scan event is sent after the first successful load only.
                    if (BookReadingActivityNew.this.shelfAddState == 0) {
                        BookShelfFragment.sendScanEvent(BookReadingActivityNew.this.book.getBookID(),
                                BookReadingActivityNew.this);
                        BookReadingActivityNew.this.shelfAddState = 1;
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // Errors the activity does not handle show a dialog whose dismissal finishes
                    // the activity.
                    if (!BookReadingActivityNew.this.handleLoadException(e)) {
                        SupperActivity.showCloseDialog(getContext(), "错误提示", getErrorMessage(e), "关闭",
                                new ProxyOnDismissListener.DialogCloseCallBack() {
                                    @Override
                                    public void onDismiss(Context context, Bundle bundle) {
                                        BookReadingActivityNew.this.finish();
                                    }
                                }, null);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    BookReadingActivityNew.this.opening = false;
                    // During an asynchronous load the dialog is left open here, and the delayed
                    // close message posted by onLoadFinished closes it.
                    if (!isAsyncLoading()) {
                        BookReadingActivityNew.this.closeProgressDialog();
                    }
                    // 阅读样式重置
                    float lineSpace = BookReadingActivityNew.readerStyle.getLineSpace();
                    if (lineSpace > 2.0f || lineSpace < 1.0f) {
                        lineSpace = 1.6f;
                    }
                    if (lineSpace >= 1.8f) {
                        BookReadingActivityNew.this.applyLineSpace(BookReadingActivityNew.this.lineSpaceBigIcon, false);
                    } else if (lineSpace <= 1.4f) {
                        BookReadingActivityNew.this.applyLineSpace(BookReadingActivityNew.this.lineSpaceSmallIcon, false);
                    } else {
                        BookReadingActivityNew.this.applyLineSpace(BookReadingActivityNew.this.lineSpaceMiddleIcon, false);
                    }
                    // After each load the simplified/traditional label and the theme list are
                    // rebuilt to match the current style.
                    BookReadingActivityNew.this.updateSimplifiedTraditional(false);
                    BookReadingActivityNew.this.setupFontThemes();
                }
            }.execute();
        }
    }

    /**
     * 提示对话框.
     */
    private void showMessageDialog(final String message) {
        // Closing the dialog by any route finishes the activity; the positive button dismisses it,
        // which also triggers the dismiss listener.
        AlertDialog alertDialog = LightAlertDialog.create(this);
        alertDialog.setTitle("提示");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BookReadingActivityNew.this.finish();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Exit the book reading activity when the dialog is dismissed
                BookReadingActivityNew.this.finish();
            }
        });
        alertDialog.show();
    }

    private void setLoadingVisible(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * loadBookRecord first refreshes the title and buy button; the chapter list is stored before
     * the view gets the helper, because title and progress updates index into it. Page load errors
     * are printed, and the title is still updated.
     */
    private void applyHelper(BaseReaderHelper helper) {
        if (helper != null) {
            loadBookRecord(helper.getInitialReadRecord());
            chapterList = helper.getChapterList();
            readerView.setHelper(helper);
            try {
                readerView.loadCurPageInfoByFirst();
                speakCurrentPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateChapterTitle();
        }
    }

    @Override
    public void onClick(View v) {
        // Popup items have no fields, so they are matched by resource id; each dismisses the popup
        // before acting.
        if (v == moreButton) {
            showPopupMenu();
            return;
        } else if (v.getId() == R.id.popup_book_reading_menu_market_tv) {
            dismissPopup();
            addBookmark();
            return;
        } else if (v.getId() == R.id.popup_book_reading_menu_share_tv) {
            dismissPopup();
            String title = shareUtil.getShareText(book);
            String url = ShareUtil.getBookShareUrl(book);
            shareUtil.setShareContent(title, url, null);
            shareUtil.show();
            return;
        } else if (v.getId() == R.id.popup_book_reading_menu_search_tv) {
            dismissPopup();
            // Search closes the bottom menu and opens the search panel.
            toggleBottomMenu();
            toggleSearchMenu();
            return;
        }
        if (v == fontSizeReduceButton) {
            decreaseFontSize();
        } else if (v == fontSizePlusButton) {
            increaseFontSize();
        } else if (v == simplifiedTraditionalButton) {
            // The label refresh reloads the page with the new script setting.
            readerStyle.setSimplified(!readerStyle.isSimplified());
            updateSimplifiedTraditional(true);
        } else if (v == fontBoldButton) {
            readerStyle.setBold(!readerStyle.isBold());
            // The bold button draws its own label bold while bold text is on, so it shows the
            // current state.
            TextPaint paint = fontBoldButton.getPaint();
            if (readerStyle.isBold()) {
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                paint.setFakeBoldText(true);
            } else {
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paint.setFakeBoldText(false);
            }
            // 应用样式并重新加载
            applyStyleAndReload(true);
        } else if (v == directoryButton) {
            // The directory needs the current chapter index; without a helper record only a toast
            // is shown.
            final ReadRecord rec = this.readerView.getCurrentReaderRecord();
            if (rec == null) {
                ToastUtil.show(this, "helper 未初始化成功！");
                return;
            }
            toggleBottomMenu();
            startActivityForResult(BookDirNewActivity.newIntent(this, book, rec.getChapterIndex()), REQUEST_BOOK_DIR);
        } else if (v == optionsButton) {
            // Logs the page text, hides the font size label and swaps the bottom menu for the
            // style menu.
            PageInfo pi = readerView.getCurPageInfo();
            CurlView.logPageInfoText(tag, pi);
            updateFontSizeText(false);
            toggleBottomMenu();
            toggleStyleMenu();
        } else if (v == ttsButton) {
            // Without a speech engine a download dialog appears. The first press creates the
            // helper, and speech starts from its init callback. Later presses compare the spoken
            // text with the page text: if they differ speech restarts at the page start, otherwise
            // it only resumes when paused.
            if (!hasTtsEngine()) {
                TTSHelper.showDownloadDialog(this);
            } else {
                if (!ttsInitialized) {
                    startTts();
                } else {
                    if (ttsHelper != null) {
                        String chSpeak = ttsHelper.getText();
                        String chPage = readerView.getCurPageInfo().getText();
                        if (chSpeak.length() != chPage.length() || !chSpeak.equals(chPage)) {
                            restartSpeaking();
                        } else {
                            if (!ttsHelper.isPlaying()) {
                                ttsHelper.play();
                            }
                        }
                    }
                }
                toggleBottomMenu();
                toggleTtsMenu();
            }
        } else if (v == commentsButton) {
            // 跳转到评论页面
            startActivity(CommentsListActivity.newIntent(this, book.getBookID()));
        } else if (v == nightMenu) {
            readerStyle.setNightMode(!readerStyle.isNightMode());
            toggleBottomMenu();
            applyStyleAndReload(true);
        } else if (v == bottomMenuRoot) {
            toggleBottomMenu();
        } else if (v == styleMenuRoot) {
            toggleStyleMenu();
        } else if (v == backLayout) {
            exitReader();
        } else if (v == lineSpaceBigIcon || v == lineSpaceMiddleIcon || v == lineSpaceSmallIcon) {
            applyLineSpace(v, true);
        } else if (v == moreSettingButton) {
            toggleStyleMenu();
            // 跳转到阅读设置界面
            startActivity(BookReadSetting.newIntent(this, readerStyle));
        } else if (v == nextChapterButton) {
            // The helper decides the bounds; the move itself goes through jumpToChapter, so the
            // paid-chapter checks still apply.
            if (readerView.getHelper().isLastChapter()) {
                ToastUtil.show(this, "当前已是最后一章");
                return;
            }
            ReadRecord oRR = readerView.getCurrentReaderRecord();
            if (oRR != null) {
                jumpToChapter(oRR.getChapterIndex() + 1);
            }
        } else if (v == prevChapterButton) {
            if (readerView.getHelper().isFirstChapter()) {
                ToastUtil.show(this, "当前已是第一章");
                return;
            }
            ReadRecord oRR = readerView.getCurrentReaderRecord();
            if (oRR != null) {
                jumpToChapter(oRR.getChapterIndex() - 1);
            }
        } else if (v == progressMenuRoot) {
        } else if (v == ttsPlayButton) {
            if (ttsHelper != null) {
                ttsHelper.play();
            }
        } else if (v == ttsPauseButton) {
            if (ttsHelper != null) {
                ttsHelper.pause();
            }
        } else if (v == ttsStopButton) {
            if (ttsHelper != null) {
                ttsHelper.stop();
            }
        } else if (v == ttsVoicerButton) {
        } else if (v == ttsMenuRoot) {
            toggleTtsMenu();
        } else if (v == searchMenuRoot) {
            toggleSearchMenu();
        } else if (v == searchIcon) {
            doSearch();
        } else if (v == searchBackIcon) {
            toggleSearchMenu();
        } else if (v == buyButton) {
            if (readerView == null) {
                return;
            }
            if (readerView.getHelper() == null) {
                return;
            }
            openBatchBuy();
        }
    }

    /**
     * 打开批量购买界面，从当前章节起第一个未购买的付费章节开始.
     */
    private void openBatchBuy() {
        new GetBuyedListByBookIdTask(this, book.getBookID()) {
            @Override
            protected void onSuccess(Object object) throws Exception {
                Map<String, String> d = (Map<String, String>) object;
                startBatchBuyFromChapter(d);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The button stays unclickable while the bought list loads, so a second tap cannot
                // start another request; onFinally makes it clickable again.
                BookReadingActivityNew.this.buyButton.setClickable(false);
                BookReadingActivityNew.this.showProgressDialog("处理中...");
            }

            // Scans forward from the current chapter for the first chapter with a non-empty id, a
            // coin price above zero and no entry in the bought map; a null map counts as nothing
            // bought. Example: current chapter 2, chapter 3 costs 5 and is bought, chapter 4 costs
            // 5 and is not, so chapter 4's id is used. If none matches, "-1" is passed on; an
            // empty list starts nothing.
            protected void startBatchBuyFromChapter(Map<String, String> boughtChapterMap) throws Exception {
                List<ChapterInfo> chapterList = BookReadingActivityNew.this.readerView.getHelper().getChapterList();
                if (chapterList == null || chapterList.size() == 0) {
                    return;
                }
                int currentChapterIndex = BookReadingActivityNew.this.readerView.getHelper().getCurrentReadRecord().getChapterIndex();
                String finalChapterId = "-1";
                for (int i = currentChapterIndex; i < chapterList.size(); i++) {
                    ChapterInfo chapterInfo = chapterList.get(i);
                    OnLineChapterInfo oli = chapterInfo.getOnLineChapterInfo();
                    if (oli != null) {
                        if (oli.getId() != null && oli.getId().length() != 0 && oli.getCoin() > 0) {
                            if (boughtChapterMap == null || !boughtChapterMap.containsKey(oli.getId())) {
                                finalChapterId = oli.getId();
                                break;
                            }
                        }
                    }
                }
                BookReadingActivityNew.this.startActivityForResult(BatchBuyActivity.newIntent(getContext(),
                        BookReadingActivityNew.this.book, finalChapterId), REQUEST_BATCH_BUY);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookReadingActivityNew.this.buyButton.setClickable(true);
                BookReadingActivityNew.this.closeProgressDialog();
            }
        }.execute();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the theme list are reported as consumed; all others fall back to the
        // activity's onTouchEvent.
        if (v == fontThemeListView) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A theme tap selects that id across all items, stores it in the style and reloads the
        // page with it.
        if (parent == fontThemeListView) {
            String themeId = fontThemeAdapter.getItem(position).getData().getId();
            for (AdapterItem<FontTheme, FontThemeStatus> item : fontThemeAdapter.getItems()) {
                item.getState().setSelected(item.getData().getId().equals(themeId));
            }
            readerStyle.setThemeId(themeId);
            applyStyleAndReload(true);
            fontThemeAdapter.notifyDataSetChanged();
        } else if (parent == searchListView) {
            // List positions include header rows, so the header count is subtracted before the
            // adapter is read; the result then opens at its chapter and text position through its
            // own task.
            ReglexUtil.SearchResult res = globalSearchAdapter
                    .getItem(position - searchListView.getHeaderViewsCount()).getData();
            toggleSearchMenu();
            new BookOpenInitTask(this, book, readerStyle, res.getChapterPosition(), res.getTextPosition()) {
                @Override
                protected void onSuccess(Object result) throws Exception {
                    applyHelper((BaseReaderHelper) result);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    BookReadingActivityNew.this.showProgressDialog("加载中...");
                }

                protected void applyHelper(BaseReaderHelper helper) throws Exception {
                    BookReadingActivityNew.this.applyHelper(helper);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    BookReadingActivityNew.this.closeProgressDialog();
                }
            }.execute();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (seekbar == brightnessSeekBar) {
            // Manual brightness is used because automatic brightness would override the value. The
            // value has a floor of 5, is written to system settings, read back and applied to the
            // window as a fraction: 128 gives about 0.502. A read-back value outside 1–255,
            // including the -1 default, leaves the window unchanged.
            if (fromUser) {
                // 如果当前是自动亮度，先切换到手动模式，否则调节不起作用
                if (ScreenBrightnessControlUtils.isAutoBrightness(getContentResolver())) {
                    ScreenBrightnessControlUtils.stopAutoBrightness(this);
                }
                int value = seekbar.getProgress();
                if (value < 5) {
                    value = 5;
                }
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
                Integer pro = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                if (1 <= pro && pro <= 255) {
                    params.screenBrightness = (float) pro / 255;
                    getWindow().setAttributes(params);
                }
            }
        } else if (seekbar == progressSeekBar) {
            // Dragging only records the target; the jump happens when the finger lifts. 100 is
            // stored as 99, so the target stays inside the chapter.
            if (fromUser) {
                pendingSeekProgress = progressSeekBar.getProgress();
                if (pendingSeekProgress >= 100) {
                    pendingSeekProgress = 99;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        if (seekbar == progressSeekBar) {
            // -1 means the bar was not moved by the user, so lifting the finger does nothing.
            if (pendingSeekProgress == -1) {
                return;
            }
            // The percentage is turned into a position inside the current chapter;
            // pendingSeekProgress stays set until updateProgress shows it and resets it.
            ReadRecord readRecord = getRecordByProgress(pendingSeekProgress, readerView.getHelper());
            if (readRecord != null) {
                try {
                    readerView.getHelper().setReadRecord(readRecord);
                    readRecord.logRecord(tag);
                    readerView.loadCurPageInfoByFirst();
                    speakCurrentPage();
                    updateChapterTitle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 根据章节内进度百分比计算阅读位置
    public static ReadRecord getRecordByProgress(float progress, BaseReaderHelper helper) {
        // Maps a percentage of the current chapter to a showable index and an offset inside it.
        // Progress is capped at 100 but has no lower bound. Example: showable lengths 100, 200 and 300 give
        // a total of 600; progress 50 gives a target of 300, which the second showable reaches, so
        // the result is showable 1, offset 200 - (300 - 300) = 200. Progress 0 always lands on
        // showable 0, offset 0.
        if (progress > 100) {
            progress = 100;
        }
        // Without a helper there is no position to compute.
        if (helper == null) {
            return null;
        }
        int showableIndex = 0;
        ArrayList<YLShowable> showables = helper.getShowables();
        ReadRecord readRecord = helper.getCurrentReadRecord();
        // With no current record a new one at chapter 0 is used.
        if (readRecord == null) {
            readRecord = new ReadRecord();
            readRecord.setChapterIndex(0);
            readRecord.setBookId(helper.getBook().getBookID());
        }
        if (showables == null || showables.size() == 0) {
            return readRecord;
        }
        int length = 0;
        for (YLShowable p : showables) {
            length += p.getText().length();
        }
        // The product is truncated: 99 percent of 601 characters is 594.99, which gives 594.
        int targetLength = (int) (progress / 100 * length);
        int currLen = 0;
        for (YLShowable p : showables) {
            currLen += p.getText().length();
            // 当前累计长度达到目标长度，说明目标位置在当前段落
            if (currLen >= targetLength) {
                readRecord.setShowableIndex(showableIndex);
                readRecord.setIndexOfShowable(p.getText().length() - (currLen - targetLength));
                break;
            }
            showableIndex++;
        }
        return readRecord;
    }

    @Override
    public void onPageChanged() {
        // 翻页时更新阅读进度和章节文本
        try {
            // When the check fails with an exception, the same work is posted to the UI thread
            // instead.
            super.checkRunOnUI();
            updateChapterTitle();
            speakCurrentPage();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        updateChapterTitle();
                        speakCurrentPage();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onLoadFinished() {
        if (readerView == null) {
            sendEmptyMessageDelayed(SettingService.MSG_CLOSE_PROGRESS_DIALOG, 1000);
        } else {
            // 如果是仿真动画需要长一点
            int time = (readerView.getCurrentAnimationType() == SimpleReaderView.AnimationType.D3) ? 1200 : 1000;
            sendEmptyMessageDelayed(SettingService.MSG_CLOSE_PROGRESS_DIALOG, time);
        }
    }

    @Override
    public void onCenterTapped() {
        try {
            // Same fallback as onPageChanged: when the check fails, the menu toggle is posted to
            // the UI thread.
            super.checkRunOnUI();
            toggleBottomMenu();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    toggleBottomMenu();
                }
            });
        }
    }

    /**
     * 手动翻页
     */
    @Override
    public void onManualPageTurned() {
        try {
            // Handled the same way as onPageChanged: the title and progress refresh, and a playing
            // voice moves on to the new page.
            super.checkRunOnUI();
            updateChapterTitle();
            speakCurrentPage();
        } catch (Exception e) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    try {
                        updateChapterTitle();
                        speakCurrentPage();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // A style-changed event replaces the static style and saves it on the calling thread; the
        // view style, speech parameters, current speech and title are then updated on the UI
        // thread, and only when a helper exists. Null event data is logged and ignored.
        if (event.getWhat() == SettingService.EVENT_READER_STYLE_CHANGED) {
            ReaderStyle style = (ReaderStyle) event.getData();
            if (style == null) {
                LogUtil.e(tag, "executeEvent(),style is null");
            } else {
                // 保存本地设置
                setReaderStyle(style);
                try {
                    readerStyleDao.saveReaderStyle(BookReadingActivityNew.readerStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (readerView.getHelper() != null) {
                                if (BookReadingActivityNew.readerStyle != null) {
                                    readerView.updateReaderStyle(BookReadingActivityNew.readerStyle.toViewStyle(), true);
                                }
                                applyTtsParameters();
                                speakCurrentPage();
                                updateChapterTitle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void setupFontThemes() {
        String currentThemeId = readerStyle.getThemeId();
        // A new adapter is built each time, with the entry whose id matches the current theme
        // marked selected.
        fontThemeAdapter = new FontThemeAdapter(this);
        for (final FontTheme theme : ThemeManager.getThemes()) {
            FontThemeStatus status = new FontThemeStatus(theme.getId().equals(currentThemeId));
            fontThemeAdapter.addItem(theme, status);
        }
        fontThemeListView.setAdapter(this.fontThemeAdapter);
        fontThemeListView.setOnItemClickListener(this);
        fontThemeListView.setOnTouchListener(this);
    }

    // 上下菜单的显示与隐藏一起出现（状态栏、阅读导航栏）
    private void toggleBottomMenu() {
        try {
            // The menu's visibility flips and the night icon is refreshed; if this step throws,
            // the status bar is left as it is.
            int visibility = (bottomMenuRoot.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
            bottomMenuRoot.setVisibility(visibility);
            updateNightIcon(visibility);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        boolean menuHidden = this.bottomMenuRoot.getVisibility() != View.VISIBLE;
        try {
            // A hidden menu makes the window fullscreen with margin 0; a shown menu brings the
            // status bar back and pushes the menu down by its height.
            if (menuHidden) {
                hideStatusBar();
                setBottomMenuMargin(0);
            } else {
                showStatusBar();
                setBottomMenuMargin(statusBarHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 字体样式设置菜单的隐藏与显示
    private void toggleStyleMenu() {
        int visiable = (this.styleMenuRoot.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
        this.styleMenuRoot.setVisibility(visiable);
    }

    // 语音朗读菜单的隐藏与显示
    private void toggleTtsMenu() {
        int visiable = (ttsMenuRoot.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
        ttsMenuRoot.setVisibility(visiable);
    }

    // 全文搜索菜单的隐藏与显示
    private void toggleSearchMenu() {
        // The hint is set again on every toggle, both when opening and when closing.
        searchEditText.setHint("全文搜索");
        int visiable = (searchMenuRoot.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
        searchMenuRoot.setVisibility(visiable);
    }

    // 退出阅读页面
    private void exitReader() {
        // The caller gets RESULT_OK, and speech is released before finishing.
        setResult(RESULT_OK);
        if (ttsHelper != null) {
            ttsHelper.release();
            ttsHelper = null;
        }
        finish();
    }

    // 设置夜间模式图标
    private void updateNightIcon(int actionBarVis) {
        if (readerStyle.isNightMode()) {
            nightIcon.setImageResource(R.drawable.reading_bottom_menu_nav_night_sel);
        } else {
            nightIcon.setImageResource(R.drawable.reading_bottom_menu_nav_night_nor);
        }
    }

    // 隐藏状态栏
    private void hideStatusBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    // 显示状态栏
    private void showStatusBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    // 根据状态栏高度设置底部菜单的上边距，超过屏幕高度一半时改为50
    private void setBottomMenuMargin(int statusBarHeight) {
        // Negative heights become 0, and the half-screen cap applies only when the screen height
        // is known. Example: on a 1920-pixel screen, 75 stays 75 and 1000 becomes 50.
        statusBarHeight = statusBarHeight < 0 ? 0 : statusBarHeight;

        int h = SupperApplication.getScreenHeight();
        if (h > 0) {
            if (statusBarHeight > h / 2) {
                statusBarHeight = 50;
            }
        }
        if (bottomMenuRoot != null) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bottomMenuRoot.getLayoutParams();
            // RelativeLayout相对对齐，使用MarginTop达到调整空间的目的
            if (p != null) {
                p.setMargins(0, statusBarHeight, 0, 0);
                bottomMenuRoot.setLayoutParams(p);
            }
        }
    }

    // 减小字体
    private void decreaseFontSize() {
        int fontSize = readerStyle.getFontSize();
        // At 12 or below only a toast appears; a step that would go below 12 is clamped to 12, and
        // the size label is shown.
        if (fontSize <= 12) {
            ToastUtil.show(this, "已经是最小字体");
            return;
        }
        fontSize -= ReaderStyle.FONT_SIZE_STEP;
        if (fontSize < 12) {
            fontSize = 12;
        }
        readerStyle.setFontSize(fontSize);
        // 更新本地样式并应用
        applyStyleAndReload(true);
        // 显示当前字体大小
        updateFontSizeText(true);
    }

    // 增加字体
    private void increaseFontSize() {
        int fontSize = readerStyle.getFontSize();
        // At the maximum only a toast appears; a step past MAX_FONT_SIZE is clamped to it, and the
        // size label is shown.
        if (fontSize >= ReaderStyle.MAX_FONT_SIZE) {
            ToastUtil.show(this, "已经是最大字体");
            return;
        }
        fontSize += ReaderStyle.FONT_SIZE_STEP;
        if (fontSize > ReaderStyle.MAX_FONT_SIZE) {
            fontSize = ReaderStyle.MAX_FONT_SIZE;
        }
        readerStyle.setFontSize(fontSize);
        // 更新本地样式并应用
        applyStyleAndReload(true);
        // 显示当前字体大小
        updateFontSizeText(true);
    }

    // 简繁体显示
    private void updateSimplifiedTraditional(boolean needReload) {
        // The half for the current mode gets the accent colour and the other half white, so the
        // button shows the current mode.
        if (readerStyle.isSimplified()) {
            simplifiedTraditionalButton.setText(Html.fromHtml("<font color=\"#FF6518\">简</font><font color=\"#FFFFFF\">/繁</font>"));
        } else {
            simplifiedTraditionalButton.setText(Html.fromHtml("<font color=\"#FFFFFF\">简</font><font color=\"#FF6518\">/繁</font>"));
        }
        if (needReload) {
            // 更新本地样式并应用
            applyStyleAndReload(true);
        }
    }

    // 应用样式并重新加载当前页
    private void applyStyleAndReload(boolean needResume) {
        // 加载期间禁用样式按钮，避免二次触发
        setStyleButtonsEnabled(false);
        // The style buttons are enabled again in finally even when reloading fails; style errors
        // are printed but do not stop the page reload.
        try {
            readerView.getHelper().setReaderStyle(readerStyle);
            applyBackground();
            updateChapterTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            readerView.loadCurPageInfo(needResume);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setStyleButtonsEnabled(true);
        }
    }

    // 更新字体txt
    private void updateFontSizeText(boolean visible) {
        fontSizeText.setText("当前字体大小：" + String.valueOf(readerStyle.getFontSize()));
        if (visible) {
            fontSizeText.setVisibility(View.VISIBLE);
        } else {
            fontSizeText.setVisibility(View.GONE);
        }
    }

    /**
     * The three arrays share one index: big, middle and small map to 1.8, 1.6 and 1.4. The
     * matching icon gets its selected image and the others their normal image; if no icon matches,
     * the style's current value is kept. With needApply false only the icons change.
     */
    private void applyLineSpace(View who, boolean needApply) {
        ImageView[] lineSpaceIcons = {lineSpaceBigIcon, lineSpaceMiddleIcon, lineSpaceSmallIcon};
        float[] lineSpaces = {1.8f, 1.6f, 1.4f};
        int[] selected = {R.drawable.line_space_big_sel, R.drawable.line_space_mid_sel, R.drawable.line_space_small_sel};
        int[] normal = {R.drawable.line_space_big_nor, R.drawable.line_space_mid_nor, R.drawable.line_space_small_nor};
        float lineSpace = readerStyle.getLineSpace();
        int i = 0;
        for (ImageView icon : lineSpaceIcons) {
            if (icon == who) {
                lineSpace = lineSpaces[i];
                icon.setImageResource(selected[i]);
            } else {
                icon.setImageResource(normal[i]);
            }
            i++;
        }
        if (needApply) {
            readerStyle.setLineSpace(lineSpace);
            // 更新行距并应用
            applyStyleAndReload(true);
        }
    }

    /**
     * 设置字体相关按钮是否可用
     */
    private void setStyleButtonsEnabled(boolean enabled) {
        // Only the font size, script and bold buttons are covered; the line-space icons stay
        // clickable during a reload.
        fontSizeReduceButton.setClickable(enabled);
        fontSizePlusButton.setClickable(enabled);
        simplifiedTraditionalButton.setClickable(enabled);
        fontBoldButton.setClickable(enabled);
        fontSizeReduceButton.setEnabled(enabled);
        fontSizePlusButton.setEnabled(enabled);
        simplifiedTraditionalButton.setEnabled(enabled);
        fontBoldButton.setEnabled(enabled);
    }

    private void doSearch() {
        String searchText = searchEditText.getText().toString().trim();
        // Blank input shows a toast and starts no search.
        if (TextUtils.isEmpty(searchText)) {
            ToastUtil.show(this, "请输入关键字！");
            return;
        }
        hideSearchKeyboard();
        if (globalSearchAdapter == null) {
            globalSearchAdapter = new GlobalSearchAdapter(this);
            searchListView.setAdapter(globalSearchAdapter);
        }
        globalSearchAdapter.clearItems();
        showProgressDialog("正在搜索...");
        // Results stream into the adapter through ThemeHandler while the search runs; onSuccess
        // then replaces them with the full list, searched over the static chapter list.
        new GlobalSearchTask(this, new ThemeHandler(globalSearchAdapter), searchText, book, chapterList) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                showSearchResults((List<ReglexUtil.SearchResult>) result);
            }

            protected void showSearchResults(List<ReglexUtil.SearchResult> searchResults) throws Exception {
                BookReadingActivityNew.this.globalSearchAdapter.clearItems();
                if (searchResults != null && searchResults.size() > 0) {
                    for (ReglexUtil.SearchResult item : searchResults) {
                        BookReadingActivityNew.this.globalSearchAdapter.addItem(item, null);
                    }
                }
                BookReadingActivityNew.this.globalSearchAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                BookReadingActivityNew.this.closeProgressDialog();
                ToastUtil.show(BookReadingActivityNew.this.getApplicationContext(), "搜索完毕");
            }
        }.execute();
    }

    // 隐藏搜索时的输入法
    private void hideSearchKeyboard() {
        super.hideKeyBoard(getCurrentFocus().getWindowToken());
        // The flag is cleared so the next Back press closes the search panel itself.
        searchFocused = false;
    }

    @Override
    protected void closeProgressDialog() {
        // Every path that closes the progress dialog also hides the full-screen loading view.
        super.closeProgressDialog();
        setLoadingVisible(false);
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // The close message is handled in every state. While paused, time updates are cancelled,
        // which stops the clock loop; while resumed, the clock shows HH:mm, duplicate queued
        // updates are removed and the next one runs in 45 seconds.
        if (msg.what == SettingService.MSG_CLOSE_PROGRESS_DIALOG) {
            // 关闭等待框
            closeProgressDialog();
        } else if (!resumed) {
            removeMessage(SettingService.MSG_UPDATE_TIME);
        } else if (msg.what == SettingService.MSG_UPDATE_TIME) {
            currentTimeText.setText(DateUtil.formatDate(System.currentTimeMillis(), "HH:mm"));
            removeMessage(SettingService.MSG_UPDATE_TIME);
            sendEmptyMessageDelayed(SettingService.MSG_UPDATE_TIME, 45 * 1000);
        }
    }

    private void updateChapterTitle() {
        final ReadRecord readRecord = readerView.getCurrentReaderRecord();
        if (readRecord != null) {
            try {
                ChapterInfo chapterInfo = null;
                // A negative chapter index is set to 0 in the live record before the list lookup.
                if (readRecord.getChapterIndex() < 0) {
                    readRecord.setChapterIndex(0);
                }
                if (readRecord != null) {
                    chapterInfo = chapterList.get(readRecord.getChapterIndex());
                }
                // 去除章节名称中的换行符.
                String chapterTitle = chapterInfo.getTitle();
                // Only non-blank titles are trimmed and lose line breaks; errors in the lookup are
                // printed and swallowed.
                if (chapterTitle != null && chapterTitle.trim().length() > 0) {
                    chapterTitle = chapterTitle.trim().replace("\r", "").replace("\n", "");
                }
                progressChapterTitle.setText(chapterTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The clock, progress and colours are refreshed even when the title lookup failed.
            sendEmptyMessageDelayed(SettingService.MSG_UPDATE_TIME, 45 * 1000);
            updateProgress();
            updateColors();
        }
    }

    /**
     * 更新阅读进度
     */
    private void updateProgress() {
        final ReadRecord readRecord = readerView.getCurrentReaderRecord();
        if (readRecord == null) {
            return;
        }
        try {
            PageInfo pi = readerView.getCurPageInfo();
            // 章节总数
            int allChapterSize = chapterList.size();
            // 当前章节数
            int chIndex = readRecord.getChapterIndex();
            if (pi != null && pi.getPositionRecord() != null) {
                chIndex = pi.getPositionRecord().getChapterIndex();
            }
            // Each chapter gets an equal share of the book. Example: 10 chapters, page in chapter
            // 3: begin 30, end 40, span 10. Showable lengths 100, 200, 300 with the page ending at
            // showable 1, offset 50, give charsRead 150 of 600. readOffset is 150×10/600 = 2.5, so
            // the global figure is 32.5 percent and the bar shows 25.
            double beginOffset = chIndex * 100.0d / (allChapterSize);
            chIndex++;
            double endOffset = chIndex * 100.0d / (allChapterSize);
            double charTotalOffset = endOffset - beginOffset;
            ArrayList<YLShowable> showables = readerView.getHelper().getShowables();
            int currPageIndex = Math.max(readerView.getHelper().getEndShowableIndex(), 0);
            int currIdxOfPage = Math.max(readerView.getHelper().getEndIndexOfShowable(), 0);
            // The displayed page's own end position takes precedence over the helper's end
            // position when the page has a position record.
            if (pi != null && pi.getPositionRecord() != null) {
                currPageIndex = Math.max(pi.getPositionRecord().getEndShowableIndex(), 0);
                currIdxOfPage = Math.max(pi.getPositionRecord().getEndIndexOfShowable(), 0);
            }
            int charsRead = 0;
            int charsTotal = 0;
            int currCount = 0;
            for (YLShowable p : showables) {
                if (currCount == currPageIndex) {
                    charsRead = charsTotal + currIdxOfPage;
                }
                charsTotal += p.getText().length();
                currCount++;
            }
            // 当前位置在本章内的偏移量
            double readOffset = charsRead * charTotalOffset / charsTotal;
            // A pending drag target is shown instead of the computed value, then cleared, so it is
            // used for one refresh only.
            if (pendingSeekProgress != -1) {
                progressSeekBar.setProgress(pendingSeekProgress);
            } else {
                if (pi != null) {
                    float progress = charsRead * 1.0f / charsTotal;
                    progressSeekBar.setProgress((int) (progress * 100));
                } else {
                    int progress = (int) (readRecord.getSeekProgress());
                    progressSeekBar.setProgress(progress);
                }
            }
            lastSeekProgress = progressSeekBar.getProgress();
            pendingSeekProgress = -1;
            // The global percentage is capped at 100 and stored in the record along with the bar
            // position.
            Float formatPercentValue = NumberUtil.formatNumber(Math.min(beginOffset + readOffset, 100D));
            String percentValue = formatPercentValue.toString();
            if (pi != null) {
                globalProgressText.setText(percentValue + "%");
                readRecord.setReadPercent(formatPercentValue.floatValue());
                // 使用Seekbar的百分比
                readRecord.setSeekProgress(lastSeekProgress);
            } else {
                // 先加载上次阅读进度
                ReadRecord storedRecord = ReadRecordAllListLoadTask.getRecord(book.getBookID());
                if (storedRecord != null) {
                    globalProgressText.setText(storedRecord.getReadPercent() + "%");
                } else {
                    globalProgressText.setText(percentValue + "%");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateColors() {
        try {
            // The clock, the percentage and the battery icon take the theme's text colour; a
            // missing theme is printed and swallowed.
            FontTheme theme = ThemeManager.getTheme(readerStyle.getThemeId());
            currentTimeText.setTextColor(theme.getTextColor());
            globalProgressText.setTextColor(theme.getTextColor());
            batteryView.setDrawColor(theme.getTextColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加当前页为一个书签
     */
    private void addBookmark() {
        try {
            ReadRecord curReadRecord = readerView.getCurrentReaderRecord();
            if (curReadRecord != null) {
                String pageInfoText = "";
                // The page text is best effort: if it cannot be read, the bookmark is saved with
                // empty text.
                try {
                    PageInfo pageinfo = readerView.getCurPageInfo();
                    pageInfoText = pageinfo.getText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The chapter title comes from the static chapter list at the record's index.
                ChapterInfo ci = chapterList.get(curReadRecord.getChapterIndex());
                new BookMarkAddTask(this, curReadRecord, book.getBookID(), ci.getTitle(), pageInfoText) {
                    @Override
                    protected void onSuccess(Object result) throws Exception {
                        onBookmarkAdded((Boolean) result);
                    }

                    // The toast appears whatever Boolean the task returns.
                    protected void onBookmarkAdded(Boolean result) throws Exception {
                        ToastUtil.show(BookReadingActivityNew.this.getApplicationContext(), "添加成功");
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void speakCurrentPage() {
        // Speech starts here only when it is already playing, so a page change never starts speech
        // by itself.
        if (ttsHelper != null && ttsHelper.isPlaying()) {
            speakIfPlaying(readerView.getCurPageInfo().getText());
        }
    }

    private void speakIfPlaying(String text) {
        if (ttsHelper != null && ttsHelper.isPlaying()) {
            speakText(text);
        }
    }

    /**
     * 停止当前朗读，从当前页开始处重新朗读
     */
    private void restartSpeaking() {
        // Used after the first successful init and when the spoken text no longer matches the
        // page; speech restarts at the start of the page.
        if (ttsHelper == null) {
            return;
        }
        ttsHelper.stop();
        speakText(readerView.getCurPageInfo().getText());
    }

    private void speakText(String text) {
        // Callers must make sure the helper exists, since it is used without a check.
        ttsHelper.setText(text);
        ttsHelper.play();
    }

    /**
     * 初始化语音合成设置
     */
    private void startTts() {
        // An existing helper is kept; for a new one, speech begins later in ttsInitListener once
        // the engine reports success.
        if (ttsHelper == null) {
            ttsHelper = new TTSHelper(this, ttsSynthListener, ttsInitListener);
            ttsErrorShown = false;
        }
        applyTtsParameters();
    }

    /**
     * Applies the stored speech settings to an existing helper. It does nothing when speech
     * was never started.
     */
    private void applyTtsParameters() {
        if (ttsHelper != null) {
            ttsHelper.applyParameters();
        }
    }

    /**
     * 检测是否有语音引擎可用.
     */
    private boolean hasTtsEngine() {
        // Any non-empty list of engines counts as speech being available.
        String[] engs = SpeechUtility.getUtility(this).queryAvailableEngines();
        if (engs != null && engs.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 模拟点击屏幕角落翻页，up为true时点击右下角，否则点击左上角
     */
    private void sendPageTurnTouch(final boolean up) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                int downX;
                int downY;
                // The tap lands one pixel inside the corner: the lower-right for the next page,
                // the upper-left for the previous one. Down and up go straight to the reader view
                // at the same point, and both events are recycled after use.
                if (up) {
                    downX = SupperApplication.getScreenWidth() - 1;
                    downY = SupperApplication.getScreenHeight() - 1;
                } else {
                    downY = 1;
                    downX = 1;
                }
                MotionEvent eventDownUp = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, downX, downY, 0);
                MotionEvent eventUpUp = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, downX, downY, 0);
                readerView.onTouchEvent(eventDownUp);
                readerView.onTouchEvent(eventUpUp);
                eventDownUp.recycle();
                eventUpUp.recycle();
            }
        });
    }

    /**
     * 模拟点击屏幕中心点
     */
    private void sendCenterTap() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long downTime = SystemClock.uptimeMillis();
                    // Down and up are sent at the exact centre of the screen, where the reader
                    // view treats a tap as a centre tap.
                    int downX = SupperApplication.getScreenWidth() / 2;
                    int downY = SupperApplication.getScreenHeight() / 2;
                    MotionEvent eventDownUp = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, downX, downY, 0);
                    MotionEvent eventUpUp = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, downX, downY, 0);
                    readerView.onTouchEvent(eventDownUp);
                    readerView.onTouchEvent(eventUpUp);
                    eventDownUp.recycle();
                    eventUpUp.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 响应菜单键与音量键翻页
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The menu key always toggles the bottom menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleBottomMenu();
            return result;
        }
        // When volume-key page turning is set to 1, volume down turns forward and volume up turns
        // back; the key is consumed so the volume does not change.
        if (readerStyle != null && readerStyle.getVolumeKeyTurnPage() == 1) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    sendPageTurnTouch(true);
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    sendPageTurnTouch(false);
                }
                return result;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // The matching key-up is consumed too, so the volume does not change when the key is
        // released.
        if (readerStyle != null && readerStyle.getVolumeKeyTurnPage() == 1) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return result;
            }
        }
        // 返回键依次关闭各菜单，最后退出阅读
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (this.styleMenuRoot.getVisibility() == View.VISIBLE) {
                this.styleMenuRoot.setVisibility(View.GONE);
            } else if (bottomMenuRoot.getVisibility() == View.VISIBLE) {
                toggleBottomMenu();
            } else if (ttsMenuRoot.getVisibility() == View.VISIBLE) {
                ttsMenuRoot.setVisibility(View.GONE);
            } else if (searchMenuRoot.getVisibility() == View.VISIBLE) {
                if (searchFocused) {
                    hideSearchKeyboard();
                } else {
                    searchMenuRoot.setVisibility(View.GONE);
                }
            } else {
                exitReader();
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onTextCopied(String content) {
        ToastUtil.show(this, "文本复制成功", Toast.LENGTH_LONG);
    }

    @Override
    public void onAddNote(String selectedText, PageInfoPositionRecord rec) {
        // 跳转到添加笔记界面
        rec.setActionType(1);
        rec.setCreateTime(System.currentTimeMillis());
        rec.setBookId(book.getBookID());
        rec.setSelectedText(selectedText);
        startActivityForResult(BookNoteAddActivity.newIntent(this, rec), REQUEST_BOOK_NOTE);
    }

    @Override
    public void onNoteSaved(String selectedText, PageInfoPositionRecord pirec) {
        // Tagged with action type 2 and saved directly, then the helper's notes are updated and
        // the page is redrawn.
        pirec.setActionType(2);
        pirec.setCreateTime(System.currentTimeMillis());
        pirec.setBookId(book.getBookID());
        pirec.setSelectedText(selectedText);
        if (pageInfoPositionRecordDao != null) {
            try {
                pageInfoPositionRecordDao.save(pirec);
                BaseReaderHelper.updateNoteRecord(pirec);
                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTextTranslate(String selectedText) {
        // 跳转到翻译界面
        if (selectedText != null && selectedText.trim().length() != 0) {
            if (NetworkUtil.isAvailable(this)) {
                startActivity(TranslationActivity.createIntent(this, selectedText));
            } else {
                showNetWorkDialog("连网设置", "当前网络不可用，是否设置？");
            }
        }
    }

    private void reloadCurrentPage(boolean needResume) {
        try {
            // Load errors are logged and shown as a toast rather than thrown.
            readerView.loadCurPageInfo(needResume);
        } catch (Exception e) {
            LogUtil.e(tag, "Exception:", e);
            ToastUtil.show(this, "加载当前页失败！");
        }
    }

    @Override
    public void onShareNote(String selectedText) {
        // 分享选中的笔记文本
        StringBuffer temp = new StringBuffer("#悦读笔记#").append("\"" + selectedText + "\"").append("#《" + this.book.getBookTitle() + "》#");
        String text = temp.toString();
        String url = ShareUtil.getBookShareUrl(book);
        shareUtil.setShareContent(text, url, null);
        shareUtil.show();
    }

    @Override
    public void onNoteDeleted(PageInfoPositionRecord pirec) {
        if (pageInfoPositionRecordDao != null) {
            try {
                // The note is deleted by its record id, then the page is redrawn without the mark.
                pageInfoPositionRecordDao.delete(pirec.getRid());
                reloadCurrentPage(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(NetWorkEvent event) {
        // When the network is lost while speech is playing, the helper switches to its local
        // engine and restarts the current page; a failure stops speech.
        if (event.isAvailable()) {
            LogUtil.d(tag, "当前网络可用,类型:" + event.getNetWorkType().name());
        } else if (ttsHelper != null && ttsHelper.isPlaying()) {
            // 网络不可用时重置语音引擎并重新朗读当前页
            try {
                ttsHelper.useLocalEngine();
                ttsHelper.stop();
                speakText(readerView.getCurPageInfo().getText());
            } catch (Exception e) {
                ttsHelper.stop();
            }
        }
    }

    private void showPopupMenu() {
        // The layout is inflated on every call, and a previous popup is dismissed before the new
        // one replaces it.
        preparePopup();
        View contentView = inflater.inflate(R.layout.popup_book_reading_menu, null);
        View searchItem = contentView.findViewById(R.id.popup_book_reading_menu_search_tv);
        View bookmarkItem = contentView.findViewById(R.id.popup_book_reading_menu_market_tv);
        View shareItem = contentView.findViewById(R.id.popup_book_reading_menu_share_tv);
        searchItem.setOnClickListener(this);
        bookmarkItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        // Imported books get no share item.
        if (book != null && book.isImportedBook()) {
            shareItem.setVisibility(View.GONE);
        }
        if (popupWindow != null) {
            dismissPopup();
        }
        // The popup is focusable, and tapping its content also dismisses it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        // 设置背景后点击外部才能关闭弹出框
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // The popup opens below the more button, shifted 75 dp to the left.
        int xoff = ScreenUtil.dip2px(this, 75.0F);
        popupWindow.showAsDropDown(moreButton, -xoff, 0);
    }

    /**
     * Passes the level extra straight to the battery view on each battery-changed broadcast.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle bundle = intent.getExtras();
                int current = bundle.getInt("level"); // 获得当前电量
                batteryView.setPower(current);
            }
        }
    }

    /**
     * Static, so it holds only the search adapter and not the activity.
     */
    private static class ThemeHandler extends Handler {
        private GlobalSearchAdapter adapter = null;

        public ThemeHandler(GlobalSearchAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 搜索过程中逐条返回的结果
            if (msg.what == GlobalSearchTask.MSG_SEARCH_RESULT) {
                ReglexUtil.SearchResult result = (ReglexUtil.SearchResult) msg.obj;
                adapter.addItem(result, null);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
