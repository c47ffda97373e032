package com.pelverix.task.online;

import android.content.Context;

import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ChapterUpdateRecordDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterUpdateRecord;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Result;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取章节信息
 */
public class GetChapterInfoListByUpdateTask extends BaseRoboAsyncTask {
	@Inject
	BookService bookService;
	@Inject
	ChapterUpdateRecordDao chapterUpdateRecordDao;
	@Inject
	BookDao bookDao;
	private final Book book;

	public GetChapterInfoListByUpdateTask(Context context, Book book) {
		super(context);
		this.book = book;
	}

	@Override
	protected Object runTask() throws Exception {
		return getChapterInfoList();
	}

	/**
	 * 1.获取本地章节/最后章节 <br>
	 * 2.获取更新时间 <br>
	 * 3.根据上面2处获取的更新时间,获取更新章节. <br>
	 * 4.比较1,3处,记录新章节.<br>
	 * 5.更新最后更新时间,更新BOOK中的最后更新章节
	 */
	protected List<OnLineChapterInfo> getChapterInfoList() throws Exception {
		// Steps 1-5 above run in order; the record's last update time is overwritten only after
		// the server returns at least one chapter and the list is saved.
		String bookId = book.getBookID();
		List<OnLineChapterInfo> oldDatas = DownloadOnLineFreeBookTask
				.loadChapterList(bookId);
		// With no local list, a placeholder with order 0 stands in, so the server is asked from
		// the first chapter; it is never added to oldDatas.
		OnLineChapterInfo lastOnLineChapterInfo = null;
		if (oldDatas == null || oldDatas.size() == 0) {
			oldDatas = new ArrayList<OnLineChapterInfo>();
			lastOnLineChapterInfo = new OnLineChapterInfo();
			lastOnLineChapterInfo.setBookId(bookId);
			lastOnLineChapterInfo.setOrder(0);
		} else {
			lastOnLineChapterInfo = oldDatas.get(oldDatas.size() - 1);
		}
		ChapterUpdateRecord chapterUpdateRecord = chapterUpdateRecordDao
				.getRecordByBookId(bookId);
		long lastUpdateTime = chapterUpdateRecord.getLastUpdateTime();
		String updateVal = DateUtil.formatDate(lastUpdateTime,"yyyy-MM-dd HH:mm:ss");
		Result<List<OnLineChapterInfo>> result = bookService.getChapterInfoListByUpdate(bookId,lastOnLineChapterInfo.getOrder(), updateVal);
		List<OnLineChapterInfo> newDatas = result.getReturnJSON();
		if (newDatas == null || newDatas.size() == 0) {
			// No new chapters: the book's last order falls back to the local last chapter, or 0 if
			// none exists.
			book.setLastUpdateChapterOrder(lastOnLineChapterInfo.getOrder());
			bookDao.updateBook(book);
		} else {
			Map<String, String> extData = result.getExtendInfo();
			String type = null;
			boolean isNeedSort = false;
			if (extData != null && extData.size() > 0
					&& extData.containsKey("type")) {
				type = extData.get("type");
			}
			if (StringUtil.isEmpty(type)) {
				type = "other";
			}
			// "replaceAll" in any letter case drops the local list; any other or missing type
			// merges.
			if ("replaceAll".equalsIgnoreCase(type)) {// 替换
				oldDatas.clear();
				oldDatas.addAll(newDatas);
			} else {// 合并
				isNeedSort = true;
				// Keyed by chapter id and kept in insertion order: a server entry with a known id
				// replaces the local one in place, while new ids are appended, hence the sort
				// below.
				Map<String, OnLineChapterInfo> map = new LinkedHashMap<String, OnLineChapterInfo>();
				for (OnLineChapterInfo onLineChapterInfo : oldDatas) {
					onLineChapterInfo.setBookId(bookId);
					map.put(onLineChapterInfo.getId(), onLineChapterInfo);
				}
				for (OnLineChapterInfo onLineChapterInfo : newDatas) {
					map.put(onLineChapterInfo.getId(), onLineChapterInfo);
				}
				oldDatas.clear();
				oldDatas.addAll(map.values());
			}
			if (oldDatas.size() == 0) {
				oldDatas = null;
			} else {
				if (isNeedSort) {
					// Ordering comes from OnLineChapterInfo's own natural ordering.
					Collections.sort(oldDatas);
				}
				OnLineChapterInfo lastInfo = oldDatas.get(oldDatas.size() - 1);
				book.setLastUpdateChapterOrder(lastInfo.getOrder());
				bookDao.updateBook(book);// 保存数据
				// Any chapters in the answer change the list, so the local file is saved again.
				try {//重新保存本地文件
					String fileSavePath = PathUtil.getChapterListCachePath(bookId);
					IOUtil.saveFileForText(fileSavePath, GsonUtil
							.getGson().toJson(oldDatas));
					// The update time moves on only once the list is saved, so a failed save is
					// fetched again next time. A failed save of the time itself is swallowed.
					try {
						chapterUpdateRecord.setLastUpdateTime(System
								.currentTimeMillis());
						chapterUpdateRecordDao.saveRecord(chapterUpdateRecord);
					} catch (Exception e) {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return oldDatas;
	}

}
