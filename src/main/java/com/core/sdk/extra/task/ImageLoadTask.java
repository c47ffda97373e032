package com.core.sdk.extra.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.sdk.utils.HttpUtil;
import com.core.sdk.utils.OKHttpUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import roboguice.util.RoboAsyncTask;

/**
 * Loads a bitmap from the file at path, or downloads it from url and keeps the bytes at path
 * first. With an image width set, the bitmap is decoded down to about that width.
 */
public class ImageLoadTask extends RoboAsyncTask<Bitmap> {

    private final String url;
    private final String path;
    private int imageWidth = 0;

    public ImageLoadTask(Context context, String url, String path) {
        super(context);
        this.url = url;
        this.path = path;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Override
    public Bitmap call() throws Exception {
        File file = new File(path);
        if (file.isFile() && file.length() > 0) {
            byte[] cached = FileUtils.readFileToByteArray(file);
            Bitmap bitmap = decode(cached);
            if (bitmap != null) {
                return bitmap;
            }
            // 缓存文件已损坏,重新下载
            FileUtils.deleteQuietly(file);
        }
        Request request = OKHttpUtil.buildRequest(url, HttpUtil.Method.GET, null, null);
        Response response = OKHttpUtil.execute(request, Response.class);
        byte[] bytes;
        try {
            if (!response.isSuccessful()) {
                throw new IOException("http response code " + response.code() + " invalid: " + url);
            }
            bytes = response.body().bytes();
        } finally {
            response.body().close();
        }
        Bitmap bitmap = decode(bytes);
        if (bitmap == null) {
            throw new IOException("not an image: " + url);
        }
        FileUtils.writeByteArrayToFile(file, bytes);
        return bitmap;
    }

    /** Decodes the bytes, sampled down by powers of two while still at least imageWidth wide. */
    private Bitmap decode(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (imageWidth > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= imageWidth) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
