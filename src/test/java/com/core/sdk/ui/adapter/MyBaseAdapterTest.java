/*
 * Robolectric tests of MyBaseAdapter. MixedAdapter gives each data class its own view type and
 * layout. TextHolder, the holder made for every view, counts binds and refreshes so the tests can
 * see which path getView took. The first test checks types and layouts per class; the second
 * checks that a view already showing an item is refreshed, not bound again.
 */
package com.core.sdk.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyBaseAdapterTest {

    static class TextHolder extends BaseViewHolder<Object, Void> {
        /**
         * Read by the second test: binds counts onBindItem calls and refreshes counts
         * onRefreshView calls.
         */
        int binds;
        int refreshes;

        TextHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
        }

        @Override
        protected void onBindItem() {
            binds++;
            // Both layouts have text1, so one holder serves both types. The data goes through
            // String.valueOf, so 7 shows as "7".
            TextView text = find(android.R.id.text1);
            text.setText(String.valueOf(getItem().getData()));
        }

        @Override
        protected void onResetViews() {
        }

        @Override
        protected void onRecycleItem() {
        }

        @Override
        protected void onRefreshView() {
            refreshes++;
        }

        @Override
        protected void onDestroy() {
        }
    }

    static class MixedAdapter extends MyBaseAdapter<Object, Void> {
        MixedAdapter(Context context) {
            super(context);
        }

        @Override
        protected void onInitViewType() {
            // String data gets simple_list_item_1, which has only text1. Integer data gets
            // simple_list_item_2, which also has text2, so the layouts tell the types apart.
            addViewType(String.class, android.R.layout.simple_list_item_1);
            addViewType(Integer.class, android.R.layout.simple_list_item_2);
        }

        @Override
        protected BaseViewHolder<Object, Void> onCreateViewHolder(View convertView, Context context) {
            return new TextHolder(convertView, context);
        }

        @Override
        protected void onDestory() {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    @Test
    public void viewTypeAndLayoutFollowTheDataClass() {
        MixedAdapter adapter = new MixedAdapter(context);
        adapter.addItem("book", null);
        adapter.addItem(7, null);

        assertEquals(2, adapter.getViewTypeCount());
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        View stringView = adapter.getView(0, null, parent);
        View intView = adapter.getView(1, null, parent);
        // text2 appearing only in the Integer row shows that each position was inflated from its
        // own class's layout.
        assertNull(stringView.findViewById(android.R.id.text2));
        assertNotNull(intView.findViewById(android.R.id.text2));
        assertEquals("book", ((TextView) stringView.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("7", ((TextView) intView.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void theItemAlreadyShownIsRefreshedAndANewOneBound() {
        MixedAdapter adapter = new MixedAdapter(context);
        adapter.addItem("a", null);
        adapter.addItem("b", null);
        View view = adapter.getView(0, null, parent);
        // The holder is kept as the view's tag.
        TextHolder holder = (TextHolder) view.getTag();

        // Same view and same position: the holder refreshes (refreshes becomes 1) and does not
        // bind again (binds stays 1).
        assertSame(view, adapter.getView(0, view, parent));
        assertEquals(1, holder.binds);
        assertEquals(1, holder.refreshes);

        // Both items are Strings, so the view can be reused for position 1. Binding the new item
        // raises binds to 2 and changes the text.
        adapter.getView(1, view, parent);
        assertEquals(2, holder.binds);
        assertEquals("b", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
    }
}
