/*
 * Wraps each user-related server action in a blocking method. Each method starts from
 * HttpService.getCommonParams, adds that action's own fields, and posts through HttpService.call
 * or callForFlag with an ErrorDefinition that tags failures. The class holds no state, so the
 * injected singleton is only a shared entry point. Every method throws what callForResult raises,
 * including the dedicated exceptions for codes 401 to 403. Several calls overwrite the common
 * userID with an explicit argument, while the sign-in and payment calls send userName alongside
 * it.
 */
package com.pelverix.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.enums.UserType;
import com.pelverix.exception.ErrorDefinition;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.model.UserExtraInfo;
import com.pelverix.model.VipInfo;

import java.util.List;
import java.util.Map;

/** The platform's user calls: sign-in, VIP, gold, page views, SMS payment and reading progress. */
@Singleton
public class UserService {

    @Inject
    public UserService() {
    }

    /**
     * Signs in with name and password. A blank name asks for the device's temporary account
     * instead (the server makes one the first time). On a name sign-in the server moves the gold
     * of this device's temporary account (the common userID) to the account and says so in
     * isSuccess.
     */
    public User login(String userName, String password) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // When userName is empty by StringUtil.isEmpty, the password argument is ignored and only
        // the common fields go to TempUser.
        if (StringUtil.isEmpty(userName)) {
            return HttpService.call("TempUser", params, User.class, ErrorDefinition.ERR_BY_ValidateUser_IReader);
        }
        params.put("userName", userName);
        params.put("password", password);
        // Both sign-in actions share one ErrorDefinition, so a failure is tagged the same way
        // whichever action ran.
        return HttpService.call("Login", params, User.class, ErrorDefinition.ERR_BY_ValidateUser_IReader);
    }

    /** Signs in a QQ or Sina account (name ends in "qq" or "sina") verified before; its first token is kept. */
    public User platformLogin(String userName, String accessToken) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("accessToken", accessToken);
        // The ErrorDefinition is chosen from the suffix of the account name, as platformError
        // does.
        return HttpService.call("PlatformLogin", params, User.class, platformError(userName));
    }

    /** Registers or updates a QQ or Sina account with the nickname and icon the platform gave. */
    public boolean verifyPlatformLogin(String userName, String nickName, String iconUrl) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("nickName", nickName);
        params.put("iconUrl", iconUrl);
        // Returns true only when returnJSON is true; a false or missing answer both give false.
        return HttpService.callForFlag("VerifyPlatformLogin", params, platformError(userName));
    }

    public UserExtraInfo getUserExtraInfo(String userId, UserType userType) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // Overwrites the common userID with the account being asked about, so the request may name
        // a user other than the signed-in one. userType is sent as the enum constant's name.
        params.put("userID", userId);
        params.put("userType", userType.name());
        return HttpService.call("GetUserExtraInfo", params, UserExtraInfo.class, ErrorDefinition.ERR_BY_GetUserVip);
    }

    /** Spends goldNum gold on the VIP offer of that price; the answer holds the new end time and gold. */
    public VipInfo openVip(String userName, int goldNum, UserType userType) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        // goldNum travels as its decimal string and userType as the enum constant's name.
        params.put("goldNum", String.valueOf(goldNum));
        params.put("userType", userType.name());
        return HttpService.call("OpenVip", params, VipInfo.class, ErrorDefinition.ERR_BY_UserGoldConvertFreeRead);
    }

    /** Bonus gold of the kind pid (sign, share, bind, ca_...); false when that kind was given today already. */
    public boolean addGold(String userName, String pid, String time, String amount, String extra) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("pid", pid);
        params.put("time", time);
        params.put("amount", amount);
        params.put("extra", extra);
        // A kind already given today returns false instead of throwing, so callers must check the
        // flag. time, amount and extra are sent exactly as passed.
        return HttpService.callForFlag("AddGold", params, ErrorDefinition.ERR_BY_SyncUserGoldForUserID);
    }

    public boolean addTagPageView(String userId, String tag) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // As in getUserExtraInfo, the explicit userId replaces the common userID.
        params.put("userID", userId);
        params.put("tag", tag);
        return HttpService.callForFlag("AddTagPageView", params, ErrorDefinition.ERR_BY_AddTagPageView);
    }

    public boolean addBookPageView(String userId, String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // The explicit userId replaces the common userID, as in addTagPageView.
        params.put("userID", userId);
        params.put("bookID", bookId);
        return HttpService.callForFlag("AddBookPageView", params, ErrorDefinition.ERR_BY_AddBookPageView);
    }

    /** Opens an SMS payment order; the answer has order_id and ext_orderID, and for "sms" service_code and sms_content. */
    public Map<String, String> createSmsPayOrder(String userName, int price, int goldNum, String payChannel, String phoneNumber) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("price", String.valueOf(price));
        params.put("goldNum", String.valueOf(goldNum));
        params.put("payChannel", payChannel);
        params.put("phoneNumber", phoneNumber);
        // The anonymous TypeToken subclass keeps Map<String, String> at run time, so Gson parses
        // returnJSON into string values; a key the server leaves out is simply absent from the
        // map.
        return HttpService.call("CreateSmsPayOrder", params, new TypeToken<Map<String, String>>() {
        }.getType(), ErrorDefinition.ERR_BY_payRequest);
    }

    /** Sends the code the user got by SMS for the order; true once the order is paid. */
    public boolean submitSmsValidateCode(String orderId, String smsCode) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("orderID", orderId);
        params.put("smsCode", smsCode);
        // Uses the same ErrorDefinition as createSmsPayOrder, so both payment steps report under
        // one tag.
        return HttpService.callForFlag("SubmitSmsValidateCode", params, ErrorDefinition.ERR_BY_payRequest);
    }

    /**
     * Uploads the books' progress and returns the progress records the server stored since
     * lastUpdateDate ("yyyy-MM-dd HH:mm:ss"; blank for all), from this or other devices.
     */
    public List<UpdateProgressParam> uploadProgress(List<UpdateProgressParam> progress, String userName, String lastUpdateDate, String password) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("password", password);
        params.put("lastUpdateDate", lastUpdateDate);
        // The list travels as a single JSON string inside the form fields; an empty list is sent
        // as "[]".
        params.put("progress", GsonUtil.getGson().toJson(progress));
        return HttpService.call("UploadProgress", params, new TypeToken<List<UpdateProgressParam>>() {
        }.getType(), ErrorDefinition.ERR_BY_UpdateProgress);
    }

    /** A new captcha image; the server keeps its digits for this device until a registration quotes them. */
    public Bitmap getAuthCodeImage() throws Exception {
        // The captcha answer is a Base64 string. Base64.decode rejects bad padding with
        // IllegalArgumentException, and decodeByteArray returns null for bytes that are not an
        // image, so the Bitmap may be null.
        String png = HttpService.call("GetAuthCode", HttpService.getCommonParams(), String.class, ErrorDefinition.ERR_BY_RegisterByTel);
        byte[] bytes = Base64.decode(png, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Registers the user; authCode is the digits of this device's captcha (a wrong one gives YZMErrorException). */
    public boolean register(String userName, String password, String email, String nickName, String authCode) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("password", password);
        params.put("email", email);
        params.put("nickName", nickName);
        params.put("authCode", authCode);
        // The captcha is matched through the common deviceID, so getAuthCodeImage must run first
        // and the device id must not change between the two calls.
        return HttpService.callForFlag("Register", params, ErrorDefinition.ERR_BY_RegisterByTel);
    }

    /** Has the server send a sign-in code by SMS to the phone. */
    public boolean sendBindTelCode(String phoneNumber, String imei) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // The number goes under the key "phone", not "phoneNumber" as in createSmsPayOrder; imei
        // is sent as passed.
        params.put("phone", phoneNumber);
        params.put("imei", imei);
        return HttpService.callForFlag("GetBindTelCode", params, ErrorDefinition.ERR_BY_SendValidCode);
    }

    /**
     * Signs in with a phone's SMS code, sent by the server (channel "server") or the SMS SDK
     * ("smssdk"); a new password, if given, replaces the phone account's one. The answer holds the
     * account's "uid" and "pwd"; a wrong code gives YZMErrorException.
     */
    public Map<String, String> phoneLogin(String country, String phoneNumber, String code, String channel, String newPassword) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("country", country);
        params.put("phone", phoneNumber);
        params.put("code", code);
        // channel must match where the code came from: "server" for a code sent after
        // sendBindTelCode, "smssdk" for one from the SMS SDK.
        params.put("channel", channel);
        params.put("newPassword", newPassword);
        return HttpService.call("PhoneLogin", params, new TypeToken<Map<String, String>>() {
        }.getType(), ErrorDefinition.ERR_BY_ValidateCodeByShareSDK);
    }

    private static ErrorDefinition platformError(String userName) {
        // Lower-cases the name before testing the suffix, so "abcSINA" counts as Sina; every name
        // not ending in "sina", a "qq" one or any other, is tagged as QQ.
        return StringUtil.toLowerCase(userName).endsWith("sina") ? ErrorDefinition.ERR_BY_ValidateUser_SINA : ErrorDefinition.ERR_BY_ValidateUser_QQ;
    }
}
