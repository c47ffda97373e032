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

    String platform = "youloft";
    String userName;
    private User cachedUser = null;
    String token;
    String password;
    String accessToken;

    public UserOtherPlatformLoginTask(Context context, String userName, String token, String password, String accessToken, SHARE_MEDIA platform) {
        super(context);
        this.userName = normalize(userName);
        this.token = token;
        this.password = password;
        this.accessToken = normalize(accessToken);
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
        if (userService.verifyPlatformLogin(userName, token, password) == false) {
            throw new Exception("登录失败！");
        }
        cachedUser = ShareRefrenceUtil.getUser();

        User newUser = userService.platformLogin(userName, accessToken);
        newUser.setPlatform(platform);
        newUser.setLgaxy(accessToken);
        saveAccount(newUser, userName, accountManager, userDao);

        try{
            MyFavoritesBooksLoadTask.clearCache();
            List<Book> vipList = bookService.getFavoriteBooks(newUser.getUserID(), accessToken, 1);
            if (vipList != null && vipList.size() > 0) {
                for (Book book : vipList) {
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

        String ms = user.getTempNickNameBy() + "登录成功";

        if (cachedUser != null && cachedUser.getAndroidGoldNum() >= 1 && !user.getUserID().equalsIgnoreCase(cachedUser.getUserID())) {
            // 提示原来的金币已转移
            if ("true".equalsIgnoreCase(user.getIsSuccess())) {
                int oldGoldNum = (int) cachedUser.getAndroidGoldNum();

                ms = cachedUser.getTempNickNameBy() + "的" + oldGoldNum + "金币已转移至帐户:" + user.getNickName();
            }
        }
        if (StringUtil.isNotEmpty(ms)) {
            ToastUtil
                    .show(SupperApplication.getAppContext(), ms, Toast.LENGTH_LONG);
        }
    }
}
