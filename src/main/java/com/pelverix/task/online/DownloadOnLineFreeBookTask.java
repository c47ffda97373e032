/*
 * Downloads the first type-2 chapter of an online book and then marks the book as downloaded; it
 * also provides static helpers that other tasks share. runTask calls downloadFreeBook, which gets
 * the chapter list through loadChapterList (disk cache, otherwise the server), takes the first
 * type-2 entry, fetches it with loadChapterContent and saves the book through the injected
 * BookDao. loadChapterContent reads a per-chapter text cache first. Otherwise it scrapes a page by
 * XPath or asks the server, buying a paid chapter only after checkDownloadPermission returns
 * RESULT_OK. Bought chapter ids live in a JSON file per book and in a static map shared by every
 * instance; the load and save helpers clear that map before filling it.
 */
package com.pelverix.task.online;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.NetworkUtil;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.exception.ErrorCode;
import com.pelverix.exception.LoadChapterException;
import com.pelverix.exception.NotCanAutoDownloadException;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.BuyRecord;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.XPathModel;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * 下载在线书籍中第一个类型为2的章节,并更新书籍的下载信息
 */
public class DownloadOnLineFreeBookTask extends
		BaseRoboAsyncTask
{
	/**
	 * Codes returned by checkDownloadPermission; loadChapterContent carries any value other than
	 * RESULT_OK to its caller inside a NotCanAutoDownloadException.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_BOOK_NOT_DOWNLOADED = 2;
	public static int RESULT_NO_USER = 3;
	public static int RESULT_NOT_ENOUGH_GOLD = 4;
	public static int RESULT_NO_NETWORK = 5;

	/**
	 * The static helpers below cannot reach this instance field, so they each create their own
	 * BookService.
	 */
	@Inject
	BookService bookService;

	@Inject
	BookDao bookDao;

	Book book = null;
	String userName = null;
	String userToken = null;

	/**
	 * Keyed by book id. loadBoughtChapterIds and saveBoughtChapterIds clear it before inserting,
	 * so it holds at most one book's list.
	 */
	private static HashMap<String, List<String>> boughtChapterIdCache = new HashMap<String, List<String>>();

	private boolean stopped = false;

	@Override
	protected Object runTask() throws Exception {
		return downloadFreeBook();
	}

	public DownloadOnLineFreeBookTask(Context context, Book book,
			String userName, String userToken)
	{
		super(context);
		this.book = book;
		this.userName = userName;
		this.userToken = userToken;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	protected Boolean downloadFreeBook() throws Exception
	{
		// The list comes back already filtered, so type-1 chapters and null entries never reach
		// this search.
		List<OnLineChapterInfo> onLineChapterInfos = loadChapterList(book
				.getBookID());
		OnLineChapterInfo freeChapterInfo = null;
		for (OnLineChapterInfo item : onLineChapterInfos)
		{
			if (item.getType() == 2)
			{
				freeChapterInfo = item;
				break;
			}
		}
		// A book with no chapter of type 2 has nothing to fetch.
		if (freeChapterInfo == null)
			return false;
		// For a paid chapter this may spend the user's coins; it throws when no content is
		// obtained, so the book is saved only after a successful fetch.
		OnLineChapterContent ct = loadChapterContent(freeChapterInfo, book);
		LogUtil.d(logTag, "chapterId=" + ct.getID());
		// The list holds at least freeChapterInfo here, so size - 1 is a valid index; the order
		// stored is that of the last listed chapter, not of the fetched one.
		OnLineChapterInfo lastChapterInfo = onLineChapterInfos
				.get(onLineChapterInfos.size() - 1);
		book.setLastUpdateChapterOrder(lastChapterInfo.getOrder());
		book.setDownloadStatus(1);
		book.setDownloadTime(System.currentTimeMillis());
		bookDao.saveBook(book);
		return true;
	}

	@SuppressWarnings("unchecked")
	public static List<OnLineChapterInfo> loadChapterList(final String bookId)
			throws Exception
	{
		String singleCachePath = PathUtil.getChapterListCachePath(bookId);
		File singleCacheFile = new File(singleCachePath);
		List<OnLineChapterInfo> bookList = null;
		// A file of 10 bytes or fewer counts as missing; a file that fails to parse is deleted, so
		// this call and later calls go to the network.
		if (singleCacheFile.exists() && (singleCacheFile.length() > 10))
		{
			try
			{
				Type retType = new TypeToken<List<OnLineChapterInfo>>() {
				}.getType();
				String json = IOUtil.getFileForText(singleCacheFile
						.getAbsolutePath());
				bookList = GsonUtil.getGson().fromJson(json, retType);
			} catch (Exception e)
			{
				IOUtil.deleteFile(singleCacheFile);
				bookList = null;
			}
		}
		List<OnLineChapterInfo> ret = null;
		// An empty parsed list also falls through to the network.
		if (bookList != null && bookList.size() > 0)
		{
			// 成功从缓存下载
			ret = filterChapters(bookList);
		} else
		{
			// 开始下载
			BookService bookService = new BookService();
			try
			{
				// One retry: the first failure is swallowed and an exception from the second call
				// propagates to the caller.
				bookList = bookService.getChapterList(bookId);
			} catch (Exception e)
			{
				bookList = bookService.getChapterList(bookId);
			}
			// 保存到文件
			if (bookList == null || bookList.size() == 0)
				throw new Exception("获取章节列表失败！");
			// The book directory must exist before the cache file is written; each entry gets its
			// book id so entries read back later carry it.
			IOUtil.mkDir(PathUtil.getOnlineBookDir(bookId));
			for (OnLineChapterInfo info : bookList)
			{
				if (info == null)
					continue;
				info.setBookId(bookId);
			}
			// The unfiltered list is cached and filtering is reapplied on every read; a failed
			// write is only logged and the fetched list is still returned.
			try
			{
				IOUtil.saveFileForText(singleCachePath, GsonUtil.getGson()
						.toJson(bookList));
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			ret = filterChapters(bookList);
		}
		return ret;
	}

	/**
	 * Drops chapters of type 1 and null entries. Null or empty input gives a new empty list.
	 */
	private static List<OnLineChapterInfo> filterChapters(
			List<OnLineChapterInfo> infos)
	{
		List<OnLineChapterInfo> list = new ArrayList<OnLineChapterInfo>();
		if (infos != null && infos.size() > 0)
		{
			for (OnLineChapterInfo item : infos)
			{
				if (item == null || item.getType() == 1)
					continue;
				list.add(item);
			}
		}
		return list;
	}

	public static OnLineChapterContent loadChapterContent(
			OnLineChapterInfo chapterInfo, Book book) throws Exception
	{
		String singleCachePath = PathUtil.getChapterContentPath(book.getBookID(),
				chapterInfo.getId());
		OnLineChapterContent chapterContent = null;
		File singleCacheFile = new File(singleCachePath);
		// The cached file holds only the raw text, so the ID is restored from chapterInfo; an
		// unreadable file is deleted and the chapter is fetched again.
		if (singleCacheFile.exists() && (singleCacheFile.length() > 10))
		{
			try
			{
				String txt = IOUtil.getFileForText(singleCacheFile
						.getAbsolutePath());
				if (txt != null && txt.length() > 0)
				{
					chapterContent = new OnLineChapterContent();
					chapterContent.setID(chapterInfo.getId());
					chapterContent.setContent(txt);
				}
			} catch (Exception e)
			{
				IOUtil.deleteFile(singleCacheFile);
			}
		}
		if (chapterContent == null)
		{
			Exception error = null;
			// 最多尝试两次
			for (int i = 1; i <= 2; i++)
			{
				try
				{
					// A non-blank chapter URL selects page scraping; otherwise the content comes
					// from the book server, either free or bought.
					boolean isXpathType = (chapterInfo.getUrl() != null && chapterInfo
							.getUrl().trim().length() > 0);
					if (isXpathType)
					{
						BookService bookService = new BookService();
						// 基于XPATH的下载
						String xpath = chapterInfo.getUrl();
						String userName = book.getBookUploadedUserName();
						// The XPath rule is looked up by the name of the user who uploaded the
						// book, not by the logged-in user.
						XPathModel xpathModel = GetXPathListTask
								.getXPathModel(bookService, userName);
						if (xpathModel == null)
							throw new Exception("获取Xpath出错");
						String xpathTxt = null;
						try
						{
							xpathTxt = fetchXPathText(xpath,
									xpathModel.getXpath());
						} catch (Exception xpathError)
						{
							throw new LoadChapterException("获取章节:"
									+ xpathModel.getXpath() + "失败,url="
									+ xpath + ",errMsg="
									+ describeException(xpathError), toErrorCode(xpathError));
						}
						if (xpathTxt == null || xpathTxt.length() == 0)
							throw new Exception("章节内容为空,xpath="
									+ xpathModel.getXpath() + ",url=" + xpath);
						if (xpathTxt.length() > 0)
						{
							chapterContent = new OnLineChapterContent();
							chapterContent.setContent(xpathTxt);
							chapterContent.setID(chapterInfo.getId());
						}
					} else
					{
						String coinDesc = "";
						String loginUserName = SupperApplication.getLoginUserName();
						String loginUserToken = SupperApplication.getLoginUserToken();
						BookService bookService = new BookService();
						int selfUsedCoin = 0;
						// Only a positive coin price goes through the permission check and the
						// purchase paths; any other price uses the free_by_normal fetch below.
						if (chapterInfo.getCoin() > 0)
						{
							float goldCoinNum = 0;
							// With no logged-in name, gold stays 0, so an anonymous user passes
							// the check only through the free, VIP or already-bought cases.
							if (loginUserName != null
									&& loginUserName.trim().length() > 0)
							{
								User user = ShareRefrenceUtil
										.getUser();
								if (user != null)
									goldCoinNum = user.getAndroidGoldNum();
							}
							int perm = checkDownloadPermission(chapterInfo,
									book, loginUserName, getBoughtChapterIds(book
											.getBookID()), goldCoinNum);
							if (perm != RESULT_OK)
							{
								// Example: price 30, gold 20, book downloaded, user logged in,
								// nothing free or bought gives perm 4 (RESULT_NOT_ENOUGH_GOLD); it
								// is thrown here, and the loop below stops without a retry.
								throw new NotCanAutoDownloadException(perm,
										chapterInfo);
							}
							OnLineBuyResult result = null;
							VipInfo vipInfo = ShareRefrenceUtil
									.getVipInfo();
							try
							{
								// 按VIP限免购买
								if (book.isVip() && vipInfo != null
										&& vipInfo.getVipFreeTime() > 0)
								{
									// VIP
									coinDesc = "VIP";

									// Each free path wraps its content in an OnLineBuyResult with
									// buyCoin 0, so the shared code below treats it as a purchase
									// that cost nothing; a null response leaves result and
									// chapterContent null.
									OnLineChapterContent _tempChapterContent = bookService
											.getChapterContent(loginUserName,
													chapterInfo.getId(),
													loginUserToken,
													FreeType.free_by_vip,
													book.getBookID());
									if (_tempChapterContent != null)
									{
										result = new OnLineBuyResult();
										result.setBuyCoin(0);
										List<OnLineChapterContent> _list = new ArrayList<OnLineChapterContent>();
										_list.add(_tempChapterContent);
										result.setContentlist(_list);
									}
								}

								else if (book.hasFree())
								{

									// 限免
									coinDesc = "限免";

									OnLineChapterContent _tempChapterContent = bookService
											.getChapterContent(loginUserName,
													chapterInfo.getId(),
													loginUserToken,
													FreeType.free_by_time,
													book.getBookID());
									if (_tempChapterContent != null)
									{
										result = new OnLineBuyResult();
										result.setBuyCoin(0);
										List<OnLineChapterContent> _list = new ArrayList<OnLineChapterContent>();
										_list.add(_tempChapterContent);
										result.setContentlist(_list);
									}
								} else if (book.hasDiscount())
								{

									// 限时折扣
									coinDesc = book.getDiscountGoldNum()
											+ "分一章";

									// Charges the book-wide discount price rather than the
									// chapter's own coin price.
									result = bookService.buyChapters(
											book.getBookID(),
											loginUserName, loginUserToken,
											chapterInfo.getId(), 1,
											book.getDiscountGoldNum(), true);
								} else
								{

									// 正常购买
									coinDesc = chapterInfo.getCoin() + "金币";

									result = bookService.buyChapters(
											book.getBookID(),
											loginUserName, loginUserToken,
											chapterInfo.getId(), 1,
											chapterInfo.getCoin(), false);
								}
							} catch (Exception buyError)
							{
								// coinDesc names the path that failed ("VIP", "限免", the discount
								// price or the coin price), so the message shows which kind of
								// fetch it was.
								throw new LoadChapterException("获取章节:"
										+ chapterInfo.getName() + "("
										+ coinDesc + ")失败。用户名="
										+ loginUserName + ",错误详情:"
										+ describeException(buyError),
										toErrorCode(buyError));
							}

							if (result != null)
							{
								// The coins spent come from the server's result; only the first
								// content entry is used, and it is tagged with those coins and the
								// buyer's name.
								selfUsedCoin = result.getBuyCoin();
								List<OnLineChapterContent> _result = result
										.getContentlist();
								if (_result != null && _result.size() > 0)
								{
									chapterContent = _result.get(0);
									chapterContent.setSelfUsedCoin(result
											.getBuyCoin());
									chapterContent.setSelfUserId(loginUserName);
								}
							}
						} else
						{
							try
							{
								chapterContent = bookService
										.getChapterContent(loginUserName,
												chapterInfo.getId(),
												loginUserToken,
												FreeType.free_by_normal,
												book.getBookID());
							} catch (Exception loadError)
							{
								throw new LoadChapterException("获取章节:"
										+ chapterInfo.getName()
										+ "(免费)失败。用户名=" + loginUserName
										+ ",错误详情:"
										+ describeException(loadError),
										toErrorCode(loadError));
							}
						}
						// Null content here means the server returned nothing; the exception is
						// caught by the loop below like any other failure.
						if (chapterContent == null)
							throw new Exception("获取章节:" + chapterInfo.getName()
									+ "(" + chapterInfo.getCoin() + ")失败！");
						// A local purchase record is written only when coins were spent; a failure
						// to write it doesn't fail the download.
						if (selfUsedCoin > 0)
						{
							try
							{
								BuyRecord record = new BuyRecord(
										loginUserName, book.getBookID(),
										selfUsedCoin,
										chapterInfo.getName(),
										chapterInfo.getName(),
										book.getBookTitle());
								BuyRecordDao.getInstance().addBuyRecord(
										record);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				} catch (Exception lce)
				{
					// Any failure is kept so that the checks below can decide whether another
					// attempt runs.
					error = lce;
				}
				// A permission refusal won't change on a retry, so the loop stops at once.
				if ((error != null)
						&& (error instanceof NotCanAutoDownloadException))
				{
					break;
				}
				if (error != null && isNonRetryable(error))
				{
					break;
				}
				// Once coins have been spent, the chapter id is added to the bought list and the
				// loop ends, so the second attempt can't buy the chapter again.
				boolean needRecoredUsedCoins = chapterContent != null
						&& chapterContent.getSelfUsedCoin() > 0.0f;
				if (needRecoredUsedCoins)
				{
					List<String> cacheIds = new ArrayList<String>();
					cacheIds.add(chapterContent.getID());
					saveBoughtChapterIds(cacheIds, book.getBookID());
					break;
				}
			}
			// After the attempts, the last error is rethrown only when no content came back.
			if ((chapterContent == null) && (error != null))
			{
				throw error;
			}
			// Content without an ID or text is refused as well, so blank text is never written to
			// the cache.
			if ((chapterContent == null)
					|| (TextUtils.isEmpty(chapterContent.getID()))
					|| (TextUtils.isEmpty(chapterContent.getContent())))
			{
				throw new Exception("获取章节ID:" + chapterInfo.getId()
						+ "的内容失败");
			}
			// A failed cache write is only logged; the content is still returned.
			try
			{
				IOUtil.saveFileForText(singleCachePath,
						chapterContent.getContent());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return chapterContent;
	}

	public static ErrorCode toErrorCode(Throwable error)
	{
		// Only NetworkOnMainThreadException maps to CODE_001; null and every other error map to
		// CODE_NORMAL.
		if (error == null)
			return ErrorCode.CODE_NORMAL;
		if (error instanceof NetworkOnMainThreadException)
		{
			return ErrorCode.CODE_001;
		}
		return ErrorCode.CODE_NORMAL;
	}

	public Book getBook()
	{
		return book;
	}

	public static int checkDownloadPermission(OnLineChapterInfo chapter,
			Book book, String loginUserName,
			List<String> boughtChapterIds, float goldCoinNum)
	{
		// Checks run in order and the first match wins: non-positive price, time-limited free,
		// active VIP, already bought, then book downloaded, login, gold and network. For example,
		// a price of 0 gives RESULT_OK even with no user, and boughtChapterIds must be non-null
		// whenever the first three checks fail.
		int ret = 0;
		if (chapter.getCoin() <= 0)
			ret = RESULT_OK;
		else if (book.hasFree())
			ret = RESULT_OK;
		else
		{
			VipInfo vipInfo = ShareRefrenceUtil.getVipInfo();
			// 按VIP限免购买
			if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0)
				ret = RESULT_OK;
			else if (boughtChapterIds.contains(chapter.getId()))
			{
				ret = RESULT_OK;
			} else if (!PathUtil.isBookDownloaded(book.getBookID()))
				ret = RESULT_BOOK_NOT_DOWNLOADED;
			else if (TextUtils.isEmpty(loginUserName))
				ret = RESULT_NO_USER;
			else if (goldCoinNum < chapter.getCoin())
			{
				ret = RESULT_NOT_ENOUGH_GOLD;
			} else if (!NetworkUtil
					.isAvailable(SupperApplication.getAppContext()))
				ret = RESULT_NO_NETWORK;
			else
				ret = RESULT_OK;
		}
		return ret;
	}

	public static List<String> loadBoughtChapterIds(String bookId)
	{
		// The same over-10-bytes rule applies as for the chapter list; a file that fails to parse
		// is deleted, and the result is never null.
		String boughtChapterIdCachePath = PathUtil.getBoughtChapterIdsPath(bookId);
		File boughtChapterIdCachePathFile = new File(boughtChapterIdCachePath);
		List<String> ret = null;
		if (boughtChapterIdCachePathFile.exists()
				&& (boughtChapterIdCachePathFile.length() > 10))
		{
			try
			{
				String json = IOUtil.getFileForText(boughtChapterIdCachePathFile
						.getAbsolutePath());
				ret = GsonUtil
						.getGson()
						.fromJson(
								json, new TypeToken<List<String>>() {
								}.getType());
			} catch (Exception e)
			{
				IOUtil.delete(boughtChapterIdCachePathFile
						.getAbsolutePath());
				ret = null;
			}
		}
		if (ret == null)
			ret = new ArrayList<String>();
		// This replaces the whole cache with this book, so ids cached for another book are
		// reloaded from disk on their next lookup.
		boughtChapterIdCache.clear();
		boughtChapterIdCache.put(bookId, ret);
		return ret;
	}

	public static boolean saveBoughtChapterIds(List<String> boughtChapterIds,
			String bookId)
	{
		boolean ret = false;
		// Null or empty input returns false without touching the file or the cache.
		if (boughtChapterIds == null || boughtChapterIds.size() == 0)
			return ret;
		boughtChapterIdCache.clear();
		try
		{
			// The ids are reloaded from disk, not taken from the cache, and the new ids are
			// appended without removing duplicates; for example, ["a"] plus ["a"] saves ["a","a"].
			List<String> lastIds = loadBoughtChapterIds(bookId);
			lastIds.addAll(boughtChapterIds);
			String json = GsonUtil.getGson().toJson(lastIds);
			// ret takes the result of saveFileForText; an exception leaves it false.
			ret = IOUtil.saveFileForText(PathUtil.getBoughtChapterIdsPath(bookId), json);
			boughtChapterIdCache.put(bookId, lastIds);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public static List<String> getBoughtChapterIds(String bookId)
	{
		// A cache hit returns the cached list object itself, so a caller that changes it changes
		// the cache.
		if (boughtChapterIdCache.containsKey(bookId))
			return boughtChapterIdCache.get(bookId);
		return loadBoughtChapterIds(bookId);
	}

	/**
	 * Only TagNode results are concatenated; other XPath results are skipped. Afterwards only
	 * three entities are decoded; for example, "a&nbsp;&lt;b&gt;" becomes "a <b>".
	 */
	private static String fetchXPathText(String url, String xpath)
			throws Exception
	{
		HtmlCleaner cleaner = new HtmlCleaner();
		// The page is downloaded and parsed on the calling thread; on the Android main thread this
		// throws NetworkOnMainThreadException, which toErrorCode maps to CODE_001.
		Object[] datas = cleaner.clean(new URL(url)).evaluateXPath(xpath);
		StringBuffer txt = new StringBuffer();
		for (Object data : datas)
		{
			if (data instanceof TagNode)
				txt.append(((TagNode) data).getText());
		}
		String ret = txt.toString();
		// replaceAll takes regular expressions, but these patterns contain no special characters,
		// so they match literally.
		ret = ret.replaceAll("&nbsp;", " ");
		ret = ret.replaceAll("&gt;", ">");
		ret = ret.replaceAll("&lt;", "<");
		return ret;
	}

}
