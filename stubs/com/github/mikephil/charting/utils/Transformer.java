// Stand-in for MPAndroidChart v3's Transformer: maps value coordinates to pixels in the content rect.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class Transformer {
    private final Matrix mMatrixValueToPx = new Matrix();
    private final ViewPortHandler mViewPortHandler;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Maps x xChartMin..xChartMin + deltaX onto the content rect's width and y yChartMin..yChartMin
     * + deltaY onto its height, y growing upwards. Call again when the content rect changes.
     */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        RectF content = mViewPortHandler.getContentRect();
        float scaleX = deltaX == 0 ? 0 : content.width() / deltaX;
        float scaleY = deltaY == 0 ? 0 : content.height() / deltaY;
        mMatrixValueToPx.setTranslate(-xChartMin, -yChartMin);
        mMatrixValueToPx.postScale(scaleX, -scaleY);
        mMatrixValueToPx.postTranslate(content.left, content.bottom);
    }

    /**
     * Transforms the path from value coordinates to pixels, in place.
     */
    public void pathValueToPixel(Path path) {
        path.transform(mMatrixValueToPx);
    }
}
