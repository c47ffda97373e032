package com.pelverix.core;

import com.pelverix.model.FontTheme;

import java.util.ArrayList;
import java.util.List;

// The reader's themes, loaded once (FontThemeLoadTask) and looked up by id.
public class ThemeManager {

    private static final List<FontTheme> themes = new ArrayList<FontTheme>();

    public static synchronized void setThemes(List<FontTheme> list) {
        themes.clear();
        if (list != null) {
            themes.addAll(list);
        }
    }

    public static synchronized List<FontTheme> getThemes() {
        return new ArrayList<FontTheme>(themes);
    }

    /** The theme with this id; null when there is none. */
    public static synchronized FontTheme getTheme(String id) {
        for (FontTheme theme : themes) {
            if (theme.getId() != null && theme.getId().equals(id)) {
                return theme;
            }
        }
        return null;
    }
}
