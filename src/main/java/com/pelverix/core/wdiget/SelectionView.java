/*
 * Keeps a text selection as chapter offsets [selStart, selEnd) over the page that SimpleReaderView
 * shows, and draws it as translucent rectangles with a row of action buttons. The reader view
 * starts a selection with startSelection on a long press. Dragging the two handle ImageViews wired
 * in attach moves either end. A release on this view runs the menu item under the finger through
 * perform and then always ends the selection. All geometry comes from the reader view's
 * getCharRects, shifted by the two views' window locations, so attach must run before any
 * selection starts.
 */
package com.pelverix.core.wdiget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.core.old.OnTextSelectedListener;
import com.pelverix.model.PageInfoPositionRecord;

import java.util.ArrayList;
import java.util.List;

// The text selection over the reader's page: highlight, two drag handles and a menu of actions sent to the OnTextSelectedListener.
public class SelectionView extends View {

    /**
     * Menu labels; perform compares the chosen label against these same strings to pick the
     * listener call, and the delete label is appended only when the selection is a saved note.
     */
    private static final String[] ACTIONS = {"复制", "笔记", "划线", "翻译", "分享"};
    private static final String ACTION_DELETE = "删除";

    private final Paint highlightPaint = new Paint();
    private final Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint menuTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, used to turn the dp sizes below (handle lift, menu item and height, gaps,
     * corner radius) into pixels.
     */
    private final float density;

    private SimpleReaderView readerView;
    private ImageView startHandle;
    private ImageView endHandle;
    private OnTextSelectedListener listener;

    private int selStart = -1; // chapter offsets, end exclusive
    private int selEnd = -1;
    private PageInfoPositionRecord selectedNote; // set when the selection is a saved note
    private final List<String> menuItems = new ArrayList<String>();
    /**
     * Rebuilt on every draw and index-aligned with menuItems, so a release maps back to an item by
     * position; a release before the first draw finds no rectangles and runs nothing.
     */
    private final List<RectF> menuRects = new ArrayList<RectF>();

    public SelectionView(Context context) {
        this(context, null);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        highlightPaint.setColor(0x553D8EEA);
        menuPaint.setColor(0xEE333333);
        menuTextPaint.setColor(0xFFFFFFFF);
        menuTextPaint.setTextSize(15 * density);
        menuTextPaint.setTextAlign(Paint.Align.CENTER);
        // Hidden until startSelection shows it; clearSelection hides it again.
        setVisibility(GONE);
    }

    void attach(SimpleReaderView readerView, ImageView startHandle, ImageView endHandle) {
        this.readerView = readerView;
        this.startHandle = startHandle;
        this.endHandle = endHandle;
        // One listener serves both handles; it tells them apart by identity with the stored start
        // handle and consumes every event. Raw screen coordinates are used because the handle
        // itself moves under the finger while dragging.
        OnTouchListener drag = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dragHandle(v == SelectionView.this.startHandle, event.getRawX(), event.getRawY());
                return true;
            }
        };
        if (startHandle != null) {
            startHandle.setOnTouchListener(drag);
            startHandle.setVisibility(GONE);
        }
        if (endHandle != null) {
            endHandle.setOnTouchListener(drag);
            endHandle.setVisibility(GONE);
        }
    }

    void setOnTextSelectedListener(OnTextSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the character at (x, y) of the reader view, or the whole saved note there. */
    void startSelection(float x, float y) {
        // getCharOffsetAt returns -1 only when there is no page or the page has no lines, so no
        // selection starts then.
        int offset = readerView.getCharOffsetAt(x, y);
        if (offset < 0) {
            return;
        }
        // Inside a saved note the whole note is selected, e.g. a note over offsets 120 to 145
        // gives [120, 145) and adds the delete item; elsewhere one character [offset, offset + 1)
        // is selected.
        selectedNote = readerView.findNoteAt(offset);
        if (selectedNote != null) {
            selStart = readerView.noteStart(selectedNote);
            selEnd = readerView.noteEnd(selectedNote);
        } else {
            selStart = offset;
            selEnd = offset + 1;
        }
        // Rebuilt on each start so that a previous note's delete item does not carry over to a
        // plain selection.
        menuItems.clear();
        for (String a : ACTIONS) {
            menuItems.add(a);
        }
        if (selectedNote != null) {
            menuItems.add(ACTION_DELETE);
        }
        setVisibility(VISIBLE);
        updateHandles();
        invalidate();
    }

    void clearSelection() {
        // Negative offsets make hasSelection false, so onDraw draws nothing and the next touch
        // only hides the view.
        selStart = -1;
        selEnd = -1;
        selectedNote = null;
        setVisibility(GONE);
        if (startHandle != null) {
            startHandle.setVisibility(GONE);
        }
        if (endHandle != null) {
            endHandle.setVisibility(GONE);
        }
    }

    private boolean hasSelection() {
        // Needs attach to have run, a non-empty range and a page on show; getCharRects cannot work
        // without that page.
        return readerView != null && selStart >= 0 && selEnd > selStart && readerView.getShownPage() != null;
    }

    // The reader view's origin in this view's coordinates.
    private float[] readerOffset() {
        int[] mine = new int[2];
        int[] reader = new int[2];
        getLocationInWindow(mine);
        readerView.getLocationInWindow(reader);
        // getCharRects works in reader-view coordinates, so onDraw shifts each rectangle by this
        // difference, e.g. reader at window (0, 80) and this view at (0, 0) gives (0, 80).
        return new float[]{reader[0] - mine[0], reader[1] - mine[1]};
    }

    private void dragHandle(boolean isStart, float rawX, float rawY) {
        if (!hasSelection()) {
            return;
        }
        int[] reader = new int[2];
        readerView.getLocationOnScreen(reader);
        // The finger is under the handle; the character is just above it.
        int offset = readerView.getCharOffsetAt(rawX - reader[0], rawY - reader[1] - 24 * density);
        if (offset < 0) {
            return;
        }
        // Any drag turns a note selection into a plain range: the delete item goes, and perform
        // builds a new record instead of using the note.
        selectedNote = null;
        if (isStart) {
            // Clamping keeps at least one character selected, e.g. selection [10, 20) with the
            // start dragged to offset 25 gives [19, 20); the end is likewise kept at least at
            // selStart + 1.
            selStart = Math.min(offset, selEnd - 1);
        } else {
            selEnd = Math.max(offset + 1, selStart + 1);
        }
        menuItems.remove(ACTION_DELETE);
        updateHandles();
        invalidate();
    }

    private void updateHandles() {
        List<RectF> rects = readerView.getCharRects(readerView.getShownPage(), selStart, selEnd);
        // Empty when no selected character is on the shown page; the handles then stay where they
        // were.
        if (rects.isEmpty()) {
            return;
        }
        RectF first = rects.get(0);
        RectF last = rects.get(rects.size() - 1);
        // The start handle hangs below the first line's left edge and the end handle below the
        // last line's right edge.
        placeHandle(startHandle, first.left, first.bottom);
        placeHandle(endHandle, last.right, last.bottom);
    }

    // Puts a handle's top centre at (x, y) of the reader view.
    private void placeHandle(ImageView handle, float x, float y) {
        // The handle is positioned in its parent's coordinates, so without a parent View it cannot
        // be placed.
        if (handle == null || !(handle.getParent() instanceof View)) {
            return;
        }
        int[] parent = new int[2];
        int[] reader = new int[2];
        ((View) handle.getParent()).getLocationInWindow(parent);
        readerView.getLocationInWindow(reader);
        handle.setVisibility(VISIBLE);
        // Converts the reader-view point into the parent's coordinates through window locations
        // and centres the handle on it; getWidth is 0 until the handle has been laid out.
        handle.setX(reader[0] - parent[0] + x - handle.getWidth() / 2f);
        handle.setY(reader[1] - parent[1] + y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasSelection()) {
            return;
        }
        float[] off = readerOffset();
        List<RectF> rects = readerView.getCharRects(readerView.getShownPage(), selStart, selEnd);
        if (rects.isEmpty()) {
            return;
        }
        for (RectF r : rects) {
            r.offset(off[0], off[1]);
            canvas.drawRect(r, highlightPaint);
        }
        // The menu sits above the selection, or below it when there is no room above.
        float itemW = 56 * density;
        float menuH = 40 * density;
        float menuW = itemW * menuItems.size();
        RectF first = rects.get(0);
        RectF last = rects.get(rects.size() - 1);
        // When the menu would start above the view's top edge, it goes 8 dp below the last
        // selected line instead.
        float top = first.top - menuH - 8 * density;
        if (top < 0) {
            top = last.bottom + 8 * density;
        }
        // Centres the menu on the midpoint between the first line's left edge and the last line's
        // right edge, then clamps it into the view, e.g. width 1080 and five items at density 3
        // give menuW 840; a midpoint of 100 yields max(0, min(240, -320)) = 0.
        float left = Math.max(0, Math.min(getWidth() - menuW, (first.left + last.right) / 2f - menuW / 2f));
        canvas.drawRoundRect(new RectF(left, top, left + menuW, top + menuH), 6 * density, 6 * density, menuPaint);
        menuRects.clear();
        Paint.FontMetrics fm = menuTextPaint.getFontMetrics();
        for (int i = 0; i < menuItems.size(); i++) {
            RectF item = new RectF(left + i * itemW, top, left + (i + 1) * itemW, top + menuH);
            menuRects.add(item);
            // Subtracting half of ascent plus descent (ascent is negative) puts the middle of the
            // glyphs on the item's vertical centre.
            canvas.drawText(menuItems.get(i), item.centerX(), item.centerY() - (fm.ascent + fm.descent) / 2, menuTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch without a live selection hides this view and is not consumed.
        if (!hasSelection()) {
            clearSelection();
            return false;
        }
        // Only the release acts: it runs the item under the finger, if any, then ends the
        // selection, so a tap outside the menu simply dismisses it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            String action = null;
            for (int i = 0; i < menuRects.size(); i++) {
                if (menuRects.get(i).contains(event.getX(), event.getY())) {
                    action = menuItems.get(i);
                }
            }
            if (action != null) {
                perform(action);
            }
            clearSelection();
        }
        return true;
    }

    private void perform(String action) {
        String text = readerView.getText(selStart, selEnd);
        // A saved note keeps its own record, so delete and the other actions refer to that stored
        // note; otherwise a new record is built for the range.
        PageInfoPositionRecord rec = selectedNote != null ? selectedNote : readerView.toPositionRecord(selStart, selEnd);
        // Copying goes to the clipboard even without a listener; every other action does nothing
        // unless a listener is set.
        if ("复制".equals(action)) {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            if (listener != null) {
                listener.onTextCopied(text);
            }
        } else if (listener == null) {
            return;
        } else if ("笔记".equals(action)) {
            listener.onAddNote(text, rec);
        } else if ("划线".equals(action)) {
            listener.onNoteSaved(text, rec);
        } else if ("翻译".equals(action)) {
            listener.onTextTranslate(text);
        } else if ("分享".equals(action)) {
            listener.onShareNote(text);
        } else if (ACTION_DELETE.equals(action)) {
            // The record is removed through BaseReaderHelper before the listener hears of the
            // deletion.
            BaseReaderHelper.removeNoteRecord(rec);
            listener.onNoteDeleted(rec);
        }
    }
}
