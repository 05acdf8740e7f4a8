/*
 * Holds another line data set whose entries serve as the lower edge of a fill area, in place of
 * the single fill height the fill formatter interface asks for.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class MyFillFormatter implements IFillFormatter {

    private ILineDataSet boundaryDataSet;

    public MyFillFormatter() {
        this(null);
    }

    public MyFillFormatter(ILineDataSet boundaryDataSet) {
        this.boundaryDataSet = boundaryDataSet;
    }

    /**
     * Returns null when built without a boundary; the stored set must be a LineDataSet, or the
     * cast throws.
     */
    public List<Entry> getFillLineBoundary() {
        if (boundaryDataSet != null)
            return ((LineDataSet)boundaryDataSet).getValues();
        return null;
    }

    @Override
    public float getFillLinePosition(ILineDataSet iLineDataSet, LineDataProvider lineDataProvider) {
        // Fixed at zero, since the renderer in this package reads the boundary entries instead.
        return 0;
    }
}
