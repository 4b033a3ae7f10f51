/*
 * Shows one story's title and image, choosing the normal or large image URL from the screen size
 * stored in SessionStore. The constructor that takes a story also saves it in the fragment's
 * arguments, and onCreate reads it back from there, so both constructors lead to the same state
 * once the arguments are set.
 */
package com.sylalin.freshmen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.imagelist.ImageLoader;

@SuppressLint("ValidFragment") 
public class StoryFragment extends Fragment  {

	ImageLoader imageLoader;
	StoryData mStoryData;

	public StoryFragment()
	{

	}
	
	public StoryFragment(StoryData story)
	{
		mStoryData = story;
		// The arguments are kept when the fragment is made again through the empty constructor.
		Bundle args = new Bundle();
		args.putSerializable("story", story);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Reading from the arguments instead of the constructor's field means a fragment rebuilt
		// by the system still finds its story.
		mStoryData = (StoryData) getArguments().getSerializable("story");
		imageLoader = new ImageLoader(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		ViewGroup vGroup = (ViewGroup) inflater.inflate(R.layout.view_story_item, null);
        TextView txtStoryName = (TextView)vGroup.findViewById(R.id.txtStoryName);
        ImageView imgStory = (ImageView)vGroup.findViewById(R.id.imgStory);
        View viewProgress = vGroup.findViewById(R.id.progressBar);
         
        txtStoryName.setText(mStoryData._sTitle);
        
        // For a screen size other than these two, no image is requested and the progress view is
        // left as inflated.
        if(SessionStore.getScreenSize().equals("NORMAL"))
        {
        	imageLoader.DisplayImage(mStoryData.getStoryImageURL(), imgStory, viewProgress);
        }
        else if(SessionStore.getScreenSize().equals("LARGE"))
        {
        	imageLoader.DisplayImage(mStoryData.getLargeStoryImageURL(), imgStory, viewProgress);
        }
        
        // Lets a click handler get the story back from the image view.
        imgStory.setTag(mStoryData);
        
		return vGroup;
	}
}
