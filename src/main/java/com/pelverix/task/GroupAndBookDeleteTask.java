/*
 * Works in two passes. First the books of the listed groups are found by scanning every stored
 * book, and then the group rows are deleted; after that each listed book id is looked up and
 * deleted. deleteBook removes the database row, then the cover, then the files that belong to the
 * book's kind.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.List;

/**
 * Deletes shelf groups and books (either list may be null). A deleted group's books are deleted
 * with it when deleteGroupBooks is set, else they go back to the root. A deleted book's files go
 * too, except a file imported from outside the app's import folder, which stays the user's.
 */
public class GroupAndBookDeleteTask extends BaseRoboAsyncTask<Void> {

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    private final List<Integer> groupIds;

    private final List<String> bookIds;

    private final boolean deleteGroupBooks;

    public GroupAndBookDeleteTask(Context context, List<Integer> groupIds, List<String> bookIds, boolean deleteGroupBooks) {
        super(context);
        this.groupIds = groupIds;
        this.bookIds = bookIds;
        this.deleteGroupBooks = deleteGroupBooks;
    }

    @Override
    protected Void runTask() throws Exception {
        if (groupIds != null) {
            // Books are handled before their groups are deleted, so no kept book is left pointing
            // at a deleted group; the shelf is read once for all groups.
            for (Book book : bookDao.getAllBooks()) {
                if (!groupIds.contains(book.getGroupId())) {
                    continue;
                }
                if (deleteGroupBooks) {
                    deleteBook(book);
                } else {
                    book.setGroupId(0);
                    bookDao.updateBook(book);
                }
            }
            for (Integer groupId : groupIds) {
                groupDao.deleteGroup(groupId);
            }
        }
        if (bookIds != null) {
            for (String bookId : bookIds) {
                // An id with no stored book is skipped.
                Book book = bookDao.getBookById(bookId);
                if (book != null) {
                    deleteBook(book);
                }
            }
        }
        return null;
    }

    private void deleteBook(Book book) throws Exception {
        bookDao.deleteBook(book.getBookID());
        IOUtil.delete(PathUtil.getBookCoverPath(book));
        // For an online book, the folder that getOnlineBookDir gives for its id is deleted whole.
        if (book.getBookType() == Book.BookType.ONLINE) {
            IOUtil.delete(PathUtil.getOnlineBookDir(book.getBookID()));
        } else if (StringUtil.isNotEmpty(book.getBookURL())) {
            IOUtil.delete(PathUtil.getBookFilePath(book));
            IOUtil.delete(PathUtil.getBookJsonPath(book.getBookURL()));
            IOUtil.delete(PathUtil.getBookKeyPath(book.getBookURL()));
            IOUtil.delete(PathUtil.getBookUnzipPath(book));
        } else if (book.getTmpImportFilePath() != null) {
            // Canonical forms resolve .. and links, so only a file sitting directly in the import
            // folder counts; one in a subfolder or elsewhere is kept.
            File file = new File(book.getTmpImportFilePath()).getCanonicalFile();
            if (file.getParentFile().equals(new File(PathUtil.getImportDir()).getCanonicalFile())) {
                IOUtil.deleteFile(file);
            }
        }
    }
}
