// Stand-in for android.graphics.pdf.PdfRenderer, a native PDF renderer that does not run on the JVM: it reads
// the page count and each page's MediaBox from the file, and draws each page as a plain framed sheet with its
// number. Registered for every run in robolectric.properties.
package stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stubs PdfRenderer by regex-scanning the file for page objects; unlike Android, a non-PDF file
 * gives zero pages, not an IOException.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer real;

    /** Each page's width and height in points, in the file's order. */
    final List<int[]> pageSizes = new ArrayList<int[]>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf = new String(IOUtils.toByteArray(new FileInputStream(input.getFileDescriptor())),
                StandardCharsets.ISO_8859_1);
        // a page without its own MediaBox takes the first one in the file (its page tree's), else US letter
        Matcher anyBox = MEDIA_BOX.matcher(pdf);
        int[] inherited = anyBox.find() ? size(anyBox) : new int[]{612, 792};
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            // the page's own object: from the "obj" before its /Type to the next "endobj"
            int start = Math.max(0, pdf.lastIndexOf("obj", page.start()));
            int end = pdf.indexOf("endobj", page.end());
            Matcher box = MEDIA_BOX.matcher(pdf.substring(start, end < 0 ? pdf.length() : end));
            pageSizes.add(box.find() ? size(box) : inherited);
        }
    }

    private static int[] size(Matcher box) {
        float left = Float.parseFloat(box.group(1));
        float bottom = Float.parseFloat(box.group(2));
        return new int[]{Math.round(Float.parseFloat(box.group(3)) - left), Math.round(Float.parseFloat(box.group(4)) - bottom)};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    /**
     * Android throws if the index is out of range or another page is still open; this stub checks
     * neither itself.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Empty, whereas Android's close also closes the input descriptor.
     */
    @Implementation
    protected void close() {
    }
}
