/*
 * Drives the feedback screen through two padded messages. Each must produce a success toast and a
 * cleared input, and together they must grow the list and hide the empty-state view. A blank
 * message must then add no toast, no list row and no reply to the feedback agent's default
 * conversation.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.umeng.fb.model.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class FeedbackActivityTest {

    @Test
    public void sentTextsAreClearedAndListedAndEmptyTextIsNotSent() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.newIntent(SupperApplication.getAppContext())).setup().get();
        EditText input = activity.findViewById(R.id.act_feedbook_et_content);
        ListView list = activity.findViewById(R.id.act_feedbook_reply_list);
        // Before any reply has been sent, the empty-state view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_feedbook_is_empty).getVisibility());

        for (String text : new String[]{"字体太小了", "希望增加夜间模式"}) {
            // Spaces are added around each text so the assertion on row 1 shows that the stored
            // content is trimmed.
            input.setText("  " + text + " ");
            activity.findViewById(R.id.act_feedbook_btn_submit).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
            assertEquals("", input.getText().toString());
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("希望增加夜间模式", ((Reply) list.getAdapter().getItem(1)).content);
        assertEquals(View.GONE, activity.findViewById(R.id.act_feedbook_is_empty).getVisibility());

        // Resetting the toast record means the later null check proves the blank submit shows no
        // toast at all, instead of finding the earlier success toast.
        ShadowToast.reset();
        input.setText("   ");
        activity.findViewById(R.id.act_feedbook_btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        // The agent's default conversation still holds exactly two replies, so the blank text was
        // not stored behind the list either.
        assertEquals(2, MainActivity.getFeedbackAgent(activity).getDefaultConversation().getReplyList().size());
    }
}
