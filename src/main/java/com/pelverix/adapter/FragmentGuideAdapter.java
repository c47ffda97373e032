/*
 * Pages the guide images with a FragmentPagerAdapter, one GuidePageFragment each. A page knows
 * only its position, which it gets from its arguments and uses as an index into IMAGES. Only the
 * page at the last index shows the start button, which hides the host activity's pager and dots.
 */
package com.pelverix.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.R;

/** The launcher's guide pages after an install or update; the last one's button closes the guide. */
public class FragmentGuideAdapter extends FragmentPagerAdapter {

    /**
     * The page count and order both come from this array: getCount is its length and each position
     * indexes it.
     */
    private static final int[] IMAGES = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};

    public FragmentGuideAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        GuidePageFragment fragment = new GuidePageFragment();
        Bundle args = new Bundle();
        // Passed in the arguments Bundle rather than a field, so a fragment the system recreates
        // still knows its page.
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    /**
     * Public and static with no constructor arguments, so the framework can recreate it on its
     * own.
     */
    public static class GuidePageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int position = getArguments().getInt("position");
            View view = inflater.inflate(R.layout.fg_guide_page, container, false);
            ((ImageView) view.findViewById(R.id.fg_guide_page_iv)).setImageResource(IMAGES[position]);
            View startButton = view.findViewById(R.id.fg_guide_page_btn_start);
            // Only the last position (3 with four images) shows and wires the button; other pages
            // leave it as the layout sets it.
            if (position == IMAGES.length - 1) {
                startButton.setVisibility(View.VISIBLE);
                // The views are looked up in the host activity, so that activity must hold both
                // ids; nothing is finished or started here.
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // uncovers what the launcher shows beneath: the hobby choice on a first launch
                        getActivity().findViewById(R.id.act_viewpager).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.act_guide_dots_layout).setVisibility(View.GONE);
                    }
                });
            }
            return view;
        }
    }
}
