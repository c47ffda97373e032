/*
 * Shows one advertisement image and acts on taps on it. setAdvertItem must be called before the
 * view is created, because onViewCreated starts the image load. When the fragment becomes visible
 * again, the image is reloaded if the held bitmap is gone or recycled. This fragment owns the
 * loaded bitmap: each successful load replaces and recycles the previous one, and destroying the
 * view recycles it too. Tap handling is a static method, which BookCategorySpecialFragment also
 * calls for its advert grid.
 */
package com.pelverix.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.core.sdk.core.BaseFragment;
import com.core.sdk.core.LogUtil;
import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Special;
import com.pelverix.util.PathUtil;

import roboguice.inject.InjectView;

public class AdvertFragment extends BaseFragment implements View.OnClickListener
{
    @InjectView(R.id.fg_advert_iv)
    ImageView advertImage;
    /**
     * Stays null until setAdvertItem is called, and while it is null, loading and taps do nothing.
     */
    AdvertLocationItem advertItem;
    private Bitmap advertBitmap = null;
    /**
     * Set in onPreExecute and cleared in onFinally, so a loadImage call made while a load is
     * running returns early instead of starting a second task.
     */
    boolean loading = false;
    
    public void setAdvertItem(AdvertLocationItem item)
    {
        this.advertItem = item;
    }
    
    @Override
    protected int getContentView()
    {
        return R.layout.fg_advert;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        advertImage.setOnClickListener(this);
        loadImage();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if ( advertBitmap != null ){
            // The view is cleared before the recycle so that it never draws a bitmap whose pixels
            // have been freed.
            advertImage.setImageBitmap(null);
            advertBitmap.recycle();
            advertBitmap=null;
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a fragment whose view was destroyed, which recycled and dropped the bitmap, and
        // which is then shown again: the image is fetched once more.
        if ( isVisibleToUser && (advertBitmap==null || advertBitmap.isRecycled())){
            loadImage();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        if ( v == advertImage ){
            processAdvertItemClick(advertItem, getActivity());
        }
    }
    
    /**
     * 加载广告图片
     */
    private void loadImage()
    {
        if ( advertItem == null ) return;
        if ( loading == true ) return;
        String imageUrl = advertItem.getCoverUrl();
        // The remote URL and a local file path derived from the item both go to the task, whose
        // Bitmap result reaches onSuccess.
        String fileName = PathUtil.getAdvertImagePath(advertItem);
        new ImageLoadTask(getActivity(), imageUrl, fileName)
        {
            
            @Override
            protected void onPreExecute() throws Exception
            {
                loading = true;
            }
            
            @Override
            protected void onSuccess(Bitmap result) throws Exception
            {
                super.onSuccess(result);
                // The new bitmap is shown first and the previous one is recycled afterwards, so
                // the view never holds a recycled bitmap.
                advertImage.setImageBitmap(result);
                if ( advertBitmap != null )
                {
                    advertBitmap.recycle();
                    advertBitmap = null;
                }
                advertBitmap = result;
            }
            
            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                loading = false;
            }
        }.execute();
    }
    
    /**
     * Click URLs have the form "cmd:value", for example "bookid:1008", which gives cmd "bookid" and
     * value "1008". The value is everything after the first ':', as written, so "huodong:" followed
     * by a url keeps the whole url. A URL with no ':' throws on parts[1]. That exception is caught
     * below, so the click does nothing.
     */
    public static void processAdvertItemClick(AdvertLocationItem advertItem, Context context)
    {
        if ( advertItem == null ) return;
        String url = advertItem.getClickUrl();
        String advertTitle = advertItem.getTitle();
        if ( url == null || url.trim().length() == 0 ) return;
        try
        {
            String[] parts = url.split(":", 2);
            String cmd = parts[0];
            String value = parts[1].trim();
            // Only the prefix is tested here. For "wall_abc" the log shows channel abc and nothing
            // else happens. For "wall_" the split has no index 1, so it throws and ends in the
            // catch.
            if ( cmd.startsWith("wall_") )
            {
                LogUtil.d("AdvertFragment", "procressAdvertLocationItem(),channel=" + cmd.split("_")[1]);
            }
            else if ( "bookid".equalsIgnoreCase(cmd) )
            {
                // Opens book details for the id in value, with a fixed title string rather than
                // the advert title.
                context.startActivity(BookDetailsActivity.newIntentWithIdAndTitle(context, value, "书名"));
            }
            else if ( "series".equalsIgnoreCase(cmd) )
            {
                // Builds a Special from the advert's cover, the advert's title and the series id
                // in value, then opens the book list with it.
                Special sp = new Special();
                sp.setImageUrl(advertItem.getCoverUrl());
                sp.setSeriesID(value);
                sp.setSeriesName(advertTitle);
                
                Intent i = BookListActivity.createSpecialIntent(context, sp);
                context.startActivity(i);
            }
            else if ( "http".equalsIgnoreCase(cmd) || "https".equalsIgnoreCase(cmd) )
            {
                String schemePrefix = cmd + "://";
                // The value of "http://host/path" starts with the "//" that schemePrefix already ends with.
                if ( value.startsWith("//") ){
                    value = value.substring(2);
                }
                if ( value.substring(value.length() - 4).equalsIgnoreCase(".apk") ){
            	  String fileName = StringUtil.getFileName(value);
                	 MainActivity.downloadFile( schemePrefix + value, fileName);
                }
                else
                    context.startActivity(WebViewActivity.createIntentWithPrefix(context, advertTitle, value, false, schemePrefix));
            }
            else if ( "huodong".equalsIgnoreCase(cmd) ){
            	 // The whole value, including any ':' inside it, is the page address, and the page
            	 // title is fixed.
            	 context.startActivity(WebViewActivity.createIntent(context, "赢取大礼包", value, true));
            }
            else if("partnerid".equalsIgnoreCase(cmd))
            {
            	 context.startActivity(BookListActivity.createPartnerIntent(context, value, advertTitle));
            }else if("itunesid".equalsIgnoreCase(cmd)){
            	
            }else
            {
                ToastUtil.show(context, "未实现" + cmd);
            }
        }
        catch (Exception e)
        {
            // Any failure in parsing or in starting the target, such as a missing ':' or a short
            // http value, is only printed, so a malformed URL ends the tap quietly.
            e.printStackTrace();
        }
    }
    
}
