// Stand-in for MPAndroidChart v3's ChartAnimator: the animation phases, 1 when not animating.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    private float phaseX = 1f;
    private float phaseY = 1f;

    public float getPhaseX() {
        return phaseX;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }

    public float getPhaseY() {
        return phaseY;
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
    }
}
