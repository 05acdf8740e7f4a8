/*
 * Turns a stream of three-axis motion samples into a smoothed activity level. Each call compares
 * the new sample with the previous one, ignores per-axis changes below the threshold, and feeds
 * the summed change into a first-order IIR filter. The filter value and the previous sample are
 * instance state, so each sensor stream needs its own instance, with samples passed in arrival
 * order.
 */
package com.lib.kiddoble.util;

import java.util.Vector;

public class MotionToEnergeticConverter {
    Double energeticValue = 0D;
    /**
     * Per-axis absolute changes under 150 count as zero, which filters out small jitter.
     */
    static Integer motionChangeThreshold = 150;

    Vector<Integer> lastMotion;

    public Double computeRunningEnergeticValue(Vector<Integer> currentMotionVector) {
        // On the first call the sample is compared with itself, so all differences are 0 and the
        // value only decays.
        if (lastMotion == null) lastMotion = currentMotionVector;
        // Each vector must hold at least three elements, read as X, Y and Z.
        final int motionDifferenceX = Math.abs(lastMotion.elementAt(0) - currentMotionVector.elementAt(0));
        final int motionDifferenceY = Math.abs(lastMotion.elementAt(1) - currentMotionVector.elementAt(1));
        final int motionDifferenceZ = Math.abs(lastMotion.elementAt(2) - currentMotionVector.elementAt(2));

        int realMotionDifferenceX = motionDifferenceX < motionChangeThreshold ? 0 : motionDifferenceX;
        int realMotionDifferenceY = motionDifferenceY < motionChangeThreshold ? 0 : motionDifferenceY;
        int realMotionDifferenceZ = motionDifferenceZ < motionChangeThreshold ? 0 : motionDifferenceZ;

        // IIR Filter:
        // new value = last value * 0.9 + new peak value * 0.1
        energeticValue = 0.9 * energeticValue + 0.1 * (realMotionDifferenceX + realMotionDifferenceY + realMotionDifferenceZ);

        // The caller's vector is kept by reference, so later changes to it alter the next
        // comparison.
        lastMotion = currentMotionVector;

        return energeticValue;
    }
}
