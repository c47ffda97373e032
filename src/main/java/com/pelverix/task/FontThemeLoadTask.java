/*
 * Builds FontTheme objects from a fixed table and hands the list to ThemeManager once; later calls
 * see a non-empty list and return at once.
 */
package com.pelverix.task;

import com.pelverix.core.ThemeManager;
import com.pelverix.model.FontTheme;

import java.util.ArrayList;
import java.util.List;

// The reader's built-in themes (text colour on a background colour), loaded into ThemeManager.
public class FontThemeLoadTask {

    // id, text colour, background colour
    private static final Object[][] THEMES = {
            {"1", 0xFF333333, 0xFFF3EAD3}, // 羊皮纸
            {"2", 0xFF222222, 0xFFFFFFFF}, // 白纸
            {"3", 0xFF2F4F2F, 0xFFCCE8CF}, // 护眼绿
            {"4", 0xFF4A3B2A, 0xFFE6D3B3}, // 牛皮纸
            {"5", 0xFF1E2A3A, 0xFFD6E4F0}, // 淡蓝
            {"6", 0xFFB8B8B8, 0xFF2B2B2B}, // 暗灰
    };

    /** Loads the themes into ThemeManager unless they are there already. */
    public static synchronized void loadAll() {
        // Because the method is synchronized, this check and the setThemes call below act as one
        // step, so two threads cannot both fill the list.
        if (!ThemeManager.getThemes().isEmpty()) {
            return;
        }
        List<FontTheme> themes = new ArrayList<FontTheme>();
        for (Object[] t : THEMES) {
            FontTheme theme = new FontTheme();
            theme.setId((String) t[0]);
            // The colours are int literals boxed to Integer in the table, so these casts hold; an
            // entry of another type would throw ClassCastException here.
            theme.setTextColor((Integer) t[1]);
            theme.setBgColor((Integer) t[2]);
            themes.add(theme);
        }
        ThemeManager.setThemes(themes);
    }
}
