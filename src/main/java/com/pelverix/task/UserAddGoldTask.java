/*
 * Grants gold to the signed-in account for a reward action, reports the grant to the server and
 * mirrors it locally. addGold builds a product ID from the enum name and appends the campaign ID
 * for ca. Under a class-wide lock it checks the share flag and calls the server. On success it
 * writes a zero-price recharge record and raises the stored gold balance. The two static helpers
 * take their DAOs as arguments and need no task instance.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.ShareInfo;
import com.pelverix.model.User;
import com.pelverix.pay.PayForAlipayTask;
import com.pelverix.util.ShareRefrenceUtil;

public class UserAddGoldTask extends AccountAuthenticatedTask{

    /**
     * The constant names become the product ID string sent to the server, so renaming one changes
     * what is sent.
     */
    public static enum ProductId{
        sign,
        share,
        bind,
        ca

    };

    @Override
    protected Object runTask(Account currentAccount) throws Exception{
        return addGold(currentAccount);
    }

    @Inject
    UserService userService;
    @Inject
    RechargeRecordDao rechargeRecordDao;
    @Inject
    UserDao userDao;

    public int goldAmount;
    public String userName;

    /**
     * Static, so grants from every instance run one at a time, and the share-finished check and
     * server call of two tasks never interleave.
     */
    private static Object lock=new Object();

    private ProductId productId;

    public UserAddGoldTask(Context context,int goldAmount,ProductId productId) {
        super(context);
        this.goldAmount=goldAmount;
        this.productId=productId;
    }


    protected Boolean addGold(Account currentAccount) throws Exception {

        // A zero or negative amount counts as success without contacting the server, and userName
        // then stays unset.
        if(this.goldAmount<=0)
            return true;

        userName=currentAccount.name;
        boolean success=false;
        String pid=productId.name();
        if(productId==ProductId.ca){
            // For example, campaign ID 12 gives the pid "ca_12".
            pid+="_"+SupperApplication.getCampaignId();
        }

        synchronized (lock){
            // 分享任务已完成则直接返回
            if(productId==ProductId.share){
                ShareInfo shareInfo=ShareRefrenceUtil.getShareInfo();
                if(shareInfo!=null&&shareInfo.isFinishedByTask()){
                    return true;
                }
            }


            // The timestamp is sent in seconds, e.g. 1700000000123 ms becomes "1700000000"; the
            // last argument is an empty string.
            success=userService.addGold(currentAccount.name,pid,(System.currentTimeMillis()/1000)+"",String.valueOf(goldAmount),"");

            if(success){
                try {
                    if(productId.ordinal()==ProductId.share.ordinal()) { // 成功标记已分享
                        ShareRefrenceUtil.incrementShareCount();
                    }
                    // Local bookkeeping errors are logged but leave the returned success
                    // unchanged, since the server already accepted the grant.
                    insertRechargeRecord(productId,goldAmount,userName,rechargeRecordDao);
                    addGoldToUser(userDao,userName,goldAmount);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    @Override
    public String getUserId() {
        return  userName;
    }

    public int getGoldAmount() {
        return goldAmount;
    }

    public static void insertRechargeRecord(ProductId productId,int goldAmount,String userName,RechargeRecordDao rechargeRecordDao) {

        // -1 means no channel. Every current constant maps to one, so a constant added without a
        // branch here would save no record.
        int payChannel=-1;

        if(productId==ProductId.sign){
            payChannel= 5;
        }else if(productId==ProductId.share){
            payChannel= 6;
        }else if(productId==ProductId.bind){
            payChannel= 7;

        }else if(productId==ProductId.ca){
            payChannel= 8;
        }


        if(payChannel!=-1){
            try{
                RechargeRecord rechargeRecord = new RechargeRecord();
                rechargeRecord.setCreateTime(System.currentTimeMillis());
                rechargeRecord.setGoldNum(goldAmount);
                rechargeRecord.setNoticeStatus(1);
                rechargeRecord.setOrderId(PayForAlipayTask.createOrderId());
                rechargeRecord.setPrice(0.0f);
                rechargeRecord.setUserId(userName);
                rechargeRecord.setPayChannel(payChannel);
                rechargeRecordDao.saveRechargeRecord(rechargeRecord);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void addGoldToUser(UserDao userDao,String userName,int goldAmount){

        try{
            User user=userDao.getUser(userName);
            float cash=user.getAndroidGoldNum();
            // A negative stored balance is treated as zero before adding, so -3 plus 10 stores 10.
            cash=cash<0 ?0:cash;
            user.setAndroidGoldNum(cash+goldAmount);
            userDao.saveUser(user);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
        return CHECK_LOGIN_LEVEL.NORMAL;
    }

}
