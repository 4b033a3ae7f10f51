/*
 * DisplayImage first records which url a view now wants, then answers from the memory cache or
 * queues a download on a pool of three threads shared by all loaders. The pool thread only
 * downloads and decodes. Its result is posted through a Handler to the main looper, where it is
 * cached and shown only if the view still wants that url. Nothing in the class removes cache
 * entries, so every picture loaded stays in memory for as long as the loader lives.
 */
package com.sylalin.freshmen.imagelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from the network in image views: each is downloaded and decoded off the main
 * thread, shown on the main thread and kept in memory for the next request of the same url.
 */
public class ImageLoader
{
    /**
     * Keyed by url. A recycled bitmap found here is not shown; the url is downloaded again.
     */
    private final Map<String, Bitmap> mMemoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /** The url each view was last handed, so a late picture for an older url is dropped. */
    private final Map<ImageView, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Static, so all loaders together run at most three downloads at a time and further requests
     * wait in the queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler;

    public ImageLoader(Context context)
    {
        // Bound to the main looper so that the posted result touches the views on the UI thread.
        mHandler = new Handler(context.getMainLooper());
    }

    public void DisplayImage(String url, ImageView imageView)
    {
        DisplayImage(url, imageView, null);
    }

    /**
     * The progress view, if any, shows while the picture loads and hides once it is shown or has
     * failed.
     */
    public void DisplayImage(final String url, final ImageView imageView, final View progressView)
    {
        // Recorded before anything else, so a download still running for an older url sees that it
        // no longer matches. The weak keys let the map forget views that have been collected.
        mViewUrls.put(imageView, url);
        Bitmap bitmap = mMemoryCache.get(url);
        // A bitmap recycled elsewhere, for example by RecycleUtils while still cached, counts as a
        // miss and is fetched again.
        if (bitmap != null && !bitmap.isRecycled())
        {
            imageView.setImageBitmap(bitmap);
            setVisible(progressView, false);
            return;
        }
        // Clears the old picture so a reused view doesn't show the previous url's image while this
        // one loads.
        imageView.setImageDrawable(null);
        setVisible(progressView, true);
        // Two requests for the same url made before either finishes will download it twice; both
        // results are cached, and the later one replaces the earlier.
        sExecutor.execute(new Runnable() {
            public void run() {
                final Bitmap loaded = download(url);
                mHandler.post(new Runnable() {
                    public void run() {
                        // A failed download caches nothing, so the next request for that url tries
                        // again.
                        if (loaded != null)
                            mMemoryCache.put(url, loaded);
                        // Example: a view asked for A and then for B. When A arrives it is cached
                        // but not shown, and the progress view stays visible for B's load.
                        if (!url.equals(mViewUrls.get(imageView)))
                            return;
                        // On failure the view stays empty and only the progress view is hidden.
                        if (loaded != null)
                            imageView.setImageBitmap(loaded);
                        setVisible(progressView, false);
                    }
                });
            }
        });
    }

    private static void setVisible(View view, boolean bVisible)
    {
        if (view != null)
            view.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    /** Returns null when the picture can't be fetched or decoded. */
    private static Bitmap download(String url)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 30 s to connect and up to 30 s between reads. A timeout throws into the
            // catch below, which gives null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            try
            {
                // decodeStream returns null for data that isn't an image, and that null is passed
                // back as it is.
                return BitmapFactory.decodeStream(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ImageLoader", "Failed to load " + url, e);
            return null;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
}
