/*
 * Runs a purchase for the signed-in account: the base task supplies the account to runTask, and
 * buyWithAccount sends the buy request with the account name and the base's token. It then brings
 * the stored user's gold count in line with the number the server returns. The book and price are
 * fixed at construction; the user field is filled during the run and read afterwards through
 * getUser.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.User;

// Buys a paid book with the signed-in account's gold; too little gold ends in GoldCoinTooLittleException.
public class BuyBookTask extends AccountAuthenticatedTask {

    @Inject
    BookService bookService;

    @Inject
    UserDao userDao;

    private final Book book;

    private final float price;

    private User user;

    public BuyBookTask(Context context, Book book, float price) {
        super(context);
        this.book = book;
        this.price = price;
    }

    @Override
    protected Object runTask(Account account) throws Exception {
        return buyWithAccount(account);
    }

    /** Buys the book at the server's price; the stored user then holds the gold the server says is left. */
    protected Boolean buyWithAccount(Account account) throws Exception {
        // If this call throws, the user lookup and save below never run, so the stored gold count
        // stays as it was.
        int goldLeft = bookService.buyBook(book.getBookID(), account.name, getToken());
        user = userDao.getUser(account.name);
        if (user == null) {
            user = new User();
            user.setUserID(account.name);
        } else {
            user.setAndroidGoldNum(goldLeft);
            userDao.saveUser(user);
        }
        return true;
    }

    /** The buyer, once the purchase has run. */
    public User getUser() {
        return user;
    }

    public String getBookId() {
        return book.getBookID();
    }

    /** The book's price as listed (bookScore; 100 gold each). */
    public float getPrice() {
        return price;
    }
}
