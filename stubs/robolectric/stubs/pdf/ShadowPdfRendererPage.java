// Stand-in for android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): its size is the page's MediaBox;
// it draws a plain sheet, a grey frame and the page's number, scaled to the destination.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stubs PdfRenderer.Page with a framed page number; renderMode is ignored, where Android rejects
 * an unknown mode.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private int index;
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.index = index;
        this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
    }

    @Implementation
    protected int getWidth() {
        return size[0];
    }

    @Implementation
    protected int getHeight() {
        return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        Canvas canvas = new Canvas(destination);
        if (destClip != null) {
            canvas.clipRect(destClip);
        }
        if (transform != null) {
            canvas.concat(transform);
        } else {
            canvas.scale(destination.getWidth() / (float) size[0], destination.getHeight() / (float) size[1]);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(12, 12, size[0] - 12, size[1] - 12, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size[0] / 6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(index + 1), size[0] / 2f, size[1] / 2f, paint);
    }

    /**
     * Empty: Android's close frees the page so another can be opened.
     */
    @Implementation
    protected void close() {
    }
}
