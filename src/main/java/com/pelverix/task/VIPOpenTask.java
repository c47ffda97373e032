/*
 * Buys VIP time with gold for the signed-in account. openVip sends the item's gold price and the
 * user type to the server and stores the returned VIP info. It also sets the local gold balance to
 * the server's figure, then records the purchase.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.enums.UserType;
import com.pelverix.http.UserService;
import com.pelverix.model.BuyRecord;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.VipRechargeItem;
import com.pelverix.util.ShareRefrenceUtil;

public class VIPOpenTask extends AccountAuthenticatedTask {

    @Override
    protected Object runTask(Account currentAccount) throws Exception {
        return openVip(currentAccount);
    }

    @Inject
    UserService userService;

    @Inject
    UserDao userDao;

    @Inject
    BuyRecordDao buyRecordDao;

    private VipRechargeItem rechargeItem;

    public VIPOpenTask(Context context, VipRechargeItem rechargeItem) {
        super(context);
        this.rechargeItem = rechargeItem;
    }

    protected User openVip(Account currentAccount) throws Exception {
        String userName = currentAccount.name;
        User user = userDao.getUser(userName);

        // Requires a local user row for the account name.
        if (user == null) {
            throw new Exception("请先登录");
        }

        UserType userType = user.isReallyTempUser() ? UserType.temp : UserType.bind;
        VipInfo vipInfo = userService.openVip(userName, rechargeItem.getGoldNum(),
                userType);
        // A null reply leaves the local balance and VIP info unchanged, but the purchase record
        // below is still written.
        if (vipInfo != null) {
            ShareRefrenceUtil.setVipInfo(vipInfo);
            user.setAndroidGoldNum(vipInfo.getGold());
            userDao.saveUser(user);
        }

        // 记录购买记录.
        try {
            // The product ID joins gold and days, e.g. 300 gold for 30 days gives "300_30".
            String pid = rechargeItem.getGoldNum() + "_" + rechargeItem.getDayNum();
            BuyRecord buyRecord = new BuyRecord(userName, pid, rechargeItem.getGoldNum(),
                    "购买VIP服务(" + rechargeItem.getDayNum() + "天)");
            buyRecordDao.addBuyRecord(buyRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    public VipRechargeItem getRechargeItem() {
        return rechargeItem;
    }

    @Override
    public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
        return CHECK_LOGIN_LEVEL.NORMAL;
    }

}
