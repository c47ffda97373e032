/*
 * Turns a list of adverts into AdvertFragment pages for a FragmentStatePagerAdapter. Positions
 * wrap with modulo, and with two or more adverts the reported count is Integer.MAX_VALUE, so the
 * pager can keep moving forward.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelverix.fragment.AdvertFragment;
import com.pelverix.model.AdvertLocationItem;

import java.util.List;

/** The banner's pages, one AdvertFragment an advert; with two or more adverts the pages go round without end. */
public class AdvertPageAdapter extends FragmentStatePagerAdapter {

    private final List<AdvertLocationItem> items;

    public AdvertPageAdapter(FragmentManager fm, List<AdvertLocationItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        AdvertFragment fragment = new AdvertFragment();
        // With 3 adverts, position 7 shows the second one (7 % 3 = 1); an empty list reports a
        // count of 0, so no page is asked for.
        fragment.setAdvertItem(items.get(position % items.size()));
        return fragment;
    }

    @Override
    public int getCount() {
        // A single advert gives one fixed page with no wrapping.
        return items.size() > 1 ? Integer.MAX_VALUE : items.size();
    }
}
