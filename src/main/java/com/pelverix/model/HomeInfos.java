/*
 * A read-only holder for the home sections. orderList gives the order in which to show them. Each
 * key in it looks up its title in keyNameMap and its books in bookListMap, so a key missing from
 * either map yields null.
 */
package com.pelverix.model;

import java.util.List;
import java.util.Map;

// The hot tab's sections: their keys in order, each key's name and books.
public class HomeInfos {

    private List<String> orderList;

    private Map<String, String> keyNameMap;

    private Map<String, List<Book>> bookListMap;

    public List<String> getOrderList() {
        return orderList;
    }

    public Map<String, String> getKeyNameMap() {
        return keyNameMap;
    }

    public Map<String, List<Book>> getBookListMap() {
        return bookListMap;
    }
}
