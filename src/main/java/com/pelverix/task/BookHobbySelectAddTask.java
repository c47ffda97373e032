/*
 * Fetches the books for the given IDs from BookService and adds each one to the local BookDao. It
 * then stores the chosen hobby ID and marks hobby selection as done in shared preferences. runTask
 * returns whether this happened, and isSelected reports the same flag afterwards.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.List;

public class BookHobbySelectAddTask extends BaseRoboAsyncTask {

	String bookId = null;

	@Inject
	BookService bookService;

	@Inject
	BookDao bookDao;

	int hobbyId = 0;

	public BookHobbySelectAddTask(Context context, String bookId, int hobbyId) {
		super(context);
		this.bookId = bookId;
		this.hobbyId = hobbyId;
	}

	@Override
	public Object runTask() throws Exception {
		return addBooksToShelf();
	}

	private boolean selected = false;

	public Boolean addBooksToShelf() throws Exception {

		// A null or blank ID returns false without any request or preference change.
		if (bookId != null && bookId.trim().length() != 0) {
			List<Book> books = null;
			try {
				books = bookService.getBooksByIds(bookId);
			} catch (Exception e) {
				e.printStackTrace();
				books = null;
			}
			// A failed or empty lookup is raised as an exception, so the hobby is not recorded.
			if (books == null || books.size() == 0) {
				throw new Exception("根据书籍ID书籍列表失败");
			}
			for (Book book : books) {
				try {
					bookDao.addBook(book);
				} catch (Exception e) {
					// 单本添加失败不影响其余书籍
					e.printStackTrace();
				}
			}
			// The hobby is recorded even if some of the books failed to be added.
			ShareRefrenceUtil.setHobbyTagId(hobbyId);
			ShareRefrenceUtil.setHobbySelected(true);
			selected = true;
		}
		return selected;

	}

	@Override
	protected int getRetryCount() {
		return 1;
	}

	public boolean isSelected() {
		return selected;
	}

}
