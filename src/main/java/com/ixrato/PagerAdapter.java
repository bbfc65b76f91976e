/*
 * Supplies fragments for a tabbed pager: positions 0, 1 and 2 map to the news, thoughts and
 * discussion-topics fragments, each created fresh when asked for, while the tab count comes from
 * the constructor.
 */
package com.ixrato;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixrato.fragments.DiscussionTopicsFragment;
import com.ixrato.fragments.NewsFragment;
import com.ixrato.fragments.ThoughtsFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new NewsFragment();
            case 1:
                return new ThoughtsFragment();
            case 2:
                return new DiscussionTopicsFragment();
            // Any position above 2 yields null, so the count given to the constructor must not
            // exceed 3.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
