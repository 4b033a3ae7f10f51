/*
 * recursiveRecycle takes weak references so that it keeps no screen alive. It skips views already
 * collected and walks each remaining tree depth first, detaching and recycling the bitmap of every
 * ImageView it reaches.
 */
package com.sylalin.freshmen.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Releases the bitmaps that views hold.
 */
public class RecycleUtils
{
    /**
     * For each view still alive, releases the bitmaps of every image view in its tree.
     */
    public static void recursiveRecycle(List<WeakReference<View>> recycleList)
    {
        for (WeakReference<View> ref : recycleList)
        {
            View view = ref.get();
            // A cleared reference means the view is already gone, and it is skipped without error.
            if (view != null)
                recursiveRecycle(view);
        }
    }

    private static void recursiveRecycle(View view)
    {
        if (view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            // The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
            imageView.setImageDrawable(null);
            // Only bitmap drawables are recycled; any other drawable is just detached from the
            // view.
            if (drawable instanceof BitmapDrawable)
            {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The isRecycled check means a bitmap shown by two views, or reached through two
                // lists, is recycled only once.
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                recursiveRecycle(group.getChildAt(i));
        }
    }
}
