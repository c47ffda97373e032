/*
 * Wraps each server operation in one blocking method: it takes HttpService's common parameters,
 * adds its own keys with values as strings, and hands the operation name, the expected Gson type
 * and an ErrorDefinition constant to HttpService.call, callForFlag or callForResult. The class
 * holds no fields apart from two fixed Gson types, so the singleton shares nothing mutable between
 * calls. Key spellings differ between operations (bookID, bookIds, userID, userName) and each must
 * match what its operation expects. Failures come out as whatever HttpService throws; no method
 * here catches anything.
 */
package com.pelverix.http;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.exception.ErrorDefinition;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.Book;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.model.BookTag;
import com.pelverix.model.Category;
import com.pelverix.model.Comments;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.HomeInfos;
import com.pelverix.model.OnLineBookUpdateMode;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Rank;
import com.pelverix.model.Result;
import com.pelverix.model.Special;
import com.pelverix.model.SplashConfig;
import com.pelverix.model.XPathModel;
import com.pelverix.task.online.FreeType;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/** The platform's book calls: books and lists, online chapters and their purchase, adverts and config. */
@Singleton
public class BookService {

    /**
     * The anonymous TypeToken subclass keeps the generic element type that erasure would drop, so
     * Gson can build a List of Book; it is built once and shared by every book-list call.
     */
    private static final Type BOOK_LIST = new TypeToken<List<Book>>() {
    }.getType();

    /**
     * Shared by getChapterList and getChapterInfoListByUpdate, which both answer chapter lists.
     */
    private static final Type CHAPTER_LIST = new TypeToken<List<OnLineChapterInfo>>() {
    }.getType();

    @Inject
    public BookService() {
    }

    /** The books of the ids joined by ":::", in that order; unknown ids are left out. */
    public List<Book> getBooksByIds(String bookIds) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookIds", bookIds);
        // Example: "12:::34" asks for two books and answers them in that order.
        return HttpService.call("GetBooksByIds", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** One page (from 1, ten books) of the user's favourite books; token is the user's password. */
    public List<Book> getFavoriteBooks(String userId, String token, int page) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("userID", userId);
        params.put("token", token);
        // Example: page 2 is sent as the string "2".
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
        // callForFlag answers the server's flag as a boolean instead of parsing a body type.
        return HttpService.callForFlag("UploadVipBookStatus", params, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** What readers of the book also look at: other books of its category, the most viewed first. */
    public List<Book> getEverybodyLookBooks(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        return HttpService.call("GetEverybodyLookBooks", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** Books related to the book: others that share one of its tags. */
    public List<Book> getRelatedBooks(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        return HttpService.call("GetRelatedBooks", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public List<BookTag> getBookTags(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        // The type token is built on each call here rather than kept in a field.
        return HttpService.call("GetBookTags", params, new TypeToken<List<BookTag>>() {
        }.getType(), ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** The book's comments, the newest first; at most count of them (all when count is 0). */
    public List<Comments> getComments(String bookId, int count) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        // Example: count 0 is sent as "0", asking for every comment.
        params.put("count", String.valueOf(count));
        return HttpService.call("GetComments", params, new TypeToken<List<Comments>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetNewComments);
    }

    /** Adds the signed-in user's comment; rating is 0 to 10. */
    public boolean addComment(String bookId, String content, int rating) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("content", content);
        params.put("rating", String.valueOf(rating));
        return HttpService.callForFlag("AddComment", params, ErrorDefinition.ERR_BY_GetNewComments);
    }

    /**
     * Buys a paid book with gold at the server's price (nothing is charged for a book bought
     * before) and returns the gold left; too little gold raises GoldCoinTooLittleException.
     */
    public int buyBook(String bookId, String userName, String token) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        params.put("userName", userName);
        params.put("token", token);
        Integer gold = HttpService.call("BuyBook", params, Integer.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
        // A null answer is turned into 0, so the result always reads as a plain gold count.
        return gold == null ? 0 : gold;
    }

    /** The XPath of each uploader whose online chapters are pages of another site. */
    public List<XPathModel> getXPathList() throws Exception {
        // No keys are added beyond the common parameters.
        return HttpService.call("GetXPathList", HttpService.getCommonParams(), new TypeToken<List<XPathModel>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetNewChapterInfoByBookID);
    }

    /** The online book's whole chapter list, volume headings (type 1) included. */
    public List<OnLineChapterInfo> getChapterList(String bookId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        // Every chapter comes back, so callers must skip type-1 entries when they need real
        // chapters only.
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
        // freeType must not be null, because name() is called on it; the server receives the
        // constant's name.
        params.put("freeType", freeType.name());
        params.put("bookID", bookId);
        return HttpService.call("GetChapterContent", params, OnLineChapterContent.class, ErrorDefinition.ERR_BY_purchaseChapter);
    }

    public OnLineChapterContent getFreeChapterContent(String userName, String chapterId, String token, FreeType freeType, String bookId) throws Exception {
        // Sends exactly the same request as getChapterContent; whether the chapter is free is
        // decided by the server from freeType.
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
        // price and count go as decimal strings and discount as "true" or "false".
        params.put("price", String.valueOf(price));
        params.put("discount", String.valueOf(discount));
        return HttpService.call("BuyChapters", params, OnLineBuyResult.class, ErrorDefinition.ERR_BY_purchaseChapter);
    }

    /** The last chapter order of each online book among the ids joined by ":::". */
    public List<OnLineBookUpdateMode> getUpdateFlagList(String bookIds) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // Same ":::" joining as getBooksByIds; only online books appear in the answer.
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
        // callForResult returns the whole Result wrapper, so the caller can read the extendInfo
        // "type" alongside the list.
        return HttpService.callForResult("GetChapterInfoListByUpdate", params, CHAPTER_LIST, ErrorDefinition.ERR_BY_GetNewChapterInfoByBookID);
    }

    /** The ids of the book's chapters the user has bought. */
    public List<String> getBoughtChapterIdList(String bookId, String loginName) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        // The login name is sent under the key userName, which is how this operation names the
        // user.
        params.put("userName", loginName);
        return HttpService.call("GetBoughtChapterIdList", params, new TypeToken<List<String>>() {
        }.getType(), ErrorDefinition.ERR_BY_getAllUserReadBooksByBookID);
    }

    public ConfigInfo getConfigInfo() throws Exception {
        // Takes only the common parameters; the answer is parsed straight into ConfigInfo.
        return HttpService.call("GetConfigInfo", HttpService.getCommonParams(), ConfigInfo.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public AdvertLocation getAdvertLocation() throws Exception {
        // Common parameters only; the answer is parsed into AdvertLocation.
        return HttpService.call("GetAdvertLocation", HttpService.getCommonParams(), AdvertLocation.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public SplashConfig getSplashConfig() throws Exception {
        // Common parameters only; the answer is parsed into SplashConfig.
        return HttpService.call("GetSplashConfig", HttpService.getCommonParams(), SplashConfig.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    public List<Category> getCategoryList() throws Exception {
        // Common parameters only; categories and ranks below share the same ErrorDefinition
        // constant.
        return HttpService.call("GetCategoryList", HttpService.getCommonParams(), new TypeToken<List<Category>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetAllCategories);
    }

    public List<Rank> getRankList() throws Exception {
        return HttpService.call("GetRankList", HttpService.getCommonParams(), new TypeToken<List<Rank>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetAllCategories);
    }

    public List<String> getHotKeywords() throws Exception {
        // Answers plain strings, so no model class is involved.
        return HttpService.call("GetHotKeywords", HttpService.getCommonParams(), new TypeToken<List<String>>() {
        }.getType(), ErrorDefinition.ERR_BY_hotkeys);
    }

    /** One page (from 1, ten) of the specials. */
    public List<Special> getSpecialList(int page) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // Example: page 1 is sent as "1" and answers the first ten specials.
        params.put("page", String.valueOf(page));
        return HttpService.call("GetSpecialList", params, new TypeToken<List<Special>>() {
        }.getType(), ErrorDefinition.ERR_BY_getSeries);
    }

    /** The hot tab's sections for the hobby (1, 2, 3 or 22): keys in order, names and first books. */
    public HomeInfos getHomeInfos(int hobbyId) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        // Example: hobbyId 22 is sent as "22".
        params.put("hobbyID", String.valueOf(hobbyId));
        return HttpService.call("GetHomeInfos", params, HomeInfos.class, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /**
     * One page (from 1, ten books) of a book list: listType keyword, special, section (of the
     * hobby), rank, partner, tag, author or category, with the keyword, key or id as value.
     */
    public List<Book> getBookList(String listType, String value, int hobbyId, int page) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("listType", listType);
        params.put("value", value);
        // hobbyID is sent with every list type, though only the section type is described as
        // depending on the hobby.
        params.put("hobbyID", String.valueOf(hobbyId));
        params.put("page", String.valueOf(page));
        return HttpService.call("GetBookList", params, BOOK_LIST, ErrorDefinition.ERR_BY_OTHER_EXCEPTION);
    }

    /** One page (from 1, ten) of the featured book reviews. */
    public List<BookReviewInfo> getBookReviewList(int page) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("page", String.valueOf(page));
        // Example: page 3 asks for reviews 21 to 30.
        return HttpService.call("GetBookReviewList", params, new TypeToken<List<BookReviewInfo>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetNewComments);
    }

    /** Adds the book to the signed-in user's favourites, or removes it; answers the favourite book ids after. */
    public List<String> collectBook(String bookId, boolean collect) throws Exception {
        Map<String, String> params = HttpService.getCommonParams();
        params.put("bookID", bookId);
        // Example: collect true sends "true" to add the book; false sends "false" to remove it.
        params.put("collect", String.valueOf(collect));
        return HttpService.call("CollectBook", params, new TypeToken<List<String>>() {
        }.getType(), ErrorDefinition.ERR_BY_GetMyBooks);
    }
}
