package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the online config "hot_layout_style": each hot section key's list style ("0" to "3").
 * The map is kept once read; getLayoutStyleMap reads it on first use.
 */
public class UmengHotLayoutConfigLoadTask extends BaseRoboAsyncTask {

    private static volatile Map<String, String> layoutStyleMap = null;

    public UmengHotLayoutConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return load(getContext());
    }

    /** Section key to style; empty when the config has none or cannot be read. */
    public static Map<String, String> getLayoutStyleMap() {
        Map<String, String> map = layoutStyleMap;
        return map != null ? map : load(SupperApplication.getAppContext());
    }

    private static Map<String, String> load(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String json = MobclickAgent.getConfigParams(context, "hot_layout_style");
        if (!StringUtil.isEmpty(json)) {
            try {
                Map<String, String> read = GsonUtil.getGson().fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
                map.putAll(read);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        layoutStyleMap = map;
        return map;
    }
}
