/*
 * Logs in with a user name and token, saves the account, preloads favorite book IDs and refreshes
 * VIP info, then shows a toast on success. login needs a network connection. It returns null
 * without calling the server when both name and token are empty and a device account already
 * exists. The user cached before login is kept so showLoginToast can report gold moving from a
 * previous account to the new one. syncVipInfo is static and also used by the load and third-party
 * login tasks; it refetches VIP info at most once every four hours.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.Toast;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.enums.UserType;
import com.pelverix.http.BookService;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.model.UserExtraInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.List;

/**
 * 用户登录任务
 *
 */
public class UserLoginTask extends BaseRoboAsyncTask {
    final String userName;
    final String token;

    @Inject
    UserService userService;

    @Inject
    BookService bookService;

    @Inject
    UserDao userDao;

    User cachedUser = null;

    public UserLoginTask(Context context, String userName, String token) {
        super(context);
        // The name is normalized once here; the token is kept as given.
        this.userName = normalize(userName);
        this.token = token;

    }

    @Override
    public Object runTask() throws Exception {
        return login();
    }

    public User login() throws Exception {
        // Falls back to a plain instance when injection has not filled the field.
        if (userService == null) {
            userService = new UserService();
        }

        // Captured before saveAccount runs, so the toast compares against the user stored before
        // this login.
        cachedUser = ShareRefrenceUtil.getUser();

        if (NetworkUtil.isAvailable(getContext()) == false) {
            throw new Exception("网络已断开");
        }

        AccountManager accountManager = AccountManager.get(getContext());
        Account currentAccount = findFirstAccount(accountManager);

        if (StringUtil.isEmpty(userName) && StringUtil.isEmpty(token) && currentAccount != null) {
            return null;
        }

        User newUser = userService.login(userName, token);
        newUser.setPlatform("youloft");
        newUser.setLgaxy(token);
        saveAccount(newUser, userName, accountManager, userDao);// add account
                                                                // into local
                                                                // db

        MyFavoritesBooksLoadTask.clearCache();
        // The favorites cache was just cleared, so temporary users end up with an empty set.
        List<Book> favoriteBooks = null;
        if (newUser.isTempUser() == false) {
            try {
                // Only the first page is fetched, and errors are swallowed so a favorites failure
                // never fails the login.
                favoriteBooks = bookService.getFavoriteBooks(newUser.getUserID(), token, 1);
            } catch (Exception ignored) {

            }
            if (favoriteBooks != null && favoriteBooks.size() > 0) {
                for (Book book : favoriteBooks) {
                    MyFavoritesBooksLoadTask.addFavoriteBookId(book.getBookID());
                }
            }
        }

        LogUtil.e(logTag, "myFavoritesBooks load finished!");

        syncVipInfo(getContext(), newUser.getUserID());

        return newUser;
    }

    public static void syncVipInfo(Context context, String userId) {
        try {
            VipInfo vipStoredInfo = ShareRefrenceUtil.getVipInfo();
            // Stored info for another user is discarded. The compare ignores case, so stored "AB"
            // against userId "ab" is kept and "cd" clears it.
            if (vipStoredInfo != null && StringUtil.isNotEmpty(vipStoredInfo.getUserID())) {
                if (StringUtil.isNotEmpty(userId)) {
                    if (!StringUtil.toLowerCase(vipStoredInfo.getUserID()).equals(StringUtil.toLowerCase(userId))) {
                        ShareRefrenceUtil.setVipInfo(null);
                        vipStoredInfo = null;
                    }
                }
            }

            long timestamp = System.currentTimeMillis();

            if (vipStoredInfo != null) {
                // 4 * 60 * 60 * 1000 = 14,400,000 ms, so info updated 3 hours ago is reused and
                // info from 5 hours ago is fetched again.
                if (timestamp - vipStoredInfo.getLastUpdateTime() <= 4 * 60 * 60 * 1000) {// 有效期4小时
                    return;
                }
            }
            UserService userService = new UserService();
            // The user type comes from the cached shared-preferences user, not from userId; with
            // no cached user nothing is fetched.
            User user = ShareRefrenceUtil.getUser();
            if (user == null) {
                return;
            }
            UserType userType = user.isReallyTempUser() ? UserType.temp : UserType.bind;
            UserExtraInfo userExtraInfo = userService.getUserExtraInfo(userId, userType);
            // A null reply leaves any stored info untouched.
            if (userExtraInfo != null) {
                ShareRefrenceUtil.setVipInfo(userExtraInfo.getVipInfo());
            } else {
                return;
            }
            LogUtil.e("UserLoginTask", "syncVIPInfo(),VipInfo updated");

        } catch (Exception e) {
            // All errors are logged and swallowed, so callers never see a VIP sync failure.
            LogUtil.e("UserLoginTask", "syncVIPInfo(),获取VIP信息失败", e);
        } finally {
            LogUtil.e("UserLoginTask", "syncVIPInfo finished!");
        }

    }

    @Override
    protected void onSuccess(Object t) throws Exception {
        showLoginToast((User) t);
    }

    protected void showLoginToast(User user) throws Exception {
        // The base onSuccess runs first, even for a null user.
        super.onSuccess(user);
        if (user == null) {
            return;
        }

        String message = user.getTempNickNameBy() + "登录成功";

        // The transfer message replaces the default only when the previous user had at least 1
        // gold, the IDs differ ignoring case, and the server flagged success. The amount is
        // truncated, so 3.7 gold shows as 3.
        if (cachedUser != null && cachedUser.getAndroidGoldNum() >= 1 && !user.getUserID().equalsIgnoreCase(cachedUser.getUserID())) {
            // 提示原来的金币已转移
            if ("true".equalsIgnoreCase(user.getIsSuccess())) {
                int oldGoldNum = (int) cachedUser.getAndroidGoldNum();
                message = cachedUser.getTempNickNameBy() + "的" + oldGoldNum + "金币已转移至帐户:" + user.getNickName();
            }
        }
        if (StringUtil.isNotEmpty(message)) {
            ToastUtil
                    .show(SupperApplication.getAppContext(), message, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected int getRetryCount() {
        // One retry is allowed here, while UserLoadTask allows none.
        return 1;
    }

}
