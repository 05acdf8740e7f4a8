package com.github.mikephil.charting.utils;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.BarLineScatterCandleBubbleRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import java.util.List;

/**
 * Fills the area between a data set and the boundary data set held by its MyFillFormatter.
 */
public class MyLineLegendRenderer extends LineChartRenderer {

    public MyLineLegendRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, BarLineScatterCandleBubbleRenderer.XBounds bounds) {

        Path filled = mGenerateFilledPathBuffer;

        int startingIndex = bounds.min;
        int endingIndex = bounds.range + bounds.min;
        // Segments share their edge index. With min 0 and range 300 they are 0–128, 128–256 and
        // 256–300. The next start, 384, is past the end and stops the loop.
        int indexInterval = 128;

        int currentStartIndex;
        int currentEndIndex;
        int iterations = 0;

        // Continue until all values plotted, in segments of indexInterval entries
        do {
            currentStartIndex = startingIndex + iterations * indexInterval;

            // Fix up final index if it's past the end
            currentEndIndex = currentStartIndex + indexInterval > endingIndex ? endingIndex : currentStartIndex + indexInterval;

            if (currentStartIndex <= currentEndIndex) {
                // Generate the fill path for the segment
                generateFilledPath(dataSet, currentStartIndex, currentEndIndex, filled);

                // Apply viewport rotation,scaling and translation and display the segment
                trans.pathValueToPixel(filled);

                final Drawable drawable = dataSet.getFillDrawable();

                // A fill drawable takes priority over the fill color and alpha.
                if (drawable != null) {

                    drawFilledPath(c, filled, drawable);
                } else {

                    drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());
                }
            }

            iterations += 1;
        } while (currentStartIndex <= currentEndIndex);
    }

    /**
     * Generates the path that is used for filled drawing.
     *
     * @param dataSet            The dataset from which to read the entries.
     * @param startingIndex      The index from where to start reading the entries.
     * @param endingIndex        The index from where to stop reading the entries.
     * @param filledPathBuffer   The buffer into which to write the path that is
     *                           determined by the values between startingIndex and endingIndex.
     */
    private void generateFilledPath(final ILineDataSet dataSet, final int startingIndex, final int endingIndex, final Path filledPathBuffer) {
        // Get the entries of the bounding dataset
        List<Entry> boundaryEntries = ((MyFillFormatter) dataSet.getFillFormatter()).getFillLineBoundary();

        final float phaseY = mAnimator.getPhaseY();

        filledPathBuffer.reset();

        // The path starts at the boundary y at startingIndex.
        Entry e1 = dataSet.getEntryForIndex(startingIndex);
        filledPathBuffer.moveTo(e1.getX(), boundaryEntries.get(startingIndex).getY());
        filledPathBuffer.lineTo(e1.getX(), e1.getY() * phaseY);

        // Trace the dataset forwards
        for (int x = startingIndex + 1; x <= endingIndex; x++) {

            final Entry e2 = dataSet.getEntryForIndex(x);

            filledPathBuffer.lineTo(e2.getX(), e2.getY() * phaseY);
        }

        // Loop backwards along the bounding dataset from the last entry to the first one
        for (int i = endingIndex; i > startingIndex; i--) {
            // Boundary entries are read by the same indices as the data set, so the boundary needs
            // at least endingIndex + 1 entries. They are scaled by phaseY, so both edges animate
            // together.
            Entry en = boundaryEntries.get(i);
            filledPathBuffer.lineTo(en.getX(), en.getY() * phaseY);
        }

        // Closing joins the last boundary point back to the start point.
        filledPathBuffer.close();
    }
}
