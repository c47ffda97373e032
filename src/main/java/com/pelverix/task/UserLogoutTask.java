/*
 * Signs out by removing the first device account and clearing the favorites cache. Errors are
 * logged and reported as false. The cache is cleared even when no account was found or removal
 * failed. getLastUserName gives the lower-cased removed name, or the default value when no account
 * was found.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;

/**
 * 退出用户任务
 *
 */
public class UserLogoutTask extends BaseRoboAsyncTask {

    @Inject
    UserDao userDao;

    private String lastUserName="unknow";

    public UserLogoutTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return logout();
    }

    protected Boolean logout() throws Exception{

        boolean success=false;

        try{
            // Uses the application context rather than the task's own context.
            AccountManager am=AccountManager.get(SupperApplication.getAppContext());
            Account ac=findFirstAccount(am);
            if(ac!=null){
                lastUserName= StringUtil.toLowerCase(ac.name);
                success=removeLocalAccount(am, ac, userDao);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        MyFavoritesBooksLoadTask.clearCache();
        return success;
    }

    public String getLastUserName() {
        return lastUserName;
    }
}
