/*
 * Helpers that drive Robolectric's main looper by hand, idling it so posted layout passes, dialogs
 * and replies run before the screen is read. waitFor polls a condition between idles under a
 * 20-second deadline, and waitForReply builds on it to wait for the latest dialog to close. pages
 * and titles walk the custom ViewPager item by item to gather its page views and their story
 * titles.
 */
package com.sylalin.freshmen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.comps.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** What the tests and the launcher do as the host: run the main looper, read the story pages. */
public class StoryScreen
{
    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // The deadline is checked only after the condition fails, so a condition that holds on the
        // last pass still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            // Idling first runs pending messages, such as a posted reply, before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            // A short pause between polls keeps the loop from spinning while other work finishes.
            Thread.sleep(20);
        }
    }

    /**
     * Runs what a test left on the main looper: a layout pass left pending would otherwise run into
     * the next test's looper.
     */
    public static void settle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the loading dialog of the last request is gone. */
    public static void waitForReply() throws Exception
    {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dlg = ShadowDialog.getLatestDialog();
                // A null dialog means none was shown yet, so the wait goes on; it ends only once a
                // latest dialog exists and is hidden.
                return dlg != null && !dlg.isShowing();
            }
        });
    }

    /**
     * The pager's pages in order, each brought to the centre as a person swiping would. They are
     * ordered by where they stand, so a page made again for the same place replaces the old one.
     */
    public static List<View> pages(ViewPager pager)
    {
        // Keyed by left edge, so a page seen at several scroll positions is kept once and the
        // pages come out ordered left to right.
        TreeMap<Integer, View> pages = new TreeMap<Integer, View>();
        // A pager with no adapter yields an empty list.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++)
        {
            // Each item is centred in turn so pages not yet attached get a chance to be created.
            pager.setCurrentItemInCenter(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < pager.getChildCount(); c++)
                pages.put(pager.getChildAt(c).getLeft(), pager.getChildAt(c));
        }
        return new ArrayList<View>(pages.values());
    }

    public static List<String> titles(ViewPager pager)
    {
        List<String> titles = new ArrayList<String>();
        for (View page : pages(pager))
            titles.add(title(page));
        return titles;
    }

    public static String title(View page)
    {
        // Throws if the page has no txtStoryName view (NullPointerException) or if that view is
        // not a TextView (ClassCastException).
        return ((TextView) page.findViewById(R.id.txtStoryName)).getText().toString();
    }
}
