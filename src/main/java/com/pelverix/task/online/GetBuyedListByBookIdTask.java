/*
 * Loads the bought chapter ids that are stored locally for one book, in the background, and
 * returns them as map keys with null values so that callers can test membership; any error gives
 * an empty map, and the load replaces the shared bought-id cache.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetBuyedListByBookIdTask extends
	BaseRoboAsyncTask {

	private final String bookId;

	@Override
	protected Object runTask() throws Exception {
		return loadBoughtMap();
	}

	public GetBuyedListByBookIdTask(Context context, String bookId) {
		super(context);
		this.bookId = bookId;
	}

	protected Map<String, String> loadBoughtMap() throws Exception {
		Map<String, String> ret = new HashMap<String, String>();
		try {
			List<String> list = DownloadOnLineFreeBookTask
				.loadBoughtChapterIds(bookId);
			if (list != null && list.size() > 0) {
				for (String item : list) {
					ret.put(item, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
