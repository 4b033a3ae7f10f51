/*
 * Drives the camera screen under Robolectric with Camera replaced by DeviceCamera, covering
 * opening, switching cameras and taking pictures. Each test starts on a device with a back camera
 * at id 0, a front camera at id 1 and no saved photo. It reaches the camera screen from the first
 * story as a user would, then calls the surface callbacks that start the preview. Pictures are
 * known two-colour JPEGs, so the saved file's size and the position of its red corner show how it
 * was turned and mirrored. Native graphics mode makes compression and decoding work on real
 * pixels, and FilterActivityTest reuses these helpers.
 */
package com.sylalin.freshmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.comps.ViewPager;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.GlobalConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 4 to 6: open a story's camera screen, switch cameras, take the picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest
{
    @After
    public void settle()
    {
        StoryScreen.settle();
    }

    /**
     * Robolectric's camera, remembering the cameras opened and handing takePicture a set JPEG. As on
     * a device, a picture stops the preview, and another is refused while one is being taken.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera
    {
        /**
         * Static because Robolectric creates the shadow objects itself; device() clears it before
         * each test. The last entry is the camera opened most recently, which current() returns.
         */
        static final List<Camera> opened = new ArrayList<Camera>();
        /** null: Robolectric's own empty picture. */
        static byte[] jpeg;
        /** Set: open fails, as when another app holds the camera. */
        static boolean busy;
        /** Set: takePicture keeps the JPEG callback in pending until the test hands it the picture. */
        static boolean slow;
        /**
         * Once set, nothing clears it until the next device(), so every later takePicture in that
         * test throws.
         */
        static Camera.PictureCallback pending;

        @Implementation
        protected static Camera open(int cameraId)
        {
            // Thrown before opened is touched, so a busy camera leaves opened empty.
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            // Delegates to Robolectric's camera so that the last opened id and the preview state
            // are still tracked.
            Camera camera = ShadowCamera.open(cameraId);
            opened.add(camera);
            return camera;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback)
        {
            if (pending != null)
                throw new RuntimeException("takePicture failed");
            // Stopped before the picture is delivered, so a test can see whether the screen starts
            // the preview again afterwards.
            stopPreview();
            // Without slow, the set JPEG goes to the callback at once on the caller's thread,
            // together with the camera opened last.
            if (slow)
                pending = jpegCallback;
            else if (jpeg == null)
                super.takePicture(shutter, raw, jpegCallback);
            else
                jpegCallback.onPictureTaken(jpeg, opened.get(opened.size() - 1));
        }
    }

    @Before
    public void device()
    {
        // Robolectric keeps the camera list between tests, so it is cleared and the two-camera
        // device is registered again. The tests expect id 0, the back camera, to be opened first.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        DeviceCamera.opened.clear();
        DeviceCamera.jpeg = null;
        // The shadow's statics outlive each test, so every flag and the held callback are reset
        // here.
        DeviceCamera.busy = DeviceCamera.slow = false;
        DeviceCamera.pending = null;
        // Deleting the photo lets a test tell whether a new one has been saved.
        new File(GlobalConstant.getCameraTempFilePath()).delete();
    }

    /** Starts the app, taps the first story's picture and opens the camera screen it asks for. */
    static CameraActivity openFirstStory() throws Exception
    {
        // The story extra is taken from the intent the story screen itself starts, rather than
        // built by hand.
        StoryActivity stories = Robolectric.buildActivity(StoryActivity.class).setup().get();
        StoryScreen.waitForReply();
        View page = ((ViewPager) stories.findViewById(R.id.view_pager)).getChildAt(0);
        page.findViewById(R.id.imgStory).performClick();
        // Robolectric only records the started intent, so the camera screen is built from it
        // below.
        Intent intent = shadowOf(stories).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("First Day on Campus", ((StoryData) intent.getSerializableExtra("story"))._sTitle);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Robolectric gives a SurfaceView no real surface, so the callbacks the screen registered
        // are called directly, as the system would call them once a surface exists, with 320 by
        // 240 passed to surfaceChanged.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView(camera)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 240);
        }
        return camera;
    }

    static SurfaceView surfaceView(CameraActivity activity)
    {
        // The preview SurfaceView is expected to be the first child of previewFrame.
        return (SurfaceView) ((FrameLayout) activity.findViewById(R.id.previewFrame)).getChildAt(0);
    }

    static Camera current()
    {
        // Throws IndexOutOfBoundsException when no camera has been opened.
        return DeviceCamera.opened.get(DeviceCamera.opened.size() - 1);
    }

    /** Takes a 40x30 picture whose top-left quarter is red and the rest blue; returns the saved photo. */
    static Bitmap take(CameraActivity activity) throws Exception
    {
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 15; y++)
                shot.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the colours close enough that red() still tells the two areas apart
        // after JPEG rounding.
        shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
        DeviceCamera.jpeg = out.toByteArray();
        activity.findViewById(R.id.btnCamera).performClick();
        // The test expects the file to be written by the time performClick returns; decodeFile
        // gives null if nothing was saved.
        return BitmapFactory.decodeFile(GlobalConstant.getCameraTempFilePath());
    }

    static boolean red(int color)
    {
        // Thresholds are used rather than equality because JPEG shifts the exact colours. Blue
        // pixels fail both the red and the blue test.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    @Test
    public void openSizesPreviewAndFrameFromCameraAndShowsStory() throws Exception
    {
        CameraActivity activity = openFirstStory();
        Camera camera = current();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Opening must start the preview on the back camera, with the display turned 90 degrees.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        Camera.Size preview = camera.getParameters().getPreviewSize();
        Point screen = new Point();
        ((WindowManager) activity.getSystemService(CameraActivity.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        // The expected height is the preview's width-to-height ratio times the screen width: a 640
        // by 480 preview on a 480 px wide screen gives 640. The preview size is read back from the
        // camera, so the check follows whatever size the screen chose.
        int height = (int) ((float) preview.width / preview.height * screen.x);
        assertEquals(height, activity.findViewById(R.id.previewFrame).getLayoutParams().height);
        final ImageView imgFrame = (ImageView) activity.findViewById(R.id.imgFrame);
        assertEquals(screen.x, imgFrame.getLayoutParams().width);
        assertEquals(height, imgFrame.getLayoutParams().height);
        // The frame picture downloads in the background, so the test waits for it instead of
        // checking at once.
        StoryScreen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return imgFrame.getDrawable() != null;
            }
        });

        activity.findViewById(R.id.imgClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exchangeSwitchesBetweenBackAndFrontCamera() throws Exception
    {
        CameraActivity activity = openFirstStory();
        // Each switch must release the old camera, open the other id and start its preview again.
        Camera back = current();
        activity.findViewById(R.id.imgExchange).performClick();
        Camera front = current();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());

        activity.findViewById(R.id.imgExchange).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(current()).isPreviewing());
    }

    @Test
    public void exchangeWithOnlyBackCameraKeepsBackCamera() throws Exception
    {
        // One camera whose CameraInfo keeps the default facing, which is the back value.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity activity = openFirstStory();
        activity.findViewById(R.id.imgExchange).performClick();
        // With no front camera, the switch must end on id 0 with the preview still running.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(current()).isPreviewing());
    }

    @Test
    public void cameraHeldElsewhereLeavesScreenWithoutPicture() throws Exception
    {
        // Every open throws, so the screen, the switch, the shutter and the surface teardown each
        // have to cope with having no camera.
        DeviceCamera.busy = true;
        CameraActivity activity = openFirstStory();
        activity.findViewById(R.id.imgExchange).performClick();
        activity.findViewById(R.id.btnCamera).performClick();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        assertTrue(DeviceCamera.opened.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void takeSavesRotatedPhotoAndOpensFilter() throws Exception
    {
        CameraActivity activity = openFirstStory();
        Bitmap photo = take(activity);
        // A 40 by 30 shot saved as 30 by 40 shows that it was turned a quarter.
        assertEquals(30, photo.getWidth());
        assertEquals(40, photo.getHeight());
        // Back: turned 90 degrees, so the red corner is top right.
        assertTrue(red(photo.getPixel(25, 5)));
        assertFalse(red(photo.getPixel(5, 5)));
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals("First Day on Campus", ((StoryData) filter.getSerializableExtra("story"))._sTitle);

        // Switches to the front camera before the second shot; the earlier photo file is
        // overwritten.
        activity.findViewById(R.id.imgExchange).performClick();
        photo = take(activity);
        assertEquals(30, photo.getWidth());
        // Front: turned -90 degrees and mirrored, so the red corner is bottom right.
        assertTrue(red(photo.getPixel(25, 35)));
        // Red must appear only at the bottom right, which checks both the turn direction and the
        // mirroring.
        assertFalse(red(photo.getPixel(5, 35)));
        assertFalse(red(photo.getPixel(25, 5)));
    }

    @Test
    public void secondTapWhileTakingIsIgnored() throws Exception
    {
        CameraActivity activity = openFirstStory();
        // slow holds the picture back, so the next tap arrives while the first picture is still
        // being taken.
        DeviceCamera.slow = true;
        take(activity);
        // This tap must not reach takePicture, because pending is already set and DeviceCamera
        // would throw.
        activity.findViewById(R.id.btnCamera).performClick();
        // Delivering the held picture afterwards must open the filter screen exactly once, as the
        // two checks on started intents show.
        DeviceCamera.pending.onPictureTaken(DeviceCamera.jpeg, current());
        assertEquals(FilterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void undecodablePictureSavesNothingAndRestartsPreview() throws Exception
    {
        CameraActivity activity = openFirstStory();
        // No JPEG is set, so Robolectric's own picture arrives and can't be decoded. The screen
        // must save nothing, stay open, and restart the preview that DeviceCamera stopped.
        activity.findViewById(R.id.btnCamera).performClick();
        assertFalse(new File(GlobalConstant.getCameraTempFilePath()).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(current()).isPreviewing());
    }
}
