/*
 * Settings bean whose defaults live in the field initialisers, so createDefault() is just the
 * no-argument constructor. The setters store values as given, and only toViewStyle corrects them.
 * toViewStyle turns the style into the ViewStyle snapshot the reader view draws with: it bounds
 * the line spacing, defaults the animation, and takes colours from night mode or from the theme
 * that ThemeManager returns for themeId.
 */
package com.pelverix.core;

import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.FontTheme;

import java.io.Serializable;

// The reader's settings (font, spacing, theme, night mode, page turn, screen lock), kept as JSON by ReaderStyleDao.
public class ReaderStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Step for font size changes; MAX_FONT_SIZE is a limit for callers to compare with, since
     * setFontSize stores any value.
     */
    public static final int FONT_SIZE_STEP = 2;
    public static final int MAX_FONT_SIZE = 36;
    private static final int DEFAULT_FONT_SIZE = 20;
    private static final float DEFAULT_LINE_SPACE = 1.6f;

    // Colours used when no theme is loaded, and in night mode.
    private static final int DEFAULT_TEXT_COLOR = 0xFF333333;
    private static final int DEFAULT_BG_COLOR = 0xFFF3EAD3;
    private static final int NIGHT_TEXT_COLOR = 0xFF6B6B6B;
    private static final int NIGHT_BG_COLOR = 0xFF121212;

    private int fontSize = DEFAULT_FONT_SIZE; // sp
    /**
     * Line height multiplier; toViewStyle accepts only 1.0 to 2.0.
     */
    private float lineSpace = DEFAULT_LINE_SPACE;
    private boolean bold = false;
    private boolean simplified = true;
    private boolean nightMode = false;
    /**
     * Looked up through ThemeManager.getTheme only while night mode is off.
     */
    private String themeId = "1";
    private int screenLockMinutes = 5;
    private int volumeKeyTurnPage = 0; // 1: the volume keys turn pages
    private String fontCode = null;
    private String fontFile = null;
    private SimpleReaderView.AnimationType animationType = SimpleReaderView.AnimationType.D3;

    public static ReaderStyle createDefault() {
        return new ReaderStyle();
    }

    /** The values the reader view draws with: the theme's colours resolved, night mode applied. */
    public ViewStyle toViewStyle() {
        ViewStyle vs = new ViewStyle();
        vs.readerStyle = this;
        vs.fontSize = fontSize;
        // Out-of-range values fall back to 1.6: 2.5 or 0.8 become 1.6, while 1.0 and 2.0 pass
        // unchanged.
        vs.lineSpace = (lineSpace < 1.0f || lineSpace > 2.0f) ? DEFAULT_LINE_SPACE : lineSpace;
        vs.bold = bold;
        // A null animation type becomes D3.
        vs.animationType = animationType == null ? SimpleReaderView.AnimationType.D3 : animationType;
        // Defaults come first, so a theme id that ThemeManager doesn't know still yields colours.
        vs.textColor = DEFAULT_TEXT_COLOR;
        vs.bgColor = DEFAULT_BG_COLOR;
        // Night mode wins over the theme: its colours are fixed and no background image is set,
        // leaving bgRes 0 and bgLocalPath null.
        if (nightMode) {
            vs.textColor = NIGHT_TEXT_COLOR;
            vs.bgColor = NIGHT_BG_COLOR;
        } else {
            FontTheme theme = ThemeManager.getTheme(themeId);
            if (theme != null) {
                // A theme colour of 0 counts as unset and falls back to the default, so a fully
                // transparent black cannot be used as a theme colour.
                vs.textColor = theme.getTextColor() != 0 ? theme.getTextColor() : DEFAULT_TEXT_COLOR;
                vs.bgColor = theme.getBgColor() != 0 ? theme.getBgColor() : DEFAULT_BG_COLOR;
                vs.bgRes = theme.getBgRes();
                vs.bgLocalPath = theme.getBgLocalPath();
            }
        }
        return vs;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isSimplified() {
        return simplified;
    }

    public void setSimplified(boolean simplified) {
        this.simplified = simplified;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public int getScreenLockMinutes() {
        return screenLockMinutes;
    }

    public void setScreenLockMinutes(int screenLockMinutes) {
        this.screenLockMinutes = screenLockMinutes;
    }

    public int getVolumeKeyTurnPage() {
        return volumeKeyTurnPage;
    }

    public void setVolumeKeyTurnPage(int volumeKeyTurnPage) {
        this.volumeKeyTurnPage = volumeKeyTurnPage;
    }

    public String getFontCode() {
        return fontCode;
    }

    public void setFontCode(String fontCode) {
        this.fontCode = fontCode;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public SimpleReaderView.AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(SimpleReaderView.AnimationType animationType) {
        this.animationType = animationType;
    }

    /** A snapshot of a style as the reader view uses it. */
    public static class ViewStyle {
        /**
         * Package-private fields filled only by toViewStyle, so outside the package the snapshot
         * can only be read.
         */
        ReaderStyle readerStyle;
        int fontSize;
        float lineSpace;
        boolean bold;
        int textColor;
        int bgColor;
        int bgRes;
        String bgLocalPath;
        SimpleReaderView.AnimationType animationType;

        public ReaderStyle getReaderStyle() {
            return readerStyle;
        }

        public int getFontSize() {
            return fontSize;
        }

        public float getLineSpace() {
            return lineSpace;
        }

        public boolean isBold() {
            return bold;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getBgColor() {
            return bgColor;
        }

        public int getBgRes() {
            return bgRes;
        }

        public String getBgLocalPath() {
            return bgLocalPath;
        }

        public SimpleReaderView.AnimationType getAnimationType() {
            return animationType;
        }
    }
}
