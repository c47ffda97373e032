package com.pelverix.util;

import android.content.Context;

import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.activity.PDFBrowseActivity;
import com.pelverix.model.Book;

import java.io.File;

/** Opens a PDF v2 book: the downloaded file, read with the book's stored key. */
public class PDFReaderUtil {

    public static void openPdfBook(Context context, Book book) {
        File file = new File(PathUtil.getBookFilePath(book));
        if (!file.exists() || file.length() <= 0) {
            ToastUtil.show(context, "书籍文件不存在，请重新下载");
            return;
        }
        if (StringUtil.isEmpty(book.getBookKey2())) {
            ToastUtil.show(context, "书籍密钥不存在，请重新下载");
            return;
        }
        context.startActivity(PDFBrowseActivity.newBrowseIntent(context, book));
    }
}
