package com.pelverix.core.wdiget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.core.sdk.core.LogUtil;
import com.pelverix.core.PageInfo;

import java.util.ArrayList;
import java.util.List;

// The page-curl turn (仿真翻页) drawn with canvas paths: the corner is lifted across the page, its flap over the page, the next page beneath; also the slide turn.
public class CurlView {

    private final Paint flapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CurlView() {
        flapPaint.setColor(0xFFE6E1D6);
        shadowPaint.setColor(0x55000000);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(6f);
    }

    public static void logPageInfoText(String tag, PageInfo pi) {
        if (pi == null) {
            LogUtil.d(tag, "pageInfo is null");
        } else {
            LogUtil.d(tag, "pageInfo text=" + pi.getText());
        }
    }

    /**
     * One frame of a curl turn at progress t (0-1). Forward, the page "from" curls away to show "to";
     * back, the page "to" uncurls over "from".
     */
    void drawCurl(Canvas canvas, Bitmap from, Bitmap to, float t, boolean forward, int w, int h) {
        if (forward) {
            drawPeel(canvas, from, to, t, w, h);
        } else {
            drawPeel(canvas, to, from, 1f - t, w, h);
        }
    }

    // The page "top" peeled at progress t over "under": its corner (w, h) travels to (-w, h), rising a little on the way.
    private void drawPeel(Canvas canvas, Bitmap top, Bitmap under, float t, int w, int h) {
        canvas.drawBitmap(under, 0, 0, null);
        if (t <= 0f) {
            canvas.drawBitmap(top, 0, 0, null);
            return;
        }
        PointF corner = new PointF(w, h);
        PointF p = new PointF(w - 2f * w * t, h - (float) Math.sin(Math.PI * t) * h * 0.25f);
        float nx = corner.x - p.x;
        float ny = corner.y - p.y;
        float mx = (corner.x + p.x) / 2f;
        float my = (corner.y + p.y) / 2f;
        List<PointF> page = new ArrayList<PointF>();
        page.add(new PointF(0, 0));
        page.add(new PointF(w, 0));
        page.add(new PointF(w, h));
        page.add(new PointF(0, h));
        // The half of the page on the corner's side of the fold line is lifted.
        List<PointF> kept = clip(page, mx, my, nx, ny);
        List<PointF> lifted = clip(page, mx, my, -nx, -ny);
        if (!kept.isEmpty()) {
            canvas.save();
            canvas.clipPath(toPath(kept));
            canvas.drawBitmap(top, 0, 0, null);
            canvas.restore();
        }
        if (!lifted.isEmpty()) {
            List<PointF> flap = new ArrayList<PointF>();
            float nn = nx * nx + ny * ny;
            for (PointF q : lifted) {
                float d = ((q.x - mx) * nx + (q.y - my) * ny) / nn;
                flap.add(new PointF(q.x - 2 * d * nx, q.y - 2 * d * ny));
            }
            Path flapPath = toPath(flap);
            canvas.drawPath(flapPath, flapPaint);
            canvas.drawPath(flapPath, shadowPaint);
        }
    }

    // The part of a polygon where (x - mx, y - my) . (nx, ny) <= 0 (Sutherland-Hodgman against one line).
    private static List<PointF> clip(List<PointF> poly, float mx, float my, float nx, float ny) {
        List<PointF> out = new ArrayList<PointF>();
        for (int i = 0; i < poly.size(); i++) {
            PointF a = poly.get(i);
            PointF b = poly.get((i + 1) % poly.size());
            float da = (a.x - mx) * nx + (a.y - my) * ny;
            float db = (b.x - mx) * nx + (b.y - my) * ny;
            if (da <= 0) {
                out.add(a);
            }
            if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                float k = da / (da - db);
                out.add(new PointF(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k));
            }
        }
        return out;
    }

    private static Path toPath(List<PointF> points) {
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        path.close();
        return path;
    }

    /** One frame of a slide turn: the page left moves out as the arriving one moves in. */
    static void drawSlide(Canvas canvas, Bitmap from, Bitmap to, float t, boolean forward, int w) {
        float shift = w * t;
        if (forward) {
            canvas.drawBitmap(to, w - shift, 0, null);
            canvas.drawBitmap(from, -shift, 0, null);
        } else {
            canvas.drawBitmap(to, shift - w, 0, null);
            canvas.drawBitmap(from, shift, 0, null);
        }
    }
}
