package com.pelverix.http;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.exception.ErrorDefinition;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.Book;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.OnLineBookUpdateMode;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Result;
import com.pelverix.model.SplashConfig;
import com.pelverix.task.online.FreeType;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/** The platform's book calls: books and lists, online chapters and their purchase, adverts and config. */
@Singleton
public class BookService {

    private static final Type BOOK_LIST = new TypeToken<List<Book>>() {
    }.getType();

    private static final Type CHAPTER_LIST = new TypeToken<List<OnLineChapterInfo>>() {
    }.getType();

    @Inject
    public BookService() {
    }

    /** The books of the ids joined by ":::", in that order; unknown ids are left out. */
    public List<Book> getBooksByIds(String bookIds) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookIds", bookIds);
        return HttpService.call("GetBooksByIds", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** One page (from 1, ten books) of the user's favourite books; token is the user's password. */
    public List<Book> getFavoriteBooks(String userId, String token, int page) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userID", userId);
        params.put("token", token);
        params.put("page", String.valueOf(page));
        return HttpService.call("GetFavoriteBooks", params, BOOK_LIST, ErrorDefinition.ERR_BY_GetMyBooks);
    }

    /** Tells the server that a VIP user got a VIP book (status e.g. "Finish"). */
    public boolean uploadVipBookStatus(String bookId, String userId, String status, String extra) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("userID", userId);
        params.put("status", status);
        params.put("extra", extra);
        Boolean ok = HttpService.call("UploadVipBookStatus", params, Boolean.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
        return ok != null && ok;
    }

    /** What readers of the book also look at: other books of its category, the most viewed first. */
    public List<Book> getEverybodyLookBooks(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        return HttpService.call("GetEverybodyLookBooks", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** The online book's whole chapter list, volume headings (type 1) included. */
    public List<OnLineChapterInfo> getChapterList(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        return HttpService.call("GetChapterList", params, CHAPTER_LIST, ErrorDefinition.ERR_BY_GetNewChapterInfoByBookID);
    }

    /**
     * A chapter's text. Free chapters come to anyone; a paid one needs the user (token is the
     * password) to have bought it or to qualify under freeType (time-limited free book, VIP).
     */
    public OnLineChapterContent getChapterContent(String userName, String chapterId, String token, FreeType freeType, String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userName", userName);
        params.put("token", token);
        params.put("chapterID", chapterId);
        params.put("freeType", freeType.name());
        params.put("bookID", bookId);
        return HttpService.call("GetChapterContent", params, OnLineChapterContent.class, ErrorDefinition.ERR_BY_purchaseChapter);
    }

    public OnLineChapterContent getFreeChapterContent(String userName, String chapterId, String token, FreeType freeType, String bookId) throws Exception {
        return getChapterContent(userName, chapterId, token, freeType, bookId);
    }

    /**
     * Buys count chapters from chapterId (a negative id such as "-1" starts at the first paid
     * chapter not yet bought). The server charges its own prices (with discount, the book's
     * discount price a chapter) and answers the coins charged and the chapters' texts; too little
     * gold raises GoldCoinTooLittleException.
     */
    public OnLineBuyResult buyChapters(String bookId, String userName, String token, String chapterId, int count, int price, boolean discount) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("userName", userName);
        params.put("token", token);
        params.put("chapterID", chapterId);
        params.put("count", String.valueOf(count));
        params.put("price", String.valueOf(price));
        params.put("discount", String.valueOf(discount));
        return HttpService.call("BuyChapters", params, OnLineBuyResult.class, ErrorDefinition.ERR_BY_purchaseChapter);
    }

    /** The last chapter order of each online book among the ids joined by ":::". */
    public List<OnLineBookUpdateMode> getUpdateFlagList(String bookIds) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookIds", bookIds);
        return HttpService.call("GetUpdateFlagList", params, new TypeToken<List<OnLineBookUpdateMode>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetNewChapterInfoByBookID);
    }

    /**
     * The chapters after order or changed since lastUpdateTime ("yyyy-MM-dd HH:mm:ss"); extendInfo
     * "type" is "replaceAll" when the list replaces the reader's (from order 0), else "merge".
     */
    public Result<List<OnLineChapterInfo>> getChapterInfoListByUpdate(String bookId, int order, String lastUpdateTime) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("order", String.valueOf(order));
        params.put("lastUpdateTime", lastUpdateTime);
        return HttpService.callForResult("GetChapterInfoListByUpdate", params, CHAPTER_LIST, ErrorDefinition.ERR_BY_GetNewChapterInfoByBookID);
    }

    /** The ids of the book's chapters the user has bought. */
    public List<String> getBoughtChapterIdList(String bookId, String loginName) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("userName", loginName);
        return HttpService.call("GetBoughtChapterIdList", params, new TypeToken<List<String>>() {
        }.getType(), ErrorDefinition.ERR_BY_getAllUserReadBooksByBookID);
    }

    public ConfigInfo getConfigInfo() throws Exception {
        return HttpService.call("GetConfigInfo", HttpService.getCommonParams(), ConfigInfo.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public AdvertLocation getAdvertLocation() throws Exception {
        return HttpService.call("GetAdvertLocation", HttpService.getCommonParams(), AdvertLocation.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public SplashConfig getSplashConfig() throws Exception {
        return HttpService.call("GetSplashConfig", HttpService.getCommonParams(), SplashConfig.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }
}
