/*
 * Result of laying out one page, fixed once built. The start record and the position range place
 * the page in its chapter. Each Line ties its drawn text back to the paragraph (showable) and the
 * character index it came from, and carries the vertical positions and per-character x edges
 * needed to map an x position to a character.
 */
package com.pelverix.core;

import com.pelverix.model.PageInfoPositionRecord;

import java.util.ArrayList;
import java.util.List;

// One laid-out page: its text, its lines with their character positions, and where it starts and ends in the chapter.
public class PageInfo {

    private final ReadRecord readRecord;
    private final PageInfoPositionRecord positionRecord;
    private final String text;
    private final List<Line> lines;

    public PageInfo(ReadRecord readRecord, PageInfoPositionRecord positionRecord, String text, List<Line> lines) {
        this.readRecord = readRecord;
        this.positionRecord = positionRecord;
        this.text = text;
        // A null line list becomes an empty one, so callers can iterate without a null check.
        this.lines = lines == null ? new ArrayList<Line>() : lines;
    }

    /** The record of the page's start. */
    public ReadRecord getReadRecord() {
        return readRecord;
    }

    /** Chapter, start and end (exclusive) of the page. */
    public PageInfoPositionRecord getPositionRecord() {
        return positionRecord;
    }

    public String getText() {
        return text;
    }

    public List<Line> getLines() {
        return lines;
    }

    /** One line of a page: drawText is shown from character start of one showable; charX holds the drawn characters' edges. */
    public static class Line {
        /**
         * Which showable of the chapter the line's text comes from.
         */
        private final int showableIndex;
        /**
         * Index in that showable of the line's first drawn character.
         */
        private final int start;
        private final String drawText;
        /**
         * Vertical positions of the line: the edges of its box and its text baseline.
         */
        private final float top;
        private final float bottom;
        private final float baseline;
        /**
         * Holds drawText.length() + 1 values, the left edge of every character plus the right edge
         * of the last; "ab" gives three.
         */
        private final float[] charX;

        public Line(int showableIndex, int start, String drawText, float top, float bottom, float baseline, float[] charX) {
            this.showableIndex = showableIndex;
            this.start = start;
            this.drawText = drawText;
            this.top = top;
            this.bottom = bottom;
            this.baseline = baseline;
            this.charX = charX;
        }

        public int getShowableIndex() {
            return showableIndex;
        }

        public int getStart() {
            return start;
        }

        public String getDrawText() {
            return drawText;
        }

        public float getTop() {
            return top;
        }

        public float getBottom() {
            return bottom;
        }

        public float getBaseline() {
            return baseline;
        }

        /** Left edge of drawn character i; charX[drawText.length()] is the right edge of the last. */
        public float getCharX(int i) {
            // i runs from 0 to drawText.length(); an index outside the array throws.
            return charX[i];
        }
    }
}
