/*
 * Pages a chapter held by a BaseReaderHelper as a list of showables whose texts form one run of
 * chapter offsets. layoutPage breaks that text into lines with the style's TextPaint and fills a
 * page from a start offset. nextPage and prevPage lay out the neighbouring page, using cached
 * chapter page starts to go back, or switch chapters. showPage stores the result in curPageInfo
 * and in the helper's position. onDraw paints the stored lines and note underlines, or a page-turn
 * animation between two bitmaps. Touches turn pages or, on a long press, start a SelectionView
 * selection that queries this view for offsets, rectangles and text.
 */
package com.pelverix.core.wdiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import com.core.sdk.core.LogUtil;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NotDownloadExceptionHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.UserActionListener;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.core.old.OnTextSelectedListener;
import com.pelverix.core.old.YLShowable;
import com.pelverix.model.PageInfoPositionRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The reader's page view: lays the chapter out in pages with the style's paint, draws the page, turns pages by tap or swipe across chapters, starts text selection.
public class SimpleReaderView extends View {

    /** How a page turn is animated: none, sliding, or the page curl (仿真). */
    public enum AnimationType {
        NONE, SLIDE, D3
    }

    private static final String TAG = "SimpleReaderView";
    /**
     * Duration of a turn animation in milliseconds; onDraw divides the elapsed time by it to get a
     * fraction from 0 to 1.
     */
    private static final long TURN_DURATION = 400L;
    // Margins of the text in dp; the screen's status line (battery, time, progress) sits in the bottom one.
    static final int SIDE_PADDING_DP = 16;
    static final int TOP_PADDING_DP = 20;
    static final int BOTTOM_PADDING_DP = 28;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CurlView curlView = new CurlView();
    private final int sidePadding;
    private final int topPadding;
    private final int bottomPadding;

    private BaseReaderHelper helper;
    private ReaderStyle.ViewStyle viewStyle;
    /**
     * The page drawn and used by the selection; after loadNextPageInfoByTTSHelper without resumed
     * it can belong to an earlier chapter than the helper's.
     */
    private volatile PageInfo curPageInfo;
    private UserActionListener userActionListener;
    private NotDownloadExceptionHandler exceptionHandler;
    private SelectionView selectionView;
    /**
     * Set when a load is asked for before the view has a size; onSizeChanged then runs the load
     * and reports it finished.
     */
    private boolean pendingLoad = false;
    /**
     * True while an online chapter loads on the background thread; readyToTurn refuses every turn
     * until the posted result resets it.
     */
    private volatile boolean loading = false;

    // Chapter offsets where each showable starts, for the showables list they were counted for.
    private List<YLShowable> countedShowables;
    /**
     * Entry i is the offset where showable i starts and the last entry is the chapter length, e.g.
     * text lengths 5, 3, 4 give {0, 5, 8, 12}.
     */
    private int[] showableStarts = new int[0];
    // Page starts of the whole loaded chapter (for turning back), for the layout key they were made with.
    private List<Integer> pageStarts;
    /**
     * Recomputed by chapterPageStarts whenever this key no longer matches the current chapter,
     * list, size and font settings.
     */
    private String pageStartsKey;

    // A page turn being animated: the page left, the page arriving, and when it began.
    private Bitmap fromBitmap;
    private Bitmap toBitmap;
    private boolean turnForward;
    /**
     * -1 while no turn is animating; otherwise the uptime at which the turn began.
     */
    private long turnStart = -1;

    private Bitmap bgBitmap;
    /**
     * Path the cached bgBitmap was decoded from, so the file is decoded again only when the style
     * names another path.
     */
    private String bgBitmapPath;

    private float downX;
    private float downY;
    private boolean moved;
    private boolean longPressed;
    /**
     * Posted on ACTION_DOWN and cancelled by a move past the slop or by the release; when it fires
     * first it marks longPressed so the release does not also turn a page, and it starts a
     * selection at the down point in this view's coordinates.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (selectionView != null && curPageInfo != null) {
                selectionView.startSelection(downX, downY);
            }
        }
    };

    public SimpleReaderView(Context context) {
        this(context, null);
    }

    public SimpleReaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // Converted to whole pixels once, e.g. 16 dp at density 2.75 gives 44 px.
        sidePadding = (int) (SIDE_PADDING_DP * density);
        topPadding = (int) (TOP_PADDING_DP * density);
        bottomPadding = (int) (BOTTOM_PADDING_DP * density);
        // Underline at least 1 px thick; drawPage also uses this width to lift the line off the
        // line box bottom.
        notePaint.setStrokeWidth(Math.max(1f, density));
        notePaint.setColor(0xFFE05A2B);
        setFocusable(true);
    }

    // ---- set up by the reading screen ----

    public void setSelectView(ImageView startHandle, ImageView endHandle, SelectionView selectionView) {
        this.selectionView = selectionView;
        if (selectionView != null) {
            // attach wires the handles; setOnTextSelectedListener reaches the selection only if
            // this was called first.
            selectionView.attach(this, startHandle, endHandle);
        }
    }

    public void setOnTextSelectedListener(OnTextSelectedListener listener) {
        if (selectionView != null) {
            selectionView.setOnTextSelectedListener(listener);
        }
    }

    public void setUserActionListener(UserActionListener userActionListener, NotDownloadExceptionHandler exceptionHandler) {
        this.userActionListener = userActionListener;
        this.exceptionHandler = exceptionHandler;
    }

    public void setHelper(BaseReaderHelper helper) {
        this.helper = helper;
        // Caches from the previous helper no longer apply, and an open selection refers to the old
        // text.
        this.pageStarts = null;
        this.countedShowables = null;
        if (selectionView != null) {
            selectionView.clearSelection();
        }
    }

    public BaseReaderHelper getHelper() {
        return helper;
    }

    public PageInfo getCurPageInfo() {
        return curPageInfo;
    }

    /** The record of the page shown (the helper's current record); null before a book is open. */
    public ReadRecord getCurrentReaderRecord() {
        return helper == null ? null : helper.getCurrentReadRecord();
    }

    public AnimationType getCurrentAnimationType() {
        // Before the first applyStyle viewStyle is null, so the animation type is read from the
        // current style directly.
        ReaderStyle.ViewStyle vs = viewStyle != null ? viewStyle : currentStyle().toViewStyle();
        return vs.getAnimationType();
    }

    /** Takes a changed style (from the settings screen) and, when asked, lays the current page out again with it. */
    public void updateReaderStyle(ReaderStyle.ViewStyle style, boolean reload) {
        if (helper != null && style != null) {
            // The helper stores the style; applyStyle reads it back at the next layout, so without
            // reload the change shows only when a page is next laid out.
            helper.setReaderStyle(style.getReaderStyle());
            if (reload) {
                loadCurPageInfo(false);
            }
        }
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
        // Stops a pending long press and any running turn animation.
        removeCallbacks(longPressRunnable);
        endTurn();
    }

    // ---- loading pages ----

    /** Lays out and shows the page that starts at the helper's current record (after opening or moving). */
    public void loadCurPageInfoByFirst() {
        if (showFromRecord()) {
            notifyLoadFinished();
        }
    }

    /** Lays the current page out again (after a style or note change); needResume also reports the page as changed. */
    public void loadCurPageInfo(boolean needResume) {
        if (showFromRecord() && needResume && userActionListener != null) {
            userActionListener.onPageChanged();
        }
    }

    private boolean showFromRecord() {
        if (helper == null) {
            return false;
        }
        // Layout needs the view's size, which is 0 before the first layout; onSizeChanged later
        // runs the load once pendingLoad is set.
        if (getWidth() == 0 || getHeight() == 0) {
            pendingLoad = true;
            return false;
        }
        pendingLoad = false;
        // Style is applied before layout, because line breaks and line height come from the
        // TextPaint it sets up.
        endTurn();
        applyStyle();
        ReadRecord record = helper.getCurrentReadRecord();
        // The read record's position becomes a chapter offset; direction 0 shows the page without
        // animation.
        int start = toOffset(record.getShowableIndex(), record.getIndexOfShowable());
        showPage(layoutPage(start, totalLength(), true), 0);
        return true;
    }

    /**
     * For reading aloud in the background: the page after the helper's current page (into the next
     * chapter at the chapter's end), made the helper's current page. It is also shown when the
     * screen is in front. Null at the end of the book or when the next chapter cannot be loaded.
     */
    public PageInfo loadNextPageInfoByTTSHelper(boolean resumed) {
        if (helper == null || getWidth() == 0) {
            return null;
        }
        applyStyle();
        // End of the helper's current page as a chapter offset; at or past the chapter length the
        // next chapter is loaded.
        int end = toOffset(helper.getEndShowableIndex(), helper.getEndIndexOfShowable());
        PageInfo next;
        if (end >= totalLength()) {
            if (helper.isLastChapter()) {
                return null;
            }
            try {
                // Loads on the calling thread, unlike changeChapter for online books.
                helper.loadChapter(helper.getChapterIndex() + 1);
            } catch (Exception e) {
                LogUtil.e(TAG, "loadNextPageInfoByTTSHelper()", e);
                return null;
            }
            next = layoutPage(0, totalLength(), true);
        } else {
            next = layoutPage(end, totalLength(), true);
        }
        // Becomes the helper's position, so the next call continues from this page's end.
        helper.setPosition(next.getPositionRecord());
        // Only a resumed screen shows the page; otherwise the old page stays, and readyToTurn
        // re-lays the helper's record at the next turn.
        if (resumed) {
            curPageInfo = next;
            invalidate();
        }
        return next;
    }

    // ---- layout ----

    private ReaderStyle currentStyle() {
        ReaderStyle style = helper == null ? null : helper.getReaderStyle();
        return style == null ? ReaderStyle.createDefault() : style;
    }

    private void applyStyle() {
        viewStyle = currentStyle().toViewStyle();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, viewStyle.getFontSize(),
                getResources().getDisplayMetrics()));
        textPaint.setFakeBoldText(viewStyle.isBold());
        textPaint.setColor(viewStyle.getTextColor());
    }

    private float lineHeight() {
        // Height of one line box, e.g. 48 px text with line space 1.5 gives 72 px.
        return textPaint.getTextSize() * viewStyle.getLineSpace();
    }

    private float areaWidth() {
        return getWidth() - 2 * sidePadding;
    }

    private float areaHeight() {
        return getHeight() - topPadding - bottomPadding;
    }

    private int[] starts() {
        List<YLShowable> list = helper.getShowables();
        // Cached by list identity: only a different list object from the helper causes a recount.
        if (countedShowables != list) {
            int[] s = new int[list.size() + 1];
            for (int i = 0; i < list.size(); i++) {
                s[i + 1] = s[i] + list.get(i).getText().length();
            }
            showableStarts = s;
            countedShowables = list;
        }
        return showableStarts;
    }

    private int totalLength() {
        int[] s = starts();
        return s[s.length - 1];
    }

    /** Chapter offset of a position (showable, index in it). */
    int toOffset(int showableIndex, int indexOfShowable) {
        // Clamps out-of-range positions, e.g. with starts {0, 5, 8, 12}: (1, 2) gives 7, (1, 10)
        // gives 12, (5, 0) gives 12 and (-1, 3) gives 0.
        int[] s = starts();
        if (showableIndex < 0) {
            return 0;
        }
        if (showableIndex >= s.length - 1) {
            return s[s.length - 1];
        }
        return Math.min(s[showableIndex] + Math.max(0, indexOfShowable), s[s.length - 1]);
    }

    /** The showable holding chapter offset (offset < total length). */
    private int showableAt(int offset) {
        // Binary search for the last showable whose start is at most offset; with lengths 5, 0, 3
        // (starts {0, 5, 5, 8}) offset 5 gives showable 2, so a zero-length showable is skipped.
        int[] s = starts();
        int lo = 0;
        int hi = s.length - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (s[mid] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Lays out the page starting at chapter offset start, line by line, until the next line would
     * not fit the height (or limit is reached); a page holds at least one line. Without full, only
     * the end is worked out (the page's lines and text are left empty).
     */
    private PageInfo layoutPage(int start, int limit, boolean full) {
        List<YLShowable> list = helper.getShowables();
        int[] s = starts();
        float lh = lineHeight();
        float width = areaWidth();
        float height = areaHeight();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        List<PageInfo.Line> lines = new ArrayList<PageInfo.Line>();
        StringBuilder text = new StringBuilder();
        float y = 0;
        int pos = start;
        // y == 0 admits the first line even when it is taller than the area, so a page always
        // advances.
        while (pos < limit && (y == 0 || y + lh <= height)) {
            int si = showableAt(pos);
            String t = list.get(si).getText();
            int local = pos - s[si];
            // A trailing newline is never measured or drawn; it is consumed together with the
            // showable's last line.
            int contentEnd = t.endsWith("\n") ? t.length() - 1 : t.length();
            int lineEnd;
            int drawEnd;
            // At the trailing newline (a bare paragraph break) the line draws nothing but consumes
            // the rest of the showable, giving a blank line.
            if (local >= contentEnd) {
                lineEnd = t.length();
                drawEnd = local;
            } else {
                // breakText counts the characters that fit the width, e.g. width 300 px with 20 px
                // characters gives 15; at least one is taken so a very wide character still
                // advances.
                int n = textPaint.breakText(t, local, contentEnd, true, width, null);
                drawEnd = local + Math.min(Math.max(1, n), contentEnd - local);
                // A line that reaches the content end also swallows the newline, so the next line
                // starts in the next showable.
                lineEnd = drawEnd == contentEnd ? t.length() : drawEnd;
            }
            // For layoutPageBefore the limit is the following page's start, so this page stops
            // exactly there.
            if (s[si] + lineEnd > limit) {
                lineEnd = limit - s[si];
                drawEnd = Math.min(drawEnd, lineEnd);
            }
            // Without full only pos advances, which is all chapterPageStarts needs.
            if (full) {
                String draw = t.substring(local, drawEnd);
                float[] widths = new float[draw.length()];
                textPaint.getTextWidths(draw, widths);
                // charX[i] is the left edge of character i and the last entry the right edge of
                // the line, starting at sidePadding.
                float[] charX = new float[draw.length() + 1];
                charX[0] = sidePadding;
                for (int i = 0; i < widths.length; i++) {
                    charX[i + 1] = charX[i] + widths[i];
                }
                float top = topPadding + y;
                // Centres the glyphs in the line box, e.g. top 60, height 72, ascent -44, descent
                // 12 give baseline 60 + 36 + 16 = 112.
                float baseline = top + lh / 2 - (fm.ascent + fm.descent) / 2;
                lines.add(new PageInfo.Line(si, local, draw, top, top + lh, baseline, charX));
                // Page text runs to lineEnd, so it keeps the newline that the drawn text leaves
                // out.
                text.append(t, local, lineEnd);
            }
            pos = s[si] + lineEnd;
            y += lh;
        }
        return newPageInfo(start, pos, text.toString(), lines);
    }

    private PageInfo newPageInfo(int start, int end, String text, List<PageInfo.Line> lines) {
        int[] s = starts();
        // A start at the chapter end maps to the last showable. end - 1 files an end on a showable
        // boundary at the end of the previous showable, e.g. starts {0, 5, 8, 12} and end 8 give
        // showable 1, index 3.
        int startSi = start < totalLength() ? showableAt(start) : Math.max(0, s.length - 2);
        int endSi = end > 0 ? showableAt(end - 1) : 0;
        PageInfoPositionRecord pr = new PageInfoPositionRecord();
        pr.setBookId(helper.getBook().getBookID());
        pr.setChapterIndex(helper.getChapterIndex());
        pr.setPageStartShowableIndex(startSi);
        pr.setPageStartIndexOfShowable(start - s[startSi]);
        pr.setEndShowableIndex(endSi);
        pr.setEndIndexOfShowable(end - s[endSi]);
        // A copy of the current read record, with only chapter and position replaced; its other
        // fields carry over.
        ReadRecord record = helper.getCurrentReadRecord().copy();
        record.setChapterIndex(helper.getChapterIndex());
        record.setChapterId(helper.getChapterList().get(helper.getChapterIndex()).getId());
        record.setShowableIndex(startSi);
        record.setIndexOfShowable(start - s[startSi]);
        return new PageInfo(record, pr, text, lines);
    }

    private int pageStart(PageInfo pi) {
        PageInfoPositionRecord pr = pi.getPositionRecord();
        return toOffset(pr.getPageStartShowableIndex(), pr.getPageStartIndexOfShowable());
    }

    private int pageEnd(PageInfo pi) {
        PageInfoPositionRecord pr = pi.getPositionRecord();
        return toOffset(pr.getEndShowableIndex(), pr.getEndIndexOfShowable());
    }

    /** Where each page of the loaded chapter starts when it is paged from its beginning. */
    private List<Integer> chapterPageStarts() {
        // The key holds everything the line breaks depend on; text colour is left out because it
        // does not move any break.
        String key = helper.getChapterIndex() + "/" + System.identityHashCode(helper.getShowables()) + "/" + getWidth()
                + "x" + getHeight() + "/" + textPaint.getTextSize() + "/" + viewStyle.getLineSpace() + "/" + viewStyle.isBold();
        if (pageStarts == null || !key.equals(pageStartsKey)) {
            List<Integer> list = new ArrayList<Integer>();
            int total = totalLength();
            int pos = 0;
            // do-while gives an empty chapter the single start 0.
            do {
                list.add(pos);
                pos = pageEnd(layoutPage(pos, total, false));
            } while (pos < total);
            pageStarts = list;
            pageStartsKey = key;
        }
        return pageStarts;
    }

    /** The page before the one starting at start: the chapter's page that precedes it, cut off at start. */
    private PageInfo layoutPageBefore(int start) {
        // Takes the last chapter page start before start, e.g. starts {0, 400, 820} and start 600
        // give the page [400, 600), cut short because this page did not begin on a chapter page
        // start.
        int prev = 0;
        for (int p : chapterPageStarts()) {
            if (p < start) {
                prev = p;
            }
        }
        return layoutPage(prev, start, true);
    }

    private PageInfo layoutLastPage() {
        List<Integer> list = chapterPageStarts();
        return layoutPage(list.get(list.size() - 1), totalLength(), true);
    }

    // ---- turning pages ----

    /** Shows a page and makes it the helper's current one; direction 1/-1 animates a turn forward/back. */
    private void showPage(PageInfo pi, int direction) {
        PageInfo old = curPageInfo;
        curPageInfo = pi;
        // The helper's position follows every shown page, and the open selection is dropped
        // because its rectangles belong to the old page.
        helper.setPosition(pi.getPositionRecord());
        if (selectionView != null) {
            selectionView.clearSelection();
        }
        // Animation needs the page left behind; direction 0 or style NONE only redraws.
        if (direction != 0 && old != null && viewStyle.getAnimationType() != AnimationType.NONE) {
            startTurn(old, pi, direction > 0);
        }
        invalidate();
    }

    /** Turns to the next page, or to the next chapter's first page from a chapter's last page. */
    boolean nextPage() {
        if (!readyToTurn()) {
            return false;
        }
        int end = pageEnd(curPageInfo);
        // Pages remain in this chapter; otherwise the turn crosses into the next one.
        if (end < totalLength()) {
            showPage(layoutPage(end, totalLength(), true), 1);
            notifyManualTurn();
            return true;
        }
        if (helper.isLastChapter()) {
            Toast.makeText(getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            return false;
        }
        changeChapter(helper.getChapterIndex() + 1, false);
        return true;
    }

    /** Turns to the previous page, or to the previous chapter's last page from a chapter's first page. */
    boolean prevPage() {
        if (!readyToTurn()) {
            return false;
        }
        int start = pageStart(curPageInfo);
        if (start > 0) {
            showPage(layoutPageBefore(start), -1);
            notifyManualTurn();
            return true;
        }
        if (helper.isFirstChapter()) {
            Toast.makeText(getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Going back enters the previous chapter at its last page.
        changeChapter(helper.getChapterIndex() - 1, true);
        return true;
    }

    private boolean readyToTurn() {
        if (helper == null || loading || getWidth() == 0) {
            return false;
        }
        endTurn();
        applyStyle();
        // The page shown may be of another chapter than the helper's (after reading aloud in the background).
        if (curPageInfo == null || curPageInfo.getPositionRecord().getChapterIndex() != helper.getChapterIndex()) {
            showFromRecord();
        }
        return curPageInfo != null;
    }

    /**
     * Moves to another chapter, at its first or last page. Online chapters load off the UI thread
     * (they may come from the network); a chapter that fails to load goes to the
     * NotDownloadExceptionHandler (a paid chapter opens the purchase screen).
     */
    private void changeChapter(final int index, final boolean toLastPage) {
        // A local chapter loads on the UI thread at once.
        if (!helper.isOnLineBook()) {
            try {
                helper.loadChapter(index);
                showChapter(toLastPage);
            } catch (Exception e) {
                onChapterLoadFailed(e);
            }
            return;
        }
        loading = true;
        // The helper is captured so a result arriving after setHelper replaced it is dropped.
        final BaseReaderHelper h = helper;
        final ChapterInfo chapter = h.getChapterList().get(index);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String text = BaseReaderHelper.loadChapterText(h.getBook(), chapter);
                    // The result is applied through post on the UI thread, where all view state is
                    // changed.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            if (h == helper) {
                                h.applyChapter(index, text);
                                showChapter(toLastPage);
                            }
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            onChapterLoadFailed(e);
                        }
                    });
                }
            }
        }, "chapter-loader").start();
    }

    private void showChapter(boolean toLastPage) {
        applyStyle();
        // The next chapter's first page animates forward; the previous chapter's last page
        // animates back.
        showPage(toLastPage ? layoutLastPage() : layoutPage(0, totalLength(), true), toLastPage ? -1 : 1);
        notifyManualTurn();
        notifyLoadFinished();
    }

    private void onChapterLoadFailed(Exception e) {
        LogUtil.e(TAG, "load chapter failed", e);
        // A handler that returns true has dealt with the failure; otherwise a short toast is
        // shown.
        if (exceptionHandler == null || !exceptionHandler.handleException(e)) {
            Toast.makeText(getContext(), "章节加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void notifyManualTurn() {
        if (userActionListener != null) {
            userActionListener.onManualPageTurned();
        }
    }

    private void notifyLoadFinished() {
        if (userActionListener != null) {
            userActionListener.onLoadFinished();
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (helper == null) {
            return true;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                longPressed = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                    removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (longPressed) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A swipe needs horizontal travel beyond the slop and at least as large as the
                // vertical travel; leftward goes forward, and a mostly vertical move does nothing.
                if (moved && Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) {
                    if (dx < 0) {
                        nextPage();
                    } else {
                        prevPage();
                    }
                } else if (!moved) {
                    onTap(event.getX());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                break;
            default:
                break;
        }
        return true;
    }

    private void onTap(float x) {
        int w = getWidth();
        // Screen thirds, e.g. width 1080: x below 360 goes back, above 720 goes forward, and the
        // middle reports a centre tap.
        if (x < w / 3f) {
            prevPage();
        } else if (x > w * 2f / 3f) {
            nextPage();
        } else if (userActionListener != null) {
            userActionListener.onCenterTapped();
        }
    }

    // ---- drawing ----

    private void startTurn(PageInfo from, PageInfo to, boolean forward) {
        int w = getWidth();
        int h = getHeight();
        // Both bitmaps are reused while the size stays the same; onSizeChanged drops them.
        if (fromBitmap == null || fromBitmap.getWidth() != w || fromBitmap.getHeight() != h) {
            fromBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            toBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Both pages are drawn once here, so each animation frame only moves the bitmaps.
        drawPage(new Canvas(fromBitmap), from);
        drawPage(new Canvas(toBitmap), to);
        turnForward = forward;
        turnStart = SystemClock.uptimeMillis();
    }

    private void endTurn() {
        turnStart = -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        endTurn();
        fromBitmap = null;
        toBitmap = null;
        // Lays the current record out again for the new size, but only when a load was waiting or
        // a page is already shown; only the waiting first load reports finished.
        if (helper != null && w > 0 && h > 0 && (pendingLoad || curPageInfo != null)) {
            boolean first = pendingLoad;
            if (showFromRecord() && first) {
                notifyLoadFinished();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewStyle == null) {
            viewStyle = currentStyle().toViewStyle();
        }
        if (turnStart >= 0 && fromBitmap != null) {
            // Fraction of the turn done, e.g. 200 ms into a 400 ms turn gives 0.5; each frame asks
            // for the next, and at 1 or more the plain page is drawn.
            float t = (SystemClock.uptimeMillis() - turnStart) / (float) TURN_DURATION;
            if (t < 1f) {
                if (viewStyle.getAnimationType() == AnimationType.D3) {
                    curlView.drawCurl(canvas, fromBitmap, toBitmap, t, turnForward, getWidth(), getHeight());
                } else {
                    CurlView.drawSlide(canvas, fromBitmap, toBitmap, t, turnForward, getWidth());
                }
                postInvalidateOnAnimation();
                return;
            }
            endTurn();
        }
        drawPage(canvas, curPageInfo);
    }

    private void drawPage(Canvas canvas, PageInfo pi) {
        drawBackground(canvas);
        if (pi == null) {
            return;
        }
        for (PageInfo.Line line : pi.getLines()) {
            canvas.drawText(line.getDrawText(), line.getCharX(0), line.getBaseline(), textPaint);
        }
        // Note offsets refer to the helper's loaded showables, so underlines are drawn only on a
        // page of that chapter.
        if (helper != null && pi.getPositionRecord().getChapterIndex() == helper.getChapterIndex()) {
            for (PageInfoPositionRecord note : helper.getNoteRecords()) {
                for (RectF r : getCharRects(pi, noteStart(note), noteEnd(note))) {
                    // The underline sits two stroke widths above the line box bottom.
                    canvas.drawLine(r.left, r.bottom - notePaint.getStrokeWidth() * 2, r.right,
                            r.bottom - notePaint.getStrokeWidth() * 2, notePaint);
                }
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(viewStyle.getBgColor());
        String path = viewStyle.getBgLocalPath();
        // A readable local file takes precedence over a resource background.
        if (path != null && new File(path.trim()).isFile()) {
            if (!path.equals(bgBitmapPath)) {
                bgBitmap = BitmapFactory.decodeFile(path.trim());
                bgBitmapPath = path;
            }
            if (bgBitmap != null) {
                canvas.drawBitmap(bgBitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);
            }
        } else if (viewStyle.getBgRes() > 0) {
            try {
                Drawable d = getResources().getDrawable(viewStyle.getBgRes());
                d.setBounds(0, 0, getWidth(), getHeight());
                d.draw(canvas);
            } catch (Exception e) {
                LogUtil.e(TAG, "background resource", e);
            }
        }
    }

    // ---- for the selection ----

    PageInfo getShownPage() {
        return curPageInfo;
    }

    /** The chapter offset of the character at (x, y) of the page shown (the nearest one); -1 without a page. */
    int getCharOffsetAt(float x, float y) {
        PageInfo pi = curPageInfo;
        if (pi == null || pi.getLines().isEmpty() || helper == null) {
            return -1;
        }
        // Picks the last line whose top is at or above y: a point above the page maps to the first
        // line and one below to the last.
        PageInfo.Line best = pi.getLines().get(0);
        for (PageInfo.Line line : pi.getLines()) {
            if (y >= line.getTop()) {
                best = line;
            }
        }
        int n = best.getDrawText().length();
        int i = 0;
        // Moves on while x lies past a character's right edge, stopping at the last one, e.g.
        // charX {48, 68, 88, 108} and x 75 give i = 1.
        while (i < n - 1 && x > best.getCharX(i + 1)) {
            i++;
        }
        // A blank line (empty drawn text) gives the offset of its start.
        return toOffset(best.getShowableIndex(), best.getStart() + i);
    }

    /** The rectangles of the drawn characters [from, to) on a page, one per line. */
    List<RectF> getCharRects(PageInfo pi, int from, int to) {
        List<RectF> rects = new ArrayList<RectF>();
        for (PageInfo.Line line : pi.getLines()) {
            int lineStart = toOffset(line.getShowableIndex(), line.getStart());
            int n = line.getDrawText().length();
            // Clips the range to the line's drawn characters, e.g. line start 100 with 20
            // characters and range [110, 130) give a = 10, b = 20.
            int a = Math.max(from, lineStart) - lineStart;
            int b = Math.min(to, lineStart + n) - lineStart;
            if (a < b) {
                rects.add(new RectF(line.getCharX(a), line.getTop(), line.getCharX(b), line.getBottom()));
            }
        }
        return rects;
    }

    /** The text of chapter offsets [from, to). */
    String getText(int from, int to) {
        StringBuilder sb = new StringBuilder();
        List<YLShowable> list = helper.getShowables();
        int[] s = starts();
        for (int i = 0; i < list.size(); i++) {
            // Clips [from, to) against every showable, so text can span several showables,
            // newlines included.
            int a = Math.max(from, s[i]);
            int b = Math.min(to, s[i + 1]);
            if (a < b) {
                sb.append(list.get(i).getText(), a - s[i], b - s[i]);
            }
        }
        return sb.toString();
    }

    /** A note record of chapter offsets [from, to) in the loaded chapter. */
    PageInfoPositionRecord toPositionRecord(int from, int to) {
        int[] s = starts();
        int startSi = showableAt(from);
        // Uses to - 1 like newPageInfo so an end on a showable boundary stays in the earlier
        // showable; from must be below to.
        int endSi = showableAt(to - 1);
        PageInfoPositionRecord pr = new PageInfoPositionRecord();
        pr.setBookId(helper.getBook().getBookID());
        pr.setChapterIndex(helper.getChapterIndex());
        pr.setPageStartShowableIndex(startSi);
        pr.setPageStartIndexOfShowable(from - s[startSi]);
        pr.setEndShowableIndex(endSi);
        pr.setEndIndexOfShowable(to - s[endSi]);
        return pr;
    }

    /** The saved note covering chapter offset, or null. */
    PageInfoPositionRecord findNoteAt(int offset) {
        for (PageInfoPositionRecord note : helper.getNoteRecords()) {
            // The first matching note in the helper's list wins when notes overlap.
            if (offset >= noteStart(note) && offset < noteEnd(note)) {
                return note;
            }
        }
        return null;
    }

    int noteStart(PageInfoPositionRecord note) {
        return toOffset(note.getPageStartShowableIndex(), note.getPageStartIndexOfShowable());
    }

    int noteEnd(PageInfoPositionRecord note) {
        return toOffset(note.getEndShowableIndex(), note.getEndIndexOfShowable());
    }
}
