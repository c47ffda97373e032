package com.pelverix.core.old;

// One paragraph of a chapter as shown; its text ends with '\n', so a chapter's showables join back to its text.
public class YLShowable {

    private final String text;

    public YLShowable(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
