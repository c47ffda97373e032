/*
 * Looks each given id up in BookDao, sets the group id on every book it finds and writes that book
 * back, one update per book.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.List;

/** Moves the books to the group (0: the root). */
public class BookUpdateTask extends BaseRoboAsyncTask<Void> {

    @Inject
    BookDao bookDao;

    private final List<String> bookIds;

    private final int groupId;

    public BookUpdateTask(Context context, List<String> bookIds, int groupId) {
        super(context);
        this.bookIds = bookIds;
        this.groupId = groupId;
    }

    @Override
    protected Void runTask() throws Exception {
        // An id with no stored book is skipped silently; an empty list does nothing, and a null
        // list throws. The group id is not checked against existing groups.
        for (String bookId : bookIds) {
            Book book = bookDao.getBookById(bookId);
            if (book != null) {
                book.setGroupId(groupId);
                bookDao.updateBook(book);
            }
        }
        return null;
    }
}
