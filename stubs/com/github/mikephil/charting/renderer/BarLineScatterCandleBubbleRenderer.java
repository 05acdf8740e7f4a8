// Stand-in for MPAndroidChart v3's BarLineScatterCandleBubbleRenderer: a renderer's animator and view port, and XBounds.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineScatterCandleBubbleRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;

    public BarLineScatterCandleBubbleRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
    }

    /**
     * The entry indices of a data set to draw: min to min + range (range shortened by phaseX).
     */
    public class XBounds {
        public int min;
        public int max;
        public int range;

        /**
         * min: the last entry at or left of the lowest visible x (else 0); max: the first entry at
         * or right of the highest visible x (else the last). Entries are sorted by x.
         */
        public void set(LineDataProvider chart, ILineDataSet dataSet) {
            float low = chart.getLowestVisibleX();
            float high = chart.getHighestVisibleX();
            int count = dataSet.getEntryCount();

            min = 0;
            while (min + 1 < count && dataSet.getEntryForIndex(min + 1).getX() <= low)
                min++;

            max = Math.max(count - 1, 0);
            while (max > 0 && dataSet.getEntryForIndex(max - 1).getX() >= high)
                max--;

            float phaseX = Math.max(0f, Math.min(1f, mAnimator.getPhaseX()));
            range = (int) ((max - min) * phaseX);
        }
    }
}
