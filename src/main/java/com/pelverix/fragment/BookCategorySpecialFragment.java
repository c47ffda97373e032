/*
 * Drives a two-tab screen. The category tab holds a category grid, an advert grid and a short rank
 * strip; the rank tab holds a pull-to-refresh list of all ranks. Each list has its own adapter and
 * its own load task, whose onSuccess fills the adapter and decides whether the view is shown.
 * switchTab is the single entry point for loading: it is forced on view creation and from the
 * retry view, and otherwise loads only when the tab's main adapter is empty. Taps on all four
 * lists go through one onItemClick, which tells them apart by the parent view.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookListPagerActivity;
import com.pelverix.adapter.CategoryListAdapter;
import com.pelverix.adapter.FragmentAdvertLocationItemAdapter;
import com.pelverix.adapter.RankListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.common.Orientation;
import com.pelverix.holder.CategoryStatus;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Category;
import com.pelverix.model.Rank;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.CategoryLoadTask;
import com.pelverix.task.GetRankListTask;

import java.util.List;

import roboguice.inject.InjectView;

public class BookCategorySpecialFragment extends SuperFragment implements View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, PullToRefreshListView.OnRefreshListener
{
    @InjectView(R.id.fg_category_child_list_sgv)
    ScrollbarGridView categoryGrid;

    @InjectView(R.id.fg_category_child_list_advert_sgv)
    ScrollbarGridView advertGrid;

    FragmentAdvertLocationItemAdapter advertAdapter;

    CategoryListAdapter categoryAdapter        = null;
    /**
     * horizontalRankAdapter feeds rankListView on the rank tab, and verticalRankAdapter feeds
     * tagGrid on the category tab.
     */
    RankListAdapter     horizontalRankAdapter  = null;
    RankListAdapter     verticalRankAdapter    = null;

    @InjectView(R.id.fg_category_special_septor_line)
    View                advertDivider;

    /**
     * Shown only when the category load ends with an empty category adapter; tapping it hides it
     * and forces a reload of the current tab.
     */
    @InjectView(R.id.fg_book_list_all_retry)
    View                retryView;

    @InjectView(R.id.fg_category_special_rb_group)
    RadioGroup          tabGroup;

    @InjectView(R.id.fg_category_special_layout_category)
    View                categoryLayout;

    @InjectView(R.id.fg_category_special_layout_special)
    View                specialLayout;

    @InjectView(R.id.fg_category_special_lv_rank)
    PullToRefreshListView rankListView;

    @InjectView(R.id.fg_category_child_list_tag_sgv)
    ScrollbarGridView   tagGrid;

    @Override
    protected int getContentView()
    {
        return R.layout.fg_category_special_new;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        categoryAdapter = new CategoryListAdapter(getActivity());
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(this);
        retryView.setOnClickListener(this);

        onViewsInitialized();

        advertAdapter = new FragmentAdvertLocationItemAdapter(getActivity());
        advertGrid.setAdapter(advertAdapter);
        advertGrid.setOnItemClickListener(this);

        horizontalRankAdapter = new RankListAdapter(getActivity(), Orientation.horizontal);
        rankListView.setAdapter(horizontalRankAdapter);
        rankListView.setOnItemClickListener(this);
        rankListView.setOnRefreshListener(this);

        tabGroup.setOnCheckedChangeListener(this);

        verticalRankAdapter = new RankListAdapter(getActivity(), Orientation.vertical);
        // The vertical adapter registers its own row layout for Rank items.
        verticalRankAdapter.addViewType(Rank.class, R.layout.item_rank_list_ver);
        tagGrid.setAdapter(verticalRankAdapter);
        
        tagGrid.setOnItemClickListener(this);
        
        // Loads the initially checked tab with force set, so the first display always fetches.
        // Later tab changes go through onCheckedChanged without force.
        switchTab(tabGroup.getCheckedRadioButtonId(), true);
    }

    /**
     * 切换选项卡 {@link BookCategorySpecialFragment#categoryLayout},
     * {@link BookCategorySpecialFragment#specialLayout}
     * 
     * @param checkID
     *            切换到哪个
     * @param force
     *            是否强制刷新
     */
    private void switchTab(int checkID, boolean force)
    {
        // An id that matches neither tab changes no visibility and loads nothing.
        boolean isCaregory = checkID == R.id.fg_category_special_rb_category;
        boolean isSpecial = checkID == R.id.fg_category_special_rb_special;

        if ( isCaregory )
        {
            categoryLayout.setVisibility(View.VISIBLE);
            specialLayout.setVisibility(View.GONE);
            // Only the category adapter decides whether to reload, yet adverts and the rank strip
            // are reloaded along with it. Example: returning to this tab after categories have
            // loaded does nothing, but if categories came back empty, all three loads run again.
            if ( force || categoryAdapter.getCount() == 0 )
            {
                loadCategories();
                loadAdverts();
                loadVerticalRanks();
            }
        }
        else if ( isSpecial )
        {
            categoryLayout.setVisibility(View.GONE);
            specialLayout.setVisibility(View.VISIBLE);
            if ( force || horizontalRankAdapter.getCount() == 0 )
            {
                loadHorizontalRanks();
            }
        }
    }

    @Override
    protected ActionBarMenu onActionBarCreate()
    {
        return new ActionBarMenu("分类&排行");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        if ( parent == categoryGrid )
        {// 分类
            // Adapter items wrap the model, and getData returns the Category that was given to
            // addItem.
            startActivity(BookListPagerActivity.createIntent(getActivity(), categoryAdapter.getItem(position).getData()));
        }
        else if ( parent == advertGrid )
        {
            AdvertLocationItem item = advertAdapter.getItem(position).getData();
            AdvertFragment.processAdvertItemClick(item, getActivity());
        }
        else if ( parent == rankListView )
        {
            // List positions count header rows, so the header count is subtracted. Example: with
            // one header, a tap at position 1 reads adapter item 0.
            Rank rank = horizontalRankAdapter.getItem(position - rankListView.getHeaderViewsCount()).getData();
            startActivity(BookListActivity.createRankIntent(getActivity(), rank));
        }
        else if ( parent == tagGrid ){
            Rank rank = verticalRankAdapter.getItem(position).getData();
            // The extra "more" tile added by loadVerticalRanks opens no list. Checking the rank
            // button fires onCheckedChanged, which shows the rank tab and loads it only if its
            // adapter is empty.
            if ( "more".equalsIgnoreCase(rank.getID()) ){ //显示所有排行的列表
                tabGroup.check(R.id.fg_category_special_rb_special);
            }
            else{
                startActivity(BookListActivity.createRankIntent(getActivity(), rank)); 
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if ( v == retryView )
        {
            retryView.setVisibility(View.GONE);
            switchTab(tabGroup.getCheckedRadioButtonId(), true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Not forced, so returning to a tab keeps what it already shows.
        switchTab(checkedId, false);
    }

    @Override
    public void onTopRefresh()
    {
        // A pull from the top fetches all ranks again, and they replace the current items.
        loadHorizontalRanks();
    }

    @Override
    public boolean onBottomRefresh()
    {
        return false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        categoryAdapter.destory();
        horizontalRankAdapter.destory();
    }

    private void loadCategories()
    {

        // The progress dialog belongs to the category load only and is closed in onFinally.
        showProgressDialog("加载中...");

        new CategoryLoadTask(getActivity())
        {

            @Override
            protected void onSuccess(Object t) throws Exception
            {
                applyCategoryList((List) t);
            }

            protected void applyCategoryList(List<Category> categoryResultList) throws Exception
            {
                // A null or empty result leaves the earlier categories in place.
                if ( categoryResultList != null && categoryResultList.size() != 0 && categoryAdapter != null )
                {
                    categoryAdapter.clearItems();
                    for (Category result : categoryResultList)
                    {
                        categoryAdapter.addItem(result, new CategoryStatus());
                    }
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                if ( categoryAdapter != null )
                {
                    // The retry view depends on the adapter after the load, so a refresh that
                    // brings nothing keeps the retry view hidden while old categories are still
                    // shown.
                    if ( categoryAdapter.getCount() <= 0 )
                    {
                        retryView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        retryView.setVisibility(View.GONE);
                    }
                }
                closeProgressDialog();
            }

        }.execute();

    }

    private void loadAdverts()
    {
        new AdvertLocationLoadTask(getActivity())
        {
            @Override
            protected void onSuccess(Object t) throws Exception
            {
                applyAdvertLocation((AdvertLocation) t);
            }
            
            protected void applyAdvertLocation(AdvertLocation advertLocation) throws Exception
            {
                // A null location changes nothing. Otherwise old items are cleared first, and an
                // empty category list hides both the grid and its divider.
                if ( advertLocation != null )
                {
                	advertAdapter.clearItems();
                    List<AdvertLocationItem> items = advertLocation.getCategory();
                    if(items == null || items.size() ==0){
                    	advertGrid.setVisibility(View.GONE);
                    	 advertDivider.setVisibility(View.GONE);
                    	 return;
                    }
                    advertGrid.setVisibility(View.VISIBLE);
                   
                    advertDivider.setVisibility(View.VISIBLE);
                    for (AdvertLocationItem item : items)
                    {
                        advertAdapter.addItem(item, null);
                    }
                    advertAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void loadHorizontalRanks()
    {
        new GetRankListTask(getActivity())
        {
            @Override
            protected void onSuccess(Object t) throws Exception
            {
                applyHorizontalRankList((List) t);
            };

            protected void applyHorizontalRankList(List<Rank> result) throws Exception
            {
                // Unlike the category load, an empty result here hides the whole rank list instead
                // of keeping earlier items.
                if ( result != null && result.size() != 0 )
                {
                    rankListView.setVisibility(View.VISIBLE);
                    horizontalRankAdapter.clearItems();
                    for (Rank rank : result)
                    {
                        horizontalRankAdapter.addItem(rank, null);
                    }
                    horizontalRankAdapter.notifyDataSetChanged();
                }else{
                	 rankListView.setVisibility(View.GONE);
                } 
            }
        }.execute();

    }

    private void loadVerticalRanks()
    {
        new GetRankListTask(getActivity())
        {
            @Override
            protected void onSuccess(Object t) throws Exception
            {
                applyVerticalRankList((List) t);
            }

            protected void applyVerticalRankList(List<Rank> result) throws Exception
            {
                if ( result != null && result.size() != 0 )
                {
                    tagGrid.setVisibility(View.VISIBLE);
                    verticalRankAdapter.clearItems();
                    for (Rank rank : result)
                    {
                        verticalRankAdapter.addItem(rank, null);
                        // The count is checked after each add, so at most three ranks come before
                        // the extra tile. Example: five ranks give ranks one to three plus "more",
                        // four tiles in all, and two ranks give three tiles.
                        if ( verticalRankAdapter.getCount() >= 3 ) break;
                    }
                    // The id "more" is what onItemClick looks for to switch to the rank tab.
                    Rank rank = new Rank();
                    rank.setID("more");
                    rank.setRankName("更多");
                    rank.setImageUrl("-1");
                    verticalRankAdapter.addItem(rank, null);
                    verticalRankAdapter.notifyDataSetChanged();
                }else{
                	tagGrid.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
    
    
    
    
}
