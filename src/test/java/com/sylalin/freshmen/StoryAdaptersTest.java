/*
 * Exercises the two story adapters under Robolectric. The list adapter builds story rows with
 * sized pictures, asks for the next page when its last row is bound, and releases pictures on
 * recycle. The fragment adapter gives a pager one fragment per story. Each list test first starts
 * a StoryActivity and waits for its opening request's dialog to close, so the adapter has a
 * settled activity to page through. stories() builds the data each test feeds in, and settle()
 * drains the main looper after every test.
 */
package com.sylalin.freshmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.adapter.StoryFragmentAdapter;
import com.sylalin.freshmen.adapter.StorySelectAdapter;
import com.sylalin.freshmen.data.StoryData;
import com.sylalin.freshmen.global.SessionStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: story rows and story fragments, with the stand-in's pictures. */
@RunWith(RobolectricTestRunner.class)
public class StoryAdaptersTest
{
    @After
    public void settle()
    {
        // Drains the main looper so a layout pass or reply left by this test cannot run inside the
        // next one.
        StoryScreen.settle();
    }

    /** Stories as the stand-in names them, ids from..to. */
    static List<StoryData> stories(int from, int to)
    {
        List<StoryData> list = new ArrayList<StoryData>();
        // Bounds are inclusive: stories(1, 3) gives ids 1, 2 and 3, and a from greater than to
        // gives an empty list.
        for (int id = from; id <= to; id++)
        {
            StoryData data = new StoryData();
            data._sStoryId = Integer.toString(id);
            data._sTitle = "Story " + id;
            data._sImage = "story" + id + ".png";
            data._sHighRes = "story" + id + "_hd.png";
            list.add(data);
        }
        return list;
    }

    private StoryActivity startStories() throws Exception
    {
        // setup() takes the activity through its lifecycle to resumed; waitForReply then waits for
        // the loading dialog that start left, so later checks see a settled page count.
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        StoryScreen.waitForReply();
        return activity;
    }

    @Test
    public void rowsShowStorySizedPicturesAndLastRowAsksNextPage() throws Exception
    {
        StoryActivity activity = startStories();
        ListView list = new ListView(activity);
        // 300 and 400 are the width and height given to the adapter; the picture's layout size
        // checked below is derived from them.
        StorySelectAdapter adapter = new StorySelectAdapter(activity, 300, 400);
        // setData followed by appendDataList gives five rows, ids 1 to 5 in that order, so
        // position 3 holds story 4.
        adapter.setData(stories(1, 3));
        adapter.appendDataList(stories(4, 5));
        assertEquals(5, adapter.getCount());

        View row = adapter.getView(3, null, list);
        assertEquals("Story 4", StoryScreen.title(row));
        ImageView img = (ImageView) row.findViewById(R.id.imgStory);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The picture is 70 dp smaller than each given size: at a density of 1.0 that is 230 by
        // 330, with a 20 dp left margin and a 1 dp top margin.
        assertEquals(300 - (int) (70 * density), params.width);
        assertEquals(400 - (int) (70 * density), params.height);
        assertEquals((int) (20 * density), params.leftMargin);
        assertEquals((int) (1 * density), params.topMargin);
        // The pixel colour tells which picture was loaded into the row.
        assertEquals(0xFFFB8C00, StoryActivityTest.picture(row).getPixel(1, 1));

        // Tapping the picture is expected to show a toast with this text.
        img.performClick();
        assertEquals("Story Image", ShadowToast.getTextOfLatestToast());

        assertEquals(1, activity.nPage);
        // Binding position 4, the last of five rows, asks for the next page, so nPage goes from 1
        // to 2; the wait that follows lets that request finish before settle runs.
        adapter.getView(4, null, list);
        assertEquals(2, activity.nPage);
        StoryScreen.waitForReply();
    }

    @Test
    public void recycleHalfReleasesOlderRowsAndRecycleTheRest() throws Exception
    {
        StoryActivity activity = startStories();
        ListView list = new ListView(activity);
        StorySelectAdapter adapter = new StorySelectAdapter(activity, 300, 400);
        adapter.setData(stories(1, 5));
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        List<ImageView> images = new ArrayList<ImageView>();
        for (int i = 0; i < 5; i++)
        {
            View row = adapter.getView(i, null, list);
            bitmaps.add(StoryActivityTest.picture(row));
            images.add((ImageView) row.findViewById(R.id.imgStory));
        }
        // The last row asked for the next page.
        StoryScreen.waitForReply();

        // recycleHalf is expected to release only the two oldest of the five bound rows: their
        // bitmaps are recycled and their image views cleared, while rows 2 to 4 keep theirs.
        adapter.recycleHalf();
        for (int i = 0; i < 5; i++)
        {
            assertEquals(i < 2, bitmaps.get(i).isRecycled());
            assertEquals(i < 2, images.get(i).getDrawable() == null);
        }
        // recycle then releases every row, including the three that recycleHalf left.
        adapter.recycle();
        for (int i = 0; i < 5; i++)
        {
            assertTrue(bitmaps.get(i).isRecycled());
            assertNull(images.get(i).getDrawable());
        }
    }

    @Test
    public void recycleHalfKeepsRowsStillOnScreen() throws Exception
    {
        StoryActivity activity = startStories();
        ListView list = new ListView(activity);
        StorySelectAdapter adapter = new StorySelectAdapter(activity, 300, 400);
        adapter.setData(stories(1, 5));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the attached list lay out and bind its visible rows through the adapter.
        shadowOf(activity.getMainLooper()).idle();
        View row = list.getChildAt(0);
        Bitmap bitmap = StoryActivityTest.picture(row);
        // The list binds its rows again, reusing the row views.
        adapter.notifyDataSetChanged();
        shadowOf(activity.getMainLooper()).idle();
        // Identity check: the same view object sits at position 0 after rebinding, so the adapter
        // has seen one view bound twice.
        assertTrue(row == list.getChildAt(0));

        // Row 0 is the oldest, yet because its view is still in the list, its bitmap must stay
        // unrecycled and still be set on the image.
        adapter.recycleHalf();
        assertFalse(bitmap.isRecycled());
        assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgStory)).getDrawable()).getBitmap() == bitmap);
    }

    @Test
    public void fragmentAdapterShowsOneFragmentPerStory() throws Exception
    {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        // Stores the screen size before the pager creates any fragment.
        SessionStore.setScreenSize(activity);
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id because the fragment tags are built from it, as the lookup at the
        // end shows.
        pager.setId(R.id.view_pager);
        activity.setContentView(pager);
        StoryFragmentAdapter adapter = new StoryFragmentAdapter(activity.getSupportFragmentManager());
        adapter.setData(stories(2, 3));
        pager.setAdapter(adapter);
        shadowOf(activity.getMainLooper()).idle();

        // Two stories give two pages, and both are attached at once because the pager's default
        // offscreen limit keeps the neighbour alive.
        assertEquals(2, pager.getChildCount());
        assertEquals("Story 2", StoryScreen.title(pager.getChildAt(0)));
        assertEquals("Story 3", StoryScreen.title(pager.getChildAt(1)));
        assertEquals(0xFF1E88E5, StoryActivityTest.picture(pager.getChildAt(0)).getPixel(1, 1));

        // Replacing the data with one story drops the count to 1 without laying the pager out
        // again.
        adapter.setData(stories(1, 1));
        assertEquals(1, adapter.getCount());

        // Made again from saved state, as after a rotation, a fragment still shows its story.
        Fragment again = controller.recreate().get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // The fragment at position 0 was made for story 2. After recreate it must still show that
        // story even though the adapter now holds only story 1, so its story comes from saved
        // state.
        assertEquals("Story 2", StoryScreen.title(again.getView()));
    }
}
