// Stand-in for MPAndroidChart v3's LineDataProvider: the chart as the renderers see it.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
    /** The smallest x value shown in the content rect. */
    float getLowestVisibleX();

    /** The largest x value shown in the content rect. */
    float getHighestVisibleX();
}
