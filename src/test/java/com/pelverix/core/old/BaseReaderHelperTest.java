/*
 * Checks how BaseReaderHelper.splitTxtChapters divides plain text into chapters at title lines,
 * and that the chapters' offsets cover the whole text.
 */
package com.pelverix.core.old;

import static org.junit.Assert.assertEquals;

import com.pelverix.core.ChapterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BaseReaderHelperTest {

    @Test
    public void txtIsSplitIntoChaptersAtChapterTitleLines() {
        // Three lines are titles. The line starting with 第二回合 and the indented 第3章 test which
        // lines count as a title.
        String text = "书名\n作者\n第一章 开始\n天刚亮。\n第二回合他赢了。\n第二章 远行\n他出发了。\n  第3章\n完。\n";
        List<ChapterInfo> chapters = BaseReaderHelper.splitTxtChapters(text, "/book.txt");

        assertEquals(4, chapters.size());
        // Text before the first title becomes a chapter of its own, named 前言.
        assertEquals("前言", chapters.get(0).getTitle());
        assertEquals("第一章 开始", chapters.get(1).getTitle());
        assertEquals("第二章 远行", chapters.get(2).getTitle());
        // The leading spaces of the indented line are not part of the title.
        assertEquals("第3章", chapters.get(3).getTitle());
        // The chapters cover the text end to end, each from its title line on.
        assertEquals("第一章 开始\n天刚亮。\n第二回合他赢了。\n",
                text.substring(chapters.get(1).getStartOffset(), chapters.get(1).getEndOffset()));
        assertEquals(text.length(), chapters.get(3).getEndOffset());
    }
}
