/*
 * Runs a full-screen camera screen: a live preview with a story frame image laid over it, and on a
 * shutter tap a rotated JPEG is saved to a temp path before FilterActivity opens with the same
 * story. onCreate measures the screen and adds a CameraSurfaceView. Its constructor briefly opens
 * a camera to size previewFrame, then surfaceCreated opens the camera for real, picks picture and
 * preview sizes of matching aspect ratio, sizes both views and loads the frame image.
 * currentFacing is shared by the activity and the view. SCREEN_WIDTH, SCREEN_HEIGHT and
 * previewFrame must be set before the view is built, because its constructor reads them.
 */
package com.sylalin.freshmen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.GlobalConstant;
import com.sylalin.freshmen.global.SessionStore;
import com.sylalin.freshmen.imagelist.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class CameraActivity extends Activity implements View.OnClickListener{
	ImageLoader imageLoader;
	ImageView imgFrame;
	StoryData mStory;
	CameraSurfaceView cameraView;
	/**
	 * Changed only by openCamera, and only after a camera with the requested facing has opened, so
	 * a failed switch keeps the old value.
	 */
	private int currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		// The launching intent must carry a Serializable StoryData under "story"; without extras
		// getExtras() returns null and this line throws.
		mStory = (StoryData)getIntent().getExtras().getSerializable("story");
		
		findViewById(R.id.btnCamera).setOnClickListener(this);
		findViewById(R.id.imgClose).setOnClickListener(this);
		findViewById(R.id.imgExchange).setOnClickListener(this);
		
		imgFrame = (ImageView)findViewById(R.id.imgFrame);
		imageLoader=new ImageLoader(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Pixel size of the default display, used below to match picture aspect ratios and to
		// scale the preview height.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point outSize = new Point() ;
			display.getSize(outSize);
			SCREEN_WIDTH = outSize.x;
			SCREEN_HEIGHT = outSize.y;
			Log.e("display", "x="+outSize.x+", y="+ outSize.y);
		}else{
				SCREEN_WIDTH = display.getWidth(); // deprecated
				SCREEN_HEIGHT = display.getHeight(); // deprecated
			Log.e("display", "x="+display.getWidth()+", y="+ display.getHeight());
		}
		
		// The view is constructed only after previewFrame is assigned, since its constructor sets
		// previewFrame's layout height.
		previewFrame = (FrameLayout) findViewById(R.id.previewFrame);
		cameraView = new CameraSurfaceView(getApplicationContext());
		previewFrame.addView(cameraView);
	}
	FrameLayout previewFrame;
	private void TakePicture()
	{
		// If capture returns false no callback runs, so nothing is saved and FilterActivity does
		// not open.
		cameraView.capture(new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
	                // If the data cannot be decoded, original is null, imgRotate throws, and the
	                // catch below restarts the preview.
	                Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
	                
	                Bitmap bmpPhoto;
	                // Front-camera shots are turned -90 degrees and mirrored; back-camera shots
	                // are turned 90 degrees, so a 1600x1200 sensor image is saved as 1200x1600.
	                if(currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT){
	                	bmpPhoto = imgRotate(original, 0);
	                }else{
	                	bmpPhoto = imgRotate(original, 1);
	                }
	                
	                // Each successful shot overwrites the same temp file, which is the file
	                // FilterActivity is opened to handle.
	                FileOutputStream fostream = new FileOutputStream(GlobalConstant.getCameraTempFilePath());
	                bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 70, fostream);
	                fostream.close();
	                
	                original.recycle();
	                bmpPhoto.recycle();
	                
	            } catch (Exception e) {
	                Log.e("SampleCapture", "Failed to insert image.", e);
	                // Nothing new was saved, so the preview comes back for another shot.
	                camera.startPreview();
	                return;
	            }
				Intent intent = new Intent(CameraActivity.this, FilterActivity.class);
				intent.putExtra("story", mStory);
				startActivity(intent);
			}
		});
	}

	// nMode 0: rotate -90 and mirror (front camera), otherwise rotate 90
	private Bitmap imgRotate(Bitmap bmp, int nMode){
		// The input bitmap is always recycled here, so callers must not draw it after this
		// returns.
		Bitmap res;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Matrix matrix = new Matrix();
		if(nMode == 0){
			// A -90 rotation swaps the dimensions, e.g. 1600x1200 becomes 1200x1600, so width and
			// height are read again before mirroring.
			matrix.postRotate(-90);
	        Bitmap resizedBitmap = Bitmap.createBitmap(bmp,0,0,
	            		  width, height, matrix, true);
	        bmp.recycle();
	        width = resizedBitmap.getWidth();
	        height = resizedBitmap.getHeight();
	        matrix = new Matrix();
	        // Scaling x by -1 mirrors left to right; createBitmap shifts the result back to
	        // positive coordinates, keeping the size at 1200x1600.
	        matrix.setScale(-1,1);

	        res = Bitmap.createBitmap(resizedBitmap,0,0,
	            		  width, height, matrix, true);
	        resizedBitmap.recycle();
		}else{
			matrix.postRotate(90);
	        res = Bitmap.createBitmap(bmp,0,0,
	            		  width, height, matrix, true);
	        bmp.recycle();
		}
		
		return res;
	}
	int SCREEN_WIDTH;
	int SCREEN_HEIGHT;
	/**
	 * Owns the camera while the surface exists; surfaceCreated opens it, surfaceChanged binds it
	 * and starts the preview, surfaceDestroyed and changeCameraFacing release it.
	 */
	private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
		public static final String TAG = "CameraSurfaceView";
		private Camera camera = null;
		private SurfaceHolder mHolder;
		
		public CameraSurfaceView(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers are needed for a camera preview surface on older platforms; newer ones
			// set this type themselves.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setClickable(true);
			// Runs before the surface exists, so the preview frame already has its final height
			// when the surface is first laid out.
			setPreviewSize();
		}

    /**
     * flash의 상태를 셋팅한다.
     * 
     * @param state flash 상태 (off : 0, on : 1, auto : 2)
     */
    public void setFlashState(int state) {
        // Requires an open camera; with camera null this throws. A state outside 0 to 2 leaves the
        // flash mode as it was, but the parameters are still written back.
        Camera.Parameters params = camera.getParameters();
        if (state == 0) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (state == 1) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (state == 2) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        camera.setParameters(params);
    }


		private void setPreviewSize(){
			Camera.CameraInfo info = new Camera.CameraInfo();
			int cnt = Camera.getNumberOfCameras();
			Log.e("camera", "camera cnt="+cnt);
	    	// Only the first camera with the current facing is tried; the break below runs whether
	    	// or not opening it succeeded.
	    	for ( int x = 0; x < cnt; x++) {
	            Camera.getCameraInfo( x, info );
	            if ( info.facing != currentFacing) 
	            {
	                continue ;
	            }
	            try {
	            	camera = Camera.open( x );
	            	Camera.Parameters params = camera.getParameters();
	            	
	            	float rule = setOptimizeSize(params);
	            	
	            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)previewFrame.getLayoutParams();
					// rule is preview width over height on the landscape sensor, and the 90-degree
					// display turn makes it the screen's vertical extent: a 4:3 preview on a
					// 1080-wide screen gives 1.333 times 1080, which is 1440.
					layoutParams.height = (int) (rule*SCREEN_WIDTH);
					Log.e("setPreviewSize", "height="+SCREEN_HEIGHT);
	            	previewFrame.setLayoutParams(layoutParams);
	            } catch (RuntimeException ex) {
	                Log.e(TAG, "Camera failed to open: " + ex.getLocalizedMessage());
	            }

	            if(camera != null)
	            {
	            	// This camera is only probed for sizes; surfaceCreated opens it again for the
	            	// preview.
	            	camera.release();
	            	camera = null;
	            }

	            break;
			}
		}
		
		
		public void surfaceCreated(SurfaceHolder holder) {
			// If no camera opens, camera stays null and the exception from the next line is caught
			// and logged. The preview itself starts in surfaceChanged.
			openCamera(currentFacing);
			try {
				camera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
				Log.e(TAG, "Failed to set camera preview.", e);
			}
		}
		/**
		 * Returns the chosen preview's width-to-height ratio. The parameters are changed only
		 * locally; the caller must pass them to setParameters.
		 */
		private  float setOptimizeSize(Camera.Parameters p){
			List<Camera.Size> pictureSizes = getSupportedPictureSizes(p);
			Camera.Size bestPictureSize = null;
			int FIX_SIZE = 1500;
			// Start value larger than any width difference, so the first size always becomes the
			// initial best.
			int sub = 1000000;
			// Picks the width nearest 1500: with widths 1280, 1600 and 2048 the differences are
			// 220, 100 and 548, so 1600 wins.
			for (Camera.Size currentSize : pictureSizes) {
				int newSub = Math.abs(currentSize.width - FIX_SIZE);
				if (newSub < sub) {
					bestPictureSize = currentSize;
					sub = newSub;
				}
			}
			// A size is preferred if its width over height equals the screen's height over width;
			// on a 1080x1920 screen, 1920x1080 matches because 1080*1920 equals 1920*1080.
			for (Camera.Size currentSize : pictureSizes) {
				if(currentSize.height*SCREEN_HEIGHT==currentSize.width*SCREEN_WIDTH){
					// The matching dimensions are copied into the chosen Size object. If no size
					// survived filtering, bestPictureSize is null and this throws a
					// NullPointerException, which callers catch as a RuntimeException.
					bestPictureSize.width = currentSize.width;
					bestPictureSize.height = currentSize.height;
					Log.e("cameraapp", "find screen size");
					break;
				}
			}
			
			
			p.setPictureSize(bestPictureSize.width, bestPictureSize.height);	
			return setSize(p);
		}
		
		private float setSize(Camera.Parameters p) {
			// Fallback result: the current preview ratio, returned unchanged when no supported
			// preview size matches the picture ratio.
			float rule = (float)p.getPreviewSize().width/p.getPreviewSize().height;
			Log.d("<<picture>>","W:"+p.getPictureSize().width+"H:"+p.getPictureSize().height);
			Log.d("<<preview>>","W:"+p.getPreviewSize().width+"H:"+p.getPreviewSize().height);

			// 픽처 크기의 가로세로 비율을 구한다. 프리뷰도 이 비율이어야 함.
			int PreviewWidth = p.getPictureSize().width;
			int PreviewHeight = p.getPictureSize().height;

			// 픽처의 width,height를 공약수로 나눠 최소 비율로 줄인다. 그렇게 나온값을 각각  p1w,p1h에 넣는다.
			int soin = 2;
			int result = -1;
			int result2 = -1;
			int p1w = 0;
			int p1h = 0;			
			while (PreviewWidth>=soin && PreviewHeight>=soin) {
				result = PreviewWidth % soin;
				result2 = PreviewHeight % soin;
				if (result == 0 && result2 == 0) {
					p1w = PreviewWidth/soin;
					p1h = PreviewHeight/soin;
					PreviewWidth = p1w;
					PreviewHeight = p1h;
				} else {
					soin++;
				}
			}
			List<Camera.Size> psl = p.getSupportedPreviewSizes();
			int i;
			// The first supported preview size, in list order, whose reduced ratio equals the
			// picture's is applied, and the returned ratio becomes its own.
			loop: for (i = 0; i < psl.size(); i++) {
				soin = 2;
				PreviewWidth = psl.get(i).width;
				PreviewHeight = psl.get(i).height;
				int p2w = 0;
				int p2h = 0;
				while (PreviewWidth >= soin && PreviewHeight >= soin) {
					result = PreviewWidth % soin;
					result2 = PreviewHeight % soin;
					if (result == 0 && result2 == 0) {
						p2w = PreviewWidth / soin;
						p2h = PreviewHeight / soin;
						System.out.println("PreviewWidth :" + PreviewWidth+ "/" + soin + "result:" + p2w+","+result);
						System.out.println("PreviewHeight :" + PreviewHeight+ "/" + soin + "result:" + p2h+","+result2);
						PreviewWidth = p2w;
						PreviewHeight = p2h;
					} else {
						soin++;
					}
				}
				System.out.println("result " + p2w + ":" + p2h);
				if (p1w == p2w && p1h == p2h) {
					p.setPreviewSize(psl.get(i).width, psl.get(i).height);
					rule = (float)psl.get(i).width/psl.get(i).height;
					break loop;
				}
			}
			return rule;
		}
		/**
		 * The parameter shadows the activity field; the field is assigned only at the end, once a
		 * camera has opened.
		 */
		private void openCamera(int currentFacing) {
			Camera.CameraInfo info = new Camera.CameraInfo();
        	int cnt = Camera.getNumberOfCameras();
        	Log.e("camera", "camera cnt="+cnt);
        	for ( int x = 0; x < cnt; x++) {
                Camera.getCameraInfo( x, info );
                if ( info.facing != currentFacing) 
                {
                    continue ;
                }
                try {
                	camera = Camera.open( x );
                	Camera.Parameters params = camera.getParameters();
                	
                	float rule = setOptimizeSize(params);
                	// Writes back the picture and preview sizes chosen by setOptimizeSize.
                	camera.setParameters(params);
                	
                	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)previewFrame.getLayoutParams();
					layoutParams.height = (int) (rule*SCREEN_WIDTH);
					Log.e("openCamera", "height="+layoutParams.height);
                	previewFrame.setLayoutParams(layoutParams);
                	// The frame overlay gets the same width and height as the preview so the story
                	// image covers it exactly.
                	layoutParams = (RelativeLayout.LayoutParams)imgFrame.getLayoutParams();
                	layoutParams.width = SCREEN_WIDTH;
					layoutParams.height = (int) (rule*SCREEN_WIDTH);
					Log.e("setPreviewSize", "height="+SCREEN_HEIGHT);
                	imgFrame.setLayoutParams(layoutParams);
                	
                	// Any screen-size value other than NORMAL or LARGE leaves the frame image
                	// unloaded.
                	if(SessionStore.getScreenSize().equals("NORMAL")){
                		imageLoader.DisplayImage(mStory.getStoryImageURL(), imgFrame);
	        		}else if(SessionStore.getScreenSize().equals("LARGE")){
	        			imageLoader.DisplayImage(mStory.getLargeStoryImageURL(), imgFrame);
	        		}
                } catch (RuntimeException ex) {
                    Log.e(TAG, "Camera failed to open: " + ex.getLocalizedMessage());
                }
                // When opening failed, the loop goes on to the next camera with the same facing.
                if (camera == null)
                    continue;
                // Turns the preview to portrait; older platforms only set the rotation parameter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    camera.setDisplayOrientation(90);
                else
                {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setRotation(90);
                    camera.setParameters(parameters);
                }
                // Makes the activity's facing match the camera that opened, so TakePicture chooses
                // the right rotation for it.
                CameraActivity.this.currentFacing = currentFacing;
                break;
            }
        }
		/**
		 * Releases the current camera before opening another, because one camera cannot be opened
		 * twice.
		 */
		public void changeCameraFacing() {	
			if (camera != null) { 
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			if(currentFacing==Camera.CameraInfo.CAMERA_FACING_BACK){
				this.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}else{
				this.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			// No camera faces the other way: the one that was held is opened again.
			if (camera == null)
				this.openCamera(currentFacing);
			if (camera == null)
				return;
			try {
				camera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
				Log.e(TAG, "Failed to set camera preview.", e);
				camera.release();
				camera = null;
				return;
			}
			camera.startPreview();
		}
		/**
		 * Binds the preview to the surface and starts it; on a bind failure the camera is released
		 * and the preview stays dark.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { // 프리뷰 변경시
			Log.e("camera", "onChangeSize");
			if (camera == null)
				return;
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				exception.printStackTrace();
				camera.release();
				camera = null;
				return;
			}
			camera.startPreview();
		}

		/**
		 * Releasing here frees the camera when the surface goes away, e.g. when the activity
		 * leaves the screen.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera == null)
				return;
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		public void onPreviewFrame(byte[] data, Camera camera) {	

		}

		/**
		 * The returned list is filtered in place, holding only picture sizes whose ratio some
		 * preview size shares.
		 */
		private List<Camera.Size> getSupportedPictureSizes(Camera.Parameters params) {
	        List<Camera.Size> sizes = params.getSupportedPictureSizes();
	        checkSupportedPictureSizeAtPreviewSize(params, sizes);
	        return sizes;
	    }
		// drops picture sizes whose aspect ratio matches no supported preview size
		private void checkSupportedPictureSizeAtPreviewSize(Camera.Parameters params,List<Camera.Size> pictureSizes) {
	        List<Camera.Size> supported_preview_sizes = params.getSupportedPreviewSizes();

	        double ratio_margin = 0.05;
	        // Walks backwards so that removing index i does not shift the entries still to be
	        // checked.
	        for (int i = pictureSizes.size() - 1; i >= 0; i--) {
	            Camera.Size size = pictureSizes.get(i);
	            double ratio = (double)size.width/size.height;

	            boolean found = false;
	            for (int j = supported_preview_sizes.size() - 1; j >= 0; j--) {
	                Camera.Size preview_size = supported_preview_sizes.get(j);
	                double preview_ratio = (double)preview_size.width/preview_size.height;
	                // A margin of 0.05 accepts 1.333 against a 1.334 preview, but rejects 16:9
	                // (1.778) when only 4:3 previews exist.
	                if ( Math.abs(ratio - preview_ratio) < ratio_margin ) {
	                    found = true;
	                    break;
	                }
	            }
	            if ( !found ) {
	                pictureSizes.remove(i);
	                Log.e(TAG, "remove picture size : " + size.width + ", " + size.height);
	            }


	        }
	    }
		
		
		
		/**
		 * Returns false, and takes nothing, when no camera is open or the camera refuses, as it does
		 * while an earlier picture is still being taken. Only the JPEG callback is supplied.
		 */
		public boolean capture(Camera.PictureCallback handler) {
	        if ( camera != null ) {
	            try {
	                camera.takePicture(null, null, handler);
	            } catch (RuntimeException e) {
	                Log.e(TAG, "Failed to take picture.", e);
	                return false;
	            }
	            return true;
	        }
	        return false;
	    }
	  }

	
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		// Dispatches the three on-screen buttons: shutter, close, and switch between the front and
		// back camera.
		switch (view.getId()) {
		case R.id.btnCamera: 
			TakePicture();
			break;
		case R.id.imgClose: 
			finish();
			break;
		case R.id.imgExchange: 
			cameraView.changeCameraFacing();
			break;
		}
		
	}

}
