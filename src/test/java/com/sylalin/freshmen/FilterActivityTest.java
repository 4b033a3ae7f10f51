/*
 * Tests the filter screen on a real photo taken with CameraActivityTest's helpers. Before each
 * test the camera shadow is reset, the first story's camera screen is opened, a picture is taken,
 * and the intent it starts toward the filter screen is kept. Each test builds FilterActivity from
 * that intent, then checks the photo and frame, or opens ShareDialog and checks the share intent
 * for each choice. The shadow in Config must match CameraActivityTest's, because the setup goes
 * through that camera.
 */
package com.sylalin.freshmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.GlobalConstant;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the filter screen after a picture is taken, and sharing through ShareDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterActivityTest
{
    @After
    public void settle()
    {
        StoryScreen.settle();
    }

    private Intent toFilter;

    @Before
    public void takePicture() throws Exception
    {
        // device() uses no instance state, so a fresh test object is enough to reset the shared
        // camera statics.
        new CameraActivityTest().device();
        CameraActivity camera = CameraActivityTest.openFirstStory();
        CameraActivityTest.take(camera);
        // Kept exactly as it was started, so every test sees the story extra the camera screen
        // really passed.
        toFilter = shadowOf(camera).getNextStartedActivity();
    }

    @Test
    public void showsPhotoWithFrameAndBackFinishes() throws Exception
    {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        ImageView photo = (ImageView) activity.findViewById(R.id.imv_main);
        // A height of 40 is the 40 by 30 shot after the quarter turn, which shows the displayed
        // bitmap is the saved file.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
        final ImageView frame = (ImageView) activity.findViewById(R.id.imgFrame);
        StoryScreen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.getDrawable() != null;
            }
        });
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());

        // Without a saved photo the screen shows none and keeps running.
        new java.io.File(GlobalConstant.getCameraTempFilePath()).delete();
        // Built again from the same intent with no file present. setImageBitmap(null) still leaves
        // a BitmapDrawable, so the check is on its bitmap rather than on the drawable.
        activity = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imv_main)).getDrawable()).getBitmap());
    }

    private ShareDialog openShare(FilterActivity activity, String sEdited)
    {
        activity.findViewById(R.id.imgSave).performClick();
        // The latest dialog is the one this click just showed; the cast fails if the screen showed
        // some other kind of dialog.
        ShareDialog dlg = (ShareDialog) ShadowDialog.getLatestDialog();
        EditText edtDesc = (EditText) dlg.findViewById(R.id.edtDesc);
        // The dialog opens holding the story's description, before the test replaces it with its
        // own text.
        assertEquals("Find your way around the main hall.", edtDesc.getText().toString());
        edtDesc.setText(sEdited);
        return dlg;
    }

    /** The dialog's dismiss listener runs from the main looper. */
    private static Intent shared(FilterActivity activity)
    {
        // Without idling, the share started by the dismiss listener has not happened yet and no
        // intent would be found.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertShared(Intent intent, String sPackage, String sText)
    {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(sPackage, intent.getPackage());
        assertEquals("image/jpeg", intent.getType());
        assertEquals(sText, intent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream must point at the same temp file the camera saved, compared by path.
        assertEquals(GlobalConstant.getCameraTempFilePath(), ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void shareDialogSharesToFacebookOrInstagramOrNothing() throws Exception
    {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        assertEquals("First Day on Campus", ((StoryData) activity.getIntent().getSerializableExtra("story"))._sTitle);

        // Each share opens a new dialog from the same screen. The Facebook button must leave nMode
        // at 1 and close the dialog, so the edited text is sent.
        openShare(activity, "On campus!").findViewById(R.id.btnViaFB).performClick();
        assertShared(shared(activity), "com.facebook.katana", "On campus!");

        openShare(activity, "Day one").findViewById(R.id.btnViaInst).performClick();
        assertShared(shared(activity), "com.instagram.android", "Day one");

        // Closing with the cross leaves nMode at 0 and sDesc at the story text, dropping the edit,
        // so nothing is shared.
        ShareDialog dlg = openShare(activity, "never sent");
        dlg.findViewById(R.id.imgDlgClose).performClick();
        assertEquals(0, dlg.nMode);
        assertEquals("Find your way around the main hall.", dlg.sDesc);
        assertNull(shared(activity));
    }
}
