/*
 * Shows stories as list rows whose image size comes from the width and height passed to the
 * constructor, and asks StoryActivity for the next page when the last row is bound. getView reuses
 * rows through a ViewHolder kept in each row's tag. It records every bound row in a list of weak
 * references, which recycle and recycleHalf pass to RecycleUtils. The context must be a
 * StoryActivity, because getView casts it.
 */
package com.sylalin.freshmen.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.StoryActivity;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.imagelist.ImageLoader;
import com.sylalin.freshmen.utils.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StorySelectAdapter extends BaseAdapter 
{
	private Context mContext;
	private LayoutInflater inflater = null;
    private List<StoryData> mListData = new ArrayList<StoryData>();
    /**
     * Weak references, so this list does not keep rows alive. A row is added on every bind, so a
     * reused row can appear in it more than once.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    ImageLoader imageLoader;
    private int mWidth;
    private int mHeight;
    
    /**
     * wid and het are in pixels, since getView subtracts pixel values from them.
     */
    public StorySelectAdapter(Context ctx, int wid, int het) 
    {
    	
        mContext = ctx;
        mWidth = wid;
        mHeight = het;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        imageLoader = new ImageLoader(mContext);
    }
    
    public void setData(List<StoryData> infos) 
    {
        mListData.clear();
        mListData.addAll(infos);
 
        notifyDataSetChanged();
    }
    
    public void appendDataList(List<StoryData> infos) 
    {
        mListData.addAll(infos);
 
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() 
    {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }

    static class ViewHolder 
    {
    	TextView txtStoryName;
    	ImageView imgStory;
    	View viewProgress;
    }
    
	public void recycle()
	{		
		// Passes every recorded row to RecycleUtils but leaves mRecycleList itself unchanged.
		RecycleUtils.recursiveRecycle(mRecycleList);
	}
	
	public void recycleHalf()
	{
		// With an odd count the newer half is larger; for 5 entries the 2 oldest are dropped and
		// 3 remain.
		int halfSize = mRecycleList.size()/2;
		// Rows are reused while scrolling, so an old entry may hold a row that is on screen again;
		// only rows no longer shown are released.
		List<WeakReference<View>> recycleHalfList = new ArrayList<WeakReference<View>>();
		// The oldest entries come first, because getView appends as rows are bound.
		for (WeakReference<View> ref : mRecycleList.subList(0, halfSize))
		{
			View row = ref.get();
			if (row != null && !row.isShown())
				recycleHalfList.add(ref);
		}
		RecycleUtils.recursiveRecycle(recycleHalfList);
		// Drops the oldest halfSize entries, including rows still on screen that were not
		// released. Such rows are recorded again the next time they are bound.
		for(int i=0;i<halfSize;i++)
		{
			mRecycleList.remove(0);
		}
	}
	
    public View.OnClickListener mClickListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            switch (v.getId())
            {
	            case R.id.imgStory:
	            	Toast.makeText(mContext, "Story Image", Toast.LENGTH_SHORT).show();
	            	
                break;
            }
        }
    };
    
    private float dipToPixels( float dipValue )
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics );
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        ViewHolder holder = null;
        // A new row gets its holder and click listener once; a reused row keeps both.
        if (convertView == null) 
        {
        	holder = new ViewHolder();
        	vi = inflater.inflate(R.layout.view_story_item, null);
            holder.txtStoryName = (TextView)vi.findViewById(R.id.txtStoryName);
            holder.imgStory = (ImageView)vi.findViewById(R.id.imgStory);
            holder.viewProgress = vi.findViewById(R.id.progressBar);
            holder.imgStory.setOnClickListener(mClickListener);
            vi.setTag(holder);
        } 
        else 
        {
        	holder = (ViewHolder) vi.getTag();
        }
        
		// Assumes the image sits in a RelativeLayout. The parameters are set on every bind because
		// a reused row keeps whatever the previous position set.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgStory.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	
		// The casts below drop fractions; for example, 1 dp at a density of 1.5 is 1.5 pixels,
		// which becomes 1.
		float fHMargin = dipToPixels(20);
		float fVMargin = dipToPixels(1);
		params.setMargins( (int)fHMargin, (int)fVMargin, (int)fHMargin, (int)fVMargin);
	
		// Example: with mWidth 720 and a density of 2, the image is 720 - 140 = 580 pixels wide.
		params.width = mWidth - (int)dipToPixels(70);
		params.height = mHeight - (int)dipToPixels(70);
		 
		holder.imgStory.setLayoutParams(params);

        // The last row also requests a page below. Binding that row again does not send a second
        // request, because loadNextPage acts only while bIsMore is set and LoadData clears it.
        StoryData data = mListData.get(position);

        holder.txtStoryName.setText(data._sTitle);
        
        if(SessionStore.getScreenSize().equals("NORMAL"))
        {
        	imageLoader.DisplayImage(data.getStoryImageURL(), holder.imgStory, holder.viewProgress);
        }
        else if(SessionStore.getScreenSize().equals("LARGE"))
        {
        	imageLoader.DisplayImage(data.getLargeStoryImageURL(), holder.imgStory, holder.viewProgress);
        }
        
        // The image's tag holds the story, while the row's own tag holds the ViewHolder.
        holder.imgStory.setTag(data);
        mRecycleList.add(new WeakReference<View>(vi));

        // Reaching the last row asks the activity for the next page
        if(position == mListData.size()-1)
        	((StoryActivity)mContext).loadNextPage();
        Log.e("Freshmen", Integer.toString(position));
        return vi;
    }
}
