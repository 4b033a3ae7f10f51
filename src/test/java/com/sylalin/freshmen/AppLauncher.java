/*
 * Runs the app's launcher activity under Robolectric and prints what a user would see first. It
 * asks the package manager for the launch intent, so it follows whichever activity the manifest
 * marks. It waits through StoryScreen until the reply has been handled, then reads the story
 * titles from the pager.
 */
package com.sylalin.freshmen;

import android.app.Activity;
import android.content.Intent;

import com.mireria.enterprise.freshmen1.R;
import com.sylalin.freshmen.comps.ViewPager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (the README's start command): launches the manifest's launcher
 * activity, lets the main looper run until the stories have arrived, and prints the story pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launch intent names the class only as a string, so the class is loaded by name and
        // checked to be an Activity before Robolectric can build it.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // fully shown before the wait begins.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        StoryScreen.waitForReply();

        List<String> titles = StoryScreen.titles((ViewPager) activity.findViewById(R.id.view_pager));
        System.out.println(activity.getTitle() + " shows " + titles.size() + " story pages:");
        for (String title : titles)
            System.out.println("  " + title);
    }
}
