/*
 * Builds a hot-books page with an auto-scrolling advert pager, an optional advert grid and a stack
 * of book sections for the selected hobby. onViewCreated turns the stored hobby id into a radio
 * button and a BookHobby, then starts two async loads: advert locations and home infos. Changing
 * the radio button saves the new id and repeats both loads. Each result rebuilds views inside
 * rootLayout, and homeInfosLock keeps the section rebuild and the advert grid insertion from
 * mixing. The fragment is the listener for every view it creates, and a Handler posts the
 * auto-scroll ticks until onDestroyView removes them.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.BaseViewPager;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.ui.scrollview.MyScrollView;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.adapter.AdvertPageAdapter;
import com.pelverix.adapter.BookHotListStyle0Adapter;
import com.pelverix.adapter.BookHotListStyle1Adapter;
import com.pelverix.adapter.BookHotListStyle2Adapter;
import com.pelverix.adapter.BookHotListStyle3Adapter;
import com.pelverix.adapter.FragmentAdvertLocationItemAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookHobby;
import com.pelverix.model.HomeInfos;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.LoadHomeInfos;
import com.pelverix.task.UmengHotLayoutConfigLoadTask;
import com.pelverix.task.pv.AddTagPageViewTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Because one object listens for all clicks, item clicks and radio changes, each handler tells the
 * source apart by identity, by tag or by adapter class.
 */
public class BookHotFragmentNew extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Holds the book sections and the advert grid. showHomeInfos clears all of its children before
     * it rebuilds them.
     */
    @InjectView(R.id.fg_book_hot_new_root_layout)
    LinearLayout rootLayout;
    /**
     * Becomes visible when loading home infos fails and is hidden on success. A click on it
     * reloads only the home infos.
     */
    @InjectView(R.id.fg_book_list_all_retry)
    View retryView;
    @InjectView(R.id.fg_book_hot_new_radio_group)
    RadioGroup hobbyRadioGroup;
    /**
     * Scrolled back to the top whenever the hobby changes.
     */
    @InjectView(R.id.fg_book_hot_new_scroll_view)
    MyScrollView scrollView;

    @InjectView(R.id.fg_book_hot_new_advert_view_pager)
    BaseViewPager advertViewPager;
    /**
     * A new adapter is set on every showAdvertPages call. resetAdvertScroll reads its page count
     * to decide whether ticks run.
     */
    AdvertPageAdapter advertAdapter = null;
    /**
     * Holds the last state the pager reported. It starts as SETTLING, so ticks may move the pager
     * before any state arrives; only DRAGGING stops a tick from turning the page.
     */
    private int pageScrollState = ViewPager.SCROLL_STATE_SETTLING;
    /**
     * Interval in milliseconds, used both for the first delay and for each repeat.
     */
    private final int autoScrollInterval = 5000;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so the ticks and
     * the pager updates run on that thread.
     */
    Handler handler = new Handler();
    /**
     * Page index that the next tick will select. It starts at 1, resetAdvertScroll sets it to 0,
     * and the page listener resyncs it.
     */
    private AtomicInteger autoScrollCounter = new AtomicInteger(1);

    // Advances the advert pager periodically unless the user is dragging it.
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // getAndIncrement returns the current value and then advances it. Example: with the
            // counter at 4, the tick selects page 4 and the counter becomes 5. When next equals
            // Integer.MAX_VALUE, the stored value has already wrapped to MIN_VALUE, so it is set
            // back to 0.
            int next = autoScrollCounter.getAndIncrement();
            if (next >= Integer.MAX_VALUE) {
                autoScrollCounter.set(0);
            }
            if (pageScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
                advertViewPager.setCurrentItem(next);
            }
            // Removing before posting keeps at most one tick of this runnable queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, autoScrollInterval);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.fg_book_hot_new;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("热门");
    }

    /**
     * Maps a stored hobby id to its radio button. Any id not listed falls back to the woman
     * button, the same button id 2 gets. Example: 22 gives the pub button and 7 gives the woman
     * button.
     */
    private static int hobbyIdToButtonId(int hobbyId) {
        int id = R.id.fg_book_hot_new_button_woman;
        if (hobbyId == 2) {
            id = R.id.fg_book_hot_new_button_woman;
        } else if (hobbyId == 1) {
            id = R.id.fg_book_hot_new_button_man;
        } else if (hobbyId == 22) {
            id = R.id.fg_book_hot_new_button_pub;
        } else if (hobbyId == 3) {
            id = R.id.fg_book_hot_new_button_free;
        }

        return id;
    }

    /**
     * Maps a button back to a BookHobby and returns null for a button outside the four. Taken
     * together with hobbyIdToButtonId, any unknown stored id ends up as hobby 2.
     */
    private static BookHobby buttonIdToHobby(int buttonId) {
        BookHobby hobby = null;
        if (buttonId == R.id.fg_book_hot_new_button_woman) {
            hobby = new BookHobby(2, "女频");
        } else if (buttonId == R.id.fg_book_hot_new_button_man) {
            hobby = new BookHobby(1, "男频");
        } else if (buttonId == R.id.fg_book_hot_new_button_pub) {
            hobby = new BookHobby(22, "出版");
        } else if (buttonId == R.id.fg_book_hot_new_button_free) {
            hobby = new BookHobby(3, "免费");
        }
        return hobby;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        advertViewPager.setDuration(500);
        // Of the three callbacks, only the scroll-state change does any work.
        advertViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageScrollState = state;
                // Resyncs the counter on every drag or settle so auto-scroll continues from the
                // page the user left, or the tick just showed. Example: user stops on page 3, the
                // next tick selects 4.
                autoScrollCounter.set(advertViewPager.getCurrentItem() + 1);
            }
        });
        retryView.setOnClickListener(this);

        // hobby must be set before the loads run, because both return early while it is null. The
        // button is checked before the listener is attached, so this first check does not call
        // onCheckedChanged and start a second pair of loads.
        int buttonId = hobbyIdToButtonId(ShareRefrenceUtil.getHobbyTagId());
        hobby = buttonIdToHobby(buttonId);
        hobbyRadioGroup.check(buttonId);
        hobbyRadioGroup.setOnCheckedChangeListener(this);
        onViewsInitialized();
        loadAdvertLocation();
        loadHomeInfos();
    }

    @Override
    public void onClick(View v) {
        // Three click sources are handled: the retry view, a view tagged with a Book (the style 3
        // header) and a section title tagged "more_" plus the section key.
        if (v == retryView) {
            loadHomeInfos();
        } else if ((v.getTag() instanceof Book)) {
            Book book = (Book) v.getTag();
            startActivity(BookDetailsActivity.newIntent(getActivity(), book));
        } else if (v instanceof TextView) {
            String key = (String) v.getTag();
            if (key != null && key.startsWith("more_")) {
                // The key segment is the text between the first and second underscore. Example:
                // "more_a_b" yields "a". keyName is null when keyNameMap has no entry for it.
                String[] parts = key.split("_");
                String tagKey = parts[1];
                String keyName = keyNameMap.get(tagKey);
                // The page-view task starts before the list activity, and nothing waits for its
                // result.
                addTagPageView(tagKey);
                startActivity(BookListActivity.newIntent(getActivity(), tagKey, keyName));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter class shows what was clicked. The four style adapters hold Book items that
        // open the details screen. The advert grid adapter holds AdvertLocationItem entries, which
        // are passed to AdvertFragment.processAdvertItemClick.
        Adapter adapter = parent.getAdapter();
        if (adapter instanceof BookHotListStyle0Adapter) {
            AdapterItem<Book, ?> entity = ((BookHotListStyle0Adapter) adapter).getItem(position);
            Book book = entity.getData();
            startActivity(BookDetailsActivity.newIntent(getActivity(), book));
        } else if (adapter instanceof BookHotListStyle1Adapter) {
            AdapterItem<Book, ?> entity = ((BookHotListStyle1Adapter) adapter).getItem(position);
            Book book = entity.getData();
            startActivity(BookDetailsActivity.newIntent(getActivity(), book));
        } else if (adapter instanceof BookHotListStyle2Adapter) {
            AdapterItem<Book, ?> entity = ((BookHotListStyle2Adapter) adapter).getItem(position);
            Book book = entity.getData();
            startActivity(BookDetailsActivity.newIntent(getActivity(), book));
        } else if (adapter instanceof BookHotListStyle3Adapter) {
            AdapterItem<Book, ?> entity = ((BookHotListStyle3Adapter) adapter).getItem(position);
            Book book = entity.getData();
            startActivity(BookDetailsActivity.newIntent(getActivity(), book));
        } else if (adapter instanceof FragmentAdvertLocationItemAdapter) {
            AdapterItem<AdvertLocationItem, ?> entity = ((FragmentAdvertLocationItemAdapter) adapter).getItem(position);
            AdvertFragment.processAdvertItemClick(entity.getData(), getActivity());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // hobby is replaced before both loads start, so loadHomeInfos captures the new id and
        // older responses fail its id check. The new id is also saved for the next onViewCreated.
        if (group == hobbyRadioGroup) {
            scrollView.scrollTo(0, 0);
            hobby = buttonIdToHobby(checkedId);
            ShareRefrenceUtil.setHobbyTagId(hobby.getID());
            loadAdvertLocation();
            loadHomeInfos();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks once the view is gone, since the runnable calls advertViewPager.
        handler.removeCallbacks(autoScrollRunnable);
    }

    private void resetAdvertScroll() {
        // After a reset, the next tick targets page 0, unless the page listener resyncs the
        // counter first.
        autoScrollCounter.set(0);
        handler.removeCallbacks(autoScrollRunnable);
        // Auto-scroll runs only with two or more pages, and while the view is there. Otherwise
        // pending ticks are cancelled and the pager's views are cleared.
        if (!destroyed && advertAdapter != null && advertAdapter.getCount() > 1) {
            handler.postDelayed(autoScrollRunnable, autoScrollInterval);
        } else {
            advertViewPager.removeAllViews();
        }
    }

    private void loadHomeInfos() {
        if (hobby != null) {
            final int hobbyId = hobby.getID();
            // The hobby id is captured when the request starts so that it can be compared when the
            // response arrives.
            new LoadHomeInfos(getActivity(), hobbyId) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    // The sections of a hobby left before they came are dropped.
                    if (hobby != null && hobby.getID() == hobbyId) {
                        applyHomeInfos((HomeInfos) o);
                    }
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    // The progress dialog appears only while the fragment is visible to the user.
                    // onFinally closes it whether the load succeeds or fails.
                    if (getUserVisibleHint()) {
                        showProgressDialog("努力加载中...");
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    // On failure only the retry view appears. Sections already shown stay in
                    // rootLayout.
                    retryView.setVisibility(View.VISIBLE);
                }

                protected void applyHomeInfos(HomeInfos homeInfos) throws Exception {
                    // Runs the base task's success handling first, then hides the retry view and
                    // builds the sections.
                    super.onSuccess(homeInfos);
                    retryView.setVisibility(View.GONE);
                    showHomeInfos(homeInfos);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                }
            }.execute();
        }
    }

    private void loadAdvertLocation() {
        if (hobby != null) {
            // Unlike the home-info load, this one captures no id. The lists are chosen from the
            // hobby current when the response arrives.
            new AdvertLocationLoadTask(getActivity()) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    applyAdvertLocation((AdvertLocation) o);
                }

                protected void applyAdvertLocation(AdvertLocation advertLocation) throws Exception {
                    if (advertLocation != null) {
                        // Picks the recommend and partner lists for hobby 2, 1, 22 or 3. Any other
                        // id leaves the pager and the grid untouched.
                        if (hobby.getID() == 2) {
                            showAdvertPages(advertLocation.getRecommend());
                            // Inserting the grid changes rootLayout and advertGridView, which
                            // showHomeInfos also changes under the same lock.
                            synchronized (homeInfosLock) {
                                showAdvertLocationItems(advertLocation.getPartner());
                            }
                        } else if (hobby.getID() == 1) {
                            showAdvertPages(advertLocation.getRecommendMan());
                            synchronized (homeInfosLock) {
                                showAdvertLocationItems(advertLocation.getPartnerMan());
                            }
                        } else if (hobby.getID() == 22) {
                            showAdvertPages(advertLocation.getRecommendPublish());
                            synchronized (homeInfosLock) {
                                showAdvertLocationItems(advertLocation.getPartnerPublish());
                            }
                        } else if (hobby.getID() == 3) {
                            showAdvertPages(advertLocation.getRecommendNone());
                            synchronized (homeInfosLock) {
                                showAdvertLocationItems(advertLocation.getPartnerNone());
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    private void showAdvertLocationItems(List<AdvertLocationItem> advertLocationItems) {
        // With a null or empty list it returns early, so any previous grid stays and the pager
        // keeps its size.
        if (advertLocationItems == null || advertLocationItems.size() == 0) {
            return;
        }

        int w = SupperApplication.getScreenWidth();
        // The pager height is 260/640 of the screen width. Example: a width of 720 gives 260 × 720
        // / 640 = 292.5, which rounds to 293.
        int h = Math.round(260 * w * 1.0f / 640);

        // Existing params are changed in place, so they keep whatever LayoutParams subclass the
        // parent assigned.
        ViewGroup.LayoutParams vgp = advertViewPager.getLayoutParams();
        if (vgp == null) {
            vgp = new ViewGroup.LayoutParams(w, h);
        } else {
            vgp.width = w;
            vgp.height = h;
        }
        advertViewPager.setLayoutParams(vgp);

        final FragmentAdvertLocationItemAdapter adapter = new FragmentAdvertLocationItemAdapter(getActivity());
        for (AdvertLocationItem bi : advertLocationItems) {
            adapter.addItem(bi, null);
        }

        // The grid of the previous hobby goes before the new one comes in.
        if (advertGridView != null) {
            rootLayout.removeView(advertGridView);
        }
        // Inflated without a parent, so the params given to addView below decide its size.
        advertGridView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_advert_location_item, null);
        ScrollbarGridView gridView = (ScrollbarGridView) advertGridView.findViewById(R.id.layout_advert_location_item_gv);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // The grid goes after the first child when there is one, otherwise at the top.
        int insertIndex = rootLayout.getChildCount() > 0 ? 1 : 0;

        ViewGroup.LayoutParams advertGVlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rootLayout.addView(advertGridView, insertIndex, advertGVlp);

    }

    private void showAdvertPages(List<AdvertLocationItem> advertLocationItems) {
        if (advertLocationItems == null || advertLocationItems.size() == 0) {
            // With no pages, the pager is hidden and emptied, and the auto-scroll state is left as
            // it was.
            advertViewPager.setVisibility(View.GONE);
            advertViewPager.removeAllViews();
            return;
        }

        advertViewPager.setVisibility(View.VISIBLE);
        // A new adapter per load replaces the old pages, and the scroll counter is reset to match.
        // support-v4 r7 has no child fragment managers: the pages live in the activity's manager.
        advertAdapter = new AdvertPageAdapter(getFragmentManager(), advertLocationItems);
        advertViewPager.setAdapter(advertAdapter);
        resetAdvertScroll();
    }

    /**
     * The current advert grid. It is kept as a field so showHomeInfos can add it back after
     * removeAllViews.
     */
    View advertGridView = null;

    /**
     * Volatile because the task callbacks read it to pick or filter results. It is null before
     * onViewCreated and whenever buttonIdToHobby gets a button it does not know.
     */
    private volatile BookHobby hobby = null;
    /**
     * Lock shared by the section rebuild and by the advert grid insertion in the advert callback.
     */
    private final Object homeInfosLock = new Object();

    /**
     * Maps each section key to its display name and is read by the "more" click. It is replaced
     * only by a non-empty map, so otherwise the previous names stay.
     */
    private Map<String, String> keyNameMap = new HashMap<String, String>();

    private void showHomeInfos(HomeInfos hi) {
        if (hi == null) return;
        Map<String, String> nameMap = hi.getKeyNameMap();
        if (nameMap != null && nameMap.size() > 0) {
            this.keyNameMap.clear();
            this.keyNameMap.putAll(nameMap);
        }
        // The order list decides the section order. Names and books are looked up by key, and keys
        // with null or empty book lists get no section.
        List<String> keyOrderList = hi.getOrderList();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Maps a section key to a style string. A missing or blank style becomes "0", and any
        // value other than "1", "2" or "3" uses the default grid branch.
        Map<String,String> styleM=UmengHotLayoutConfigLoadTask.getLayoutStyleMap();
        synchronized (homeInfosLock) {
            rootLayout.removeAllViews();
            for (int i = 0; i < keyOrderList.size(); i++) {
                String key = keyOrderList.get(i);
                String name = hi.getKeyNameMap().get(key);
                List<Book> books = hi.getBookListMap().get(key);
                if (books == null || books.size() == 0) {
                    continue;
                }
                // Sections without a configured style show only one row of books.
                List<Book> finalBooks = new ArrayList<Book>();
                int columnCount = BookShelfFragment.getColumnCount();
                for (Book book : books) {
                    finalBooks.add(book);
                    // The check runs after each add. Example: with 3 columns and no style for the
                    // key, 10 books are cut to 3; with a style present, all 10 are kept.
                    if (!styleM.containsKey(key)) {
                        if (finalBooks.size() >= columnCount) {
                            break;
                        }
                    }
                }
                String listStyle = styleM.get(key);
                if(listStyle==null||listStyle.trim().length()==0){
                    listStyle="0";
                }
                listStyle = listStyle.trim();
                View listView = null;
                if (listStyle.equals("1")) {
                    listView = inflater.inflate(R.layout.layout_hot_list_style_1, null);

                    View tv_padding = listView.findViewById(R.id.layout_hot_list_tv_padding);

                    // The top padding is hidden only for index 0 of the order list, whether or not
                    // that key produced a section.
                    if (i == 0) {
                        tv_padding.setVisibility(View.GONE);
                    }

                    TextView nameTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv);
                    nameTv.setText(name);

                    TextView moreTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv_more);
                    // onClick splits this tag at underscores, so a key containing "_" is cut at
                    // its first underscore.
                    moreTv.setTag("more_" + key);
                    moreTv.setOnClickListener(this);

                    ScrollbarListView bookListView = (ScrollbarListView) listView.findViewById(R.id.layout_hot_list_gv);
                    BookHotListStyle1Adapter adapter = new BookHotListStyle1Adapter(getActivity());
                    if (finalBooks.size() > 0) {
                        for (Book book : finalBooks) {
                            adapter.addItem(book, null);
                        }
                    }
                    bookListView.setAdapter(adapter);
                    bookListView.setOnItemClickListener(this);

                } else if (listStyle.equals("2")) {
                    // Style 2 uses the style 1 layout and differs only in its adapter class.
                    listView = inflater.inflate(R.layout.layout_hot_list_style_1, null);

                    View tv_padding = listView.findViewById(R.id.layout_hot_list_tv_padding);

                    if (i == 0) {
                        tv_padding.setVisibility(View.GONE);
                    }

                    TextView nameTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv);
                    nameTv.setText(name);

                    TextView moreTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv_more);
                    moreTv.setTag("more_" + key);
                    moreTv.setOnClickListener(this);

                    ScrollbarListView bookListView = (ScrollbarListView) listView.findViewById(R.id.layout_hot_list_gv);
                    BookHotListStyle2Adapter adapter = new BookHotListStyle2Adapter(getActivity());
                    if (finalBooks.size() > 0) {
                        for (Book book : finalBooks) {
                            adapter.addItem(book, null);
                        }
                    }
                    bookListView.setAdapter(adapter);
                    bookListView.setOnItemClickListener(this);
                } else if (listStyle.equals("3")) {
                    listView = inflater.inflate(R.layout.layout_hot_list_style_3, null);

                    View tv_padding = listView.findViewById(R.id.layout_hot_list_tv_padding);

                    if (i == 0) {
                        tv_padding.setVisibility(View.GONE);
                    }

                    TextView nameTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv);
                    nameTv.setText(name);

                    TextView moreTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv_more);
                    moreTv.setTag("more_" + key);
                    moreTv.setOnClickListener(this);

                    GridView bookGridView = (GridView) listView.findViewById(R.id.layout_hot_list_gv);
                    // The horizontal spacing is 70/720 of the screen width. Example: a width of
                    // 720 gives 70 and 1080 gives 105.
                    int hSpacing = Math.round(SupperApplication.getScreenWidth() * 70.0f / 720);
                    bookGridView.setHorizontalSpacing(hSpacing);
                    // The grid's column count comes from BookShelfFragment, and the same count
                    // capped the unstyled sections above.
                    bookGridView.setNumColumns(columnCount);
                    BookHotListStyle3Adapter adapter = new BookHotListStyle3Adapter(getActivity(), 3);
                    if (finalBooks.size() > 0) {
                        // The first book is shown in the header, the rest in the grid.
                        ViewGroup vg = (ViewGroup) listView.findViewById(R.id.layout_hot_list_style_3_view_group_layout);
                        // The header is tagged with its Book, so a click on it reaches the Book
                        // branch of onClick.
                        bindStyle3Header(finalBooks.get(0), vg);
                        for (int j = 1; j < finalBooks.size(); j++) {
                            adapter.addItem(finalBooks.get(j), null);
                        }
                    }
                    bookGridView.setAdapter(adapter);
                    bookGridView.setOnItemClickListener(this);

                } else {
                    listView = inflater.inflate(R.layout.layout_hot_list, null);

                    View tv_padding = listView.findViewById(R.id.layout_hot_list_tv_padding);

                    if (i == 0) {
                        tv_padding.setVisibility(View.GONE);
                    }

                    TextView nameTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv);
                    nameTv.setText(name);

                    TextView moreTv = (TextView) listView.findViewById(R.id.layout_hot_list_title_tv_more);
                    moreTv.setTag("more_" + key);
                    moreTv.setOnClickListener(this);

                    GridView bookGridView = (GridView) listView.findViewById(R.id.layout_hot_list_gv);
                    int hSpacing = Math.round(SupperApplication.getScreenWidth() * 70.0f / 720);
                    bookGridView.setHorizontalSpacing(hSpacing);
                    bookGridView.setNumColumns(columnCount);
                    BookHotListStyle0Adapter adapter = new BookHotListStyle0Adapter(getActivity(), columnCount);
                    if (finalBooks.size() > 0) {
                        for (Book book : finalBooks) {
                            adapter.addItem(book, null);
                        }
                    }
                    bookGridView.setAdapter(adapter);
                    bookGridView.setOnItemClickListener(this);
                }

                if (i == 0) {
                    rootLayout.addView(listView, 0);
                } else {
                    rootLayout.addView(listView);
                }


            }
            // removeAllViews detached the advert grid, so it is added again after the first
            // section, keeping its earlier layout params.
            if (advertGridView != null) {
                int insertIndex = rootLayout.getChildCount() > 0 ? 1 : 0;
                rootLayout.addView(advertGridView, insertIndex);
            }

        }
    }

    /**
     * Fills the style 3 header from one book. If the cover fails to load, the exception is printed
     * and the title, author and description are still set.
     */
    private void bindStyle3Header(Book book, ViewGroup vg) {
        ImageView bookCoverIv = (ImageView) vg.findViewById(R.id.item_book_hot_style_3_layout_1_iv);
        TextView nameTv = (TextView) vg.findViewById(R.id.item_book_hot_style_3_layout_1_title);
        TextView authorTv = (TextView) vg.findViewById(R.id.item_book_hot_style_3_layout_1_author);
        TextView descTv = (TextView) vg.findViewById(R.id.item_book_hot_style_3_layout_1_desc);
        try {
            // Any exception from loading the cover is caught here, so a bad cover never stops the
            // section from being built.
            ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(), book,
                    bookCoverIv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameTv.setText(book.getBookTitle());
        authorTv.setText(book.getBookAuthor());
        descTv.setText(book.getBookDesc());

        // The click listener and the Book tag together let onClick open the details screen for
        // this book.
        vg.setOnClickListener(this);
        vg.setTag(book);
    }

    /**
     * Starts the page-view task for a tag key in an anonymous subclass that overrides nothing, so
     * the result gets no handling here.
     */
    private void addTagPageView(String tagId) {
        new AddTagPageViewTask(getActivity(), tagId) {
        }.execute();
    }

}
