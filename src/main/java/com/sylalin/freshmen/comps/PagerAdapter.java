/*
 * Subclass this rather than the support adapter so that comps.ViewPager can size its pages, and
 * override getPageWidth to narrow them.
 */
package com.sylalin.freshmen.comps;

/**
 * The support library's PagerAdapter with the page width that comps.ViewPager reads.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter
{
    /**
     * Fraction of the pager width given to the page at position; the whole width by default.
     */
    public float getPageWidth(int position)
    {
        return 1.0f;
    }
}
