/*
 * Builds the pager's story pages from the adapter's own copy of the story list, and opens
 * CameraActivity with the story whose image is tapped. setData replaces that copy and notifies the
 * pager. instantiateItem inflates a page, fills it, adds it to the container, and returns the view
 * itself as the page's key. isViewFromObject matches keys by identity, and destroyItem removes the
 * same view.
 */
package com.sylalin.freshmen.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.CameraActivity;
import com.sylalin.freshmen.comps.PagerAdapter;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.imagelist.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MyViewPagerAdapter extends PagerAdapter 
{
 
    private Activity mActivity;
    private ImageLoader imageLoader;
    /**
     * A private copy, so a caller's later changes to its own list show only after the next
     * setData.
     */
    private List<StoryData> mListData = new ArrayList<StoryData>();

    public MyViewPagerAdapter(Activity activity) 
    {
    	mActivity = activity;
        imageLoader = new ImageLoader(mActivity);
    }
 
    @Override
    public int getCount() 
    {
        return mListData.size();
    }
    
    public void setData(List<StoryData> infos) 
    {
        // Replaces the contents instead of adding to them; StoryActivity passes its whole
        // accumulated list every time.
        mListData.clear();
        mListData.addAll(infos);
 
        notifyDataSetChanged();
    }
 
    @Override
    public boolean isViewFromObject(View view, Object obj) 
    {
        // Matches by identity because instantiateItem returns the page view itself as its key.
        return view == obj;
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) 
    {
        ViewGroup viewGroup = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.view_story_item, null);
        TextView txtStoryName = (TextView)viewGroup.findViewById(R.id.txtStoryName);
        ImageView imgStory = (ImageView)viewGroup.findViewById(R.id.imgStory);
        View viewProgress = viewGroup.findViewById(R.id.progressBar);
        
        // position must be below getCount, which is the size of this list.
        final StoryData data = mListData.get(position);
        
        txtStoryName.setText(data._sTitle);
        
        // For a screen size other than these two, no image is requested.
        if(SessionStore.getScreenSize().equals("NORMAL"))
        {
        	imageLoader.DisplayImage(data.getStoryImageURL(), imgStory, viewProgress);
        }
        else if(SessionStore.getScreenSize().equals("LARGE"))
        {
        	imageLoader.DisplayImage(data.getLargeStoryImageURL(), imgStory, viewProgress);
        }
        
        imgStory.setTag(data);
        
        imgStory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
                StoryData selStory = (StoryData)v.getTag();
                
                Intent intent = new Intent(mActivity, CameraActivity.class);
                // Sent as a serializable extra, the same way StoryFragment stores a story in its
                // arguments.
                intent.putExtra("story", selStory);
                mActivity.startActivity(intent);

            }
        });
        
        container.addView(viewGroup);
 
        return viewGroup;
    }
    
 
    Random rnd = new Random();
 
    private int randomColor()
    {
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }
 
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) 
    {
    	Log.d("Tag", collection.getChildCount()+"");
        collection.removeView((View) view);
    }
    
    public float getPageWidth(int position){

        return 0.8f;

    }
}
