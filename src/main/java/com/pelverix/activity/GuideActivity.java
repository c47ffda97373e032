/*
 * Runs the app's launch screen, which either shows a splash image and opens the main screen after
 * a delay, or first asks the user to pick one reading preference. onCreate starts the background
 * loads for the preference-to-book-id config, user login, ad locations, settings and splash
 * config, and posts a version-check event. executeEvent compares the stored version code with the
 * current one, migrates data and may show a four-page guide pager instead of the splash. Every
 * path ends in MSG_OPEN_MAIN, which executeMessage turns into reporting the chosen preference,
 * starting MainActivity and finishing. The static bookMap holds the book ids from the preference
 * config so other code can test membership.
 */
package com.pelverix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.ui.BaseViewPager;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.IntentUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.BookHobbySelectAdapter;
import com.pelverix.adapter.FragmentGuideAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.OtherConfigDao;
import com.pelverix.db.ProgressSyncDateDao;
import com.pelverix.db.ReaderStyleDao;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.holder.BookHobbyStatus;
import com.pelverix.model.AppContast;
import com.pelverix.model.Book;
import com.pelverix.model.BookHobby;
import com.pelverix.model.ImagesItem;
import com.pelverix.model.OtherConfig;
import com.pelverix.model.SplashConfig;
import com.pelverix.model.User;
import com.pelverix.model.UserFrom;
import com.pelverix.service.SettingService;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.BookHobbyLoadTask;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.task.ConfigInfoLoadTask;
import com.pelverix.task.SplashConfigLoadTask;
import com.pelverix.task.UmengHobbyConfigLoadTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import roboguice.inject.InjectView;

/**
 * 引导页
 */
public class GuideActivity extends SupperActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used as a set of book ids: addBookIds stores every key with a null value, and the contains
     * methods only test keys. It is static, so ids added by one GuideActivity stay visible to
     * callers after the activity finishes.
     */
    private static Map<String, Book> bookMap = new HashMap<String, Book>();

    @InjectView(R.id.act_guide_dots_layout)
    LinearLayout dotsLayout;

    @InjectView(R.id.act_guide_show_iv_img)
    ImageView splashImage;

    @InjectView(R.id.act_guide_show_iv_layout)
    View splashLayout;

    @InjectView(R.id.act_guide_hobby_select_layout)
    View hobbySelectLayout;

    @InjectView(R.id.act_guide_btn_bobby_select_ok)
    Button hobbyOkButton;

    @Inject
    OtherConfigDao otherConfigDao;

    @Inject
    ProgressSyncDateDao progressSyncDateDao;

    @Inject
    ReaderStyleDao readerStyleDao;

    @InjectView(R.id.act_guide_hobby_gv)
    GridView hobbyGridView;

    /**
     * Loaded in executeEvent, or replaced by a new instance when loading fails, so it is non-null
     * once the version check has run.
     */
    OtherConfig otherConfig = null;

    /**
     * Created only when no preference has been chosen yet; onItemClick and submitHobbies read it,
     * and they are only registered in that same branch.
     */
    BookHobbySelectAdapter hobbyAdapter = null;

    protected final String tagName = getClass().getSimpleName();

    /** 引导页 view pager */
    protected BaseViewPager viewPager = null;

    /** Fragment 适配器 */
    protected FragmentGuideAdapter guideAdapter = null;

    /**
     * The decoded splash image. It is kept so onDestroy can recycle it.
     */
    private volatile Bitmap splashBitmap = null;

    /**
     * The splash entry picked in showSplash; onClick uses its click URL, and it stays null when
     * the config gives no usable entry.
     */
    ImagesItem splashImagesItem = null;

    /**
     * Maps a preference id, as a string, to its book ids joined by ":::". It is empty until the
     * config task succeeds, so submitting before then sends null book ids.
     */
    Map<String, String> umengHobbyConfig = new HashMap<String, String>();

    /**
     * 创建ViewPager适配器
     *
     * @return
     */
    protected FragmentGuideAdapter createGuideAdapter() {
        return new FragmentGuideAdapter(getSupportFragmentManager());
    }

    @Override
    protected int getContentView() {
        return R.layout.act_guide;
    }

    /**
     * Sends the chosen preference to analytics at most once per distinct id by remembering the
     * last id that was sent.
     */
    private void reportHobbyEvent() {
        HashMap<String, String> eventData = new HashMap<String, String>();
        int lastSendTagId = ShareRefrenceUtil.getHobbyLastSendTagId();
        int tagId = ShareRefrenceUtil.getHobbyTagId();
        if (tagId != lastSendTagId) {
            // The first event is named after the preference and carries an empty map; hobby_id is
            // put in only afterwards, so only the "user_hobby" event carries it.
            MobclickAgent.onEventValue(getBaseApplication(),
                    ShareRefrenceUtil.getHobbyName(tagId), eventData, 1);
            eventData.put("hobby_id", String.valueOf(tagId));
            MobclickAgent.onEventValue(getBaseApplication(), "user_hobby",
                    eventData, 1);
            // Stored only after both events are sent, so opening the main screen again with the
            // same preference reports nothing.
            ShareRefrenceUtil.setHobbyLastSendTagId(tagId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the first channel name stored on the device, falling back to the build's default
        // when it is null or blank.
        String channel = ShareRefrenceUtil.getFirstChannelName();
        if (channel == null || channel.trim().length() == 0) {
            channel = SupperApplication.getDefaultChannel();
        }
        AnalyticsConfig.setChannel(channel);
        // Read before loadHobbyConfig starts, so which layout is shown does not depend on when
        // that task finishes.
        boolean isHobbySelected = ShareRefrenceUtil.isHobbySelected();
        loadHobbyConfig();
        if (isHobbySelected) {
            hobbySelectLayout.setVisibility(View.GONE);
            // Some build types and a first-publish build always show the bundled image; other
            // builds may show a downloaded splash.
            if (PathUtil.getAppType() == PathUtil.AppType.market_other) {
                splashImage.setImageResource(R.drawable.kai_pin);
            } else {
                if (AppContast.isFirstPublish()) {
                    splashImage.setImageResource(R.drawable.kai_pin);
                } else {
                    showSplash();
                }
            }
            // Returning users leave for the main screen about two seconds after the splash appears
            // unless this message is removed, as showDownloadDialog does.
            sendEmptyMessageDelayed(SettingService.MSG_OPEN_MAIN, 2000);
        } else {
            hobbySelectLayout.setVisibility(View.VISIBLE);
            // Every preference starts with a fresh status object, so none is selected at first and
            // submitHobbies refuses to continue until one is chosen.
            hobbyAdapter = new BookHobbySelectAdapter(GuideActivity.this);
            for (BookHobby hobby : BookHobbyLoadTask.createHobbies()) {
                hobbyAdapter.addItem(hobby, new BookHobbyStatus());
            }
            hobbyGridView.setAdapter(hobbyAdapter);
            hobbyGridView.setOnItemClickListener(this);
            hobbyOkButton.setOnClickListener(this);
        }
        // Handled in executeEvent, where the stored and current version codes are compared.
        sendEvent(new BaseEvent(getLocation(), SettingService.EVENT_CHECK_VERSION));
        new ConfigInfoLoadTask(GuideActivity.this) {
        }.execute();
        loadUser();
        new AdvertLocationLoadTask(this) {
        }.execute();

        new SplashConfigLoadTask(getApplicationContext()) {

        }.execute();
        splashImage.setOnClickListener(this);
    }

    /**
     * 载入用户
     */
    private void loadUser() {
        // Logs the user in during launch and reports the result as a toast; a user who never
        // logged in gets no message.
        new UserLoadTask(getBaseApplication(), true) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                showLoginResult((User) data);
            }

            // Passes the user on to the task's own onSuccess before the toast, so the base class
            // still handles it.
            protected void showLoginResult(User user) throws Exception {
                super.onSuccess(user);
                if (user == null) {
                    ToastUtil.show(SupperApplication.getInstance(), "登录失败");
                } else {
                    // The suffix tells where the user came from: "!" when getUserFrom is Server,
                    // "." otherwise.
                    String suffix = getUserFrom() == UserFrom.Server ? "!" : ".";
                    ToastUtil.show(SupperApplication.getInstance(), "登录成功" + suffix);
                }
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                if (!(ex instanceof UserNeverLoginedException)) {
                    ToastUtil.show(SupperApplication.getInstance(),
                            BaseRoboAsyncTask.getErrorMessage(ex), Toast.LENGTH_LONG);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Keeps at most one preference selected: tapping a selected item clears it, and tapping
        // another selects it and clears the rest.
        ArrayList<AdapterItem<BookHobby, BookHobbyStatus>> items = hobbyAdapter
                .getItems();
        // Read before the loop changes any state, so toggling the tapped item uses its value from
        // before the tap.
        BookHobbyStatus tagSeleStatus = items.get(position).getState();
        for (int i = 0; i < items.size(); i++) {
            AdapterItem<BookHobby, BookHobbyStatus> item = items.get(i);
            BookHobbyStatus state = item.getState();
            if (i == position) {
                state.setSelected(!(tagSeleStatus.isSelected()));
            } else {
                state.setSelected(false);
            }
        }
        hobbyAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        if (event != null && event.getWhat() == SettingService.EVENT_CHECK_VERSION) {
            try {
                // A failed read falls back to a new config, which leads into the version-change
                // branch below.
                otherConfig = otherConfigDao.getOtherConfig();
            } catch (Exception e) {
                otherConfig = OtherConfig.getNewInstace();
                e.printStackTrace();
            }
            int new_versionCode = SettingService.readVersionCode(GuideActivity.this);
            int old_versionCode = otherConfig.getVersionCode();

            // 旧版本的同步日期表要清空重新获取
            if (old_versionCode <= 410) {
                try {
                    // Runs each time this event arrives while the stored code is at or below 410,
                    // so it repeats if saving the new code below fails.
                    progressSyncDateDao.deleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the code has changed, the font migration runs against the old code before the
            // new code is stored, because applyReaderFont needs the value from before the upgrade.
            if (new_versionCode != old_versionCode) {
                applyReaderFont(old_versionCode);
                otherConfig.setVersionCode(new_versionCode);
                try {
                    otherConfigDao.saveOtherConfig(otherConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Any version change, upgrade or downgrade, shows the guide pager over the splash.
            if (new_versionCode != old_versionCode) {
                sendEmptyMessage(SettingService.MSG_SHOW_GUIDE);
            }
        }
    }

    private void showSplash() {
        String config_path = PathUtil.getSplashConfigPath();
        SplashConfig splashConfig = null;
        try {
            // Any read or parse failure leaves splashConfig null, which falls back to the bundled
            // splash_1 image.
            String config_json = IOUtil.getFileForText(config_path);
            splashConfig = GsonUtil.getGson().fromJson(config_json,
                    SplashConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (splashConfig == null) {
            splashImage.setImageResource(R.drawable.splash_1);
        } else {
            if (splashConfig.getMySplash() == null) {
                splashImage.setImageResource(R.drawable.splash_1);
            } else {
                ArrayList<ImagesItem> images = splashConfig.getMySplash()
                        .getImages();
                if (images == null || images.size() == 0) {
                    splashImage.setImageResource(R.drawable.splash_1);
                } else {
                    // Keeps only entries whose start and end times, both inclusive, contain the
                    // current time, then picks one entry at random and one of its URLs at random.
                    long now = System.currentTimeMillis();
                    ArrayList<ImagesItem> imagesList = new ArrayList<ImagesItem>();
                    for (ImagesItem item : images) {
                        long start = DateUtil.getMillonsByDateStr(
                                item.getStartdate(), "yyyy-MM-dd HH:mm:ss");
                        long end = DateUtil.getMillonsByDateStr(
                                item.getEnddate(), "yyyy-MM-dd HH:mm:ss");
                        // For example, an entry running from 2 to 5 in millisecond terms is kept
                        // when now is 2, 3 or 5, and dropped at 6.
                        if (now >= start && now <= end) {
                            imagesList.add(item);
                        }
                    }
                    if (imagesList.size() == 0) {
                        splashImage.setImageResource(R.drawable.splash_1);
                    } else {
                        // Stored in the field even if it then has no URLs, so the splash stays
                        // clickable through onClick.
                        splashImagesItem = imagesList.get(new Random()
                                .nextInt(imagesList.size()));
                        ArrayList<String> imageurls = splashImagesItem
                                .getImageurls();
                        if (imageurls == null || imageurls.size() == 0) {
                            splashImage.setImageResource(R.drawable.splash_1);
                        } else {
                            String randomImageUrl = imageurls.get(new Random()
                                    .nextInt(imageurls.size()));
                            String image_path = PathUtil
                                    .getCachedImagePath(randomImageUrl);
                            File destFile = new File(image_path);
                            // Only an image already cached with non-zero length is decoded; a
                            // missing or empty file sets no image here.
                            if (destFile.exists() && destFile.length() > 0) {
                                try {
                                    splashBitmap = ImageUtil
                                            .getBitmap(image_path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A decode that failed or returned null falls back to the bundled
                                // image.
                                if (splashBitmap != null) {
                                    splashImage.setImageBitmap(splashBitmap);
                                } else {
                                    splashImage
                                            .setImageResource(R.drawable.splash_1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 应用阅读字体
     *
     * @param old_versionCode
     */
    private void applyReaderFont(int old_versionCode) {
        // Runs only when upgrading from version code 400. A missing style is created from
        // defaults, font code "11" is remapped to "53", and the font file is always set before
        // saving.
        if (old_versionCode == 400) {
            try {
                ReaderStyle readerStyle = readerStyleDao.getReaderStyle();
                if (readerStyle == null) {
                    readerStyle = ReaderStyle.createDefault();
                }
                if (("11").equals(readerStyle.getFontCode())) {
                    readerStyle.setFontCode("53");
                }
                readerStyle.setFontFile("AXHFont.ttc");
                readerStyleDao.saveReaderStyle(readerStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view lets go of the bitmap before it is recycled, so the view never draws a recycled
        // bitmap.
        splashImage.setImageBitmap(null);
        if (splashBitmap != null) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // Sent after the splash delay, after a submitted preference, or after the download dialog
        // closes. Each handling reports the preference, starts MainActivity and finishes this
        // screen.
        if (msg.what == SettingService.MSG_OPEN_MAIN) {
            reportHobbyEvent();// 上传用户选择的兴趣小说
            Intent i = MainActivity.createIntent(GuideActivity.this
                    .getApplicationContext());
            startActivity(i);
            finish();
        } else if (msg.what == SettingService.MSG_SHOW_GUIDE) {
            // Shown when executeEvent sees a version change; the pager is looked up here, not
            // injected, and the splash layout is hidden behind it.
            guideAdapter = createGuideAdapter();
            viewPager = (BaseViewPager) find(R.id.act_viewpager);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setOnPageChangeListener(this);
            viewPager.setAdapter(guideAdapter);
            // Four dots are created to track the pager pages, and onPageSelected keeps them in
            // step.
            createDots(4);
            splashLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 创建虚拟点
     *
     * @param src_size
     */
    private void createDots(int src_size) {
        // Zero or negative sizes leave the current dots in place; otherwise old dots are removed
        // so repeated calls do not pile up.
        if (src_size > 0) {
            if (dotsLayout.getChildCount() > 0) {
                dotsLayout.removeAllViews();
            }
            for (int i = 0; i < src_size; i++) {
                ImageView dot_v = new ImageView(this);
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                dot_v.setLayoutParams(lps);
                dot_v.setBackgroundResource(R.drawable.sl_guide_dots);
                // Set after setLayoutParams but on the same params object, so each dot takes an
                // equal share of the row.
                lps.weight = 1;
                dotsLayout.addView(dot_v);
                // Only the first dot starts enabled, to match the first pager page.
                dot_v.setEnabled(i == 0);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions past the last dot wrap around: with four dots, position 5 becomes 1.
        if (position > (dotsLayout.getChildCount() - 1)) {
            position = position % dotsLayout.getChildCount();
        }
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            View dot_view = dotsLayout.getChildAt(i);
            dot_view.setEnabled(i == position);
        }
    }

    @Override
    public void onClick(View view) {
        // Splash taps do something only when a dated entry with a non-blank click URL was chosen.
        // Wi-Fi opens the URL at once, a mobile connection asks first, and other network states do
        // nothing.
        if (view == splashImage) {
            if (splashImagesItem != null) {
                String click_url = splashImagesItem.getClickUrl();
                if (click_url != null && click_url.trim().length() != 0) {
                    // On Wi-Fi the pending MSG_OPEN_MAIN is left in place, so the main screen
                    // still opens after the delay.
                    if (NetworkUtil.isWifi(GuideActivity.this)) {
                        openClickUrl(click_url);
                    } else if (NetworkUtil.isGPRS(GuideActivity.this)) {
                        showDownloadDialog("你当前的网络为2G/3G网络,是否确认下载?",
                                click_url);
                    }
                }
            }
        } else if (view == hobbyOkButton) {
            submitHobbies();
        }
    }

    private void submitHobbies() {
        ArrayList<AdapterItem<BookHobby, BookHobbyStatus>> items = hobbyAdapter
                .getItems();
        BookHobby hobby = null;
        // Takes the first selected item; onItemClick keeps at most one selected.
        for (int i = 0; i < items.size(); i++) {
            AdapterItem<BookHobby, BookHobbyStatus> item = items.get(i);
            BookHobbyStatus bhs = item.getState();
            if (bhs.isSelected()) {
                hobby = item.getData();
                break;
            }
        }
        if (hobby == null) {
            ToastUtil.show(GuideActivity.this, "请选择一个偏好");
        } else {
            // Disabled while the task runs so repeated taps do not start a second submission;
            // onFinally enables it again.
            hobbyOkButton.setEnabled(false);
            // Null when the config has not loaded or has no entry for this id.
            String bookIds = umengHobbyConfig
                    .get(String.valueOf(hobby.getID()));
            new BookHobbySelectAddTask(GuideActivity.this, bookIds,
                    hobby.getID()) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    GuideActivity.this.showProgressDialog("书籍准备中...");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    GuideActivity.this.hobbyOkButton.setEnabled(true);
                    GuideActivity.this.closeProgressDialog();
                    GuideActivity.this.sendEmptyMessage(SettingService.MSG_OPEN_MAIN);
                }
            }.execute();
        }
    }

    /**
     * 打开确认对话框
     *
     * @param download_url
     */
    private void showDownloadDialog(String message, final String download_url) {
        // Does nothing when isSelfDestoryed reports true, so no dialog is shown for a finished
        // activity.
        if (isSelfDestoryed()) {
            return;
        }
        // Cancels the pending move to the main screen while the user decides; the dismiss listener
        // sends it again.
        removeMessage(SettingService.MSG_OPEN_MAIN);
        try {
            AlertDialog alertDialog = LightAlertDialog.create(this);
            alertDialog.setTitle("下载确认");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "下载",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openClickUrl(download_url);
                        }
                    });

            // Both buttons and a back press dismiss the dialog, so this listener is the single
            // place that resumes the move to the main screen.
            alertDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            sendEmptyMessage(SettingService.MSG_OPEN_MAIN);
                        }
                    });
            alertDialog.show();
        } catch (Exception e) {
            // If building or showing the dialog fails, the user is moved on at once rather than
            // being left on the splash.
            sendEmptyMessage(SettingService.MSG_OPEN_MAIN);
        }
    }

    /**
     * 打开链接
     *
     * @param click_url
     */
    private void openClickUrl(String click_url) {
        // Only http and https URLs are used, compared in lower case after trimming; other schemes
        // are ignored.
        if (!StringUtil.isEmpty(click_url)) {
            String tmp = StringUtil.toLowerCase(click_url).trim();
            if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                // The checked prefix makes tmp at least seven characters long, so taking its last
                // four always works. An ".apk" ending starts a download through MainActivity;
                // anything else opens the browser.
                if (tmp.substring(tmp.length() - 4).equalsIgnoreCase(".apk")) {
                    // The file name is taken from the URL as given, before trimming or
                    // lower-casing.
                    String file_name = StringUtil.getFileName(click_url);
                    // 下载
                    MainActivity.downloadFile(click_url.trim(), file_name);
                } else {
                    // 调用系统浏览器
                    startActivity(IntentUtil.createBrowserIntent(click_url
                            .trim()));
                }
            }
        }
    }

    /**
     * 加载配置文档
     */
    private void loadHobbyConfig() {
        new UmengHobbyConfigLoadTask(this) {

            @Override
            protected void onSuccess(Object data) throws Exception {
                saveHobbyConfig((Map<String, String>) data);
            }

            protected void saveHobbyConfig(Map<String, String> data)
                    throws Exception {
                // Null or empty results leave the previous map in place; otherwise the map is
                // replaced and every id in its values is added to bookMap.
                if (data != null && data.size() > 0) {
                    umengHobbyConfig = data;
                    // Each value is split on ":::", so "12:::34" adds the ids "12" and "34".
                    for (String id : data.values()) {
                        addBookIds(id.split(":::"));
                    }
                }
            }
        }.execute();
    }

    public static boolean containsBook(Book book) {
        // Checks membership by the book's id; the stored value is always null and is never read.
        return bookMap.containsKey(book.getBookID());
    }

    public static boolean containsBookId(String bookID) {
        return bookMap.containsKey(bookID);
    }

    /**
     * Null or empty arrays add nothing; duplicate ids add one key.
     */
    public static void addBookIds(String[] bookIds) {
        if (bookIds == null || bookIds.length == 0) {
            return;
        } else {
            for (String id : bookIds) {
                bookMap.put(id, null);
            }
        }
    }
}
