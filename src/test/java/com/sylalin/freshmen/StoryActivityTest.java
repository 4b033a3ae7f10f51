/*
 * Tests the story list screen. Each test builds StoryActivity and waits through StoryScreen until
 * the first reply is shown, then checks the pager's titles, page geometry and pictures, search,
 * and loading further pages. Picture checks wait for ImageLoader's background download, then
 * compare the bitmap's width and one pixel with the normal or high-resolution picture. Paging
 * checks read the activity's nPage and bIsMore fields directly.
 */
package com.sylalin.freshmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.comps.ViewPager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1 to 3 against the story server stand-in: start, search and next page. */
@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest
{
    @After
    public void settle()
    {
        StoryScreen.settle();
    }

    private StoryActivity activity;
    private ViewPager pager;

    @Before
    public void start() throws Exception
    {
        // The pager is looked up before waiting, so it is the same view that the later replies
        // fill.
        activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.view_pager);
        StoryScreen.waitForReply();
    }

    /** The picture shown on a page, once its download has finished. */
    static Bitmap picture(View page) throws Exception
    {
        // Waits for the picture, then requires the progress bar to be gone, since ImageLoader
        // hides it once the picture is shown.
        final ImageView img = (ImageView) page.findViewById(R.id.imgStory);
        StoryScreen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return img.getDrawable() != null;
            }
        });
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsFirstPageCentredWithNormalPictures() throws Exception
    {
        assertEquals(Arrays.asList("First Day on Campus", "Beach Party", "Library Night"), StoryScreen.titles(pager));

        // Centres the first story without animation, then runs the main-looper work that this
        // queues.
        pager.setCurrentItemInCenter(0);
        shadowOf(activity.getMainLooper()).idle();
        View first = pager.getChildAt(0);
        // The pager's children are not in adapter order, so the first story's page is found by its
        // title.
        for (int c = 0; c < pager.getChildCount(); c++)
            if (StoryScreen.title(pager.getChildAt(c)).equals("First Day on Campus"))
                first = pager.getChildAt(c);
        assertEquals("First Day on Campus", StoryScreen.title(first));
        // Example: with the adapter's 0.8 fraction, a 480 px pager gives 384 px pages whose left
        // edge sits 48 px from the scroll position.
        int pageWidth = (int) (pager.getWidth() * 0.8f);
        assertEquals(pageWidth, first.getWidth());
        assertEquals((pager.getWidth() - pageWidth) / 2, first.getLeft() - pager.getScrollX());

        Bitmap bmp = picture(first);
        // A width of 64 and that exact pixel colour mark the normal picture; the large-screen test
        // expects 128 and a different colour.
        assertEquals(64, bmp.getWidth());
        assertEquals(0xFFE53935, bmp.getPixel(10, 10));
    }

    /**
     * The large qualifier makes the screen size class LARGE, so pages load the high_res url.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsHighResPictures() throws Exception
    {
        Bitmap bmp = picture(StoryScreen.pages(pager).get(1));
        assertEquals(128, bmp.getWidth());
        assertEquals(0xFF00ACC1, bmp.getPixel(10, 10));
    }

    @Test
    public void searchFromKeyboardOrIconShowsMatchesOnly() throws Exception
    {
        EditText edtSearch = (EditText) activity.findViewById(R.id.edtSearch);
        edtSearch.setText("BEACH");
        // The keyboard's search action must send the query, show only the matches and hide the
        // keyboard.
        edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StoryScreen.waitForReply();
        assertEquals(Arrays.asList("Beach Party", "Club Fair"), StoryScreen.titles(pager));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        edtSearch.setText("zebra");
        // The search icon sends the query too. No match leaves the pager empty and the screen
        // open.
        activity.findViewById(R.id.imgSearch).performClick();
        StoryScreen.waitForReply();
        assertEquals(Collections.emptyList(), StoryScreen.titles(pager));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nextPageAsksOnceWhileMoreAndNotAfterLast() throws Exception
    {
        // Two calls before the reply arrives must send only one request, so nPage reads 2 rather
        // than 3.
        pager.setCurrentItemInCenter(2);
        activity.loadNextPage();
        activity.loadNextPage();
        assertEquals(2, activity.nPage);
        StoryScreen.waitForReply();
        // Appended, with the current story kept.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList("First Day on Campus", "Beach Party", "Library Night", "Club Fair", "Dorm Life", "Game Day"), StoryScreen.titles(pager));

        // The third page brings only two stories and must clear bIsMore.
        activity.loadNextPage();
        StoryScreen.waitForReply();
        List<String> last = StoryScreen.titles(pager);
        assertEquals(8, last.size());
        assertEquals(Arrays.asList("Graduation Dream", "Homecoming"), last.subList(6, 8));
        assertFalse(activity.bIsMore);
        // With bIsMore false, loadNextPage must not send another request: nPage stays at 3 and the
        // titles are unchanged.
        activity.loadNextPage();
        assertEquals(3, activity.nPage);
        assertTrue(last.equals(StoryScreen.titles(pager)));
    }
}
