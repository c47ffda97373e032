package com.pelverix.task.online;

import com.pelverix.http.BookService;
import com.pelverix.model.XPathModel;

import java.util.List;

// The XPaths that pick chapter text out of other sites' pages, one per uploader; fetched once and kept.
public class GetXPathListTask {

    private static List<XPathModel> xpathList = null;

    /** The XPath registered for the uploader, or null when there is none. */
    public static synchronized XPathModel getXPathModel(BookService bookService, String userName) throws Exception {
        if (xpathList == null) {
            xpathList = bookService.getXPathList();
        }
        if (xpathList != null && userName != null) {
            for (XPathModel model : xpathList) {
                if (userName.equalsIgnoreCase(model.getUserName())) {
                    return model;
                }
            }
        }
        return null;
    }
}
