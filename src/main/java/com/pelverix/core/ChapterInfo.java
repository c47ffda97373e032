/*
 * Value object built through three factories, one per source, each filling only the fields that
 * source uses and leaving the others null or 0. TXT and EPUB chapters use their position in the
 * book as id, while online ones keep the server's chapter id and name.
 */
package com.pelverix.core;

import com.pelverix.model.OnLineChapterInfo;

import java.io.Serializable;

// One chapter of an open book and where its text is: a range of a TXT file, an EPUB chapter file, or an online chapter.
public class ChapterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String title;
    /**
     * Set for TXT and EPUB chapters, null for online ones.
     */
    private String filePath;
    private int startOffset;
    /**
     * Exclusive end; both offsets stay 0 for chapters that are not TXT.
     */
    private int endOffset;
    /**
     * Set only by ofOnLine; null for file-based chapters.
     */
    private OnLineChapterInfo onLineChapterInfo;

    public ChapterInfo(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** A chapter of a TXT book: characters [start, end) of the decoded file. */
    public static ChapterInfo ofTxt(int index, String title, String filePath, int start, int end) {
        // The index becomes the id as text: index 3 gives id "3".
        ChapterInfo ci = new ChapterInfo(String.valueOf(index), title);
        ci.filePath = filePath;
        ci.startOffset = start;
        ci.endOffset = end;
        return ci;
    }

    /** A chapter of an unpacked EPUB book: one (X)HTML file. */
    public static ChapterInfo ofEpub(int index, String title, String filePath) {
        ChapterInfo ci = new ChapterInfo(String.valueOf(index), title);
        ci.filePath = filePath;
        return ci;
    }

    public static ChapterInfo ofOnLine(OnLineChapterInfo info) {
        ChapterInfo ci = new ChapterInfo(info.getId(), info.getName());
        ci.onLineChapterInfo = info;
        return ci;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public OnLineChapterInfo getOnLineChapterInfo() {
        return onLineChapterInfo;
    }
}
