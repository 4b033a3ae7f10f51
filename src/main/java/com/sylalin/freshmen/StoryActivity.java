/*
 * Shows stories in a horizontal pager, loading them page by page from a remote endpoint and
 * filtering them by the text in a search box. onCreate sends both the keyboard's search action and
 * the search image to doSearch, which hides the keyboard and reloads from page 1, and InitPager
 * builds the adapter and loads the first page. LoadData copies the search text and the page number
 * into fields. GetStoriesAsync reads those fields on a background thread, posts them as form
 * fields, and parses the JSON reply on the UI thread into mListData. loadNextPage, which
 * StorySelectAdapter calls when its last row is bound, moves to the next page only if the last
 * reply said more stories exist.
 */
package com.sylalin.freshmen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.adapter.MyViewPagerAdapter;
import com.sylalin.freshmen.comps.ViewPager;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoryActivity extends Activity implements View.OnClickListener
{
	private ViewPager		viewPager;
	private MyViewPagerAdapter mAdapter;
	/**
	 * Holds every story loaded so far for the current search, across pages; it is emptied only
	 * when a page 1 reply arrives.
	 */
	private List<StoryData> mListData = new ArrayList<StoryData>();

    /**
     * Cleared before each request and set only from a parsed reply. While a request is running, or
     * after a reply that failed to parse, loadNextPage therefore does nothing.
     */
    boolean bIsMore = false;
    int nPage = 1;
    private String sSearch;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		
		// Must be assigned before InitPager runs, because LoadData reads its text.
		edtSearch = (EditText)findViewById(R.id.edtSearch);
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Other editor actions return false, so the default handling for them still runs.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	doSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		findViewById(R.id.imgSearch).setOnClickListener(this); 
		
		InitPager();
		
		// The adapter reads the screen size only when the pager builds pages, which happens in
		// onPostExecute. That runs after onCreate returns, so the size is already stored by then.
		SessionStore.setScreenSize(this);
	}
	
    private void LoadData(boolean pageinit)
    {
    	sSearch = edtSearch.getText().toString();
    	// A false argument keeps the page number that loadNextPage has already raised.
    	nPage = pageinit ? 1 : nPage;
    	
        bIsMore = false;
        Log.e("Freshmen", "get_stories ===> search:"+sSearch+", page:" +Integer.toString(nPage));
        // An AsyncTask runs only once, so each load makes a new task. The task reads sSearch and
        // nPage from its background thread when it runs, not when it is created.
        new GetStoriesAsync().execute();
    }

	private void InitPager()
	{
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		mAdapter = new MyViewPagerAdapter(this);
		 
		LoadData(true);

	}
	
    public void loadNextPage()
    {
    	// Example: a page 1 reply with ismore "Y" sets bIsMore. The next call raises nPage to 2
    	// and LoadData clears the flag, so a second call before the reply arrives does nothing.
    	if(bIsMore)
    	{
    		nPage++;
    		LoadData(false);
    	}
    }
 
    EditText edtSearch;
    private void doSearch()
    {
    	showKeyboard(false);
    	LoadData(true);
    }
    
    private void showKeyboard(boolean bShow)
    {
    	if(bShow)
    	{
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
    	}
    	else
    	{
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    	}
    }
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.imgSearch:
			doSearch();
			break;
		}
	}
	
    static StoryData mSelStory;
	private class GetStoriesAsync extends AsyncTask<Void, Void, String>
    {
        ProgressDialog m_dlgWait;
        
        public GetStoriesAsync()
        {
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            if (m_dlgWait != null)
                m_dlgWait.dismiss();
            // Shown on the UI thread before the request starts, and dismissed in onPostExecute
            // whatever the reply is.
            m_dlgWait = ProgressDialog.show(StoryActivity.this, "",  StoryActivity.this.getResources().getString(R.string.loading));
        }
        
        @Override
        protected String doInBackground(Void... params) 
        {
            // Stays null if the request fails. Parsing null then throws in onPostExecute, and its
            // catch leaves the stories unchanged.
            String retSrc = null;
            
            HttpClient httpClient = new DefaultHttpClient();          
            HttpContext localContext = new BasicHttpContext();          
            HttpPost httpPost = new HttpPost("http://stories.example/admin/api/get_stories");           
            
            List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("search", sSearch));
            nameValuePairs.add(new BasicNameValuePair("pageno", Integer.toString(nPage)));
            try
            {         
            	// Each pair is sent as a text part, so the server receives the fields search and
            	// pageno.
            	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            	for(int index=0; index < nameValuePairs.size(); index++) 
            	{
            		entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
            	}

                httpPost.setEntity(entity);                       
                HttpResponse response = httpClient.execute(httpPost, localContext);
                if (response != null) 
                {                    
                    InputStream in = null; 
                    try 
                    {
                        in = response.getEntity().getContent();
                    }
                    catch (IllegalStateException e) 
                    {
                        Log.d("log", "IllegalStateException");
                        e.printStackTrace();
                    }
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                        Log.d("log", "IOException");
                    }                 
                    // Reads the whole reply body as UTF-8 text, which onPostExecute expects to be
                    // one JSON object.
                    retSrc = Utils.convertStreamToString(in, "utf8");    
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }       
            httpClient.getConnectionManager().shutdown();

            return retSrc;
        }

        @Override
        protected void onPostExecute(String result) 
        {
            super.onPostExecute(result);
            // Closing the dialog before parsing means it goes away even when the reply cannot be
            // parsed.
            if (m_dlgWait != null && m_dlgWait.isShowing())
                m_dlgWait.dismiss();
            m_dlgWait = null;
            
            try {
            	Log.e("Test", result + "");
            	JSONObject repJson = new JSONObject(result);
                String ismore = repJson.getString("ismore");
                // Any value other than exactly "Y", including lowercase "y", means no further
                // pages.
                bIsMore = ismore.equals("Y");
            	
				JSONArray sArray = repJson.getJSONArray("stories");
				
				// The adapter keeps its own copy. A first page empties the pager before refilling, and
				// if a story fails to parse, the pager stays empty; a following page is appended.
				if (nPage == 1)
					mListData.clear();
				mAdapter.setData(mListData);
				mAdapter.notifyDataSetChanged();
				for(int i=0; i<sArray.length(); i++)
				{
					JSONObject storyJson = sArray.getJSONObject(i);
					StoryData data = new StoryData();
					// getString throws if a key is missing, which ends the loop early. Stories
					// added before the bad one stay in mListData and appear when a later page is
					// appended.
					data._sStoryId = storyJson.getString("story_id");
					data._sTitle = storyJson.getString("title");
					data._sImage = storyJson.getString("image");
					data._sHighRes = storyJson.getString("high_res");
					data._sDescription = storyJson.getString("description");
					data._sFanpage = storyJson.getString("url_fanpage");
					data._sCoverLink = storyJson.getString("cover");
					
					mListData.add(data);
				}
				
				// The adapter is attached again after a first page, and the first story is centred; a
				// following page leaves the current story where it is.
				if (nPage == 1)
					viewPager.setAdapter(mAdapter);
        		// Hands over the whole accumulated list, so after page 2 the adapter holds the
        		// page 1 stories followed by the new ones.
        		mAdapter.setData(mListData);
        		viewPager.enableCenterLockOfChilds();
        		if (nPage == 1)
        			viewPager.setCurrentItemInCenter(0);
				mAdapter.notifyDataSetChanged();
			} 
            catch (Exception e) 
            {
            	e.printStackTrace();
			}         
        }
    }

    boolean lastItemVisibleFlag = false;

}
