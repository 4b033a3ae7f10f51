/*
 * Shows the photo that the camera screen saved at GlobalConstant's temp path, with the story's
 * frame picture over it, and shares that photo through ShareDialog. The story comes from the
 * "story" extra. The frame url is picked by SessionStore's screen size and loaded by ImageLoader.
 * The save button opens the dialog, and only after it is dismissed does the dismiss listener read
 * its choice and text and send an ACTION_SEND to the Facebook or Instagram app. Sharing reads the
 * temp file again, so what is sent is whatever that file holds when the dialog closes.
 */
package com.sylalin.freshmen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.GlobalConstant;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.imagelist.ImageLoader;

import java.io.File;

/**
 * Shows the photo that CameraActivity saved with the story's frame over it, and shares it through
 * ShareDialog.
 */
public class FilterActivity extends Activity implements View.OnClickListener
{
	StoryData mStory;
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		// getExtras() must not be null here: the screen needs the "story" extra, and without any
		// extras this line throws.
		mStory = (StoryData)getIntent().getExtras().getSerializable("story");

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgSave).setOnClickListener(this);

		// decodeFile gives null when the camera saved no photo, and the view then stays empty.
		((ImageView)findViewById(R.id.imv_main)).setImageBitmap(BitmapFactory.decodeFile(GlobalConstant.getCameraTempFilePath()));

		ImageView imgFrame = (ImageView)findViewById(R.id.imgFrame);
		imageLoader = new ImageLoader(this);
		// Only NORMAL and LARGE load a frame. SMALL, XLARGE, UNDEFINED and the empty value left
		// before setScreenSize all leave imgFrame empty.
		if(SessionStore.getScreenSize().equals("NORMAL")){
			imageLoader.DisplayImage(mStory.getStoryImageURL(), imgFrame);
		}else if(SessionStore.getScreenSize().equals("LARGE")){
			imageLoader.DisplayImage(mStory.getLargeStoryImageURL(), imgFrame);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.imgBack:
			finish();
			break;
		case R.id.imgSave:
			final ShareDialog dlg = new ShareDialog(this, mStory._sDescription);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// nMode is read only once the dialog has closed. A value of 1 shares to
					// Facebook and 2 to Instagram. Any other value, such as the 0 that the close
					// button leaves, shares nothing.
					if(dlg.nMode == 1)
						share("com.facebook.katana", dlg.sDesc);
					else if(dlg.nMode == 2)
						share("com.instagram.android", dlg.sDesc);
				}
			});
			dlg.show();
			break;
		}
	}

	/** Hands the photo and the text to the app with the given package. */
	private void share(String sPackage, String sText)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		// The stream is a file uri to the same temp path the photo was shown from, so the
		// receiving app reads the file itself.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(GlobalConstant.getCameraTempFilePath())));
		intent.putExtra(Intent.EXTRA_TEXT, sText);
		// setPackage limits the send to one app. When that app isn't installed, startActivity
		// throws ActivityNotFoundException, which is only logged, and the screen stays as it was.
		intent.setPackage(sPackage);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("FilterActivity", sPackage + " is not installed", e);
		}
	}
}
