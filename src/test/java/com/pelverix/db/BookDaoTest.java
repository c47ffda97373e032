/*
 * Checks BookDao's storage rules. A saved book is read back by id. Saving an existing id replaces
 * the book without moving it on the shelf. addBook leaves a stored copy alone, and updateBook
 * inserts nothing new. Each test makes its own BookDao on the Robolectric application.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelverix.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookDaoTest {

    private static Book book(String id, String title) {
        Book book = new Book();
        book.setBookID(id);
        book.setBookTitle(title);
        return book;
    }

    @Test
    public void savedBookIsReadBackById() {
        BookDao dao = new BookDao(RuntimeEnvironment.getApplication());
        Book book = book("b1", "围城");
        book.setBookKey2("key");
        book.setGroupId(3);
        dao.saveBook(book);

        Book read = dao.getBookById("b1");
        assertEquals("围城", read.getBookTitle());
        assertEquals(3, read.getGroupId());
        assertEquals("key", dao.queryBookKey2("b1"));
        // An id that was never saved reads back as null.
        assertNull(dao.getBookById("other"));
    }

    @Test
    public void savingAStoredBookAgainReplacesItAndKeepsShelfOrder() {
        BookDao dao = new BookDao(RuntimeEnvironment.getApplication());
        dao.saveBook(book("a", "A"));
        dao.saveBook(book("b", "B"));
        dao.saveBook(book("a", "A2"));

        // The ids keep the order in which each was first saved, so a comes before b even though a
        // was saved last.
        assertEquals(Arrays.asList("a", "b"), dao.getBookIds());
        assertEquals("A2", dao.getBookById("a").getBookTitle());
    }

    @Test
    public void addBookLeavesAStoredCopyAndUpdateBookStoresNothingNew() {
        BookDao dao = new BookDao(RuntimeEnvironment.getApplication());
        dao.saveBook(book("a", "A"));
        // The id matches the stored book, so addBook keeps the stored title A.
        dao.addBook(book("a", "other"));
        // No book c is stored, so updateBook has nothing to change and adds nothing.
        dao.updateBook(book("c", "C"));

        assertEquals("A", dao.getBookById("a").getBookTitle());
        assertNull(dao.getBookById("c"));
    }
}
