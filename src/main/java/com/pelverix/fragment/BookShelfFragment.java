/*
 * Shows the book shelf as a grid with a search header. From it the user opens books, browses one
 * group level, sorts, searches, edits, deletes or moves items, and it also answers Wi-Fi upload
 * requests. Loading is a chain of async tasks: optional built-in books, old data, groups, group
 * books and read records; then sortBookList builds the adapter rows and starts the first disk
 * scan. The flags loadingBooks and reloadingGroups keep the chain from running twice, and a reload
 * dropped while busy is resumed by the scan. Static state (columnCount, lastScanTime,
 * updateModeMap) outlives a single view and is read by the public static isUpdatable.
 */
package com.pelverix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.dialog.LightProgressDialog;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MainActivity.OnBackPressListener;
import com.pelverix.activity.ShareUtil;
import com.pelverix.activity.TaskListAcitivity;
import com.pelverix.adapter.BookGroupAdapter;
import com.pelverix.adapter.BookShelfAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.holder.BookShelfStatus;
import com.pelverix.model.ActivityModel;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.model.OnLineBookUpdateMode;
import com.pelverix.model.OtherConfig;
import com.pelverix.model.TmpShelfItem;
import com.pelverix.model.UmengOnLineConfigItem;
import com.pelverix.nanohttpd.WifiUploadListener;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookBuildInAddTask;
import com.pelverix.task.BookImportTaskNew;
import com.pelverix.task.BookLoadFromLocalTask;
import com.pelverix.task.BookOpenInitTask;
import com.pelverix.task.BookUpdateTask;
import com.pelverix.task.GroupAndBookDeleteTask;
import com.pelverix.task.GroupCreateOrUpdateTask;
import com.pelverix.task.GroupLoadTask;
import com.pelverix.task.LoadOldInfoTask;
import com.pelverix.task.OtherConfigLoadTask;
import com.pelverix.task.OtherConfigSaveOrUpdateTask;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.task.UmengOnLineConfigLoadTask;
import com.pelverix.task.online.GetUpdateFlagListTask;
import com.pelverix.util.BookComparator;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.widget.GridViewWithHeaderAndFooter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class BookShelfFragment extends SuperFragment implements OnClickListener, OnItemClickListener,
        OnItemLongClickListener, OnBackPressListener,WifiUploadListener {

    /**
     * Book id of the placeholder tile appended at the end of the root shelf. Clicking it opens the
     * add popup instead of a book, and it is never made editable, so deleteSelected skips it.
     */
    private static final String DEFAULT_BOOK_ID = "DEFAULT";

    /**
     * Static, so the value 4 set on a pad stays for later views in the process; the click position
     * math and getColumnCount read it.
     */
    private static int columnCount = 3;// 个数

    /**
     * Group id 0 marks the root; every root check compares group ids with it, not names.
     */
    private static final BookGroup ROOT_GROUP = new BookGroup(0, "我的书架");

    /**
     * Scan time of the last finished load, kept across views. A value of 0 or less makes the next
     * first scan show its progress dialog.
     */
    private static long lastScanTime = 0;

    /**
     * Online update info keyed by book id. loadUpdateFlags fills it and onDestroyView clears it;
     * isUpdatable returns false while it is empty.
     */
    private static Map<String, OnLineBookUpdateMode> updateModeMap = new HashMap<String, OnLineBookUpdateMode>();

    /**
     * Action that showConfirmDialog runs when the user presses the positive button.
     */
    public static interface TempHandlerListener{
        public void onConfirm();
    }

    /**
     * Forwards progress text posted by tasks to the progress dialog; it holds the fragment through
     * a WeakReference so pending messages do not keep it reachable.
     */
    private static  class MyHandler extends Handler{

        WeakReference<BookShelfFragment> fragmentRef=null;

        public MyHandler(BookShelfFragment fragment){
            this.fragmentRef=new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only progress updates are handled, and msg.obj must be non-null since toString is
            // called on it.
            if(msg.what == SettingService.MSG_PROGRESS_UPDATE){
                String message = msg.obj.toString();
                fragmentRef.get().updateProgressMessage(message);
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_shelf;
    }

    /**
     * Public so code outside the fragment can read the grid's column count: 3, or 4 once a view
     * has been created on a pad.
     */
    public static int getColumnCount() {
        return columnCount;
    }

    @InjectView(R.id.fg_book_shelf_gv)
    GridViewWithHeaderAndFooter bookGridView;

    @InjectView(R.id.fg_book_shelf_top_layout_normal)
    View normalTopLayout;

    @InjectView(R.id.fg_book_shelf_top_layout_edit)
    View editTopLayout;

    @InjectView(R.id.fg_book_shelf_top_layout_all)
    ViewGroup allTopLayout;

    @InjectView(R.id.fg_book_shelf_edit)
    TextView editButton;

    @InjectView(R.id.fg_book_shelf_delete)
    TextView deleteButton;

    @InjectView(R.id.fg_book_shelf_move)
    TextView moveButton;

    @InjectView(R.id.fg_book_shelf_add_book_group)
    TextView addGroupButton;

    @InjectView(R.id.fg_book_shelf_finished)
    TextView finishedButton;

    @InjectView(R.id.fg_book_shelf_top_title)
    TextView topTitle;

    @InjectView(R.id.fg_book_shelf_sort_list)
    ImageView sortButton;

    @InjectView(R.id.fg_book_shelf_back_icon)
    ImageView backIcon;

    /**
     * Created in addSearchHeader rather than injected, because it lives in the grid's header view.
     */
    private EditText searchEditText;

    /**
     * List inside the move popup; onItemClick compares the parent with it to tell a group pick
     * from a shelf click.
     */
    ListView popupListView;

    @Inject
    BookDao bookDao;

    BookShelfAdapter shelfAdapter = null;

    /**
     * Current search text, or null when the box is blank. It is also passed to sortBookList from
     * the sort popup so the filter stays applied.
     */
    private volatile String searchKeyword=null;

    private MyHandler handler=null;

    ShareUtil shareUtil = null;

    /**
     * Each edit filters the shelf again. Blank text reloads books from storage; other text
     * re-sorts the cached list in memory with the current sortMethod and does not save the sort.
     */
    private final TextWatcher searchWatcher=new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchKeyword = searchEditText.getText().toString();
            if(searchKeyword ==null || searchKeyword.trim().length()==0){
                searchKeyword=null;
                reloadBooks();
                return;
            }
            sortBookList(sortMethod,false, searchKeyword);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * One shared progress dialog for the load chain. showProgress creates it lazily, and
     * dismissDialog drops it so the next step builds a new one.
     */
    private AlertDialog progressDialog = null;

    /**
     * Guard checked by openBook; only the direct open path sets and clears it.
     */
    boolean bookOpening=false;

    /**
     * True while the shelf is in multi-select mode. sortBookList passes it into each new item's
     * status, so rebuilt lists keep the mode.
     */
    private boolean editMode = false;

    /**
     * Set by reloadBooks and cleared only when loadReadProgress finishes; while it is set, further
     * reloadBooks calls return at once.
     */
    private boolean reloadingGroups=false;

    /**
     * Groups from the last successful GroupLoadTask. They are shown as tiles only on the root
     * shelf and serve as targets when moving books.
     */
    private List<BookGroup> groups = null;

    /**
     * Books of the root shelf and of the open group are kept apart, so sortBookList picks the list
     * by currentGroup's id.
     */
    private List<Book> rootBooks=null;

    private List<Book> groupBooks=null;

    private BookGroup currentGroup = ROOT_GROUP.cloneSlef();

    /**
     * Number of finished disk scans in this view. While it is 0, sortBookList starts the first
     * scan; onResume rescans only once it is above 0.
     */
    private int loadCount=0;

    /**
     * Shared by loadGroupBooks and scanLocalBooks so only one book load runs at a time; a call
     * made while it is set is dropped.
     */
    private boolean loadingBooks = false;

    BookGroupAdapter groupAdapter = null;

    EditText groupNameEdit = null;

    /**
     * sortType is the saved default from OtherConfig, and sortMethod is the sort last applied.
     * sortMethod starts at -100, so loadReadProgress falls back to sortType until a sort has run.
     */
    int sortType=BookComparator.SORT_READ_TIME;
    int sortMethod=-100;

    /**
     * Cached advert tile; once it is set, refreshAdvert inserts it again instead of loading the
     * online config.
     */
    private AdvertLocationItem advertItem=null;

    /**
     * Set once the first GetUpdateFlagListTask of a view ends.
     */
    private boolean updateFlagsLoaded=false;

    /**
     * Sets up the grid and item width, then starts the load chain. When the app type is shuxiang,
     * or ShareRefrenceUtil.getAppTypeFlag is true for it, the chain starts at loadOldInfo;
     * otherwise built-in books are added first.
     */
    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        loadCount=0;
        bookGridView.setOnItemClickListener(this);
        bookGridView.setOnItemLongClickListener(this);

        // Pads use four columns; otherwise the static value stays as it was.
        if(SupperApplication.isPad()){
            columnCount=4;
        }
        bookGridView.setNumColumns(columnCount);
        int screenWidth= ScreenUtil.getDisplayMetrics(getActivity()).widthPixels;
        // Spacing scales with screen width against a 720 px base: a 1080 px wide screen gives
        // round(1080*60/720) = 90 px.
        int horizontalSpacing=Math.round(SupperApplication.getScreenWidth()*60.f/720.f);
        // Width left after three 10 dp margins and the gaps between columns, split evenly.
        // Example: on a 720 px screen where 10 dp is 20 px, with spacing 60 and 3 columns,
        // (720-60-120)/3 = 180 px per item.
        int itemWidth=(screenWidth-ScreenUtil.dip2px(getActivity(),10)*3-(columnCount-1)*horizontalSpacing)/columnCount;
        shelfAdapter = new BookShelfAdapter(getActivity(),columnCount,itemWidth);
        bookGridView.setHorizontalSpacing(horizontalSpacing);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        addGroupButton.setOnClickListener(this);
        finishedButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);

        // Each new view starts on the root shelf, whatever group was open before.
        currentGroup = ROOT_GROUP.cloneSlef();

        // Created before the load tasks below, because they post progress through it.
        handler=new MyHandler(this);

        if(PathUtil.getAppType()== PathUtil.AppType.shuxiang){
            loadOldInfo();

        }else if(ShareRefrenceUtil.getAppTypeFlag(PathUtil.getAppType())){
            loadOldInfo();
        }else{
            loadBuiltInBooks();
        }

        // The search box becomes the grid's header row, so click positions later subtract one full
        // row per header.
        addSearchHeader();

        // Inserts the cached advert or starts loading it; with no items yet, insertAdvert adds it
        // without notifying.
        refreshAdvert();

        backIcon.setOnClickListener(this);

        shareUtil = new ShareUtil(getActivity());
    }

    /**
     * Inflates the search box, gives it full width and 40 dp height, and adds it as the grid
     * header.
     */
    private void addSearchHeader(){
        View searchHeader= LayoutInflater.from(getActivity()).inflate(R.layout.layout_search_view,null);
        searchEditText=(EditText)searchHeader.findViewById(R.id.layout_search_view_et);
        searchEditText.addTextChangedListener(searchWatcher);
        int height=ScreenUtil.dip2px(getActivity(),40);
        LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,height);
        searchHeader.setLayoutParams(params);
        bookGridView.addHeaderView(searchHeader);
    }

    /**
     * Step 1 of the chain; onFinally moves on to loadOldInfo whether the task succeeded or not.
     */
    private void loadBuiltInBooks(){
        new BookBuildInAddTask(getActivity()){
            @Override
            protected void onPreExecute() throws Exception {
                showProgress("(1)正在处理内置书籍...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadOldInfo();
            }
        }.execute();
    }

    /**
     * Step 2. When it ends, it starts loading the saved sort type and reloading the shelf
     * together, without waiting for the config.
     */
    private void loadOldInfo(){
        new LoadOldInfoTask(getActivity(),handler){
            @Override
            protected void onPreExecute() throws Exception {
                showProgress("(2)正在处理旧数据库中的书籍...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadOtherConfig();
                reloadBooks();
            }
        }.execute();
    }


    /**
     * Releases the adapters and share helper and clears the static update map. Nulling
     * shelfAdapter makes later reloadBooks and insertAdvert calls return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadCount=0;
        if(shelfAdapter!=null){
            shelfAdapter.destory();
            shelfAdapter=null;
        }
        if(groupAdapter!=null){
            groupAdapter.destory();
        }

        shareUtil.release();
        updateModeMap.clear();
        // The next view loads the flags again.
        updateFlagsLoaded=false;

    }

    /**
     * Called from MyHandler. It only updates an existing dialog and shows it again if it was
     * hidden; it never creates one.
     */
    public void updateProgressMessage(String progressMessage){
        if(progressDialog!=null){
            progressDialog.setMessage(progressMessage);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }


    /**
     * Nulls the field after dismissing, so showProgress builds a fresh dialog next time.
     */
    private void dismissDialog(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog=null;
        }
    }

    /**
     * Reuses the dialog when one exists, so the numbered step messages replace each other in a
     * single dialog.
     */
    private void showProgress(String message){
        if (progressDialog == null) {
            progressDialog = LightProgressDialog.create(getActivity(), message);
        } else {
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Maps fragment events as follows. A list change or a scan reloads from storage, a changed
     * read record only redraws, and a loaded book re-sorts. A Wi-Fi start result opens the address
     * popup or shows a failure toast.
     */
    @Override
    public void executeEvent(BaseEvent e) {
        super.executeEvent(e);
        if (e != null) {
            if (e.getWhat() == SettingService.EVENT_BOOK_LIST_CHANGED) {
                reloadBooks();
            } else if (e.getWhat() == SettingService.EVENT_READ_RECORD_CHANGED) {
                loadReadProgress(false);
            } else if (e.getWhat() == SettingService.EVENT_BOOK_LOADED) {
                loadReadProgress(true);
            } else if (e.getWhat() == SettingService.EVENT_BOOK_SCANNED) {
                reloadBooks();
            } else if (e.getWhat() == SettingService.EVENT_WIFI_SERVICE_STARTED) {
                // The extra map carries "started" as a string and "url"; the popup work runs
                // through postRunOnUi.
                HashMap retData=e.getExtra();
                postRunOnUi(new UITask(getActivity(),retData) {
                    @Override
                    public void run() {
                        HashMap data=(HashMap)getData();
                        String started=(String)data.get("started");
                        if("true".equalsIgnoreCase(started)){
                            String address=(String)data.get("url");
                            showUploadWifiPopup(address);
                        }else{
                            ToastUtil.show(getContext(),"WIFI服务启动失败");
                        }

                    }
                });
            }
        }
    }

    /**
     * Handles two lists. In the move popup, a tap moves every checked book to the tapped group. On
     * the shelf, it toggles selection in edit mode, or else opens the tapped book, group or
     * advert.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        if (parent == popupListView) {
            List<String> bookIds = new ArrayList<String>();
            BookGroup targetGroup = (BookGroup) groupAdapter.getItem(position).getData();
            List<AdapterItem<AdapterEntity, BookShelfStatus>> items = shelfAdapter.getItems();
            for (AdapterItem<AdapterEntity, BookShelfStatus> item : items) {
                if (item.getData() instanceof Book && item.getState().isChecked()) {
                    Book book = (Book) item.getData();
                    // Group ids are set on the in-memory books right away; the stored change and
                    // the reload come from moveBooksToGroup.
                    book.setGroupId(targetGroup.getGroupId());
                    bookIds.add(book.getBookID());
                }
            }
            if (bookIds.size() == 0) {
                ToastUtil.show(getActivity(), "请先选择书籍");
            } else {
                dismissPopup();
                moveBooksToGroup(bookIds, targetGroup.getGroupId());
            }
        } else if (parent == bookGridView) {
            Book openBook=null;
            int pcount=bookGridView.getHeaderViewCount()*columnCount;//排头按列占
            if(position<pcount){
                return;
            }
            // Example: one header and 3 columns give pcount 3, so positions 0 to 2 are the header
            // row and position 5 becomes adapter item 2.
            position-=pcount;
            // Positions at or beyond getReallyCount are ignored.
            if(position>=shelfAdapter.getReallyCount()){
                return;
            }
            boolean open=false;
            // In edit mode a tap only flips the checked flag; deleteSelected later keeps only
            // items that are also editable.
            if (editMode) {
                AdapterItem<AdapterEntity, BookShelfStatus> item = shelfAdapter.getItem(position);
                BookShelfStatus info = item.getState();
                info.setChecked(!info.isChecked());
                shelfAdapter.notifyDataSetChanged();
            } else {
                if (shelfAdapter.getItem(position).getData() instanceof Book) {
                    openBook = (Book) shelfAdapter.getItem(position).getData();
                    open=true;
                } else if (shelfAdapter.getItem(position).getData() instanceof BookGroup) {
                    BookGroup group = (BookGroup) shelfAdapter.getItem(position).getData();
                    this.switchGroup(group);
                    loadGroupBooks(group);
                }else if(shelfAdapter.getItem(position).getData() instanceof AdvertLocationItem){
                    AdvertLocationItem advertItem=(AdvertLocationItem)shelfAdapter.getItem(position).getData();
                    openAdvert(advertItem);
                }
                if(open){
                    //若是默认图书打开添加窗口
                    if(DEFAULT_BOOK_ID.equals(openBook.getBookID())){
                        showAddPopup();
                    }else{
                        openBook(openBook);
                    }
                }
            }
        }
    }


    /**
     * Books that need no init and no guide open directly. Otherwise, online books and local books
     * with a non-empty file still open directly, and only the rest go to the details screen by id
     * and title.
     */
    private void openBook(Book book){
        if(bookOpening){
            return;
        }
        String filePath= PathUtil.getBookFilePath(book);
        boolean needExec = BookOpenInitTask.needInit(book);
        boolean needIntroGoto = GuideActivity.containsBook(book);
        if (!needExec && !needIntroGoto) {
            bookOpening = true;
            BookDetailsActivity.openBook(book, getActivity());
            bookOpening = false;
        } else if (book.getBookType() == Book.BookType.ONLINE) {
            BookDetailsActivity.openBook(book, getActivity());
        } else if ((new File(filePath).exists() && new File(filePath).length() > 0)) {
            BookDetailsActivity.openBook(book, getActivity());
        } else {
            startActivity(BookDetailsActivity.newIntentWithIdAndTitle(getActivity(),
                    book.getBookID(), book.getBookTitle()));
        }
    }

    /**
     * Builds an event addressed to this fragment's location; executeEvent answers
     * EVENT_BOOK_LOADED by reloading read progress and re-sorting.
     */
    public static void sendLoadEvent(String filePath, MessageSendListener listener) {
        BaseEvent e = new BaseEvent(findLocation(BookShelfFragment.class), SettingService.EVENT_BOOK_LOADED);
        e.setData(filePath);
        listener.sendEvent(e);
    }

    /**
     * Uses the same addressing; executeEvent answers EVENT_BOOK_SCANNED with reloadBooks and does
     * not read the attached message.
     */
    public static void sendScanEvent(String message, MessageSendListener l){
        BaseEvent e=new BaseEvent(findLocation(BookShelfFragment.class),SettingService.EVENT_BOOK_SCANNED);
        e.setData(message);
        l.sendEvent(e);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener for the top bar and the popup buttons. Popup views are matched by id because
     * they are inflated fresh each time.
     */
    @Override
    public void onClick(View view) {
        if (view == editButton) {
            enterEditMode();
        } else if (view == finishedButton) {
            exitEditMode();
        } else if (view == deleteButton) {
            deleteSelected();
        } else if (view == moveButton) {
            showMoveDialog();
        } else if (view == addGroupButton) {
            showAddGroupPopup();
        } else if (view.getId() == R.id.popup_add_book_group_btn_ok) {
            dismissPopup();
            // A groupId of -1 makes addOrUpdateGroup create a new group.
            addOrUpdateGroup(-1, groupNameEdit.getText().toString().trim());
        } else if (view.getId() == R.id.popup_add_book_group_btn_cancel) {
            dismissPopup();
        } else if (view == sortButton) {
            showSortPopup();
        } else if (view.getId() == R.id.popup_book_sort_tv_sort_title) {
            dismissPopup();
            // Sorts chosen in the popup pass true, so the choice is saved through
            // OtherConfigSaveOrUpdateTask, and they keep the current search filter.
            sortBookList(BookComparator.SORT_TITLE,true,searchKeyword);
        } else if (view.getId() == R.id.popup_book_sort_tv_sort_author) {
            dismissPopup();
            sortBookList(BookComparator.SORT_AUTHOR,true,searchKeyword);
        } else if (view.getId() == R.id.popup_book_sort_tv_sort_readed_time) {
            dismissPopup();
            sortBookList(BookComparator.SORT_READ_TIME,true,searchKeyword);
        } else if (view.getId() == R.id.popup_book_sort_tv_sort_download_time) {
            dismissPopup();
            sortBookList(BookComparator.SORT_DOWNLOAD_TIME,true,searchKeyword);
        } else if (view.getId() == R.id.popup_book_shelf_add_import_local) {
            dismissPopup();
            // The import screen receives the open group's id.
            startActivity(FileBrowserActivity.getLaunchIntent(getActivity(),currentGroup.getGroupId()));
        } else if (view.getId() == R.id.popup_book_shelf_add_download_more) {
            dismissPopup();
            MainActivity mainActivity = (MainActivity) this.getBaesActivity();
            mainActivity.switchTab(1);

        }else if(view.getId() == R.id.popup_book_sort_tv_sort_wifi_upload || view.getId() ==R.id.popup_book_shelf_add_wifi_upload_2){
            // Upload starts only on Wi-Fi; otherwise the popup stays open and a toast is shown.
            if(NetworkUtil.isWifi(getActivity())){
                WifiUploadService.start(this,getActivity());
                dismissPopup();
            }else{
                ToastUtil.show(getActivity(),"请先开启wifi");
            }
        } else if (view.getId() == R.id.popup_upload_wifi_btn_cancel) {
            // Closing the address popup also stops the upload service.
            dismissPopup();
            WifiUploadService.stop(getActivity());
        } else if (view == backIcon) {
            backToRoot();
        }else if(view.getId()==R.id.popup_book_sort_tv_sort_download_list){
            dismissPopup();
            startActivity(TaskListAcitivity.getLaunchIntent(getActivity()));
        }
    }

    /**
     * Switches the title and back icon to root first, then reloads; reloadBooks sees the root id
     * and loads the groups again.
     */
    private void backToRoot(){
        switchGroup(ROOT_GROUP);
        reloadBooks();
    }

    /**
     * Returns null for any method other than the four known constants.
     */
    private String getSortName(int sortMethod){
        String methodName=null;
        if(sortMethod==BookComparator.SORT_TITLE){
            methodName="按书名排序";
        }else if(sortMethod==BookComparator.SORT_AUTHOR){
            methodName="按作者排序";
        }else if(sortMethod==BookComparator.SORT_READ_TIME){
            methodName="按阅读时间";
        }else if(sortMethod==BookComparator.SORT_DOWNLOAD_TIME){
            methodName="按下载时间";
        }
        return methodName;
    }


    /**
     * Step 5, run after every book load and on record events. With reload it re-sorts the cached
     * list, which rebuilds the items and reapplies read times; otherwise it only redraws. Its
     * onFinally ends the reload that reloadBooks started.
     */
    private void loadReadProgress(boolean reload) {
        new ReadRecordAllListLoadTask(getActivity()){

            @Override
            protected void onPreExecute() throws Exception {
                showProgress("(5)正在加载阅读进度...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Until a sort has run, sortMethod is -100, so the saved sortType is used.
                int method=sortMethod<0? sortType:sortMethod;
                dismissDialog();
                if(reload){
                    sortBookList(method,false, searchKeyword);
                }else{
                    shelfAdapter.notifyDataSetChanged();
                }
                reloadingGroups=false;
            }
        }.execute();
    }

    /**
     * Entry point for reloading. On the root it first reloads groups (step 3); inside a group it
     * loads only that group's books. The call is dropped when the view is gone or a reload is
     * still running.
     */
    private void reloadBooks() {
        if (shelfAdapter == null || reloadingGroups ) {
            return;
        }
        reloadingGroups=true;
        if(currentGroup.getGroupId()==ROOT_GROUP.getGroupId()){
            new GroupLoadTask(getActivity()){

                @Override
                protected void onPreExecute() throws Exception {
                    showProgress("(3)正在扫描书籍分组...");
                }

                @Override
                protected void onSuccess(List<BookGroup> bookGroups) throws Exception {
                    groups = bookGroups;
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // Runs even if the group load failed, in which case the previous groups list
                    // is kept.
                    loadGroupBooks(ROOT_GROUP);
                }
            }.execute();
        }else{
            loadGroupBooks(currentGroup);
        }
    }

    /**
     * Updates currentGroup, the title and the back icon but loads nothing, so callers follow it
     * with a load.
     */
    private void switchGroup(BookGroup group){
        currentGroup=group.cloneSlef();
        topTitle.setText(group.getGroupName());
        if(group.getGroupId()==this.getRootGroup().getGroupId()){
            backIcon.setVisibility(View.GONE);
        }else{
            backIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Step 4 loads one group's books without disk scanning. The result replaces rootBooks or
     * groupBooks according to the group id, and onFinally goes on to loadReadProgress(true), which
     * rebuilds the grid.
     */
    private void loadGroupBooks(BookGroup group) {
        if (loadingBooks) {
            return;
        }
        loadingBooks = true;
        new BookLoadFromLocalTask(getActivity(), group, false,handler,false) {

            @Override
            protected void onPreExecute() throws Exception {
                showProgress("(4)正在加载书籍列表,请稍候");
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                // A result arriving after the view was destroyed is dropped.
                if (BookShelfFragment.this.destroyed) {
                    return;
                }
                if (books==null||books.size() == 0) {
                    books = new ArrayList<Book>();
                }
                // The title and currentGroup follow the group this task loaded, not whatever was
                // set meanwhile.
                switchGroup(getGroup());
                shelfAdapter.clearItems();
                if(getGroup().getGroupId()==ROOT_GROUP.getGroupId()){
                    rootBooks=books;
                }else{
                    groupBooks=books;
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingBooks = false;
                // Records the task's scan time so that a later scanLocalBooks can tell whether
                // anything changed.
                lastScanTime=getScanTime();
                // Repeated here so the header matches the group even when onSuccess did not run.
                switchGroup(getGroup());
                loadReadProgress(true);
            }
        }.execute();
    }

    /**
     * A scan with disk scanning enabled, always for the root group. The progress dialog appears
     * only on the first scan, and errors are not shown. Afterwards it loads the books of a reload
     * dropped meanwhile, else it re-sorts only if the scan time moved, otherwise it just closes
     * any dialog.
     */
    private void scanLocalBooks(boolean firstScan){
        if (loadingBooks) {
            return;
        }
        loadingBooks = true;
        // Always scans the root group; the last argument lets the task tell a first scan from a
        // later one.
        new BookLoadFromLocalTask(getActivity(), ROOT_GROUP, true,this.handler,firstScan) {

            @Override
            protected boolean shouldShowErrorDialog() {
                return false;
            }

            @Override
            protected void onPreExecute() throws Exception {
                if(isFirstScan()){
                    showProgress("正在扫描磁盘文件中的书籍...");
                }
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {

                if (BookShelfFragment.this.destroyed) {
                    return;
                }

                if (books==null) {
                    books = new ArrayList<Book>();
                }
                if(getGroup().getGroupId()==ROOT_GROUP.getGroupId()){
                    rootBooks=books;
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Counting finished scans lets onResume rescan and keeps sortBookList from
                // starting another first scan.
                loadCount++;
                loadingBooks = false;
                long scanTime=getScanTime();
                if(reloadingGroups){
                    // A reload dropped by loadGroupBooks while this scan ran goes on now.
                    loadGroupBooks(currentGroup);
                }else if(scanTime!=lastScanTime){
                    lastScanTime=scanTime;
                    loadReadProgress(true);
                }else{
                    dismissDialog();
                }

            }
        }.execute();

    }

    /**
     * Builds the placeholder tile, with only its id set.
     */
    private static Book createDefaultBook() {
        Book book = new Book();
        book.setBookID(DEFAULT_BOOK_ID);
        return book;
    }

    /**
     * Flips between the normal and edit bars based on the edit bar's current visibility, so enter
     * and exit must alternate. Adding groups is offered only on the root shelf.
     */
    private void toggleEditLayout() {
        int val = editTopLayout.getVisibility();
        val = val == View.VISIBLE ? View.GONE : View.VISIBLE;
        editTopLayout.setVisibility(val);
        if (val == View.VISIBLE) {
            normalTopLayout.setVisibility(View.GONE);
            if(currentGroup.getGroupId()==ROOT_GROUP.getGroupId()){
                addGroupButton.setVisibility(View.VISIBLE);
            }else{
                addGroupButton.setVisibility(View.GONE);
            }
        } else {
            normalTopLayout.setVisibility(View.VISIBLE);
        }
    }

    private void enterEditMode() {
        toggleEditLayout();
        List<AdapterItem<AdapterEntity, BookShelfStatus>> items = shelfAdapter.getItems();
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : items) {
            // Only existing items are updated here. Items added later get editMode through
            // sortBookList. The add tile and the advert stay non-editable.
            if (item.getData() instanceof AdvertLocationItem
                    || (item.getData() instanceof Book && DEFAULT_BOOK_ID.equals(((Book) item.getData()).getBookID()))) {
                continue;
            }
            item.getState().setEditable(true);
        }
        editMode = true;
        shelfAdapter.notifyDataSetChanged();
    }

    /**
     * Clears both flags on every item, including items that were never made editable.
     */
    private void exitEditMode() {
        toggleEditLayout();
        List<AdapterItem<AdapterEntity, BookShelfStatus>> items = shelfAdapter.getItems();
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : items) {
            item.getState().setEditable(false);
            item.getState().setChecked(false);
        }
        editMode = false;
        shelfAdapter.notifyDataSetChanged();
    }

    /**
     * Not cancelable, so only the two buttons close it; confirming deletes with the flag set to
     * true.
     */
    private void showDeleteConfirm(Context context, String title, String message,
                                   final List<Integer> groupIds, final List<String> bookIds) {
        AlertDialog alertDialog = LightAlertDialog.create(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroupsAndBooks(groupIds, bookIds,true);
                    }
                });
        alertDialog.show();
    }

    /**
     * Collects checked items that are also editable into group ids and book ids, then asks for
     * confirmation. Example: groups A and B plus three books give the names "A、B" and a count of
     * 5, with a note that the groups' contents are deleted too.
     */
    private void deleteSelected() {
        ArrayList<AdapterItem<AdapterEntity, BookShelfStatus>> items = shelfAdapter.getItems();
        List<Integer> groupIds = new ArrayList<Integer>();
        List<String> bookIds = new ArrayList<String>();
        StringBuffer groupnameBuffer = new StringBuffer();
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : items) {
            BookShelfStatus status = item.getState();
            if (status.isEditable() && status.isChecked()) {
                if (item.getData() instanceof BookGroup) {
                    BookGroup group = (BookGroup) item.getData();
                    groupnameBuffer.append("、" + group.getGroupName());
                    groupIds.add(group.getGroupId());
                } else if (item.getData() instanceof Book) {
                    Book book = (Book) item.getData();
                    bookIds.add(book.getBookID());
                }else if(item.getData() instanceof AdvertLocationItem){
                    continue;
                }
            }
        }
        // Drops the leading separator that each append adds, turning "、A、B" into "A、B".
        if(groupnameBuffer.length()>0){
            groupnameBuffer.deleteCharAt(0);
        }
        if (groupIds.size() == 0 && bookIds.size() == 0) {
            ToastUtil.show(getActivity(), "请选择你要删除的分组或书籍!");
        } else {
            String message="你确定要删除所选的"+(groupIds.size()+bookIds.size())+"个项目吗?";
            if(groupIds.size()>0){
                message+="包括目录("+groupnameBuffer.toString()+")中的子项也会被删除。";
            }
            showDeleteConfirm(getActivity(),"提示", message,
                    groupIds, bookIds);
        }
    }

    /**
     * A groupId above 0 updates that group (op type 2); 0 or below creates a new one (op type 1).
     * A blank name only shows a toast, and success reloads the shelf.
     */
    private void addOrUpdateGroup(int groupId, String groupName) {
        if (TextUtils.isEmpty(groupName.trim())) {
            ToastUtil.show(getActivity(), "请输入分组名称");
        } else {
            int opType = 1;
            BookGroup group = new BookGroup(groupName.trim());
            if (groupId > 0) {
                opType = 2;
                group.setGroupId(groupId);
            }
            new GroupCreateOrUpdateTask(getActivity(), group, opType) {

                @Override
                protected void onSuccess(BookGroup bookGroup) throws Exception {
                    reloadBooks();
                }
            }.execute();

        }
    }

    /**
     * Either id list may be null, and the flag is passed unchanged to GroupAndBookDeleteTask.
     * Success reloads the shelf, and the dialog closes in every case.
     */
    private void deleteGroupsAndBooks(List<Integer> groupIds, List<String> bookIds,boolean reloadImmediately){
        new GroupAndBookDeleteTask(getActivity(), groupIds, bookIds,reloadImmediately) {

            @Override
            protected void onPreExecute() throws Exception {
                BookShelfFragment.this.showProgressDialog("正在删除...");
            }

            @Override
            protected void onSuccess(Void result) throws Exception {
                reloadBooks();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                BookShelfFragment.this.closeProgressDialog();
            }

        }.execute();
    }

    /**
     * Moves the given books to the group id in storage, then reloads; groupId 0 is the root.
     */
    private void moveBooksToGroup(List<String> bookIds, int groupId) {
        new BookUpdateTask(getActivity(), bookIds, groupId) {

            @Override
            protected void onPreExecute() throws Exception {
                BookShelfFragment.this.showProgressDialog("正在移动...");
            }

            @Override
            protected void onSuccess(Void result) throws Exception {
                reloadBooks();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                BookShelfFragment.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Lists every loaded group except the open one, plus a root entry when inside a group. The
     * list opens below the top bar only when at least one group exists and at least one book is
     * checked.
     */
    private void showMoveDialog() {
        if (groupAdapter == null) {
            groupAdapter = new BookGroupAdapter(getActivity());
        }
        groupAdapter.clearItems();
        ArrayList<AdapterItem<AdapterEntity, BookShelfStatus>> items = shelfAdapter.getItems();
        int itemCount = 0;
        if (groups != null && groups.size() > 0) {
            for (BookGroup bookGroup : groups) {
                if(currentGroup.getGroupId()==bookGroup.getGroupId()){
                    continue;
                }
                groupAdapter.addItem(bookGroup, null);
            }

        }
        if(currentGroup.getGroupId()!=ROOT_GROUP.getGroupId()){
            groupAdapter.addItem(getRootGroup(), null);
        }
        for (AdapterItem<AdapterEntity, BookShelfStatus> item : items) {
            if (item.getData() instanceof Book && item.getState().isChecked()) {
                itemCount++;
            }
        }

        int groupCount = groupAdapter.getCount();
        if (groupCount <= 0) {
            ToastUtil.show(getActivity(), "请先创建分组");
        } else if (itemCount == 0) {
            ToastUtil.show(getActivity(), "请先选择需要移动的书籍");
        } else {
            this.initInflater();
            View moveView = inflater.inflate(R.layout.popup_list_book_group, null);
            // The height allows 40 dp per row plus 10 dp, so 3 groups ask for 130 dp. If 55 dp,
            // the status and title bars and the list reach the display height, the popup fills the
            // height instead.
            int height = ScreenUtil.dip2px(getActivity(), groupCount * 40 + 10);
            int displayHeight = ScreenUtil.getDisplayMetrics(getActivity()).heightPixels;

            int statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());
            int titleHeight = ScreenUtil.getTitleBarHeight(getActivity());

            int totalHeight = ScreenUtil.dip2px(getActivity(), 55) + (statusBarHeight + titleHeight) + height;
            if (totalHeight >= displayHeight) {
                height = LayoutParams.MATCH_PARENT;
            }
            popupListView = (ListView) moveView.findViewById(R.id.popup_list_book_group_lv);
            popupListView.setOnItemClickListener(this);
            popupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();

            // Any open popup is closed before the new one replaces it in the shared popupWindow
            // field.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            popupWindow = new PopupWindow(moveView, LayoutParams.MATCH_PARENT, height, true);
            // Taps on the popup's own background close it.
            moveView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            popupWindow.showAsDropDown(allTopLayout);
        }
    }

    /**
     * Root entry used as a move target; it has the same id 0 as ROOT_GROUP but its own display
     * name.
     */
    private BookGroup getRootGroup(){
        BookGroup group=new BookGroup("根目录");
        group.setGroupId(0);
        return group;
    }

    /**
     * The ok and cancel buttons reach onClick through their ids, and onClick reads the name from
     * groupNameEdit.
     */
    private void showAddGroupPopup() {
        this.initInflater();
        View addView = inflater.inflate(R.layout.popup_add_book_group, null);
        int height = LayoutParams.WRAP_CONTENT;
        addView.findViewById(R.id.popup_add_book_group_btn_ok).setOnClickListener(this);
        addView.findViewById(R.id.popup_add_book_group_btn_cancel).setOnClickListener(this);
        groupNameEdit = (EditText) addView.findViewById(R.id.popup_add_book_group_et_name);

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(addView, LayoutParams.MATCH_PARENT, height, true);
        addView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.showAsDropDown(allTopLayout);
    }

    /**
     * Wires every option to onClick and marks the active sortMethod with a color and a right-side
     * drawable; while sortMethod is still -100, nothing is marked.
     */
    private void showSortPopup() {
        this.initInflater();
        View sortView = inflater.inflate(R.layout.popup_book_sort, null);
        TextView sortByTitles = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_title);
        TextView sortByAuthors = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_author);
        sortByTitles.setOnClickListener(this);
        sortByAuthors.setOnClickListener(this);

        TextView sortByReadTime = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_readed_time);
        TextView sortByDownloadTime = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_download_time);
        sortByReadTime.setOnClickListener(this);
        sortByDownloadTime.setOnClickListener(this);

        TextView sortDownloadByList = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_download_list);
        sortDownloadByList.setOnClickListener(this);

        TextView selectedView=null;
        if(sortMethod==BookComparator.SORT_AUTHOR){
            selectedView=sortByAuthors;
        }else if(sortMethod==BookComparator.SORT_TITLE){
            selectedView=sortByTitles;
        }else if(sortMethod==BookComparator.SORT_DOWNLOAD_TIME){
            selectedView=sortByDownloadTime;
        }else if(sortMethod==BookComparator.SORT_READ_TIME){
            selectedView=sortByReadTime;
        }

        if(selectedView!=null){
            selectedView.setTextColor(getResources().getColor(R.color.col_18B0F4));
            Drawable drawable=getResources().getDrawable(R.drawable.book_shelf_sort_select);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            selectedView.setCompoundDrawablePadding(10);
            selectedView.setCompoundDrawables(null,null,drawable,null);
        }

        TextView sortByUpload = (TextView) sortView.findViewById(R.id.popup_book_sort_tv_sort_wifi_upload);
        sortByUpload.setOnClickListener(this);

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The popup wraps its content and drops 2 dp below the sort button.
        popupWindow = new PopupWindow(sortView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        sortView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        int margin = ScreenUtil.dip2px(getActivity(), 2);
        popupWindow.showAsDropDown(sortButton, 0, margin);
    }

    /**
     * Only sets sortType and does not re-sort, so the value takes effect on the next load.
     */
    private void loadOtherConfig(){
        new OtherConfigLoadTask(getActivity()){

            @Override
            protected void onSuccess(OtherConfig otherConfig) throws Exception {
                sortType = otherConfig.getSortType();
            }
        }.execute();
    }

    /**
     * Sets the adapter only once and selects the first position after the header rows.
     */
    private void bindAdapter(){
        if(bookGridView.getAdapter()==null){
            bookGridView.setAdapter(shelfAdapter);
            bookGridView.setSelection(bookGridView.getHeaderViewCount()*columnCount);
        }
    }

    /**
     * Rebuilds the grid from the cached books: it filters by keyword, fills in read times, sorts,
     * then adds groups (root only), books, the advert and the add tile. It also stores sortMethod,
     * starts the first disk scan when none has finished, and loads update flags. With no cached
     * list it only binds the adapter.
     */
    private void sortBookList(final int sortMethod, final boolean dbSaveNeed,final String searchKeyword) {
        LogUtil.e(tag,"sortBookList(),sortMethod="+sortMethod);
        if(destroyed){
            return;
        }
        if (dbSaveNeed) {
            // The save runs in the background; the rebuild below does not wait for it.
            new OtherConfigSaveOrUpdateTask(getActivity(), sortMethod) {
            }.execute();
        }
        // Picks the cache by the open group; null means that group has not loaded yet.
        List<Book> books=currentGroup.getGroupId()==ROOT_GROUP.getGroupId()?rootBooks:groupBooks;
        if(books==null){
            this.bindAdapter();
            return;
        }
        List<Book> filteredBooks = new ArrayList<Book>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        for(Book book:books){
            // The keyword must appear, case-sensitively, in the title or the author; books with
            // both blank never match.
            if(searchKeyword !=null && searchKeyword.trim().length()>0){
                String bookName=book.getBookTitle();
                String authorName=book.getBookAuthor();
                if( (bookName==null || bookName.trim().length()==0) && (authorName==null || authorName.trim().length()==0)){
                    continue;
                }
                if((bookName==null || bookName.indexOf(searchKeyword)<0) && (authorName==null || authorName.indexOf(searchKeyword)<0)){
                    continue;
                }
            }
            // The add tile is kept out of sorting and added again at the end on the root.
            if (DEFAULT_BOOK_ID.equals(book.getBookID())) {
                continue;
            }else {

                ReadRecord record = ReadRecordAllListLoadTask.getRecord(book.getBookID());
                if (record != null) {
                    // Read time is parsed from the record text in yyyy-MM-dd HH:mm:ss. If parsing
                    // fails the book keeps its earlier value, while a book with no record gets 0.
                    String dateStr = record.getReadTimeStr();
                    try {
                        Date date = sdf.parse(dateStr);
                        book.setLastReadTime(date.getTime());
                    } catch (Exception e) {
                        LogUtil.e(tag, "日期转换出错,dateStr=" + dateStr);
                    }

                } else {
                    book.setLastReadTime(0);
                }
                filteredBooks.add(book);
            }
        }

        Collections.sort(filteredBooks, new BookComparator(sortMethod));
        shelfAdapter.clearItems();
        // Item order is groups first, then sorted books; refreshAdvert may put the advert at index
        // 0, and the add tile goes last.
        if(currentGroup.getGroupId()==ROOT_GROUP.getGroupId() && groups!=null && groups.size()>0){
            for (BookGroup bookGroup : groups) {
                shelfAdapter.addItem(bookGroup, new BookShelfStatus(editMode, false));
            }
        }
        for (Book book : filteredBooks) {
            shelfAdapter.addItem(book, new BookShelfStatus(editMode, false));
        }
        if(currentGroup.getGroupId()==ROOT_GROUP.getGroupId()){
            refreshAdvert();
            shelfAdapter.addItem(createDefaultBook(), new BookShelfStatus(false, false));
        }
        // Stored after the rebuild so the sort popup marks it and later reloads reuse it.
        this.sortMethod = sortMethod;
        shelfAdapter.notifyDataSetChanged();
        System.gc();
        // Only the first build of a view starts a scan, and that scan shows the dialog only when
        // no scan time has been recorded.
        if(loadCount==0){
            scanLocalBooks(lastScanTime<=0);
        }
        this.bindAdapter();
        loadUpdateFlags();
    }

    /**
     * Full-screen, centered menu opened from the add tile: import from files, switch to the
     * download tab, or upload over Wi-Fi.
     */
    private void showAddPopup() {
        this.initInflater();
        View addView = inflater.inflate(R.layout.popup_book_shelf_add, null);
        addView.findViewById(R.id.popup_book_shelf_add_import_local).setOnClickListener(this);
        addView.findViewById(R.id.popup_book_shelf_add_download_more).setOnClickListener(this);

        addView.findViewById(R.id.popup_book_shelf_add_wifi_upload_2).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(addView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        addView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.showAtLocation(addView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the upload address full screen; its cancel button stops the service through onClick.
     */
    private void showUploadWifiPopup(String address) {
        this.initInflater();
        View uploadView = inflater.inflate(R.layout.popup_upload_wifi, null);
        uploadView.findViewById(R.id.popup_upload_wifi_btn_cancel).setOnClickListener(this);

        TextView addressTV=(TextView)uploadView.findViewById(R.id.popup_upload_wifi_tv_address);
        addressTV.setText(address);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(uploadView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        uploadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.showAtLocation(uploadView, Gravity.CENTER, 0, 0);
    }

    /**
     * Acts on the book long-click menu by index: 0 read, 1 details, 2 delete, 3 move, 4 share.
     * Index 4 exists only for download books.
     */
    private class OnBookItemLongClickListener implements DialogInterface.OnClickListener {

        private Book book;

        public OnBookItemLongClickListener(Book book) {
            this.book = book;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int index) {
            if (index == 0) {//打开
                openBook(this.book);
            } else if (index == 1) {// 查看详情
                // Details open only for download books; for other books this choice does nothing.
                if (book.isDownloadBook()) {
                    startActivity(BookDetailsActivity.newIntentWithIdAndTitle(getActivity(),
                            this.book.getBookID(), this.book.getBookTitle()));
                }
            } else if (index == 2) {// 删除此书
                showConfirmDialog(getActivity(), "提示", "确认要删除" + this.book.getBookTitle() + "这本书吗？",new BookDeleteTempHandler(book));
            } else if (index == 4) {// 分享
                String text = shareUtil.getShareText(this.book);
                String url = ShareUtil.getBookShareUrl(book);
                shareUtil.setShareContent(text, url, null);
                shareUtil.show();
            } else if (index == 3) {// 移动至其它分组
                showMoveToGroupDialog(this.book);
            }
        }
    }

    /**
     * Acts on the group menu by index: 0 open, 1 delete the group only, 2 delete it with its
     * books, 3 rename.
     */
    private class OnBookGroupItemLongClickListener implements DialogInterface.OnClickListener {

        private BookGroup group;

        /**
         * One-element id list built once, so both delete choices can pass it.
         */
        List<Integer> groupIds=new ArrayList<Integer>();

        public OnBookGroupItemLongClickListener(BookGroup group) {
            this.group = group;
            this.groupIds.add(group.getGroupId());
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int index) {
            if (index == 0) {// 打开
                switchGroup(group);
                loadGroupBooks(group);
            } else if (index == 1) {// 删除此分组
                showConfirmDialog(getActivity(), "提示",  "确认要删除" + this.group.getGroupName() + "这个分组吗？不包括该分组里面的书籍",new BookGroupDeleteTempHandler(groupIds,false));
            }else if (index == 2) {// 删除此分组
                showConfirmDialog(getActivity(), "提示", "确认要删除" + this.group.getGroupName() + "这个分组吗？包括该分组里面的书籍",new BookGroupDeleteTempHandler(groupIds,true));
            } else if (index == 3) {// 重命名
                showRenameDialog(group);
            }
        }
    }

    /**
     * Deletes the given groups on confirm, passing deleteBooks as the task flag.
     */
    private class BookGroupDeleteTempHandler implements TempHandlerListener{
        List<Integer> groupIds;
        boolean deleteBooks;
        public BookGroupDeleteTempHandler(List<Integer> groupIds,boolean deleteBooks){
            this.groupIds=groupIds;
            this.deleteBooks=deleteBooks;
        }

        @Override
        public void onConfirm() {
            deleteGroupsAndBooks(groupIds,null,deleteBooks);
        }
    }

    /**
     * Deletes one book on confirm, with the flag set to false.
     */
    private class BookDeleteTempHandler implements TempHandlerListener{

        private Book book;

        public BookDeleteTempHandler(Book book){
            this.book=book;
        }

        @Override
        public void onConfirm() {
            List<String> bookIds = new ArrayList<String>();
            bookIds.add(this.book.getBookID());
            deleteGroupsAndBooks(null, bookIds,false);
        }
    }

    /**
     * Not cancelable; the positive button runs the listener and the negative one just closes the
     * dialog.
     */
    private void showConfirmDialog(Context context, String title, String message,final TempHandlerListener listener){
        AlertDialog alertDialog = LightAlertDialog.create(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               listener.onConfirm();
            }
        });
        alertDialog.show();
    }


    /**
     * Reads the edited name on confirm and updates the group by its id; addOrUpdateGroup refuses a
     * blank name.
     */
    private class OnBookGroupReNameClickListener implements DialogInterface.OnClickListener {

        private BookGroup group;

        private EditText nameEdit;

        public OnBookGroupReNameClickListener(BookGroup group, EditText nameEdit) {
            this.group = group;
            this.nameEdit = nameEdit;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String groupName = nameEdit.getText().toString().trim();
            addOrUpdateGroup(group.getGroupId(), groupName);
        }

    }

    /**
     * The which index refers to the same list the dialog's names were built from, so positions
     * match.
     */
    private class OnBookGroupSelectedListener implements DialogInterface.OnClickListener {

        private List<BookGroup> groups = null;

        private Book book;

        public OnBookGroupSelectedListener(Book book, List<BookGroup> groups) {
            this.book = book;
            this.groups = groups;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BookGroup group = this.groups.get(which);
            moveBooksToGroup(Arrays.asList(this.book.getBookID()), group.getGroupId());
        }

    }

    /**
     * Places the cursor after the current name.
     */
    private void showRenameDialog(BookGroup group) {
        AlertDialog alertDialog = LightAlertDialog.create(getActivity());
        alertDialog.setTitle("重命名");
        String groupName = group.getGroupName();
        EditText nameEdit = new EditText(getActivity());
        nameEdit.setText(groupName);
        nameEdit.setSelection(groupName.length());
        alertDialog.setView(nameEdit);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                new OnBookGroupReNameClickListener(group, nameEdit));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * Single-book version of the move flow. It uses the same target list rules as showMoveDialog
     * but shows them as a pick list.
     */
    private void showMoveToGroupDialog(Book book) {
        List<BookGroup> groups = new ArrayList<BookGroup>();
        if (BookShelfFragment.this.groups != null && BookShelfFragment.this.groups.size() > 0) {
            for (BookGroup bookGroup : BookShelfFragment.this.groups) {
                if(currentGroup.getGroupId()==bookGroup.getGroupId()){
                    continue;
                }
                groups.add(bookGroup);
            }
        }
        if(currentGroup.getGroupId()!=ROOT_GROUP.getGroupId()){
            groups.add(getRootGroup());
        }
        if (groups.size() <= 0) {
            ToastUtil.show(getActivity(), "请先创建分组");
        } else {
            LightAlertDialog.Builder alertDialog = LightAlertDialog.Builder.create(getActivity());
            alertDialog.setTitle("请选择分组");
            String[] items = new String[groups.size()];
            int itemIndex = 0;
            for (BookGroup group : groups) {
                items[itemIndex] = group.getGroupName();
                itemIndex++;
            }
            alertDialog.setItems(items, new OnBookGroupSelectedListener(book, groups));
            alertDialog.setNegativeButton("取消", null);
            alertDialog.show();
        }
    }

    /**
     * Registers for back presses under key "0" while visible, and rescans the disk without a
     * dialog once the first scan has finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) this.getBaesActivity();
        mainActivity.addOnBackPressListener("0",this);
        if(loadCount>0){
            scanLocalBooks(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity mainActivity = (MainActivity) this.getBaesActivity();
        mainActivity.removeOnBackPressListener("0");
    }

    /**
     * Back leaves edit mode first, then a group, then clears the search, and clearing the text
     * makes the watcher reload. Repeated key events are ignored, and false lets the activity
     * handle the press.
     */
    @Override
    public boolean onBackPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (editMode) {
                exitEditMode();
                return true;
            }else if(currentGroup.getGroupId()!=ROOT_GROUP.getGroupId()){
                backToRoot();
                return true;
            }else if(searchEditText!=null&& searchEditText.getText().toString().trim().length()>0){
                searchEditText.setText("");
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same header offset as onItemClick. Books and groups get a menu, while the add
     * tile and any other item consume the press without one.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View convertView, int position, long id) {
        int pcount=bookGridView.getHeaderViewCount()*columnCount;
        if(position<pcount){
            return false;
        }
        position-=pcount;
        if(shelfAdapter==null || shelfAdapter.getCount()<=0 || position>=shelfAdapter.getCount()){
            return false;
        }
        LightAlertDialog.Builder builder = LightAlertDialog.Builder.create(getActivity());
        AdapterItem<AdapterEntity, BookShelfStatus> item = shelfAdapter.getItem(position);
        if(item==null){
            return false;
        }
        AdapterEntity data = item.getData();
        if(data==null){
            return false;
        }
        if(data instanceof Book){
            Book book = (Book) data;
            if(book.getBookID().equals(DEFAULT_BOOK_ID)){
                return true;
            }
            builder.setTitle(book.getBookTitle());
            String[] menuItems;
            // The share entry is listed only for download books; OnBookItemLongClickListener
            // handles it as index 4.
            if(book.isDownloadBook()){
                menuItems = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组", "分享"};
            }else{
                menuItems = new String[]{"阅读", "查看详情", "删除此书", "移动至其它分组"};
            }
            builder.setItems(menuItems, new OnBookItemLongClickListener(book));
        }else if(data instanceof BookGroup){
            BookGroup group = (BookGroup) data;
            builder.setTitle(group.getGroupName());
            builder.setItems(new String[]{"打开", "删除此分组(不包括书籍)", "删除此分组(包括书籍)", "重命名"},
                    new OnBookGroupItemLongClickListener(group));
        }else{
            return true;
        }
        builder.setNegativeButton("取消", null);
        builder.show();
        return true;
    }

    /**
     * Reads the online shelf config. Only type "act" with a non-null activity model adds an advert
     * tile; "game" is only logged, "app" does nothing, and status 0 or an empty type returns
     * early.
     */
    private void loadUmengConfig(){
        new UmengOnLineConfigLoadTask(getActivity()){

            @Override
            protected void onSuccess(UmengOnLineConfigItem umengOnLineConfigItem) throws Exception {
                if(umengOnLineConfigItem==null){
                    return;
                }
                TmpShelfItem tmpShelfItem=umengOnLineConfigItem.getTmpShelfItem();
                if(tmpShelfItem==null || tmpShelfItem.getStatus()==0 || TextUtils.isEmpty(tmpShelfItem.getType())){
                    return;
                }
                if(tmpShelfItem.getType().equalsIgnoreCase("game")){
                    int gameType=tmpShelfItem.getGameType();
                    LogUtil.d(this.logTag,"loadUmengOnLineConfigForUserCenter(),gameType="+gameType);
                }else if(tmpShelfItem.getType().equalsIgnoreCase("act")){
                    ActivityModel activityModel=umengOnLineConfigItem.getAm();
                    if(activityModel!=null){
                        AdvertLocationItem item=createActivityAdvert(activityModel);
                        insertAdvert(item);
                    }
                }else if(tmpShelfItem.getType().equalsIgnoreCase("app")){
                }
            }
        }.execute();
    }

    /**
     * Builds the advert tile; its click URL is the activity URL behind a fixed prefix, handled by
     * AdvertFragment.processAdvertItemClick.
     */
    private static AdvertLocationItem createActivityAdvert(ActivityModel activityModel){
        AdvertLocationItem item=new AdvertLocationItem();
        item.setTitle("赢取大礼包");
        item.setClickUrl("huodong:"+activityModel.getUrl());
        return item;
    }

    /**
     * Reuses the cached advert, or loads the config, which may insert one later.
     */
    private void refreshAdvert(){
        if(this.advertItem!=null){
            insertAdvert(advertItem);
        }else{
            loadUmengConfig();
        }
    }

    /**
     * Puts the advert at index 0 and caches it, unless index 0 is already an advert or the view is
     * gone. It notifies only when the list had items before the insert.
     */
    private void insertAdvert(final AdvertLocationItem item){
        if(shelfAdapter==null){
            return;
        }
        int count=shelfAdapter.getCount();
        if (shelfAdapter.getCount() > 0 && shelfAdapter.getItem(0).getData() instanceof AdvertLocationItem) {
            return;
        }
        this.advertItem=item;
        shelfAdapter.addItem(0, item, new BookShelfStatus(false, false));
        if(count>0){
            shelfAdapter.notifyDataSetChanged();
        }
    }

    private void openAdvert(AdvertLocationItem item){
        AdvertFragment.processAdvertItemClick(item,getActivity());
    }

    /**
     * Runs once per view, because onFinally sets the flag even after failure or an empty result
     * (onDestroyView clears it).
     */
    private void loadUpdateFlags(){
        if(!updateFlagsLoaded) {
            new GetUpdateFlagListTask(getActivity()) {

                @Override
                protected boolean shouldShowErrorDialog() {
                    return false;
                }

                @Override
                protected void onSuccess(Map<String, OnLineBookUpdateMode> flags) throws Exception {
                    // The map is cleared first, so an empty answer leaves no old flags.
                    updateModeMap.clear();
                    if (flags == null || flags.size() == 0) {
                        return;
                    }
                    updateModeMap.putAll(flags);
                    updateFlagsLoaded=true;
                    // Redraws so the rows can reflect the new flags.
                    if(shelfAdapter!=null){
                        shelfAdapter.notifyDataSetChanged();
                    }


                }

                @Override
                protected void onFinally() throws RuntimeException {
                    updateFlagsLoaded=true;
                }
            }.execute();
        }
    }

    /**
     * True only for online books with write status 101 or 102 whose map entry reports a later
     * chapter. Example: lastOrderNum 120 against lastUpdateChapterOrder 118 gives true, and equal
     * numbers give false.
     */
    public static boolean isUpdatable(Book book){
            if(updateModeMap == null || updateModeMap.size()==0){
                return false;
            }

            if(book.getBookType()!= Book.BookType.ONLINE ){
                return false;
            }
            if(book.getWritestatus()!=101 && book.getWritestatus()!=102){
                return false;
            }
            String bid=book.getBookID();
            OnLineBookUpdateMode mode= updateModeMap.get(bid);
            if(mode==null){
                return false;
            }
            return mode.getLastOrderNum()>book.getLastUpdateChapterOrder();
    }

    /**
     * Imports a file received over Wi-Fi when it exists and is non-empty, marks the import as
     * coming from Wi-Fi, and reloads on success.
     */
    @Override
    public void onFileUploaded(String filename, String path) {
        LogUtil.e(tag,"fn:"+filename+",path:"+path);
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            return;
        }
        List<File> files = new ArrayList<File>();
        files.add(file);
        BookImportTaskNew bookImportTask = new BookImportTaskNew(getActivity(), files, null) {

            @Override
            protected void onSuccess(Void res) throws Exception {
                BookShelfFragment.this.reloadBooks();
            }
        };
        bookImportTask.setFromWifi(true);
        bookImportTask.execute();
    }

    /**
     * Returns all book info from the dao as JSON, or null when the query throws or returns
     * nothing.
     */
    @Override
    public String getBookListJson() {
        List<Map<String,String>> data=null;
        try {
            data=bookDao.getAllBookInfo();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(data==null || data.size()==0){
            return null;
        }
        Gson gson=GsonUtil.getGson();
        return gson.toJson(data);
    }

    /**
     * Looks the book up first, so an unknown id or a lookup error does nothing. Otherwise it
     * deletes with the flag set to false and reloads on success.
     */
    @Override
    public void deleteBook(String bookId) {
        Book book=null;
        try {
            book=bookDao.getBookById(bookId);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(book==null){
            return;
        }
        List<String> bookIds = new ArrayList<String>();
        bookIds.add(book.getBookID());
        new GroupAndBookDeleteTask(getActivity(), null, bookIds,false) {
            @Override
            protected void onSuccess(Void v) throws Exception {
                BookShelfFragment.this.reloadBooks();
            }
        }.execute();
    }

    /**
     * Prefers the book's normal file path, then its temporary import path; returns null if neither
     * file exists or the book is unknown.
     */
    @Override
    public String getBookPath(String bookId) {
        Book book=null;
        try {
            book=bookDao.getBookById(bookId);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(book==null){
            return null;
        }
        String loc= PathUtil.getBookFilePath(book);
        if(IOUtil.fileExist(loc)){
            return loc;
        }else{
            String tmpImportPath=book.getTmpImportFilePath();
            if(IOUtil.fileExist(tmpImportPath)){
                return tmpImportPath;
            }
        }
        return null;
    }
}
