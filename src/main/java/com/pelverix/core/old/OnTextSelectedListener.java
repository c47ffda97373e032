package com.pelverix.core.old;

import com.pelverix.model.PageInfoPositionRecord;

// The actions offered on a text selection in the reader.
public interface OnTextSelectedListener {

    void onTextCopied(String content);

    void onAddNote(String selectedText, PageInfoPositionRecord rec);

    void onNoteSaved(String selectedText, PageInfoPositionRecord rec);

    void onTextTranslate(String selectedText);

    void onShareNote(String selectedText);

    void onNoteDeleted(PageInfoPositionRecord rec);
}
