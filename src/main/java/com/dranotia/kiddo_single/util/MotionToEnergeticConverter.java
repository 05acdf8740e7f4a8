/*
 * Turns a stream of 3-axis accelerometer samples into a smoothed activity level. Each call
 * compares the new sample with the previous one and drops per-axis changes below the threshold. It
 * sums the remaining changes and blends the sum into a running value with weight 0.1. The previous
 * sample and the running value persist between calls, so each stream needs its own instance.
 */
package com.dranotia.kiddo_single.util;

import java.util.Vector;

public class MotionToEnergeticConverter {
    Double energeticValue = 0d;
    Vector<Integer> lastMotion;

    //Value below which one axis is not considered
    static Integer motionChangeThreshold = 150;

    /**
     * accel must hold at least three elements, read as x, y and z at indices 0 to 2.
     */
    public Double computeRunningEnergeticValue(Vector<Integer> accel) {
        int ignoredDelta = 0;

        Vector<Integer> referenceAccel = lastMotion;
        // We need that for the first to compute a runningenergeticvalue of 0
        if (referenceAccel == null)
            referenceAccel = accel;
        int deltaX = Math.abs(referenceAccel.elementAt(0) - accel.elementAt(0));
        // A change of 149 counts as 0, while 150 or more counts in full.
        deltaX = deltaX < motionChangeThreshold ? ignoredDelta : deltaX;

        int deltaY = Math.abs(referenceAccel.elementAt(1) - accel.elementAt(1));
        deltaY = deltaY < motionChangeThreshold ? ignoredDelta : deltaY;

        int deltaZ = Math.abs(referenceAccel.elementAt(2) - accel.elementAt(2));
        deltaZ = deltaZ < motionChangeThreshold ? ignoredDelta : deltaZ;

        int motionChange = deltaX + deltaY + deltaZ;

        // Starting from 0 with deltas x=200, y=100 and z=300, the y change is dropped and the sum
        // is 500, giving 0×0.9+500×0.1=50. Repeating the same sample gives 45.
        energeticValue = (((energeticValue * 0.9) + (motionChange * 0.1)));
        // Keeps the caller's vector itself, so changing it after the call alters the reference for
        // the next comparison.
        lastMotion = accel;

        return energeticValue;
    }
}
