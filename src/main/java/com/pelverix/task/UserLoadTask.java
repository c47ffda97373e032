/*
 * Loads the current user, either from the local database or, when forced and online, by logging in
 * again against the server. Credentials come from the first device account, or otherwise from the
 * user cached in shared preferences. With neither, it throws UserNeverLoginedException, which
 * onException does not log. A forced reload tries the matching login call up to twice and falls
 * back to an empty-credential login when there is no device account. It then saves the account and
 * syncs VIP info, and getUserFrom reports whether the result came from the local store or the
 * server.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.http.UserService;
import com.pelverix.model.User;
import com.pelverix.model.UserFrom;
import com.pelverix.util.ShareRefrenceUtil;

/**
 * 加载当前用户任务
 *
 */
public class UserLoadTask extends BaseRoboAsyncTask {

    @Inject
    UserDao userDao;
    @Inject
    UserService userService;
    /**
     * When false, loadUser returns the database user without any network call.
     */
    boolean forceNetwork = false;

    User user = null;

    /**
     * Reset to Locale at the start of every loadUser and set to Server only after a network login
     * succeeds.
     */
    private UserFrom userFrom = UserFrom.Locale;

    public UserLoadTask(Context context, boolean forceNetwork) {
        super(context);
        this.forceNetwork = forceNetwork;
    }

    @Override
    public Object runTask() throws Exception {
        return loadUser();
    }

    public User loadUser() throws Exception {

        userFrom = UserFrom.Locale;

        User shareRefrenceUser = ShareRefrenceUtil.getUser();

        AccountManager am = AccountManager.get(getContext());
        Account currentAccount = findFirstAccount(am);

        String userName = null;
        String password = null;

        if (currentAccount != null) {
            userName = currentAccount.name;
            password = readAccountPassword(currentAccount, am);
        } else {
            if (shareRefrenceUser != null) {
                userName = shareRefrenceUser.getUserID();
                password = shareRefrenceUser.getLgaxy();
            } else {
                throw new UserNeverLoginedException("用户未登录");
            }
        }

        // Can be null when the database has no row for this name; the local and offline paths
        // return it unchanged.
        user = userDao.getUser(userName);

        // 如果不强制要更新用户信息，直接返回本地数据库的user
        if (forceNetwork == false) {
            userFrom = UserFrom.Locale;
            return user;
        }
        if (StringUtil.isEmpty(userName)) {
            throw new Exception("userName is null");
        }

        // Offline, a forced reload falls back to the local user instead of failing.
        if (NetworkUtil.isAvailable(getContext()) == false) {
            return user;
        }

        /** 如果是临时账户，用户数据库的密码为空 */
        if (StringUtil.isEmpty(password) && user != null && user.isTempUser()) {
            // 清空用户名和密码，重新登录
            userName = "";
            password = "";
        }
        User newUser = null;
        String loginId = StringUtil.toLowerCase(userName);
        // Two attempts, each choosing the platform tag from the same loginId, so both passes use
        // the same login call.
        for (int login = 1; login <= 2; login++) {
            String platform = "youloft";
            // A name of 11 or more characters ending in the first suffix, or 31 or more ending in
            // the second, goes through platformLogin; every other name uses the default tag and
            // login.
            if (loginId.endsWith("sina") && loginId.length() > 10) {
                platform = "sina";
            } else if (loginId.endsWith("qq") && loginId.length() > 30) {
                platform = "qq";
            } else {
                platform = "youloft";
            }

            try {
                if (platform.equals("youloft")) {
                    newUser = userService.login(userName, password);
                } else {
                    newUser = userService.platformLogin(userName, password);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (newUser == null) {
                continue;
            }
            newUser.setPlatform(platform);
            break;
        }

        // Runs only when there is no device account and both attempts failed; it retries twice
        // with empty credentials, and userName stays empty for saveAccount.
        if (currentAccount == null && newUser == null) {
            for (int login = 1; login <= 2; login++) {
                try {
                    userName = "";
                    password = "";
                    newUser = userService.login(userName, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (newUser == null) {
                    continue;
                }
                userName = "";
                password = "";
                newUser.setPlatform("youloft");
                break;
            }

        }

        // If every attempt failed, the database user is returned and userFrom stays Locale.
        if (newUser == null) {
            return user;
        }
        // The password that just succeeded is stored on the user before the account is saved.
        newUser.setLgaxy(password);
        saveAccount(newUser, userName, am, userDao);

        UserLoginTask.syncVipInfo(getContext(), newUser.getUserID());

        userFrom = UserFrom.Server;
        return newUser;

    }

    public UserFrom getUserFrom() {
        return userFrom;
    }

    /**
     * 不使用自带的错误提示
     */
    @Override
    protected final boolean shouldShowErrorDialog() {
        return false;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (!(e instanceof UserNeverLoginedException)) {
            LogUtil.e(logTag, "LoginException:", e);
        }
    }

    @Override
    protected int getRetryCount() {
        // No task-level retries; the login loops above make their own attempts.
        return 0;
    }
}
