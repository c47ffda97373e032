/*
 * Fetches a book's full chapter list straight from the injected BookService, so it skips the disk
 * cache and the type-1 filtering that DownloadOnLineFreeBookTask.loadChapterList applies.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.OnLineChapterInfo;

import java.util.List;

public class GetChapterInfoListByAllTask extends
	BaseRoboAsyncTask<List<OnLineChapterInfo>> {

	@Inject
	BookService bookService;

	String bookId;

	@Override
	protected List<OnLineChapterInfo> runTask() throws Exception {
		return loadAllChapterInfos();
	}

	public GetChapterInfoListByAllTask(Context context, String bookId) {
		super(context);
		this.bookId = bookId;
	}

	protected List<OnLineChapterInfo> loadAllChapterInfos() throws Exception {
		return bookService.getChapterList(bookId);
	}

}
