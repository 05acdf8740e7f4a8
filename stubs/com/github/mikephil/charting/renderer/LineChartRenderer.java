// Stand-in for MPAndroidChart v3's LineChartRenderer: only the filled area under a line.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends BarLineScatterCandleBubbleRenderer {
    protected LineDataProvider mChart;
    protected Path mGenerateFilledPathBuffer = new Path();
    private final Paint mFillPaint = new Paint();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills between the entries bounds.min to bounds.min + bounds.range and the y position given
     * by the data set's fill formatter (0 without one).
     */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {
        IFillFormatter formatter = dataSet.getFillFormatter();
        // Without a formatter this stub fills down to y 0; MPAndroidChart's LineDataSet always has
        // a formatter, by default DefaultFillFormatter, which picks the fill line from the chart's
        // y range.
        float fillY = formatter == null ? 0f : formatter.getFillLinePosition(dataSet, mChart);
        float phaseY = mAnimator.getPhaseY();
        int end = bounds.min + bounds.range;

        Path filled = mGenerateFilledPathBuffer;
        filled.reset();
        filled.moveTo(dataSet.getEntryForIndex(bounds.min).getX(), fillY);
        for (int i = bounds.min; i <= end; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            filled.lineTo(e.getX(), e.getY() * phaseY);
        }
        filled.lineTo(dataSet.getEntryForIndex(end).getX(), fillY);
        filled.close();

        trans.pathValueToPixel(filled);

        Drawable drawable = dataSet.getFillDrawable();
        if (drawable != null)
            drawFilledPath(c, filled, drawable);
        else
            drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());
    }

    /**
     * Draws the drawable, stretched over the content rect, inside the path (pixel coordinates).
     */
    protected void drawFilledPath(Canvas c, Path filledPath, Drawable drawable) {
        RectF content = mViewPortHandler.getContentRect();
        int save = c.save();
        c.clipRect(content);
        c.clipPath(filledPath);
        drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
        drawable.draw(c);
        c.restoreToCount(save);
    }

    /**
     * Fills the path (pixel coordinates) with fillColor's RGB at fillAlpha (0-255), clipped to the
     * content rect.
     */
    protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
        int save = c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        mFillPaint.setColor((fillAlpha << 24) | (fillColor & 0xffffff));
        c.drawPath(filledPath, mFillPaint);
        c.restoreToCount(save);
    }
}
