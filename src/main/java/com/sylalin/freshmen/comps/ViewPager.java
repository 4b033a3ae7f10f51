/*
 * enableCenterLockOfChilds only sets a flag and asks for a new layout; the work happens on every
 * onMeasure. There the adapter's width fraction becomes equal side padding and a negative page
 * margin, before the support pager measures its pages. The centring applies only when the adapter
 * extends comps.PagerAdapter; with any other adapter the pager behaves exactly as the support one.
 */
package com.sylalin.freshmen.comps;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager whose pages, once enableCenterLockOfChilds() is called, take the
 * adapter's getPageWidth() of the pager width, the current page in the middle and the edges of its
 * neighbours showing beside it.
 */
public class ViewPager extends android.support.v4.view.ViewPager
{
    /**
     * Off until enableCenterLockOfChilds is called; nothing shown ever clears it.
     */
    private boolean bCenterLock = false;

    public ViewPager(Context context)
    {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void enableCenterLockOfChilds()
    {
        bCenterLock = true;
        // The neighbours are drawn in the side padding.
        setClipToPadding(false);
        requestLayout();
    }

    public void setCurrentItemInCenter(int item)
    {
        // Jumps without the scroll animation; the centring itself comes from the padding that
        // onMeasure sets.
        setCurrentItem(item, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (bCenterLock && getAdapter() instanceof PagerAdapter)
        {
            // A page is as wide as the pager less both paddings, and pages follow each other at the
            // pager width plus the page margin: a negative margin of the padding puts them side by
            // side, so in a 1000 px pager a 0.8 page is 800 px wide and starts 100 px from the left.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Only the current item's fraction is read, and the padding and margin it gives apply
            // to every page.
            int pageWidth = (int) (width * ((PagerAdapter) getAdapter()).getPageWidth(getCurrentItem()));
            int side = (width - pageWidth) / 2;
            // Padding and margin are compared before they are set, so a measure pass only changes
            // them when the width or the fraction has changed.
            if (getPaddingLeft() != side || getPaddingRight() != side)
                setPadding(side, getPaddingTop(), side, getPaddingBottom());
            if (getPageMargin() != pageWidth - width)
                setPageMargin(pageWidth - width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
