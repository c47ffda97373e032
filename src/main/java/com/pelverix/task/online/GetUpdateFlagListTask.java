/*
 * Asks the server for update flags of every book the local database knows, and indexes the answer
 * by book ID. The IDs are joined into one request string, the service returns a list, and each
 * entry is stored under its getBookID(), a later entry replacing an earlier one with the same ID.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.http.BookService;
import com.pelverix.model.OnLineBookUpdateMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取更新标志列表
 */
public class GetUpdateFlagListTask extends BaseRoboAsyncTask<Map<String, OnLineBookUpdateMode>> {
	@Inject
	BookService bookService;
	@Inject
	BookDao bookDao;

	@Override
	protected Map<String, OnLineBookUpdateMode> runTask() throws Exception {
		return getUpdateFlagMap();
	}

	public GetUpdateFlagListTask(Context context) {
		super(context);
	}

	/**
	 * Returns null when the database holds no book IDs, but an empty map when the server answers
	 * with nothing.
	 */
	protected Map<String, OnLineBookUpdateMode> getUpdateFlagMap()
			throws Exception {
		 Map<String, OnLineBookUpdateMode> map=null;
		List<String> bookIds = bookDao.getBookIds();
		if (bookIds != null && bookIds.size() != 0) {
			StringBuffer sbs = new StringBuffer();
			for (int i = 0; i < bookIds.size(); i++) {
				String id = bookIds.get(i);
				sbs.append(id);
				// The separator goes only between IDs, so [a, b, c] becomes a:::b:::c with none
				// trailing.
				if (i < bookIds.size() - 1) {
					sbs.append(":::");
				}
			}
			List<OnLineBookUpdateMode> list = null;
			try {
				list = bookService.getUpdateFlagList(sbs.toString());
			} catch (Exception e) {
				throw e;
			}
			map = new HashMap<String, OnLineBookUpdateMode>();
			if (list != null && list.size() > 0) {
				for (OnLineBookUpdateMode onLineBookUpdateMode : list) {
					map.put(onLineBookUpdateMode.getBookID(),
							onLineBookUpdateMode);
				}
			}
		}
		return map;
	}
}
