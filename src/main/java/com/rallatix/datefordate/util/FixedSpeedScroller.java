package com.rallatix.datefordate.util;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration it is given, so every page change of a pager takes the same
 * time whatever the distance.
 */
public class FixedSpeedScroller extends Scroller {
    private static final int DURATION = 1000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
