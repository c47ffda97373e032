/*
 * Buys or fetches online chapters of a book for a signed-in account, saves their text to local
 * files and records the purchase. runTask hands the account to buyChapter. buyChapter loads the
 * chapter list and finds a start index from chapterId. It then takes one of three paths
 * (free-by-time, discount purchase or normal purchase) through bookService and lowers the stored
 * user's coin balance. Next it fetches one extra chapter of type 2, saves the bought ids, the
 * chapter files and the book, and calls saveBuyRecord. chapterIndex and accountName are set only
 * while buyChapter runs, so their getters give useful values only after the task has run.
 */
package com.pelverix.task.online;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.BuyRecord;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.User;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.List;

public class BuyChapterTask extends AccountAuthenticatedTask
{

    /**
     * These fields are filled by Guice field injection, not by the constructor; every network call
     * in this class goes through bookService.
     */
    @Inject
    BookService bookService;
    @Inject
    BookDao bookDao;

    @Inject
    UserDao userDao;

    @Inject
    BuyRecordDao buyRecordDao;

    final Book book;
    /**
     * Holds either a real chapter id or one of the codes "-1", "-2" and "-3". buyChapter trims it,
     * and it is sent to buyChapters as given.
     */
    String     chapterId;
    /**
     * Number of chapters to buy; saveBuyRecord also uses it to find the last chapter name of the
     * recorded range.
     */
    final int count;

    //购买价格
    final int price;

    //开始购买位置
    private int       chapterIndex = 0;

    //用户名
    private String    accountName  = null;


    /**
     * 开始执行任务
     *
     * @param account 需要执行任务的帐号
     * @return 返回任务结果
     * @throws Exception 任务出错时，抛出异常
     */
    @Override
    protected Object runTask(Account account) throws Exception
    {
        return buyChapter(account);
    }

    public BuyChapterTask(Context context, Book book, String chapterId, int count, int price)
    {
        super(context);
        this.book = book;
        this.chapterId = chapterId;
        this.count = count;
        this.price = price;
    }

    protected OnLineBuyResult buyChapter(Account account) throws Exception
    {
        //返回对象
        OnLineBuyResult result = null;
        //返回的章节内容
        OnLineChapterContent contentinfo = null;
        //书ID
        String bookID = book.getBookID();

        //获取Token
        String token = getToken();

        // Kept in a field so that getAccountName and saveBuyRecord see the account used by this
        // run.
        accountName = account.name;

        // May be null, in which case the local coin balance is left untouched.
        User user = userDao.getUser(account.name);

        //获取章节列表
        List<OnLineChapterInfo> lstchapterlist = DownloadOnLineFreeBookTask.loadChapterList(bookID);

        // An empty or missing chapter list stops the task before any purchase call.
        if(lstchapterlist == null || lstchapterlist.size() == 0) throw new Exception("获取章节信息失败");

        // Reset so that a reused task does not keep the index from an earlier run.
        chapterIndex = 0;

        if (chapterId != null)
        {
            chapterId = chapterId.trim();
            if (chapterId.equals("-1"))
            {
                chapterIndex = 0;
            }
            else if (chapterId.equals("-2") || chapterId.equals("-3"))
            {
                // For "-2" and "-3" the start is the first chapter with a coin price above zero;
                // for coins [0,0,5,5] the index becomes 2, and if no chapter is paid it stays 0.
                int i = 0;
                for (i = 0; i < lstchapterlist.size(); i++)
                {
                    OnLineChapterInfo ci = lstchapterlist.get(i);
                    if (ci != null && ci.getCoin() > 0)
                    {
                        chapterIndex = i;
                        break;
                    }

                }
            }
            else
            {
                // Any other value is matched against chapter ids ignoring case; without a match
                // the index stays 0.
                int i = 0;
                for (i = 0; i < lstchapterlist.size(); i++)
                {
                    OnLineChapterInfo ci = lstchapterlist.get(i);
                    if (ci != null && ci.getId().equalsIgnoreCase(chapterId))
                    {
                        chapterIndex = i;
                        break;
                    }
                }
            }
        }

        if (StringUtil.isEmpty(accountName))
        {
            throw new Exception("请先登录");
        }

        // Free-by-time fetches only the chapter at chapterIndex and builds the result locally with
        // a cost of 0; a null response leaves result null, which throws below.
        if (chapterId.equals("-2") && book.hasFree())
        {
            contentinfo = bookService.getChapterContent(accountName, lstchapterlist.get(chapterIndex).getId(), token, FreeType.free_by_time, bookID);
            if (contentinfo != null)
            {
                result = new OnLineBuyResult();
                result.setBuyCoin(0);
                List<OnLineChapterContent> lst = new ArrayList<OnLineChapterContent>();
                lst.add(contentinfo);
                result.setContentlist(lst);
            }
        }
        else if(chapterId.equals("-3") && book.hasDiscount()){
            // The discount path sends the code "-3" itself, with the requested count and price and
            // the discount flag set.
            result = bookService.buyChapters(bookID, accountName, token, chapterId, count, price, true);
        }
        else
        {
            // Covers real ids, "-1", and "-2" or "-3" when the book has no free or discount offer.
            result = bookService.buyChapters(bookID, accountName, token, chapterId, count, price, false);
        }

        if (result == null)
        {
            throw new Exception("购买失败！点击重试");
        }
        if(user!=null) {
            // The local balance drops by the coins the server reports; for example 100 minus 30
            // leaves 70, and the user is saved at once.
            user.setAndroidGoldNum(user.getAndroidGoldNum() - result.getBuyCoin());
            userDao.saveUser(user);
        }

        // Cleared so that only the loop below can supply the extra chapter.
        contentinfo = null;
        //只处理第一个类型为2的章节，最多尝试两次
        for (OnLineChapterInfo chapterInfo : lstchapterlist)
        {
            // Chapters of other types are skipped; the break at the end of this loop means only
            // the first type-2 chapter is handled.
            if (chapterInfo.getType() != 2)
            {
                continue;
            }
            // Up to two attempts; an exception or a null response leads to the second try, and
            // after two failures contentinfo stays null.
            for (int i = 1; i <= 2; i++)
            {
                try
                {

                    if (chapterInfo == null)
                    {
                        break;
                    }
                    // A paid chapter is fetched with the same mode as the main purchase, one
                    // chapter at a time: the discount path pays the book's discount price and the
                    // normal path pays the chapter's own coin price.
                    if (chapterInfo.getCoin() > 0)
                    {
                        if (chapterId.equals("-2") && book.hasFree())
                        {
                            contentinfo = bookService.getChapterContent(accountName, chapterInfo.getId(), token, FreeType.free_by_time, bookID);
                        }
                        else if(chapterId.equals("-3") && book.hasDiscount()){
                            OnLineBuyResult buyResult = bookService.buyChapters(bookID, accountName, token, chapterInfo.getId(), 1, book.getDiscountGoldNum(), true);
                            if (buyResult != null)
                            {

                                if (buyResult.getContentlist() != null && buyResult.getContentlist().size() > 0)
                                {
                                    contentinfo = buyResult.getContentlist().get(0);
                                }
                            }
                        }
                        else
                        {
                            OnLineBuyResult buyResult = bookService.buyChapters(bookID, accountName, token, chapterInfo.getId(), 1, chapterInfo.getCoin(), false);
                            if (buyResult != null)
                            {
                                if (buyResult.getContentlist() != null && buyResult.getContentlist().size() > 0)
                                {
                                    contentinfo = buyResult.getContentlist().get(0);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Chapters with no coin price are fetched as normal free content.
                        contentinfo = bookService.getChapterContent(accountName, chapterInfo.getId(), token, FreeType.free_by_normal, bookID);
                    }
                    if (contentinfo != null)
                    {
                        break;
                    }
                }
                catch (Exception ex)
                {

                }
            }
            break;
        }

        // result is not null here, because the null case has already thrown.
        List<OnLineChapterContent> contentList = result.getContentlist();
        if (contentList != null && contentList.size() > 0)
        {
            List<String> chapterids = new ArrayList<String>();
            for (OnLineChapterContent temp : contentList)
            {
                chapterids.add(temp.getID());
            }
            // The saved ids come only from the server's content, before the extra chapter is
            // appended.
            DownloadOnLineFreeBookTask.saveBoughtChapterIds(chapterids, bookID);
        }


        if(contentList!=null && contentinfo!=null) {
            // contentList is the result's own list, so the returned result also carries the extra
            // chapter; if the list is null, the extra chapter is not stored.
            contentList.add(contentinfo);
        }

        if (contentList != null && contentList.size() > 0)
        {
            for (OnLineChapterContent content : contentList)
            {
                // Empty text is not written; a failed write is only logged, so the other chapters
                // are still saved.
                if (content.getContent().length() > 0)
                {
                    try
                    {
                        IOUtil.saveFileForText(PathUtil.getChapterContentPath(bookID, content.getID()), content.getContent());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            //先缓存在本地一本书
            OnLineChapterInfo onLineChapterInfo = lstchapterlist.get(lstchapterlist.size() - 1);

            // The order of the last chapter in the list is stored as the book's latest update.
            book.setLastUpdateChapterOrder(onLineChapterInfo.getOrder());
            book.setDownloadStatus(1);
            book.setDownloadTime(System.currentTimeMillis());
            // The group of an already stored copy is kept; a book not yet stored gets group 0.
            Book storedBook = bookDao.getBookById(book.getBookID());
            int groupid = 0;
            if (storedBook != null)
            {
                groupid = storedBook.getGroupId();
            }

            book.setGroupId(groupid);
            bookDao.saveBook(book);

            // Reached only when the result has content.
            saveBuyRecord(accountName, lstchapterlist, result.getBuyCoin());
        }

        return result;

    }


    //保存购买记录
    private void saveBuyRecord(String userid,List<OnLineChapterInfo> list,int buyCoin) {
        // Errors are printed and not thrown, so a failed record never fails the purchase.
        try {
            String orderCodeFrom=null;
            String orderCodeEnd=null;

            // With "-1" the record starts at the first paid chapter. Any other value, including
            // "-2" and "-3", must match a chapter id ignoring case, as buyChapter matches it.
            // Without a match both range names stay null.
            boolean findFirst="-1".equals(chapterId);
            int currIndex=0;
            for(int i=0;i<list.size();i++){
                OnLineChapterInfo item=list.get(i);
                // The start name is set once, at the first matching chapter, and the loop stops in
                // the same pass.
                if(orderCodeFrom==null){
                    if(findFirst){
                        if(item.getCoin()>0){
                            orderCodeFrom=item.getName();
                            currIndex=i;
                        }
                    }else{
                        if(item.getId().equalsIgnoreCase(chapterId)){
                            orderCodeFrom=item.getName();
                            currIndex=i;
                        }
                    }
                }
                if(orderCodeFrom!=null){
                    // For example, with currIndex 3 and count 5 the limit is 7; with 6 chapters it
                    // falls back to the last one, at index 5.
                    int limit=currIndex+count-1;
                    if(limit<list.size()){
                        orderCodeEnd=list.get(limit).getName();
                    }else{
                        orderCodeEnd=list.get(list.size()-1).getName();
                    }
                    break;
                }
            }

            // No record is written when nothing was paid, as on the free-by-time path, which costs
            // 0.
            if(buyCoin>0) {
                BuyRecord record = new BuyRecord(userid, book.getBookID(), buyCoin, orderCodeFrom, orderCodeEnd, book.getBookTitle());
                buyRecordDao.addBuyRecord(record);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取购买价格
     *
     * @return 购买价格
     */
    public int getPrice()
    {
        return price;
    }

    @Override
    public String getAccountName() {
        // Null until buyChapter has run.
        return accountName;
    }

    public Book getBook() {
        return book;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getCount() {
        return count;
    }

    public int getChapterIndex() {
        // Only set during buyChapter; it is 0 before a run or when no chapter matched.
        return chapterIndex;
    }

    /**
     * 检测登录级别
     *
     * @return {@link CHECK_LOGIN_LEVEL}
     */
    @Override
    public CHECK_LOGIN_LEVEL getCheckLoginLevel()
    {
        // This task asks for the NORMAL login check level.
        return CHECK_LOGIN_LEVEL.NORMAL;
    }
}
