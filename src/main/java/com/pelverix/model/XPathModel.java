/*
 * A read-only pair of an uploader name and the XPath expression used on that uploader's book
 * pages.
 */
package com.pelverix.model;

// The XPath that extracts chapter text from the pages of one uploader's books.
public class XPathModel {

    private String userName;

    private String xpath;

    public String getUserName() {
        return userName;
    }

    public String getXpath() {
        return xpath;
    }
}
