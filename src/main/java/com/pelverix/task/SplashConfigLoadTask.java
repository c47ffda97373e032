package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.HttpUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.OKHttpUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.http.HttpService;
import com.pelverix.model.ImagesItem;
import com.pelverix.model.SplashConfig;
import com.pelverix.util.PathUtil;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fetches the splash config for the next launch: its images go to the image cache (under their
 * url as the config names it), then the config to PathUtil.getSplashConfigPath().
 */
public class SplashConfigLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public SplashConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    public Object runTask() throws Exception {
        SplashConfig config = bookService.getSplashConfig();
        if (config == null) {
            return null;
        }
        if (config.getMySplash() != null && config.getMySplash().getImages() != null) {
            for (ImagesItem item : config.getMySplash().getImages()) {
                if (item.getImageurls() == null) {
                    continue;
                }
                for (String url : item.getImageurls()) {
                    cacheImage(url);
                }
            }
        }
        String path = PathUtil.getSplashConfigPath();
        IOUtil.mkDir(new File(path).getParent());
        IOUtil.saveFileForText(path, GsonUtil.getGson().toJson(config));
        return config;
    }

    private void cacheImage(String url) throws Exception {
        File dest = new File(PathUtil.getCachedImagePath(url));
        if (dest.exists() && dest.length() > 0) {
            return;
        }
        Response response = OKHttpUtil.execute(OKHttpUtil.buildRequest(HttpService.buildRandomHostUrl(url),
                HttpUtil.Method.GET, null, null), Response.class);
        byte[] bytes = response.body().bytes();
        if (!response.isSuccessful() || bytes.length == 0) {
            throw new Exception("闪屏图片下载失败:" + url);
        }
        IOUtil.mkDir(dest.getParent());
        File tmp = new File(dest.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(dest)) {
            throw new Exception("闪屏图片保存失败:" + dest);
        }
    }

    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }
}
