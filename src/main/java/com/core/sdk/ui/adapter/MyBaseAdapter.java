/*
 * Keeps the rows in one list and picks each row's layout from two parallel registries indexed by
 * view type. A data class is looked up along its superclass chain. getView inflates a view for the
 * row's type and creates and initialises a holder for it, or reuses the holder tagged on a
 * recycled view, and then always binds the row's item through that holder. Every holder created is
 * remembered so that destory can release them all. The constructor calls onInitViewType, which is
 * where subclasses register their types.
 */
package com.core.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.core.sdk.ui.holder.BaseViewHolder;

import java.util.ArrayList;

/**
 * A list adapter over AdapterItems. Each data class is registered with its layout; an item's view
 * type and layout follow the class of its data. Views are bound through the holders that
 * onCreateViewHolder makes.
 */
public abstract class MyBaseAdapter<D, S> extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * getItems hands out this list itself, so callers that change it change the rows directly.
     */
    private final ArrayList<AdapterItem<D, S>> items = new ArrayList<AdapterItem<D, S>>();
    // The view type of a data class is its index here.
    private final ArrayList<Class<?>> typeClasses = new ArrayList<Class<?>>();
    /**
     * Parallel to typeClasses: the layout at index i belongs to the class at index i.
     */
    private final ArrayList<Integer> typeLayouts = new ArrayList<Integer>();
    /**
     * Every holder getView has created, kept so that destory can reach them; it is never trimmed
     * before then.
     */
    private final ArrayList<BaseViewHolder<D, S>> holders = new ArrayList<BaseViewHolder<D, S>>();

    public MyBaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // This runs inside the superclass constructor, before the subclass's own field
        // initializers, so the override must not depend on subclass fields.
        onInitViewType();
    }

    protected abstract void onInitViewType();

    protected abstract BaseViewHolder<D, S> onCreateViewHolder(View convertView, Context context);

    protected void onDestory() {
    }

    /** Items whose data is of this class (or a subclass) are shown with this layout; a class registered again gets the new layout. */
    public void addViewType(Class<?> dataClass, int layoutId) {
        // indexOf compares with equals, so only the exact class object is replaced; registering a
        // subclass adds a new type.
        int index = typeClasses.indexOf(dataClass);
        if (index >= 0) {
            typeLayouts.set(index, layoutId);
        } else {
            typeClasses.add(dataClass);
            typeLayouts.add(layoutId);
        }
    }

    public void addItem(D data, S state) {
        // An item added without a listener ignores notifyStateChanged.
        items.add(new AdapterItem<D, S>(data, state, null));
    }

    public void addItem(D data, S state, OnAdapterItemStateChangeListener<D, S> listener) {
        items.add(new AdapterItem<D, S>(data, state, listener));
    }

    public void addItem(int index, D data, S state) {
        // ArrayList insertion shifts the later rows up by one; an index outside 0..size throws
        // IndexOutOfBoundsException.
        items.add(index, new AdapterItem<D, S>(data, state, null));
    }

    public void clearItems() {
        items.clear();
    }

    public ArrayList<AdapterItem<D, S>> getItems() {
        return items;
    }

    /** The number of items held, whatever getCount shows. */
    public int getReallyCount() {
        return items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AdapterItem<D, S> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when rows are inserted before
        // it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type, so the count is 1 even before any class is
        // registered.
        return Math.max(1, typeClasses.size());
    }

    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position).getData();
        // The walk follows superclasses only, never interfaces. If Book is registered and the data
        // is a subclass of Book, the result is Book's index, but registering an interface such as
        // AdapterEntity never matches.
        for (Class<?> c = data.getClass(); c != null; c = c.getSuperclass()) {
            int index = typeClasses.indexOf(c);
            if (index >= 0) {
                return index;
            }
        }
        // Data whose class and superclasses were never registered fails here, and this also stops
        // getView for that row.
        throw new IllegalStateException("no view type added for " + data.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder<D, S> holder;
        if (convertView == null) {
            // The layout follows the row's view type, so a convert view handed back for this type
            // already holds the right layout.
            convertView = inflater.inflate(typeLayouts.get(getItemViewType(position)), parent, false);
            holder = onCreateViewHolder(convertView, context);
            // initViews runs only for a freshly inflated view; recycled views skip it and keep the
            // views found the first time.
            holder.initViews(position);
            convertView.setTag(holder);
            holders.add(holder);
        } else {
            // The tag is the holder set when this view was inflated; the cast holds only as long
            // as every view here was made by this method.
            holder = (BaseViewHolder<D, S>) convertView.getTag();
        }
        // The holder decides between a full bind and a refresh, by comparing this item with the
        // one it already shows.
        holder.bindItem(items.get(position), position);
        return convertView;
    }

    /** Releases the holders made so far; the adapter is not used after this. */
    public void destory() {
        // The subclass hook runs before the holders are destroyed, while their items are still
        // bound.
        onDestory();
        for (BaseViewHolder<D, S> holder : holders) {
            holder.destroy();
        }
        holders.clear();
    }
}
