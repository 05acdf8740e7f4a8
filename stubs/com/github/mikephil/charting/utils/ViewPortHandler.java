// Stand-in for MPAndroidChart v3's ViewPortHandler: the chart's size and its content rect.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mChartWidth;
    private float mChartHeight;

    /**
     * Sets the chart's size in pixels, keeping the offsets of the content rect.
     */
    public void setChartDimens(float width, float height) {
        float offsetLeft = mContentRect.left;
        float offsetTop = mContentRect.top;
        float offsetRight = mChartWidth - mContentRect.right;
        float offsetBottom = mChartHeight - mContentRect.bottom;
        mChartWidth = width;
        mChartHeight = height;
        restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    /**
     * Sets the content rect by its offsets from the chart's edges, in pixels.
     */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }
}
