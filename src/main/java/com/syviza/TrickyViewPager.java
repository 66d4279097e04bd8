/*
 * A ViewPager whose paging setLocked can switch off, and which treats an IllegalArgumentException
 * from the superclass's touch interception as no interception.
 */
package com.syviza;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TrickyViewPager extends ViewPager {

    private boolean locked = false;

    public TrickyViewPager(Context context) {
        super(context);
    }

    public TrickyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean result = false;
        // While locked nothing is intercepted, so child views get every touch; an exception from
        // the superclass is printed and leaves false.
        if (!locked) {
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (locked) {
            // Returning false while locked means the pager neither consumes the event nor pages.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setLocked(final boolean isLocked) {
        locked = isLocked;
    }

}
