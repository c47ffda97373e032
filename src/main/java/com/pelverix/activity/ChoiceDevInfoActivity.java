/*
 * Lets the user pick which storage volume holds the app's book directory and moves the books
 * there. onCreate posts a storage-list load event to itself. executeEvent answers it by reading
 * the mounted volumes into devInfos and posting message 1, and executeMessage turns devInfos into
 * list rows with the current root directory marked selected. A tap on another volume checks its
 * free space, asks for confirmation, then runs ChangeAppRootDirTask, whose true result re-posts
 * the load event so the list is rebuilt with the new selection. Move failures are shown in a
 * dialog and also sent as a feedback reply.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.CommonRowItemAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserCenterItemLine;
import com.pelverix.service.SettingService;
import com.pelverix.task.ChangeAppRootDirTask;
import com.pelverix.util.Dev_MountInfo;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

import roboguice.inject.InjectView;

public class ChoiceDevInfoActivity extends SupperActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.act_font_style_list_lv)
    PullToRefreshListView listView;
    /**
     * The rows are rebuilt from devInfos each time message 1 arrives.
     */
    CommonRowItemAdapter adapter = null;
    /**
     * Filled by executeEvent and read by executeMessage; it stays null until the first load event
     * is handled.
     */
    List<Dev_MountInfo.DevInfo> devInfos = null;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChoiceDevInfoActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_font_style;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("设置书籍下载目录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new CommonRowItemAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        sendEvent(new BaseEvent(getLocation(), SettingService.EVENT_LOAD_STORAGE_LIST));
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // Only load events sent from this activity's own location are handled, compared by URI
        // ignoring case, so load events from other senders are ignored here.
        if (event.getWhat() == SettingService.EVENT_LOAD_STORAGE_LIST && event.getFrom().getUri().equalsIgnoreCase(getLocation().getUri())) {
            this.devInfos = Dev_MountInfo.getInstance().getDevInfoList(this);
            // the list is only shown when there is more than one storage to choose from
            if (this.devInfos != null && this.devInfos.size() >= 2) {
                sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // The size check repeats the guard in executeEvent, so an empty or missing list never
        // clears rows already shown.
        if (msg.what == 1 && devInfos != null && devInfos.size() != 0) {
            this.adapter.clearItems();
            String rootDirectoryName = ShareRefrenceUtil.getAppRootDir();
            // Row ids start at 1 and rise by one per volume, in devInfos order.
            int setting_item_id = 1;
            for (Dev_MountInfo.DevInfo d : devInfos) {
                UserCenterItemLine line = new UserCenterItemLine(d.getPath(), setting_item_id);
                // The raw path is kept in extra1 because the row text has the size appended;
                // onItemClick reads the path back from here.
                line.setExtra1(d.getPath());
                line.setShowArraw(false);
                String sizeStr = "" + d.getSizeMB();
                String detailsContent = d.getPath() + "\u3000\u3000(" + sizeStr + "MB)";
                // Matching ignores case, and with no saved root directory no row is selected.
                if (rootDirectoryName != null && rootDirectoryName.equalsIgnoreCase(d.getPath())) {
                    line.setSelected(true);
                } else {
                    line.setSelected(false);
                }
                line.setText(detailsContent);
                this.adapter.addItem(line, null);
                setting_item_id++;
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so they are subtracted to get the adapter index.
        int pos = position - listView.getHeaderViewsCount();
        final UserCenterItemLine line = (UserCenterItemLine) adapter.getItem(pos).getData();
        String rootDirectoryName = ShareRefrenceUtil.getAppRootDir();
        String newPath = line.getExtra1();
        // Tapping the volume that is already the root does nothing; with no saved root, any volume
        // counts as new.
        if (rootDirectoryName == null || !rootDirectoryName.equalsIgnoreCase(newPath)) {
            StatFs sf = new StatFs(newPath);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free space is available blocks times block size, in whole MiB: 30000 blocks of 4096
            // bytes is 122,880,000 bytes, or 117 MB, which is below 128 and refused.
            long totalSize = blockSize * availCount;
            long sizeMB = totalSize / (1024 * 1024);
            if (sizeMB < 128) {
                ToastUtil.show(this, "新的目录可用空间小于128M,禁止移动", Toast.LENGTH_LONG);
                return;
            }
            // The two paths travel in the bundle that the dialog hands back to onOK, and old_path
            // may be null.
            Bundle oldBundle = new Bundle();
            oldBundle.putString("old_path", rootDirectoryName);
            oldBundle.putString("new_path", newPath);
            SupperActivity.showConfirmDialog(this, "切换目录", "移动书籍对某些手机有一定的风险,请慎重！！！\n切换目录时会把旧目录中的书籍移动至新的目录下。如果旧目录中的书籍较多，则会花费较长的时间。是否继续？\n注意:(1)在移动过程中请勿关闭此页面\n(2)请确保新的目录有足够的空间", oldBundle, new ProxyOnClickListener.DialogCallBack() {
                @Override
                public void onOK(Bundle bundle) {
                    String oldPath = bundle.getString("old_path");
                    String newPath = bundle.getString("new_path");
                    changeRootDir(oldPath, newPath);
                }

                @Override
                public void onCancel(Bundle bundle) {

                }
            });
        }
    }

    private void changeRootDir(String oldPath, String newRootDir) {
        ChangeAppRootDirTask task = new ChangeAppRootDirTask(this, oldPath, newRootDir) {
            @Override
            protected void onSuccess(Boolean t) throws Exception {
                handleResult(t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                ChoiceDevInfoActivity.this.showProgressDialog("正在移动书籍至新的目录");
            }

            // Calls super.onSuccess first to keep the base behaviour. A true result re-sends the
            // load event, which rebuilds the rows with the new root selected; false shows nothing.
            protected void handleResult(Boolean r) throws Exception {
                super.onSuccess(r);
                if (r) {
                    ChoiceDevInfoActivity.this.sendEvent(new BaseEvent(ChoiceDevInfoActivity.this.getLocation(), SettingService.EVENT_LOAD_STORAGE_LIST));
                    ToastUtil.show(ChoiceDevInfoActivity.this.getApplicationContext(), "移动成功");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Building, showing or reporting the error is wrapped so that a failure there is
                // only printed and does not leave the exception callback.
                try {
                    String info = "文件移动失败,ErrMsg=" + BaseRoboAsyncTask.describeException(e);
                    showErrorDialog(info);
                    reportToDeveloper(info);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // The progress dialog opened in onPreExecute is closed here whether the move
                // succeeded or failed.
                super.onFinally();
                ChoiceDevInfoActivity.this.closeProgressDialog();
            }
        };
        task.execute();
    }

    /**
     * Both callbacks are empty, so the sync started in reportToDeveloper gives no result back to
     * this screen.
     */
    private final SyncListener syncListener = new SyncListener() {

        @Override
        public void onReceiveDevReply(List<Reply> replyList) {

        }

        @Override
        public void onSendUserReply(List<Reply> replyList) {

        }
    };

    /**
     * Appends the text as a user reply to the default feedback conversation and syncs it without
     * waiting.
     */
    private void reportToDeveloper(String content) {
        Conversation conversation = MainActivity.getFeedbackAgent(getApplicationContext()).getDefaultConversation();

        conversation.addUserReply(content);

        conversation.sync(syncListener);
    }

}
