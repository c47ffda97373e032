/*
 * Shows an online dictionary lookup for one keyword inside a WebView, with an action bar that
 * carries a refresh icon and an engine icon. The keyword arrives through the intent from
 * createIntent, and selectEngine builds the page URL from the chosen engine's prefix plus the
 * encoded keyword. Tapping the engine icon opens a popup list whose row index becomes the engine
 * index, and picking a row reloads the page. Page loads stay inside the WebView, with a progress
 * dialog shown from start to finish, and back steps through page history before leaving the
 * screen.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ScreenUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 在线字典
 */
public class TranslationActivity extends SupperActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    /**
     * The keyword travels under the "location" extra, which onActionBarCreate reads back as the
     * text to look up.
     */
    public static Intent createIntent(Context context,String keyword) {
        Intent intent=new Intent(context,TranslationActivity.class);
        intent.putExtra("location",keyword);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_translation;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // location must be set before selectEngine runs in onCreate, because it is appended
        // (encoded) to the engine URL.
        location=getIntent().getStringExtra("location");
        // The first title pairs the base title with suffix 0, matching the starting value of
        // selectedWayIndex.
        ActionBarMenu menu=new ActionBarMenu(title+titleSFArra[0]);
        List<ActionBarMenu.ItemView> items=new ArrayList<ActionBarMenu.ItemView>();
        ActionBarMenu.ItemView syncItem=new ActionBarMenu.ItemView(this.createSyncIcon());
        syncItem.setClickable(true);
        // Order matters here: the refresh icon becomes child item 0 and the engine icon child item
        // 1, and onActionBarClick, selectEngine and showWayPopup all look these views up by those
        // indexes.
        items.add(syncItem);
        ActionBarMenu.ItemView engineItem=new ActionBarMenu.ItemView(this.createBingIcon());
        engineItem.setClickable(true);
        items.add(engineItem);
        menu.setItems(items);
        return menu;
    }

    private ImageView createSyncIcon(){
        ImageView iv=new ImageView(this);
        int size= ScreenUtil.dip2px(this,40);
        // The icon is a 40 dp square, and its padding is an eighth of the side, so if the
        // conversion gives 80 px the padding is 10 px on each edge.
        int padding=size/8;
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(size,size);
        iv.setPadding(padding,padding,padding,padding);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setLayoutParams(params);
        iv.setImageResource(R.drawable.ic_user_sync);
        return  iv;
    }

    private ImageView createBingIcon(){
        ImageView iv=new ImageView(this);
        int size= ScreenUtil.dip2px(this,40);
        // The engine icon pads by a twentieth of the side (4 px of 80) and crops to fill, so the
        // engine logo nearly fills the square.
        int padding=size/20;
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(size,size);
        iv.setPadding(padding,padding,padding,padding);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(params);
        iv.setImageResource(R.drawable.icon_bing_tl_selector);
        return  iv;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        // Views are matched by identity against the action bar children: item 0 reloads the
        // current engine with the same keyword, and item 1 opens the engine picker.
        if(v==getActionBarMenu().getChildItemView(0)){
            selectEngine(selectedWayIndex);
        }else if(v==getActionBarMenu().getChildItemView(1)){
            showWayPopup();
        }
    }

    @InjectView(R.id.act_translation_web)
    WebView webView;

    /**
     * Query URL prefixes, indexed in step with titleSFArra, the icon switch in selectEngine and
     * the picker labels in showWayPopup; the encoded keyword is appended to the chosen prefix.
     */
    private String [] urlArr={
            "http://dict.bing.com.cn/?view=touch&x=0&y=0&q=",
            "http://mobile.wikipedia.org/transcode.php?go=",
            "http://translate.google.com/m/translate?sl=auto&tl=zh-CN&hl=zh-CN&q=",
            "http://m.youdao.com/translate?inputtext=",
            "http://dict.baidu.com/s?wd=",
            "http://www.iciba.com/"
    };

    private String title="在线字典";
    private String [] titleSFArra={"-Bing","-维基百科","-Google","-Youdao","-Baidu","-金山词霸"};

    /**
     * Index of the engine in use into urlArr and titleSFArra; only onItemClick changes it.
     */
    private int selectedWayIndex=0;
    private String location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebSettings webSettings=webView.getSettings();
        // These settings are applied before the first load in selectEngine, so even the first page
        // is fetched without cache and can run scripts.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true); // 允许使用JS脚本

        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new MyWebViewClient());


        selectEngine(selectedWayIndex);

        init();
    }

    /**
     * Shared by the first load, the refresh icon and picker choices: it closes any open picker,
     * swaps the engine icon and title suffix, then loads the URL. An index with no case leaves the
     * icon as it was but still sets the title and URL.
     */
    private void selectEngine(int index){
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        ImageView ctIv=(ImageView)getActionBarMenu().getChildItemView(1);
        TextView ctTv=getActionBarMenu().getTitleView();
        switch (index){
            case 0:
                ctIv.setImageResource(R.drawable.icon_bing_tl_selector);
                break;
            case 1:
                ctIv.setImageResource(R.drawable.icon_wikipedia_tl_selector);
                break;
            case 2:
                ctIv.setImageResource(R.drawable.icon_google_tl_selector);
                break;
            case 3:
                ctIv.setImageResource(R.drawable.icon_youdao_tl_selector);
                break;
            case 4:
                ctIv.setImageResource(R.drawable.icon_baidu_tl_selector);
                break;
        }
        ctTv.setText(title+titleSFArra[index]);
        // Uri.encode turns spaces and non-ASCII characters into percent escapes, so the keyword
        // "hello world" is sent as hello%20world after the prefix.
        webView.loadUrl(urlArr[index]+Uri.encode(location));
    }

    private void init() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the engine index, so the label order in
        // showWayPopup must match urlArr and titleSFArra.
        selectedWayIndex=position;
        selectEngine(selectedWayIndex);
    }

    private void showWayPopup(){
        preparePopup();
        View view=inflater.inflate(R.layout.popup_translation_way,null);
        // The popup is half the display width and as tall as its list.
        int w=getWindowManager().getDefaultDisplay().getWidth()/2;
        String [] arr=new String[]{
                "Bing","维基百科","谷歌翻译","有道","百度翻译"
        };
        ListView lv=(ListView)view.findViewById(R.id.pop_translation_way_lv);
        lv.setOnItemClickListener(this);
        lv.setAdapter(new ArrayAdapter<String>(this,R.layout.popup_translation_lv_item,R.id.popup_translation_item_tv,arr));
        // Any picker still attached is dismissed before a new one replaces it, so only one popup
        // is kept.
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        // The last argument makes the popup focusable, so it takes key events such as back.
        popupWindow=new PopupWindow(view,w,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        // A non-null background drawable lets the popup close on outside touches and the back key,
        // and the empty bitmap keeps it visually transparent.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        int yOff= ScreenUtil.dip2px(this,2);
        // The popup is anchored under the engine icon, 2 dp lower.
        popupWindow.showAsDropDown(getActionBarMenu().getChildItemView(1),0,yOff);
    }



    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            if(url!=null&& url.trim().length()!=0){
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // This start and finish pair shows and closes the progress dialog for every page load.
            showProgressDialog("努力加载中...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            closeProgressDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean callSuper=true;
        // Back walks the WebView history first; only when there is no earlier page does the key
        // reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); //goBack()表示返回WebView的上一页面
            callSuper=false;
        }
        if(callSuper)
            return super.onKeyDown(keyCode, event);
        else
            return true;
    }
}
