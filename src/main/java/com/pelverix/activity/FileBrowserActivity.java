/*
 * showDir fills entries and the adapter's labels in the same order, so a tapped position indexes
 * both: first a parent link when there is one, then folders, then book files. Tapping a folder
 * lists that folder instead. Tapping a book file runs BookImportTaskNew with the group id from the
 * launch intent. On success, the shelf fragment gets EVENT_BOOK_LIST_CHANGED and the screen
 * closes.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookImportTaskNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Browses the device's folders, showing folders and book files (TXT, EPUB, PDF); a tapped book
 * file is imported into the shelf group the screen was opened for.
 */
public class FileBrowserActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    private static final String EXTRA_GROUP_ID = "group_id";

    /**
     * Kept in lower case; suffixes are lowercased before the lookup, so "Story.TXT" matches "txt".
     */
    private static final List<String> BOOK_SUFFIXES = Arrays.asList("txt", "epub", "pdf");

    @InjectView(R.id.act_file_browser_tv_path)
    TextView pathView;

    @InjectView(R.id.act_file_browser_lv)
    ListView listView;

    /**
     * Parallel to the adapter's rows; index i here is the file behind row i.
     */
    private final List<File> entries = new ArrayList<File>();

    private ArrayAdapter<String> adapter;

    public static Intent getLaunchIntent(Context context, int groupId) {
        Intent intent = new Intent(context, FileBrowserActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_file_browser;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("导入本地书籍");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<String>(this, R.layout.item_text_row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Starts at external storage, or at the root when that is null or not a directory.
        File start = Environment.getExternalStorageDirectory();
        showDir(start != null && start.isDirectory() ? start : new File("/"));
    }

    private void showDir(File dir) {
        pathView.setText(dir.getAbsolutePath());
        List<File> dirs = new ArrayList<File>();
        List<File> books = new ArrayList<File>();
        // listFiles returns null for a folder that cannot be read; the listing then holds only the
        // parent link.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                // Hidden files and hidden folders are both left out.
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (BOOK_SUFFIXES.contains(String.valueOf(IOUtil.getFileSuffix(f.getName())).toLowerCase())) {
                    books.add(f);
                }
            }
        }
        // Files compare by their path, and within one folder the paths differ only in the name, so
        // each group is sorted by name.
        Collections.sort(dirs);
        Collections.sort(books);
        // Both lists are cleared together so that positions stay aligned.
        entries.clear();
        adapter.clear();
        // A root folder has no parent, so no ".." row is added there.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add(".. 返回上一级");
        }
        for (File f : dirs) {
            entries.add(f);
            adapter.add("[目录] " + f.getName());
        }
        for (File f : books) {
            entries.add(f);
            adapter.add(f.getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            importBook(file);
        }
    }

    private void importBook(File file) {
        // Defaults to group 0 when the launch intent has no group id.
        int groupId = getIntent().getIntExtra(EXTRA_GROUP_ID, 0);
        new BookImportTaskNew(this, Collections.singletonList(file), groupId) {
            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在导入...");
            }

            @Override
            protected void onSuccess(Void v) throws Exception {
                ToastUtil.show(FileBrowserActivity.this, "导入成功");
                sendEvent(new BaseEvent(SuperFragment.findLocation(BookShelfFragment.class),
                        SettingService.EVENT_BOOK_LIST_CHANGED));
                // The screen closes only on success; onFinally closes the progress dialog whether
                // or not the import worked.
                finish();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }
}
