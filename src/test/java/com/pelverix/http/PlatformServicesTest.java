/*
 * Checks UserService and BookService against the server that the ServerStandIn rule provides,
 * under Robolectric with SupperApplication as the application. Each test calls a service method
 * directly on the test thread. It then asserts either on the model objects that come back or on
 * the ServerException the call throws.
 */
package com.pelverix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.ServerException;
import com.pelverix.model.Book;
import com.pelverix.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class PlatformServicesTest {

    /**
     * JUnit applies the rule around every test, so each test reaches the server through it.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void loginWithTheRightPasswordReturnsTheUser() throws Exception {
        User user = new UserService().login("reader01", "pass123");

        assertEquals("reader01", user.getUserID());
        assertEquals("书虫小王", user.getNickName());
        // Gold is compared as a float with zero tolerance, so the login must report exactly 500.
        assertEquals(500f, user.getAndroidGoldNum(), 0f);
        assertFalse(user.isReallyTempUser());
    }

    @Test
    public void loginWithAWrongPasswordRaisesTheServersError() throws Exception {
        try {
            new UserService().login("reader01", "wrong");
            fail("a wrong password signed in");
        } catch (ServerException e) {
            // The exception's message carries the server's error text unchanged.
            assertEquals("用户名或密码错误", e.getMessage());
        }
    }

    @Test
    public void getBooksByIdsReturnsThoseBooksInOrder() throws Exception {
        // Three ids are joined by ':::'. The last matches no book, so only two come back. The
        // result follows the order of the ids: the first id's book comes first.
        List<Book> books = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11007:::5d1e8b3a9c2f47e6b0a4c7d9e2f11001:::9999");

        assertEquals(2, books.size());
        assertEquals("雨季花店", books.get(0).getBookTitle());
        assertEquals(Book.BookType.EPUB, books.get(0).getBookType());
        assertEquals("5d1e8b3a9c2f47e6b0a4c7d9e2f11001", books.get(1).getBookID());
    }
}
