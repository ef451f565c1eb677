package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab strip for a ViewPager: one tab per page, titled by the pager's adapter, kept in step with
 * the pager in both directions.
 */
public class PagerSlidingTabStrip extends TabLayout {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        setupWithViewPager(pager);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * The listener hears the page changes of the pager, whether it is set before or after the
     * pager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager != null) {
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            viewPager.addOnPageChangeListener(listener);
        }
        pageChangeListener = listener;
    }
}
