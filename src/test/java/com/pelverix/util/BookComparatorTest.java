package com.pelverix.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.pelverix.model.Book;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BookComparatorTest {

    private static Book book(String title, String author, long downloadTime, long readTime) {
        Book b = new Gson().fromJson("{\"bookTitle\":\"" + title + "\",\"bookAuthor\":\"" + author + "\"}", Book.class);
        b.setDownloadTime(downloadTime);
        b.setLastReadTime(readTime);
        return b;
    }

    private static List<String> titlesSortedBy(int sortType, Book... books) {
        List<Book> list = new ArrayList<Book>(Arrays.asList(books));
        Collections.sort(list, new BookComparator(sortType));
        List<String> titles = new ArrayList<String>();
        for (Book b : list) {
            titles.add(b.getBookTitle());
        }
        return titles;
    }

    @Test
    public void sortsByTitleAuthorDownloadAndReadTime() {
        Book cha = book("茶馆", "老舍", 300, 10);
        Book bai = book("百年孤独", "马尔克斯", 100, 30);
        Book a = book("阿Q正传", "鲁迅", 200, 0);
        Book blank = book("", "", 0, 20);

        assertEquals(Arrays.asList("阿Q正传", "百年孤独", "茶馆", ""), titlesSortedBy(1, cha, blank, bai, a));
        // 老舍 lao, 鲁迅 lu, 马尔克斯 ma
        assertEquals(Arrays.asList("茶馆", "阿Q正传", "百年孤独", ""), titlesSortedBy(2, blank, bai, a, cha));
        assertEquals(Arrays.asList("茶馆", "阿Q正传", "百年孤独", ""), titlesSortedBy(3, bai, blank, cha, a));
        assertEquals(Arrays.asList("百年孤独", "", "茶馆", "阿Q正传"), titlesSortedBy(4, a, cha, blank, bai));
    }
}
