/*
 * Loads, in a background task, the books BookService.getEverybodyLookBooks returns for the
 * category given at construction; runTask just delegates to loadBooks.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

public class BookEverybodyLookLoadTask extends BaseRoboAsyncTask {

	@Inject
	BookService bookService;

	private String category;
	
	public BookEverybodyLookLoadTask(Context context, String category) {
		super(context);
		this.category = category;
	}

	@Override
	public Object runTask() throws Exception {
		return loadBooks();
	}

	public List<Book> loadBooks() throws Exception {
		return bookService.getEverybodyLookBooks(category);
	}

}
