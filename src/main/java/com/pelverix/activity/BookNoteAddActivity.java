/*
 * The note record arrives serialized under "data" and is edited in place. onCreate shows the
 * record's selected text and any earlier note, so editing starts from it. onClick trims the input,
 * stores it on the record, saves it through the injected DAO and returns that same record. A
 * failed save leaves the screen open with a toast and sends no result.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.PageInfoPositionRecord;

import roboguice.inject.InjectView;

/**
 * Writes a note on a selected text: shows the text, saves what the reader wrote with the note's
 * range (PageInfoPositionRecordDao) and returns the saved note as "data".
 */
public class BookNoteAddActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_book_note_add_selected_tv)
    TextView selectedText;
    @InjectView(R.id.act_book_note_add_et)
    EditText noteEdit;
    @InjectView(R.id.act_book_note_add_btn_save)
    Button saveButton;

    @Inject
    PageInfoPositionRecordDao pageInfoPositionRecordDao;

    private PageInfoPositionRecord record;

    public static Intent newIntent(Context context, PageInfoPositionRecord record) {
        Intent intent = new Intent(context, BookNoteAddActivity.class);
        intent.putExtra("data", record);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_note_add;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("写笔记");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a record there is nothing to attach a note to, so the screen closes at once.
        record = (PageInfoPositionRecord) getIntent().getSerializableExtra("data");
        if (record == null) {
            finish();
            return;
        }
        selectedText.setText(record.getSelectedText());
        if (record.getNoteContent() != null) {
            noteEdit.setText(record.getNoteContent());
        }
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // Because of the trim, input made only of spaces counts as empty and is rejected
            // below.
            String note = noteEdit.getText().toString().trim();
            if (note.length() == 0) {
                ToastUtil.show(this, "请输入笔记内容");
                return;
            }
            // Set before the save so the DAO writes the new text; if the save fails, the record in
            // memory keeps the text but no result is sent.
            record.setNoteContent(note);
            try {
                pageInfoPositionRecordDao.save(record);
            } catch (Exception e) {
                ToastUtil.show(this, "笔记保存失败");
                return;
            }
            ToastUtil.show(this, "笔记已保存");
            // The caller receives RESULT_OK with the updated record only after a successful save.
            setResult(RESULT_OK, new Intent().putExtra("data", record));
            finish();
        }
    }
}
