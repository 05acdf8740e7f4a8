/*
 * Feeds accelerometer vectors into one MotionToEnergeticConverter and checks the running value
 * after each. An axis change counts only if it is at least 150 from the previous vector, and the
 * running value is 0.9 of the old value plus 0.1 of the counted changes.
 */
package com.dranotia.kiddo_single.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Vector;

public class MotionToEnergeticConverterTest {
    /**
     * Builds the three-axis vector in x, y, z order.
     */
    private static Vector<Integer> v(int x, int y, int z) {
        return new Vector<>(java.util.List.of(x, y, z));
    }

    @Test
    public void axisChangesUnder150CountAsNoneAndEachValueWeighsOneTenth() {
        MotionToEnergeticConverter converter = new MotionToEnergeticConverter();
        assertEquals(0.0, converter.computeRunningEnergeticValue(v(500, 500, 500)), 1e-9);
        // Both 149 changes fall under 150, so the running value stays 0.
        assertEquals(0.0, converter.computeRunningEnergeticValue(v(649, 351, 500)), 1e-9);
        // From the last vector: 150 on x counts, 149 on y does not, 1000 on z counts.
        assertEquals(115.0, converter.computeRunningEnergeticValue(v(799, 500, 1500)), 1e-9);
        // The same vector again changes nothing, so 115 decays to 0.9 × 115 = 103.5.
        assertEquals(103.5, converter.computeRunningEnergeticValue(v(799, 500, 1500)), 1e-9);
    }
}
