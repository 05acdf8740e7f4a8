/*
 * Renders a line data set's fill down to a boundary data set with MyLineLegendRenderer and checks
 * the painted pixels and each fill path's bounds. fill sets up a 299 × 100 px viewport with 1 px
 * per x unit and 10 px per y unit, and a renderer subclass whose drawFilledPath records each
 * path's bounds before drawing it. The renderer fills in segments of 128 entries, so 300 entries
 * give three paths.
 */
package com.github.mikephil.charting.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartFillTest {
    @Test
    public void fillsBetweenTheDataSetAndItsBoundaryIn128EntrySegments() {
        // 300 entries, x 0..299 on 299 px; the line at y 8, its boundary at y 2, y 0..10 on 100 px.
        List<Entry> line = new ArrayList<>();
        List<Entry> boundary = new ArrayList<>();
        for (int x = 0; x < 300; x++) {
            line.add(new Entry(x, 8));
            boundary.add(new Entry(x, 2));
        }
        // The bitmap matches the viewport size, so pixel coordinates equal chart coordinates.
        Bitmap bitmap = Bitmap.createBitmap(299, 100, Bitmap.Config.ARGB_8888);
        // Runs the fill on the bitmap and keeps each segment's bounds.
        List<RectF> segments = fill(line, boundary, bitmap);

        int filled = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 299; x++) {
                // Counts pixels that are exactly opaque red, which is the fill color at alpha 255.
                filled += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        System.out.println("chart fill: " + filled + " px filled; segments " + segments);
        // Rows y 20 (value 8) to 80 (value 2) are filled, nothing above or below.
        assertEquals(Color.RED, bitmap.getPixel(150, 50));
        assertEquals(0, bitmap.getPixel(150, 10));
        assertEquals(0, bitmap.getPixel(150, 90));
        // 60 full rows (20 to 79) of 299 px: 17940 filled pixels.
        assertEquals(299 * 60, filled);
        // Segments cover x 0–128, 128–256 and 256–299, and each begins at the entry where the
        // previous one ends.
        assertEquals(List.of(new RectF(0, 20, 128, 80), new RectF(128, 20, 256, 80), new RectF(256, 20, 299, 80)),
                segments);
    }

    @Test
    public void eachSegmentStartsAtItsOwnBoundaryValue() {
        // The boundary steps from y 2 to y 4 at x 128, where the second segment starts.
        List<Entry> line = new ArrayList<>();
        List<Entry> boundary = new ArrayList<>();
        for (int x = 0; x < 300; x++) {
            line.add(new Entry(x, 8));
            // Entries 0–127 have boundary 2, and entries 128 and up have 4.
            boundary.add(new Entry(x, x < 128 ? 2 : 4));
        }
        List<RectF> segments = fill(line, boundary, Bitmap.createBitmap(299, 100, Bitmap.Config.ARGB_8888));
        // The second and third segments reach only to y 60 (value 4); the first keeps its bottom
        // at 80 from the boundary 2 where it begins.
        assertEquals(List.of(new RectF(0, 20, 128, 80), new RectF(128, 20, 256, 60), new RectF(256, 20, 299, 60)),
                segments);
    }

    /** Fills line over boundary (x 0..299 on 299 px, y 0..10 on 100 px) and returns each segment's bounds. */
    private static List<RectF> fill(List<Entry> line, List<Entry> boundary, Bitmap bitmap) {
        LineDataSet set = new LineDataSet(line, "heart rate");
        // MyFillFormatter takes the boundary data set, so the fill runs from the line down to
        // those values rather than to an axis.
        set.setFillFormatter(new MyFillFormatter(new LineDataSet(boundary, "baseline")));
        set.setFillColor(Color.RED);
        // Full alpha keeps the painted pixels exactly Color.RED for the count.
        set.setFillAlpha(255);
        ViewPortHandler viewPort = new ViewPortHandler();
        viewPort.setChartDimens(299, 100);
        Transformer trans = new Transformer(viewPort);
        // x 0..299 over 299 px and y 0..10 over 100 px, with y flipped: value 8 maps to y 20 and
        // value 2 to y 80.
        trans.prepareMatrixValuePx(0, 299, 10, 0);
        LineDataProvider chart = new LineDataProvider() {
            public float getLowestVisibleX() { return 0; }
            public float getHighestVisibleX() { return 299; }
        };
        List<RectF> segments = new ArrayList<>();
        // The subclass taps each filled path on its way to the canvas.
        MyLineLegendRenderer renderer = new MyLineLegendRenderer(chart, new ChartAnimator(), viewPort) {
            @Override
            protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
                RectF segment = new RectF();
                // computeBounds with exact set to true measures the path's points, not just its
                // control points.
                filledPath.computeBounds(segment, true);
                segments.add(segment);
                // Calling super also paints the path, so the pixel checks see the real output.
                super.drawFilledPath(c, filledPath, fillColor, fillAlpha);
            }
        };
        // XBounds is an inner class, so it needs this renderer instance.
        MyLineLegendRenderer.XBounds bounds = renderer.new XBounds();
        // Takes the visible range 0..299 from chart and clamps it to set's entries.
        bounds.set(chart, set);

        renderer.drawLinearFill(new Canvas(bitmap), set, trans, bounds);
        return segments;
    }
}
