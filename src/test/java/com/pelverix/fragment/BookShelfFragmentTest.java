/*
 * Runs the whole MainActivity and tests its shelf fragment end to end: which books appear at
 * startup and after a resume, groups, sorting, search, the back key, the add and sort popups, wifi
 * upload, and the static update flags. Each test opens the shelf with openShelf, then acts through
 * small helpers that click, tap grid tiles by name or pick dialog entries, each followed by
 * settle, which drains the main looper until roboguice's task pool has been quiet for a while.
 * tiles turns the shelf adapter into readable names, and gridPosition turns a name back into the
 * grid position a click needs.
 */
package com.pelverix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.TaskListAcitivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.OtherConfigDao;
import com.pelverix.holder.BookShelfStatus;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import roboguice.util.SafeAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookShelfFragmentTest {

    /** Reaches roboguice's task pool, to wait until the shelf's tasks are done. */
    private abstract static class Tasks extends SafeAsyncTask<Void> {
        /**
         * Subclassing SafeAsyncTask gives access to its protected DEFAULT_EXECUTOR; the cast
         * supplies getActiveCount and getQueue.
         */
        static ThreadPoolExecutor pool() {
            return (ThreadPoolExecutor) DEFAULT_EXECUTOR;
        }
    }

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BookShelfFragment shelf;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Emptying both folders keeps files written by an earlier test from being scanned onto
        // this test's shelf.
        FileUtils.deleteQuietly(new File(PathUtil.getImportDir()));
        FileUtils.deleteQuietly(new File(PathUtil.getBookDir()));
    }

    /** Runs the UI thread until the background tasks are done and nothing moved for a while. */
    private static void settle() throws InterruptedException {
        // quiet counts consecutive rounds with no running or queued task; eight such rounds, about
        // 160 ms, end the wait, and any busy round resets it to 0.
        int quiet = 0;
        // The cap of 500 rounds bounds the wait to roughly 10 seconds; unlike waitFor in the other
        // tests, it then returns without failing and leaves the asserts to catch an unfinished
        // load.
        for (int i = 0; i < 500 && quiet < 8; i++) {
            ShadowLooper.idleMainLooper();
            ThreadPoolExecutor pool = Tasks.pool();
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private void openShelf() throws Exception {
        // setup takes the activity through create, start and resume before settle waits out the
        // work they start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        // The shelf is page 0 of the main ViewPager, whose fragment pager adapter tags each page
        // as android:switcher, the pager id and the position.
        shelf = (BookShelfFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.act_main_viewpager + ":0");
    }

    /** The grid's tiles: "[group]", "AD", "+" (the add tile) or the book title. */
    private List<String> tiles() {
        List<String> names = new ArrayList<String>();
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : shelf.shelfAdapter.getItems()) {
            AdapterEntity d = item.getData();
            // The add tile is a Book whose ID is DEFAULT; every other Book shows as its title, so
            // two books with the same title look alike here.
            names.add(d instanceof BookGroup ? "[" + ((BookGroup) d).getGroupName() + "]"
                    : d instanceof AdvertLocationItem ? "AD"
                    : "DEFAULT".equals(((Book) d).getBookID()) ? "+" : ((Book) d).getBookTitle());
        }
        return names;
    }

    private int gridPosition(String tile) {
        // The grid's header fills a whole row, so each header shifts positions by one row of
        // columns: with one header and three columns, tile 0 sits at position 3.
        return tiles().indexOf(tile) + shelf.bookGridView.getHeaderViewCount() * BookShelfFragment.getColumnCount();
    }

    /** The search header, as the grid's first row shows it. */
    private TextView searchBox() {
        // Asking the grid's adapter for position 0 yields the header row, which holds the search
        // field.
        View header = shelf.bookGridView.getAdapter().getView(0, null, shelf.bookGridView);
        return (TextView) header.findViewById(R.id.layout_search_view_et);
    }

    private void tap(String tile) throws Exception {
        shelf.bookGridView.performItemClick(null, gridPosition(tile), 0);
        settle();
    }

    private void longPressAndPick(String tile, int menuIndex) throws Exception {
        // onItemLongClick is called directly, with the same position a tap would use, and the menu
        // it opens is the latest alert dialog.
        shelf.onItemLongClick(shelf.bookGridView, null, gridPosition(tile), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuIndex);
        settle();
    }

    private View popup() {
        // Each popup the shelf opens becomes the latest popup window, so this returns the one
        // shown last.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w.getContentView();
    }

    private void click(View v) throws Exception {
        v.performClick();
        settle();
    }

    private void confirm() throws Exception {
        // The positive button confirms whichever dialog was shown last.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void createGroup(String name) throws Exception {
        // Edit mode brings up the add group button; the name goes into groupNameEdit before OK,
        // and finishing leaves edit mode so later taps open tiles instead of selecting them.
        click(shelf.editButton);
        click(shelf.addGroupButton);
        shelf.groupNameEdit.setText(name);
        click(popup().findViewById(R.id.popup_add_book_group_btn_ok));
        click(shelf.finishedButton);
    }

    private static File writeFile(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        return f;
    }

    private static Book book(String json) {
        // Builds a Book from JSON with the app's Gson, setting only the fields given.
        return com.core.sdk.utils.GsonUtil.getGson().fromJson(json, Book.class);
    }

    @Test
    public void startupAddsBuiltInBooksOldDownloadsAndScannedFiles() throws Exception {
        writeFile(new File(PathUtil.getBookDir()), "old.txt", "第一章 旧");
        // A book file with a JSON file named after it must come back with the JSON's title rather
        // than its file name.
        writeFile(new File(PathUtil.getBookDir()), "old.txt.json",
                "{\"bookID\":\"9001\",\"bookTitle\":\"旧书\",\"bookURL\":\"files/old.txt\",\"bookFormat\":\"TXT\"}");
        // A loose file in the import folder is found by the startup scan and titled by its name
        // without the extension.
        writeFile(new File(PathUtil.getImportDir()), "扫描到的书.txt", "第一章 新");
        openShelf();
        List<String> tiles = tiles();
        assertEquals("AD", tiles.get(0));
        assertEquals("+", tiles.get(tiles.size() - 1));
        assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("灯塔上的猫", "山中茶记", "旧书", "扫描到的书")));
        // The built-in book is also read from the database to confirm the author stored with it.
        for (Book b : new BookDao(app).getAllBooks()) {
            if ("灯塔上的猫".equals(b.getBookTitle())) {
                assertEquals("悦读编辑部", b.getBookAuthor());
            }
        }
    }

    @Test
    public void builtInBooksAreNotAddedOnceTheChannelFlagIsSet() throws Exception {
        // With the flag for this app type already set, startup skips the built-in books, leaving
        // only the advert and add tiles.
        ShareRefrenceUtil.setAppTypeFlag(PathUtil.getAppType(), true);
        openShelf();
        assertEquals(Arrays.asList("AD", "+"), tiles());
    }

    @Test
    public void resumingScansTheImportFolderAgain() throws Exception {
        openShelf();
        writeFile(new File(PathUtil.getImportDir()), "后来的书.txt", "第一章");
        // Pausing and resuming must scan the import folder again and add the file written after
        // the first load.
        controller.pause().resume();
        settle();
        assertTrue(tiles().contains("后来的书"));
    }

    @Test
    public void twoImportedFilesAreMovedIntoANewGroupSortedAndDeleted() throws Exception {
        // These files lie outside the import folder, so they reach the shelf only through the file
        // browser.
        File ext = Environment.getExternalStorageDirectory();
        writeFile(ext, "乙书.txt", "第一章 乙");
        writeFile(ext, "甲书.txt", "第一章 甲");
        openShelf();
        tap("+");
        click(popup().findViewById(R.id.popup_book_shelf_add_import_local));
        Intent browse = shadowOf(activity).getNextStartedActivity();
        for (String name : new String[]{"乙书.txt", "甲书.txt"}) {
            // Each file is picked in its own browser built from the recorded intent, found by the
            // name the list shows.
            FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
            ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, 0);
                }
            }
            settle();
        }
        assertTrue(tiles().containsAll(Arrays.asList("甲书", "乙书")));

        createGroup("小说");
        click(shelf.editButton);
        tap("甲书");
        tap("乙书");
        // Both books are selected in edit mode and moved together; entry 0 of the popup list is
        // the group just created, the only one.
        click(shelf.moveButton);
        shelf.popupListView.performItemClick(null, 0, 0);
        settle();
        click(shelf.finishedButton);
        assertFalse(tiles().contains("甲书"));

        // Tapping a group opens it and puts its name in the title bar.
        tap("[小说]");
        assertEquals("小说", shelf.topTitle.getText().toString());
        click(shelf.sortButton);
        // The title sort must reorder the group's tiles at once and be stored as sort type 1.
        click(popup().findViewById(R.id.popup_book_sort_tv_sort_title));
        assertEquals(Arrays.asList("甲书", "乙书"), tiles());
        assertEquals(1, new OtherConfigDao(app).getOtherConfig().getSortType());

        click(shelf.editButton);
        // Deleting needs the selection, then the delete button, then the dialog's confirm, in that
        // order.
        tap("乙书");
        click(shelf.deleteButton);
        confirm();
        assertEquals(Collections.singletonList("甲书"), tiles());
        assertTrue("a file imported from outside stays", new File(ext, "乙书.txt").exists());
    }

    @Test
    public void backKeyLeavesEditModeThenTheGroupThenClearsTheSearch() throws Exception {
        openShelf();
        createGroup("散文");
        tap("[散文]");
        click(shelf.editButton);
        // The same key event is passed each time; the return value tells whether the shelf used
        // the back press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only leaves edit mode, and the group stays open.
        assertTrue(shelf.onBackPress(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.VISIBLE, shelf.normalTopLayout.getVisibility());
        assertEquals("散文", shelf.topTitle.getText().toString());
        // The second back closes the group, restoring the shelf title and hiding the back icon.
        assertTrue(shelf.onBackPress(KeyEvent.KEYCODE_BACK, back));
        settle();
        assertEquals("我的书架", shelf.topTitle.getText().toString());
        assertEquals(View.GONE, shelf.backIcon.getVisibility());

        TextView search = searchBox();
        // The header's text filters the shelf, and settle lets the refresh run.
        search.setText("灯塔");
        settle();
        assertFalse(tiles().contains("山中茶记"));
        // With a search active, back clears it and restores the full shelf.
        assertTrue(shelf.onBackPress(KeyEvent.KEYCODE_BACK, back));
        settle();
        assertTrue(tiles().containsAll(Arrays.asList("灯塔上的猫", "山中茶记")));
        // With nothing left to undo, back is not consumed, so the activity handles it.
        assertFalse(shelf.onBackPress(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void searchMatchesTitleOrAuthor() throws Exception {
        openShelf();
        createGroup("历史");
        TextView search = searchBox();
        search.setText("茶");
        settle();
        // The group tile stays in the results though its name does not match, as do the advert and
        // add tiles.
        assertEquals(Arrays.asList("AD", "[历史]", "山中茶记", "+"), tiles());
        // This text matches both built-in books through their author.
        search.setText("悦读");
        settle();
        assertTrue(tiles().containsAll(Arrays.asList("灯塔上的猫", "山中茶记")));
    }

    @Test
    public void longPressRenamesAndDeletesAGroupKeepingItsBooksAndDeletesABook() throws Exception {
        openShelf();
        createGroup("童话");
        click(shelf.editButton);
        tap("灯塔上的猫");
        click(shelf.moveButton);
        shelf.popupListView.performItemClick(null, 0, 0);
        settle();
        click(shelf.finishedButton);
        assertFalse(tiles().contains("灯塔上的猫"));

        // Menu entry 3 on a group renames it; the dialog's view is its text field, filled before
        // confirming.
        longPressAndPick("[童话]", 3);
        ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("寓言");
        confirm();
        // Entry 1 deletes the group, and its book goes back to the top level instead of being
        // deleted.
        longPressAndPick("[寓言]", 1);
        confirm();
        assertFalse(tiles().contains("[寓言]"));
        assertTrue(tiles().contains("灯塔上的猫"));

        // The built-in book keeps its file in the import folder.
        File file = new File(PathUtil.getImportDir(), "山中茶记.txt");
        assertTrue(file.exists());
        // Entry 2 on a book deletes it together with its file in the import folder, unlike the
        // outside file in the import test.
        longPressAndPick("山中茶记", 2);
        confirm();
        assertFalse(tiles().contains("山中茶记"));
        assertFalse("the app's own copy goes with the book", file.exists());
    }

    @Test
    public void tappingABookOpensIt() throws Exception {
        openShelf();
        tap("灯塔上的猫");
        // Any started activity passes; which screen opens is not checked.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addPopupSwitchesToTheStoreAndWifiUploadNeedsWifi() throws Exception {
        openShelf();
        tap("+");
        // Without a wifi connection, the upload entry only shows a toast.
        click(popup().findViewById(R.id.popup_book_shelf_add_wifi_upload_2));
        assertEquals("请先开启wifi", ShadowToast.getTextOfLatestToast());
        // The download more entry switches the main ViewPager to page 1 instead of starting an
        // activity.
        click(popup().findViewById(R.id.popup_book_shelf_add_download_more));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.act_main_viewpager)).getCurrentItem());
    }

    @Test
    public void sortPopupOpensTheDownloadList() throws Exception {
        openShelf();
        click(shelf.sortButton);
        click(popup().findViewById(R.id.popup_book_sort_tv_sort_download_list));
        assertEquals(TaskListAcitivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileUploadedOverWifiAppearsOnTheShelf() throws Exception {
        // Robolectric's shadows report wifi as connected with a loopback address, both in the wifi
        // connection info and as the active network, so the upload entry passes its wifi check.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openShelf();
        click(shelf.sortButton);
        click(popup().findViewById(R.id.popup_book_sort_tv_sort_wifi_upload));
        // The service is created and started by hand with start ID 1, since Robolectric records
        // service starts instead of running them.
        Robolectric.buildService(WifiUploadService.class).create().startCommand(0, 1);
        settle();
        TextView address = (TextView) popup().findViewById(R.id.popup_upload_wifi_tv_address);
        assertEquals("http://127.0.0.1:8090", address.getText().toString());

        String boundary = "----shelf";
        // The request is built by hand as multipart form data: one file part, then the closing
        // boundary with its trailing dashes.
        HttpURLConnection c = (HttpURLConnection) new URL(address.getText() + "/upload?name=%E4%BC%A0%E6%9D%A5%E7%9A%84%E4%B9%A6.txt").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = c.getOutputStream();
        os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "第一章 传书\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        os.close();
        // getResponseCode sends the request and waits for the reply; after a 200, settle lets the
        // shelf pick up the new file.
        assertEquals(200, c.getResponseCode());
        settle();
        assertTrue(tiles().contains("传来的书"));
        click(popup().findViewById(R.id.popup_upload_wifi_btn_cancel));
    }

    @Test
    public void updateFlagsLoadAgainWhenTheViewIsRebuilt() throws Exception {
        // An ONLINE book is stored before the shelf opens, so the first load finds it and marks it
        // updatable.
        new BookDao(app).saveBook(book("{\"bookID\":\"5d1e8b3a9c2f47e6b0a4c7d9e2f11008\",\"bookTitle\":\"灵山试炼\",\"bookFormat\":\"ONLINE\",\"writestatus\":101}"));
        openShelf();
        Book online = new BookDao(app).getBookById("5d1e8b3a9c2f47e6b0a4c7d9e2f11008");
        assertTrue(BookShelfFragment.isUpdatable(online));

        // Detaching the shelf clears the static update flags, so the check reads false while there
        // is no view.
        activity.getSupportFragmentManager().beginTransaction().detach(shelf).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(BookShelfFragment.isUpdatable(online));
        // Reattaching rebuilds the view, and once its load settles the flag is set again.
        activity.getSupportFragmentManager().beginTransaction().attach(shelf).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(BookShelfFragment.isUpdatable(online));
    }

    @Test
    public void aStoredBookWithTheAddTileIdIsNotShownTwice() throws Exception {
        // A stored book with the add tile's ID must not yield a second add tile.
        new BookDao(app).saveBook(book("{\"bookID\":\"DEFAULT\",\"bookTitle\":\"x\"}"));
        openShelf();
        assertEquals(1, Collections.frequency(tiles(), "+"));
    }

    @Test
    public void aChangeThatComesDuringADiskScanIsShownOnceTheScanEnds() throws Exception {
        openShelf();
        createGroup("散文");
        // The loop keeps the ID of the last group tile; only one group exists, so it is the new
        // one.
        int groupId = -1;
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : shelf.shelfAdapter.getItems()) {
            groupId = item.getData() instanceof BookGroup ? ((BookGroup) item.getData()).getGroupId() : groupId;
        }
        tap("[散文]");
        assertEquals(Collections.emptyList(), tiles());
        BookDao books = new BookDao(app);
        // The book is moved into the group only in the database, so nothing but the change event
        // tells the shelf.
        for (Book b : books.getAllBooks()) {
            if ("山中茶记".equals(b.getBookTitle())) {
                b.setGroupId(groupId);
                books.updateBook(b);
            }
        }
        // resuming starts a disk scan; the change arrives while it runs
        controller.pause().resume();
        // executeEvent runs before settle, so it overlaps the scan; once all tasks finish, the
        // group must show the moved book.
        shelf.executeEvent(new BaseEvent(Location.any, SettingService.EVENT_BOOK_LIST_CHANGED));
        settle();
        assertEquals(Collections.singletonList("山中茶记"), tiles());
    }
}
