/*
 * Keeps the app's persistent settings and user state in one private SharedPreferences file, opened
 * by init, which must run before any other method because every getter and setter goes through the
 * static prefs field. Most values are plain key/value pairs, while the share record, user and VIP
 * info are stored as Gson JSON strings and read back with fallbacks to null on blank data. The
 * coin alert flag and device ID are also mirrored to files under paths from PathUtil, and the
 * getters fall back to those files when the preference is blank. setUser and getVipInfo touch each
 * other's data: clearing the user also clears the VIP info, and a VIP record without a user ID
 * borrows it from the stored user.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.FileUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ShareInfo;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;

import java.lang.reflect.Type;

/**
 * 系统参数存储
 */
public class ShareRefrenceUtil
{

    private final static String prefFileName = "com_ireader_city_you_qi";

    /**
     * Null until init is called; every method before that throws a NullPointerException.
     */
    private static SharedPreferences prefs = null;

    private final static String hobbyTagKey = "KEY_HOBBY_TAG_ID";

    private final static String hobbyLastSendTagKey = "KEY_HOBBY_LAST_SEND_TAG_ID";

    private final static String bgLocalPathKey = "bg_local_path";

    private final static String bgTextColorKey = "bg_text_color";

    private final static String hobbySelectedKey = "hobby_selected";

    private final static String shareCountRecordKey = "KEY_SHARE_COUNT_RECORD";

    private final static String userInfoKey = "KEY_USER_INFO";

    private final static String appRootDirKey = "KEY_APP_ROOT_DIR_2";

    private final static String firstChannelNameKey = "KEY_FIRST_CHANNEL_NAME";

    private final static String umengPushStatusKey = "KEY_OPEN_UMENG_PUSH_STATUS";

    private final static String ttsSpeakerNameKey = "KEY_TTS_SPEAKER_NAME";

    private final static String ttsSpeedNumKey = "KEY_TTS_SPEED_NUM";

    private final static String coinLastAlertFlagKey = "KEY_COIN_LAST_ALERT_FLAG";

    private final static String paypalCfgFlagKey = "KEY_PAYPAL_CFG_FLAG";

    private final static String shareSmsCfgFlagKey = "KEY_SHARE_SMS_CFG_FLAG";

    private final static String vipInfoKey = "KEY_VIP_INFO";

    private final static String deviceIdKey = "KEY_DEVICE_ID_ANDROID_V1";

    private final static String lastInputPhoneNumberKey = "KEY_LAST_PHONE_NUMBER_BY_INPUT";

    private final static String lastRechargePhoneNumberKey = "KEY_LAST_PHONE_NUMBER_BY_RECHARGE";

    private final static String utdIdKey="KEY_UTD_ID_V2";

    /**
     * Guards only the user JSON in getUser and setUser, so a read never sees a half-written user;
     * the other keys are not locked.
     */
    private final static Object lock = new Object();

    public static void init(Context ctx)
    {
        // Every setter below writes with commit(), which saves synchronously, so a value set here
        // is on disk before the setter returns.
        prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public static int getHobbyTagId()
    {
        return prefs.getInt(hobbyTagKey, 3);

    }

    public static void setHobbyTagId(int tag_id)
    {
        prefs.edit().putInt(hobbyTagKey, tag_id).commit();
    }

    public static int getHobbyLastSendTagId()
    {
        return prefs.getInt(hobbyLastSendTagKey, -1);
    }

    public static void setHobbyLastSendTagId(int tag_id)
    {
        prefs.edit().putInt(hobbyLastSendTagKey, tag_id).commit();
    }

    /**
     * A hobbyID of zero or less falls back to the stored tag (default 3); for example
     * getHobbyName(0) with nothing stored gives "hobby_none", getHobbyName(22) gives
     * "hobby_publishing", and an unlisted ID such as 5 also gives "hobby_none".
     */
    public static String getHobbyName(int hobbyID)
    {
        String defaultName = "hobby_none";
        int realHobbyID = hobbyID > 0 ? hobbyID : getHobbyTagId();
        String realHobbyName = null;
        switch (realHobbyID)
        {
            case 1:
                realHobbyName = "hobby_boy";
                break;
            case 2:
                realHobbyName = "hobby_girl";
                break;
            case 3:
                realHobbyName = "hobby_none";
                break;
            case 22:
                realHobbyName = "hobby_publishing";
                break;
            default:
                realHobbyName = defaultName;
        }
        return realHobbyName;
    }

    /**
     * 判断某行为本渠道开放状态
     */
    public static boolean getAppTypeFlag(PathUtil.AppType appType)
    {
        // For market_other the key is built from the current channel name, so each channel keeps
        // its own flag, while other types share one key per enum name.
        if (appType == PathUtil.AppType.market_other)
        {
            String marketStr = SupperApplication.getChannelName();

            return prefs.getBoolean("key_" + marketStr, false);
        }
        return prefs.getBoolean("key_" + appType.name(), false);
    }

    public static void setAppTypeFlag(PathUtil.AppType appType, boolean end)
    {
        // Mirrors getAppTypeFlag's key choice, so the flag written here is the one that method
        // reads back.
        if (appType == PathUtil.AppType.market_other)
        {
            String marketStr = SupperApplication.getChannelName();
            prefs.edit().putBoolean("key_" + marketStr, end).commit();
            return;
        }
        prefs.edit().putBoolean("key_" + appType.name(), end).commit();

    }

    public static String getBackgroundPath()
    {
        return prefs.getString(bgLocalPathKey, null);
    }

    public static void setBackgroundPath(String path)
    {
        prefs.edit().putString(bgLocalPathKey, path).commit();
    }

    public static int getBackgroundTextColor()
    {
        return prefs.getInt(bgTextColorKey, Color.parseColor("#737554"));
    }

    public static void setBackgroundTextColor(int color)
    {
        prefs.edit().putInt(bgTextColorKey, color).commit();
    }

    public static boolean isHobbySelected()
    {
        return prefs.getBoolean(hobbySelectedKey, false);
    }

    public static void setHobbySelected(boolean selected)
    {
        prefs.edit().putBoolean(hobbySelectedKey, selected).commit();
    }

    /**
     * The key is the section name plus "sign"; 0 means no time has been stored for that section.
     */
    public static long getSignTime(String secName)
    {
        return prefs.getLong(secName + "sign", 0);
    }

    public static void setSignTime(String secName, long times)
    {
        prefs.edit().putLong(secName + "sign", times).commit();
    }

    public static ShareInfo getShareInfo()
    {
        ShareInfo shareInfo = null;
        String json = prefs.getString(shareCountRecordKey, null);
        // A missing or empty record gives null, as does a parse failure below, so callers must
        // handle null.
        if (StringUtil.isEmpty(json))
            return shareInfo;
        try
        {
            shareInfo = GsonUtil.getGson().fromJson(json, ShareInfo.class);
        } catch (Exception e)
        {
            e.printStackTrace();
            shareInfo = null;
        }
        return shareInfo;
    }

    /**
     * A record of an earlier day is replaced by a new one of today, so the count is per day.
     */
    public static void incrementShareCount()
    {
        ShareInfo shareInfo = getShareInfo();
        String today = DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        if (shareInfo == null || !today.equals(shareInfo.getDate()))
            shareInfo = new ShareInfo(today, 0);

        // For example, a record from an earlier day with count 3 is replaced by today's record at
        // 0 and then stored as 1, while a second share today raises 1 to 2.
        shareInfo.setShareCount(shareInfo.getShareCount() + 1);
        String json = GsonUtil.getGson().toJson(shareInfo);
        prefs.edit().putString(shareCountRecordKey, json).commit();
    }

    public static boolean isBound(String type)
    {
        // The key is the type string plus "bind", so each binding type has its own flag, false
        // until set.
        return prefs.getBoolean(type + "bind", false);
    }

    public static void setBound(String type, boolean isBind)
    {
        prefs.edit().putBoolean(type + "bind", isBind).commit();
    }

    public static User getUser()
    {
        User user = null;
        synchronized (lock)
        {

            String json = prefs.getString(userInfoKey, null);
            // A blank string, which setUser(null) writes, is read as no user; parse errors are not
            // caught here and reach the caller.
            if (json != null && json.trim().length() != 0)
            {
                user = GsonUtil.getGson().fromJson(json, User.class);
            }
            return user;
        }
    }

    public static void setUser(User user)
    {
        synchronized (lock)
        {

            String userJson = "";
            // A null user is stored as an empty string and also clears the VIP info first, so the
            // VIP data is never left behind without its user.
            if (user != null)
            {
                userJson = GsonUtil.getGson().toJson(user);
            }else {
                setVipInfo((VipInfo)null);
            }
            prefs.edit().putString(userInfoKey, userJson).commit();
        }
    }

    public static void setAppRootDir(String dir)
    {
        // Blank directories are ignored, so the earlier stored directory stays in place.
        if (dir == null || dir.trim().length() == 0)
            return;
        prefs.edit().putString(appRootDirKey, dir).commit();
    }

    public static String getAppRootDir()
    {
        return prefs.getString(appRootDirKey, null);
    }

    public static String getFirstChannelName()
    {
        return prefs.getString(firstChannelNameKey, null);
    }

    public static void setFirstChannelName(String channelName)
    {
        // A blank name is ignored and the stored name kept; a non-blank name overwrites it.
        if (channelName == null || channelName.trim().length() == 0)
            return;
        prefs.edit().putString(firstChannelNameKey, channelName).commit();
    }

    public static boolean isUmengPushOpen()
    {
        // Defaults to open when nothing has been stored.
        return prefs.getBoolean(umengPushStatusKey, true);
    }

    public static void setUmengPushOpen(boolean isOpen)
    {
        prefs.edit().putBoolean(umengPushStatusKey, isOpen).commit();
    }

    public static String getTtsSpeakerName()
    {
        // The default "local_xiaoyan" is the value TTSHelper.applyParameters maps to the local
        // engine.
        return prefs.getString(ttsSpeakerNameKey, "local_xiaoyan");
    }

    public static void setTtsSpeakerName(String speakerName)
    {
        // Blank names are ignored so the stored or default speaker stays usable.
        if (speakerName == null || speakerName.trim().length() == 0)
        {
            return;
        }
        prefs.edit().putString(ttsSpeakerNameKey, speakerName).commit();
    }

    public static int getTtsSpeedNum()
    {
        return prefs.getInt(ttsSpeedNumKey, 50);
    }

    public static void setTtsSpeedNum(int speedNum)
    {
        // Enforces a floor of 10: 5 is stored as 10, 10 stays 10, 60 stays 60.
        int realSpeekNum = speedNum > 10 ? speedNum : 10;
        prefs.edit().putInt(ttsSpeedNumKey, realSpeekNum).commit();
    }

    public static String getCoinLastAlertFlag()
    {
        String res = prefs.getString(coinLastAlertFlagKey, null);
        // When the preference is blank the file copy written by setCoinLastAlertFlag is read
        // instead; if that read fails the result stays blank or null.
        if (res == null || res.trim().length() == 0)
        {
            try
            {
                res = FileUtil.getTextByFilePath(PathUtil.getAppDataDir() + "coin_act_flag.dat");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static void setCoinLastAlertFlag(String newFlag)
    {
        // Blank flags are ignored; a valid flag goes to both the preference and the file, and a
        // file write failure is logged without undoing the preference write.
        if (newFlag != null && newFlag.trim().length() != 0)
        {
            prefs.edit().putString(coinLastAlertFlagKey, newFlag).commit();
            try
            {
                FileUtil.saveTextToFilePath(PathUtil.getAppDataDir() + "coin_act_flag.dat", newFlag);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static String getPaypalCfgFlag()
    {
        return prefs.getString(paypalCfgFlagKey, "1");
    }

    public static void setPaypalCfgFlag(String flag)
    {
        prefs.edit().putString(paypalCfgFlagKey, flag).commit();
    }

    private static String readShareSmsCfgFlag()
    {
        return prefs.getString(shareSmsCfgFlagKey, "0");
    }

    public static boolean isShareSmsEnabled()
    {
        // Only the exact string "1" enables SMS sharing; the default "0" and any other value mean
        // disabled.
        return "1".equals(readShareSmsCfgFlag());
    }

    public static void setShareSmsCfgFlag(String flag)
    {
        prefs.edit().putString(shareSmsCfgFlagKey, flag).commit();
    }

    public static VipInfo getVipInfo()
    {
        String json = prefs.getString(vipInfoKey,null);
        if(StringUtil.isEmpty(json))return null;
        VipInfo vipInfo=null;
        try
        {
            final Type type=new TypeToken<VipInfo>(){}.getType();
            vipInfo=GsonUtil.getGson().fromJson(json,type);
        }catch (Exception e)
        {
            e.printStackTrace();
            vipInfo=null;
        }

        // A VIP record without a user ID takes the stored user's ID; this fills only the returned
        // object and is not written back.
        if(vipInfo!=null && StringUtil.isEmpty(vipInfo.getUserID()))
        {
            User user=getUser();
            if(user!=null)
            {
                vipInfo.setUserID(user.getUserID());
            }
        }
        return vipInfo;
    }

    public static void setVipInfo(VipInfo vipInfo)
    {
        String vipInfoJson="";
        if(vipInfo!=null)
        {
            // Stamps the passed object with the current time before serializing, so the caller's
            // object is changed too; null stores an empty string, which getVipInfo reads as no
            // record.
            vipInfo.setLastUpdateTime(System.currentTimeMillis());
            vipInfoJson=GsonUtil.getGson().toJson(vipInfo);
        }
        prefs.edit().putString(vipInfoKey,vipInfoJson).commit();
    }


    public static void saveDeviceId(String deviceId)
    {
        // Empty IDs are skipped entirely; otherwise the preference is written first and then every
        // file path, each file failure being logged and the loop going on.
        if(StringUtil.isEmpty(deviceId))return;
        prefs.edit().putString(deviceIdKey,deviceId).commit();
        String[] arr = PathUtil.getDeviceIdFilePaths();
        for (String s : arr)
        {
            try
            {
                FileUtil.saveTextToFilePath(s, deviceId);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static String getDeviceId()
    {
        String res=prefs.getString(deviceIdKey,"");
        // When the preference is empty, the files are tried in PathUtil's order and the first
        // non-empty text wins; read errors are ignored and the next file is tried.
        if(StringUtil.isEmpty(res))
        {
            String[] arr= PathUtil.getDeviceIdFilePaths();
            for (String s :arr)
            {
                if(IOUtil.fileExist(s))
                {
                    try
                    {
                        res= FileUtil.getTextByFilePath(s);
                    } catch (Exception e)
                    {
                    }
                    if(StringUtil.isNotEmpty(res))return res;
                }
            }
        }
        // When no file gives text, this returns whatever empty value the preference or the last
        // read left.
        return res;
    }

    public static String getLastInputPhoneNumber()
    {
       // An empty string, not null, means no number has been stored.
       return  prefs.getString(lastInputPhoneNumberKey,"");
    }

    public static void setLastInputPhoneNumber(String phoneNumber)
    {

        prefs.edit().putString(lastInputPhoneNumberKey,phoneNumber).commit();
    }


    public static String getLastRechargePhoneNumber()
    {
        return  prefs.getString(lastRechargePhoneNumberKey,"");
    }

    public static void setLastRechargePhoneNumber(String phoneNumber)
    {

        prefs.edit().putString(lastRechargePhoneNumberKey,phoneNumber).commit();
    }

    public static void setUtdId(String utdId)
    {
        // Empty IDs are not stored, so the earlier ID is kept.
        if(!StringUtil.isEmpty(utdId))
        {
            prefs.edit().putString(utdIdKey,utdId).commit();
        }
    }

    public static String getUtdId()
    {
        return prefs.getString(utdIdKey,"");
    }

}
