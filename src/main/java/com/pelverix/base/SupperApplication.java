/*
 * Application for the app. onCreate initialises the preferences wrapper, the HTTP client and
 * TaskService with this context, and records the install channel once. Static getters then expose
 * the instance, the application context, the channel, the server config pushed in through
 * setConfigInfo, and the signed-in user. The user is read first from the system AccountManager,
 * from accounts whose type is this package's name, and otherwise from the user stored through
 * ShareRefrenceUtil. Most statics read appContext, so they need onCreate or attachContext to have
 * run first.
 */
package com.pelverix.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.task.TaskService;
import com.core.sdk.utils.OKHttpUtil;
import com.core.sdk.utils.StringUtil;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

/** The app's Application: sets up the stored settings and the HTTP client, and answers who and where the app is. */
public class SupperApplication extends BaseApplication {

    /** The channel used when the manifest names none. */
    private static final String DEFAULT_CHANNEL = "default";

    private static SupperApplication instance;

    private static Context appContext;

    /**
     * volatile, so a value set on one thread is seen by readers on any other without locking.
     */
    private static volatile ConfigInfo configInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        // Preferences are set up before the channel check below reads them.
        ShareRefrenceUtil.init(this);
        OKHttpUtil.init(this);
        TaskService.init(this);
        // the first channel the app was installed from is kept across updates from other channels
        if (StringUtil.isEmpty(ShareRefrenceUtil.getFirstChannelName())) {
            ShareRefrenceUtil.setFirstChannelName(getChannelName());
        }
    }

    public static SupperApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Takes the application context of a screen started before (or without) this Application. */
    public static void attachContext(Context context) {
        // An existing context is left alone, so the one set in onCreate wins;
        // getApplicationContext keeps the passed screen itself from being held.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /** The channel named by the manifest's UMENG_CHANNEL meta-data, else the default one. */
    public static String getChannelName() {
        String channel = readMetaData("UMENG_CHANNEL");
        // Missing meta-data, a missing key and an empty value all fall back to the default
        // channel.
        return StringUtil.isEmpty(channel) ? getDefaultChannel() : channel;
    }

    public static String getDefaultChannel() {
        return DEFAULT_CHANNEL;
    }

    /** The channel as the server's pages are told it: its name. */
    public static String getChannelId() {
        return getChannelName();
    }

    /** The campaign that campaign gold is booked under; this build runs none, so "". */
    public static String getCampaignId() {
        return "";
    }

    /** The server's download settings that ConfigInfoLoadTask loaded, or null before it has (callers keep their defaults). */
    public static ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public static void setConfigInfo(ConfigInfo info) {
        configInfo = info;
    }

    /** The signed-in account's name, else the stored user's id; null when no one is signed in. */
    public static String getLoginUserName() {
        Account account = findAccount();
        if (account != null) {
            return account.name;
        }
        User user = ShareRefrenceUtil.getUser();
        return user == null ? null : user.getUserID();
    }

    /** The signed-in account's password, else the stored user's; null when no one is signed in. */
    public static String getLoginUserToken() {
        Account account = findAccount();
        if (account != null) {
            // The password stored with the account comes first; an empty one falls back to the
            // account's "pwd" user data, which may itself be null.
            AccountManager am = AccountManager.get(appContext);
            String password = am.getPassword(account);
            if (StringUtil.isEmpty(password)) {
                password = am.getUserData(account, "pwd");
            }
            return password;
        }
        User user = ShareRefrenceUtil.getUser();
        return user == null ? null : user.getLgaxy();
    }

    /** The stored user's id, or null when no user is stored. */
    public static String getCurrentUserId() {
        User user = ShareRefrenceUtil.getUser();
        return user == null ? null : user.getUserID();
    }

    /** True on a tablet-sized screen (large or bigger). */
    public static boolean isPad() {
        // The masked size values rise from small through normal and large to xlarge, so both large
        // and xlarge count.
        int size = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth() {
        // Read from the current display metrics, so width and height swap when the screen rotates.
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    private static Account findAccount() {
        // Accounts whose type is this app's package name; when there are several, the first one
        // returned is used.
        Account[] accounts = AccountManager.get(appContext).getAccountsByType(appContext.getPackageName());
        return accounts.length > 0 ? accounts[0] : null;
    }

    private static String readMetaData(String key) {
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // Treated the same as missing meta-data, so getChannelName falls back to the default.
            return null;
        }
    }
}
