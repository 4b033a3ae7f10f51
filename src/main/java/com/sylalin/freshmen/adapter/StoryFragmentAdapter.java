/*
 * Makes a StoryFragment for each story in the adapter's own copy of the list. setData replaces
 * that copy and notifies the pager, so getCount follows it. FragmentPagerAdapter keeps the
 * fragments it has created in the FragmentManager and reuses them by position, so getItem runs
 * only for a position that has no fragment yet.
 */
package com.sylalin.freshmen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sylalin.freshmen.StoryFragment;
import com.sylalin.freshmen.data.StoryData;

import java.util.ArrayList;
import java.util.List;

public class StoryFragmentAdapter extends FragmentPagerAdapter {

	List<StoryData> mListData = new ArrayList<StoryData>();
	
    public StoryFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return new StoryFragment(mListData.get(position));
    }
    
    public void setData(List<StoryData> infos) 
    {
    	// A full replacement; fragments already made for a position are reused, not rebuilt from
    	// the new data.
    	mListData.clear();
    	mListData.addAll(infos);
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }
}
