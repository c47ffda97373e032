package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/** Reads the online param hobby_books: hobby id to the ids ("id:::id") of the books a first launch puts on the shelf. */
public class UmengHobbyConfigLoadTask extends BaseRoboAsyncTask {

    public UmengHobbyConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    public Object runTask() throws Exception {
        String json = MobclickAgent.getConfigParams(getContext(), "hobby_books");
        if (StringUtil.isEmpty(json)) {
            return new HashMap<String, String>();
        }
        return GsonUtil.getGson().fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }
}
