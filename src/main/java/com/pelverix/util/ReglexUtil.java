package com.pelverix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Regular expressions of the reader: chapter-title lines of TXT books, and the in-book search.
public class ReglexUtil {

    // "第十二章 xxx", "第3回", "卷一 xxx", "序章", "楔子", "番外 xxx", "Chapter 5" ... on a short line of their own.
    private static final Pattern CHAPTER_TITLE = Pattern.compile(
            "^(?:(?:第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷集部篇]|卷[0-9０-９零〇一二三四五六七八九十百千万两]+|chapter\\s*[0-9]+).*"
                    + "|(?:序章|序言|序|楔子|引子|前言|尾声|后记|番外)(?:[\\s:：、.．].*)?)$",
            Pattern.CASE_INSENSITIVE);

    // A line ending like a sentence is text, not a title.
    private static final String SENTENCE_ENDS = "。！？，；…”\"」";

    // Characters of text shown on each side of a search hit.
    private static final int CONTEXT_CHARS = 15;

    public static boolean isChapterTitle(String line) {
        if (line == null) {
            return false;
        }
        String t = line.replace('\u3000', ' ').trim();
        if (t.length() == 0 || t.length() > 30 || SENTENCE_ENDS.indexOf(t.charAt(t.length() - 1)) >= 0) {
            return false;
        }
        return CHAPTER_TITLE.matcher(t).matches();
    }

    /** Every occurrence of keyword (case ignored) in a chapter's text, with a little text around it. */
    public static List<SearchResult> search(String chapterText, String keyword, int chapterPosition, String chapterTitle) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        if (chapterText == null || keyword == null || keyword.length() == 0) {
            return results;
        }
        Matcher m = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(chapterText);
        while (m.find()) {
            int from = Math.max(0, m.start() - CONTEXT_CHARS);
            int to = Math.min(chapterText.length(), m.end() + CONTEXT_CHARS);
            String content = chapterText.substring(from, to).replace('\n', ' ').replace("\u3000", "").trim();
            results.add(new SearchResult(chapterPosition, m.start(), chapterTitle, content));
        }
        return results;
    }

    /** A search hit: the chapter index, the offset of the hit in the chapter's text, and the text around it. */
    public static class SearchResult {
        private final int chapterPosition;
        private final int textPosition;
        private final String chapterTitle;
        private final String content;

        public SearchResult(int chapterPosition, int textPosition, String chapterTitle, String content) {
            this.chapterPosition = chapterPosition;
            this.textPosition = textPosition;
            this.chapterTitle = chapterTitle;
            this.content = content;
        }

        public int getChapterPosition() {
            return chapterPosition;
        }

        public int getTextPosition() {
            return textPosition;
        }

        public String getChapterTitle() {
            return chapterTitle;
        }

        public String getContent() {
            return content;
        }
    }
}
