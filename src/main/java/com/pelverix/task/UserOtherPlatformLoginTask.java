/*
 * Logs in through a third-party sharing platform. The server first checks the identity using name,
 * nickname and icon, then the platform login returns the user, which is saved with the access
 * token. Favorites are reloaded and VIP info is synced as in UserLoginTask. On success a toast
 * reports either the login or a gold transfer from the previously cached user.
 */
package com.pelverix.task;

import android.accounts.AccountManager;
import android.content.Context;
import android.widget.Toast;

import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.http.BookService;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

/**
 * 使用第三方平台登录任务
 *
 */
public class UserOtherPlatformLoginTask extends BaseRoboAsyncTask {

    @Inject
    AccountManager accountManager;
    @Inject
    UserService userService;
    @Inject
    BookService bookService;
    @Inject
    UserDao userDao;

    /**
     * Holds the default tag unless the constructor switches it for one of the two recognized
     * platforms; any other SHARE_MEDIA value keeps the default.
     */
    String platform = "youloft";
    String userName;
    private User cachedUser = null;
    String nickName;
    String iconUrl;
    String accessToken;

    public UserOtherPlatformLoginTask(Context context, String userName, String nickName, String iconUrl, String accessToken, SHARE_MEDIA platform) {
        super(context);
        this.userName = normalize(userName);
        this.nickName = nickName;
        this.iconUrl = iconUrl;
        this.accessToken = normalize(accessToken);
        // QZONE and QQ both map to the same tag.
        if (platform == SHARE_MEDIA.QZONE || platform == SHARE_MEDIA.QQ) {
            this.platform = "qq";
        } else if (platform == SHARE_MEDIA.SINA) {
            this.platform = "sina";
        }
    }

    @Override
    public Object runTask() throws Exception {
        return login();
    }

    public User login() throws Exception {
        // A failed check stops the task before any account data is read or saved.
        if (userService.verifyPlatformLogin(userName, nickName, iconUrl) == false) {
            throw new Exception("登录失败！");
        }
        // Captured before saveAccount, so the toast compares with the previously stored user.
        cachedUser = ShareRefrenceUtil.getUser();

        User newUser = userService.platformLogin(userName, accessToken);
        newUser.setPlatform(platform);
        newUser.setLgaxy(accessToken);
        saveAccount(newUser, userName, accountManager, userDao);

        // Favorites failures are swallowed entirely, and unlike UserLoginTask this also runs for
        // temporary users.
        try{
            MyFavoritesBooksLoadTask.clearCache();
            List<Book> favoriteBooks = bookService.getFavoriteBooks(newUser.getUserID(), accessToken, 1);
            if (favoriteBooks != null && favoriteBooks.size() > 0) {
                for (Book book : favoriteBooks) {
                    MyFavoritesBooksLoadTask.addFavoriteBookId(book.getBookID());
                }
            }
        }catch (Exception e){}

        UserLoginTask.syncVipInfo(getContext(), newUser.getUserID());

        return newUser;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected void onSuccess(Object t) throws Exception {
        showLoginToast((User) t);
    }

    protected void showLoginToast(User user) throws Exception {
        super.onSuccess(user);
        if (user == null) {
            return;
        }

        String message = user.getTempNickNameBy() + "登录成功";

        // Same transfer rule as UserLoginTask: the prior user had at least 1 gold, the ID differs
        // ignoring case, and the server flagged success.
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
}
