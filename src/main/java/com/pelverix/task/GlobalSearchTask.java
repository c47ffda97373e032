/*
 * Walks the chapter list in order on a background thread, loads each chapter's text through
 * BaseReaderHelper and runs ReglexUtil.search over it. Each hit is both collected and sent at once
 * to the caller's handler, so the screen can show hits while the walk continues.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;

import com.core.sdk.core.LogUtil;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ReglexUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches every chapter of the open book for a keyword, posting each hit to the handler as it is
 * found (what = MSG_SEARCH_RESULT, obj = the ReglexUtil.SearchResult); the result is all the hits.
 * Paid online chapters are searched only when their text is on the device.
 */
public class GlobalSearchTask extends BaseRoboAsyncTask<Object> {

    /**
     * The what code of each hit message; handlers compare msg.what against it.
     */
    public static final int MSG_SEARCH_RESULT = 1380095568;

    private final Handler resultHandler;
    private final String keyword;
    private final Book book;
    private final List<ChapterInfo> chapterList;

    public GlobalSearchTask(Context context, Handler resultHandler, String keyword, Book book, List<ChapterInfo> chapterList) {
        super(context);
        this.resultHandler = resultHandler;
        this.keyword = keyword;
        this.book = book;
        this.chapterList = chapterList;
    }

    @Override
    protected Object runTask() throws Exception {
        List<ReglexUtil.SearchResult> all = new ArrayList<ReglexUtil.SearchResult>();
        // A null chapter list gives an empty result and posts nothing.
        if (chapterList == null) {
            return all;
        }
        for (int i = 0; i < chapterList.size(); i++) {
            ChapterInfo ci = chapterList.get(i);
            OnLineChapterInfo oli = ci.getOnLineChapterInfo();
            // A paid chapter whose saved content file holds at most 10 bytes, or is missing
            // (File.length gives 0), is skipped rather than loaded.
            if (oli != null && oli.getCoin() > 0
                    && new File(PathUtil.getChapterContentPath(book.getBookID(), oli.getId())).length() <= 10) {
                continue;
            }
            String text;
            try {
                text = BaseReaderHelper.loadChapterText(book, ci);
            } catch (Exception e) {
                LogUtil.e(logTag, "chapter " + i + " not searched", e);
                continue;
            }
            // The chapter index and title go into each hit, so a hit can lead back to its chapter.
            for (ReglexUtil.SearchResult r : ReglexUtil.search(text, keyword, i, ci.getTitle())) {
                all.add(r);
                resultHandler.obtainMessage(MSG_SEARCH_RESULT, r).sendToTarget();
            }
        }
        return all;
    }

    @Override
    protected int getRetryCount() {
        return 0;
    }
}
