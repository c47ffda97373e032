package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UmengOnLineConfigItem;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * The shelf's slot from the umeng online config: "shelf_item" and the activity "shelf_act" it may open;
 * "share_sms", when given, switches phone codes to the SMS SDK ("1") or the server.
 */
public class UmengOnLineConfigLoadTask extends BaseRoboAsyncTask<UmengOnLineConfigItem> {

    public UmengOnLineConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected UmengOnLineConfigItem runTask() throws Exception {
        JsonObject json = new JsonObject();
        String shelfItem = MobclickAgent.getConfigParams(context, "shelf_item");
        if (StringUtil.isNotEmpty(shelfItem)) {
            json.add("tmpShelfItem", JsonParser.parseString(shelfItem));
        }
        String shelfAct = MobclickAgent.getConfigParams(context, "shelf_act");
        if (StringUtil.isNotEmpty(shelfAct)) {
            json.add("am", JsonParser.parseString(shelfAct));
        }
        String shareSms = MobclickAgent.getConfigParams(context, "share_sms");
        if (StringUtil.isNotEmpty(shareSms)) {
            ShareRefrenceUtil.setShareSmsCfgFlag(shareSms);
        }
        return GsonUtil.getGson().fromJson(json, UmengOnLineConfigItem.class);
    }
}
