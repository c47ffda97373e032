/*
 * Finds the book's PDF on disk, opens it read-only with PdfRenderer and shows one page at a time
 * as a bitmap scaled to the screen width, with previous and next buttons. onCreate opens the
 * descriptor and renderer, which showPage and onClick use and onDestroy closes. If the file cannot
 * be found or opened, or has no pages, an error dialog is shown and its dismissal finishes the
 * screen. In those cases the renderer is either null or has no pages, so button clicks do nothing.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.LogUtil;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import roboguice.inject.InjectView;

/**
 * Shows a PDF book page by page with Android's PdfRenderer: a PDF book's file unpacked from its
 * download, a PDF v2 book's downloaded file, or the PDF file an imported book came from.
 */
public class PDFBrowseActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_pdf_browse_page_iv)
    ImageView pageImage;
    @InjectView(R.id.act_pdf_browse_page_tv)
    TextView pageText;
    @InjectView(R.id.act_pdf_browse_prev)
    View prevButton;
    @InjectView(R.id.act_pdf_browse_next)
    View nextButton;

    /**
     * Null when opening failed, and onClick checks for that before doing anything.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    /**
     * The bitmap currently on screen, kept so it can be recycled once the next page replaces it.
     */
    private Bitmap pageBitmap;
    /**
     * Zero-based index of the page on screen.
     */
    private int pageIndex = 0;

    public static Intent newBrowseIntent(Context context, Book book) {
        Intent intent = new Intent(context, PDFBrowseActivity.class);
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_pdf_browse;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // Reads the same extra as onCreate; a missing book gets the title "PDF".
        Book book = (Book) getIntent().getSerializableExtra("book");
        return new ActionBarMenu(book == null ? "PDF" : book.getBookTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        Book book = (Book) getIntent().getSerializableExtra("book");
        File file = book == null ? null : findPdfFile(book);
        if (file == null) {
            showError("PDF文件不存在，请重新下载");
            return;
        }
        try {
            // The renderer reads pages from this descriptor until both are closed in onDestroy.
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (Exception e) {
            LogUtil.e(tag, "open pdf failed", e);
            showError("PDF文件无法打开");
            return;
        }
        // A zero-page document leaves the renderer open, but onClick can never move to another
        // page.
        if (renderer.getPageCount() == 0) {
            showError("PDF文件没有页面");
            return;
        }
        showPage(0);
    }

    /** The book's PDF: the first .pdf under its unpack folder, else its own file when that is a PDF. */
    static File findPdfFile(Book book) {
        // Only PDF-type books with a URL have an unpack folder to search. Every other book, and a
        // PDF book whose folder holds no PDF, falls through to its own file path.
        if (book.getBookType() == Book.BookType.PDF && book.getBookURL() != null) {
            File found = findPdfIn(new File(PathUtil.getBookUnzipPath(book)));
            if (found != null) {
                return found;
            }
        }
        String path = PathUtil.getBookFilePath(book);
        // The file must begin with the PDF header, whatever its name or extension.
        if (path != null && isPdf(new File(path))) {
            return new File(path);
        }
        return null;
    }

    private static File findPdfIn(File dir) {
        // listFiles returns null when dir is missing or is not a folder.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        // Files directly in dir are checked before any subfolder, so a PDF at the top level wins
        // over a deeper one. Each candidate must have both the .pdf name and the header.
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf") && isPdf(f)) {
                return f;
            }
        }
        // Searches subfolders depth-first in listFiles order, which is not sorted, so among
        // several nested PDFs the one returned is not fixed.
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findPdfIn(f);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // A PDF file starts with "%PDF".
    private static boolean isPdf(File file) {
        if (!file.isFile()) {
            return false;
        }
        byte[] head = new byte[4];
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A file shorter than 4 bytes reads fewer bytes and so counts as not a PDF.
                // ISO-8859-1 maps each byte to exactly one char, so the 4 raw bytes compare
                // directly with "%PDF".
                return in.read(head) == 4 && "%PDF".equals(new String(head, "ISO-8859-1"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void showPage(int index) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            // drawn at the screen's width, keeping the page's proportions
            int width = getResources().getDisplayMetrics().widthPixels;
            // Worked example: a 1080 px wide screen and a 612 by 792 point page give 1080*792/612
            // = 1397 px high. The long math keeps the product from overflowing an int, and both
            // max(1, …) calls keep a zero width or height from breaking the division or the
            // bitmap.
            int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The page draws only its own content, so the background is filled white first to
            // avoid a transparent page.
            bitmap.eraseColor(Color.WHITE);
            // Passing null for both clip and transform makes the page fill the whole bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageImage.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the ImageView holds the new one, so the view
            // never draws a recycled bitmap.
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = bitmap;
        } finally {
            // PdfRenderer allows only one open page at a time, so the page is closed even when
            // rendering throws.
            page.close();
        }
        pageIndex = index;
        // Shown 1-based: index 0 of a 12-page file reads 第1/12页.
        pageText.setText("第" + (index + 1) + "/" + renderer.getPageCount() + "页");
        prevButton.setEnabled(index > 0);
        // On a one-page file both buttons end up disabled.
        nextButton.setEnabled(index < renderer.getPageCount() - 1);
    }

    @Override
    public void onClick(View v) {
        if (renderer == null) {
            return;
        }
        if (v == prevButton && pageIndex > 0) {
            showPage(pageIndex - 1);
        } else if (v == nextButton && pageIndex < renderer.getPageCount() - 1) {
            showPage(pageIndex + 1);
        }
    }

    private void showError(String message) {
        pageText.setText(message);
        // Dismissing the dialog finishes the screen, so every error path ends the activity.
        SupperActivity.showCloseDialog(this, "错误提示", message, "关闭", new ProxyOnDismissListener.DialogCloseCallBack() {
            @Override
            public void onDismiss(Context context, Bundle bundle) {
                PDFBrowseActivity.this.finish();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        try {
            // The renderer is closed before its descriptor. Either one may still be null if
            // onCreate stopped early.
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
            LogUtil.e(tag, "close pdf failed", e);
        }
        super.onDestroy();
    }
}
