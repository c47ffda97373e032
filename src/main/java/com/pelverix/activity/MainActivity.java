/*
 * Hosts four tab fragments in a ViewPager, with a row of tab labels kept in step with it. A tap on
 * a label and a swipe both end in markTab, which colours only the label at the current index. On
 * creation it starts a sign-in when no user name is stored, and it always loads the favourites.
 * Tab fragments can register under their index string to see key presses first, and onKeyDown asks
 * only the listener keyed by the current page. Static helpers show a one-button alert, build a
 * feedback agent and queue downloads through the system DownloadManager.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.LogUtil;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookCategorySpecialFragment;
import com.pelverix.fragment.BookHotFragmentNew;
import com.pelverix.fragment.BookSearchFragment;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.task.UserLoginTask;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The main screen: the bookshelf, the store (hot), categories and ranks, and discover, as tabs in
 * a pager; its title bar opens the storage chooser and the feedback.
 */
public class MainActivity extends SupperActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /** A tab that wants the back key first; it answers true when it used the key. */
    public interface OnBackPressListener {
        /**
         * Called for every key that reaches onKeyDown, not only back, so an implementation must
         * check keyCode itself; returning false lets the activity's default handling run.
         */
        boolean onBackPress(int keyCode, KeyEvent event);
    }

    @InjectView(R.id.act_main_viewpager)
    ViewPager viewPager;

    /**
     * Every child must be a TextView, one per pager page and in the same order, because markTab
     * casts each child and onClick uses a child's index as the page index.
     */
    @InjectView(R.id.act_main_tabs)
    LinearLayout tabsLayout;

    /** Keyed by the index of the tab that registered (the shelf is "0"). */
    private final Map<String, OnBackPressListener> backPressListeners = new HashMap<String, OnBackPressListener>();

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_main;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        ActionBarMenu menu = new ActionBarMenu(getString(R.string.app_name));
        List<ActionBarMenu.ItemView> items = new ArrayList<ActionBarMenu.ItemView>();
        // The order of the items matters: onActionBarClick tells them apart only by child index,
        // so 0 opens the storage chooser and 1 opens the feedback screen.
        items.add(createActionBarItem("下载目录"));
        items.add(createActionBarItem("意见反馈"));
        menu.setItems(items);
        return menu;
    }

    private ActionBarMenu.ItemView createActionBarItem(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 8dp to pixels for the current screen; at a density of 2.0 this gives 16 px on
        // each side.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        ActionBarMenu.ItemView item = new ActionBarMenu.ItemView(view);
        item.setClickable(true);
        return item;
    }

    @Override
    public void onActionBarClick(View v) {
        // Compares by identity with the views the menu holds, so the click must come from those
        // exact item views.
        if (v == getActionBarMenu().getChildItemView(0)) {
            startActivity(ChoiceDevInfoActivity.newIntent(this));
        } else if (v == getActionBarMenu().getChildItemView(1)) {
            startActivity(FeedbackActivity.newIntent(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for a
        // position yet, so each position's fragment is created once while the manager keeps it.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new BookShelfFragment();
                    case 1:
                        return new BookHotFragmentNew();
                    case 2:
                        return new BookCategorySpecialFragment();
                    // Only position 3 reaches this branch in practice, because getCount limits the
                    // pager to positions 0 through 3.
                    default:
                        return new BookSearchFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        // Swipes come back through onPageSelected, so the tab labels follow the pager as well as
        // the taps.
        viewPager.setOnPageChangeListener(this);
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            tabsLayout.getChildAt(i).setOnClickListener(this);
        }
        // The first page is marked here directly rather than waiting for a page-change callback
        // for it.
        markTab(0);
        // a device nobody has signed in on gets the server's temporary account
        if (StringUtil.isEmpty(SupperApplication.getLoginUserName())) {
            new UserLoginTask(this, "", "").execute();
        }
        // Runs on every creation and is not ordered after the sign-in task above, so it may start
        // before that task finishes.
        new MyFavoritesBooksLoadTask(this).execute();
    }

    /** Shows the tab at index: 0 shelf, 1 store, 2 categories and ranks, 3 discover. */
    public void switchTab(int index) {
        // Passing false switches pages without the scroll animation. markTab is also called
        // directly here because the pager sends no onPageSelected when index is already the
        // current page.
        viewPager.setCurrentItem(index, false);
        markTab(index);
    }

    private void markTab(int index) {
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabsLayout.getChildAt(i);
            tab.setSelected(i == index);
            // The selected label gets the colour col_18B0F4 and every other label gets dark grey,
            // so exactly one label stands out.
            tab.setTextColor(i == index ? getResources().getColor(R.color.col_18B0F4) : Color.DKGRAY);
        }
    }

    @Override
    public void onClick(View v) {
        // indexOfChild returns -1 for a view that is not a direct child of the tab row, so any
        // other click is ignored.
        int index = tabsLayout.indexOfChild(v);
        if (index >= 0) {
            switchTab(index);
        }
    }

    @Override
    public void onPageSelected(int position) {
        markTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void addOnBackPressListener(String key, OnBackPressListener listener) {
        // A second listener under the same key replaces the first. Keys must be String.valueOf of
        // the tab's pager position, because that is the form onKeyDown looks up.
        backPressListeners.put(key, listener);
    }

    public void removeOnBackPressListener(String key) {
        backPressListeners.remove(key);
    }

    /** The back key goes first to the listener of the tab shown. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no listener for the current index, or a listener that returns false, the key falls
        // through to the default handling.
        OnBackPressListener listener = backPressListeners.get(String.valueOf(viewPager.getCurrentItem()));
        if (listener != null && listener.onBackPress(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A message with one 确定 button, over the given screen. */
    public static void showAlert(String title, String message, Activity activity) {
        // Nothing is shown for a null activity or one that is already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = LightAlertDialog.create(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        dialog.show();
    }

    public static FeedbackAgent getFeedbackAgent(Context context) {
        // Builds a new agent on every call; nothing is cached here.
        return new FeedbackAgent(context);
    }

    /**
     * Downloads url as fileName into the app's download folder through the system's download
     * manager, which shows the progress and, when done, opens the file (an apk installs).
     */
    public static void downloadFile(String url, String fileName) {
        // Uses the application context, so the download does not depend on any particular screen
        // staying alive.
        Context context = SupperApplication.getAppContext();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            // The file goes into the app's own external files area under
            // Environment.DIRECTORY_DOWNLOADS, named exactly fileName.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The check ignores case, so "Book.APK" also gets the package-archive MIME type.
            if (fileName.toLowerCase().endsWith(".apk")) {
                request.setMimeType("application/vnd.android.package-archive");
            }
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            ToastUtil.show(context, "开始下载" + fileName);
        } catch (Exception e) {
            LogUtil.e("MainActivity", "download failed: " + url, e);
            ToastUtil.show(context, "下载失败");
        }
    }
}
