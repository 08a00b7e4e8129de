/*
 * Turns one sample color into a box of HSV bounds, a min array and a max array, which callers read
 * after calling updateFromColor. The getters return null until the first update. Each update
 * replaces both arrays with new ones instead of writing into the old ones. The constructor turns
 * the percent into a fraction, so 15 gives a tolerance of 0.15 and a saturation range of 0.075,
 * but the box itself comes only from the fixed deltas in computeRange.
 */
package app.color;

import android.graphics.Color;

import app.logging.Logger;

import java.util.Arrays;

public class HsvRange {
    private final float tolerance;
    private final float lowSatThreshold;
    private final float midSatThreshold;
    private final float highSatThreshold;
    private final float maxSat;
    private final float minValue;
    private final float maxValue;
    private float hueRange;
    private float satRange;
    private float valueRange;
    private float[] minHsv;
    private float[] maxHsv;
    private final float minHue;
    private final float maxHue;
    private final float minHueOffset;
    private final float maxHueOffset;

    public HsvRange(int tolerancePercent) {
        lowSatThreshold = 0.07F;
        midSatThreshold = 0.2F;
        highSatThreshold = 0.85F;
        maxSat = 1.0F;
        minValue = 0.0F;
        maxValue = 1.0F;
        minHue = 0.0F;
        maxHue = 360.0F;
        minHueOffset = 0.0F;
        maxHueOffset = 10.0F;
        tolerance = tolerancePercent / 100.0F;
        hueRange = 50.0F;
        satRange = 0.0F + tolerance * 0.5F;
        valueRange = 0.2F;
    }

    private void computeRange(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];
        float sat = hsv[1];
        float value = hsv[2];
        Logger.log("pixel h=" + hue + ", s=" + sat + ", v=" + value);
        float hueDelta;
        float satDelta;
        // Saturated pixels get a wider saturation window and a narrower hue window. For example,
        // hue 100, s 0.5 and v 0.6 give the box [80, 0.3, 0.45] to [120, 0.7, 0.75].
        if (sat < 0.2) {
            hueDelta = 40.0F;
            satDelta = 0.05F;
        } else {
            satDelta = 0.2F;
            hueDelta = 20.0F;
        }

        float midSat = Float.NaN;
        float maxSatVal = Float.NaN;
        // Nearly grey pixel: accept any hue and saturation down to zero.
        if (sat < 0.06) {
            satDelta = 0.06F;
            midSat = 0.0F;
            hueDelta = 360.0F;
        }

        // In the grey case the lower saturation is pinned to zero; otherwise it is sat minus the
        // delta. The upper bound is always sat plus the delta, so s 0.03 gives 0 to 0.09.
        float minSatVal = Float.isNaN(midSat) ? sat - satDelta : midSat;
        maxSatVal = Float.isNaN(maxSatVal) ? sat + satDelta : maxSatVal;

        minHsv = new float[3];
        // Hue is clamped to 0..360 rather than wrapped, so hue 10 with a delta of 20 yields 0..30.
        // The value bounds 0 and 1 also clamp saturation.
        minHsv[0] = Math.max(minHue, hue - hueDelta);
        minHsv[1] = Math.max(minValue, minSatVal);
        minHsv[2] = Math.max(minValue, value - 0.15F);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(maxHue, hue + hueDelta);
        maxHsv[1] = Math.min(maxValue, maxSatVal);
        maxHsv[2] = Math.min(maxValue, value + 0.15F);

        Logger.log("myMinHsv=" + Arrays.toString(minHsv));
        Logger.log("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public void updateFromColor(int color) {
        computeRange(color);
    }
}
