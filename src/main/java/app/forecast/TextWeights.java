/*
 * Static lookup tables keyed by weight name (light, regular, unknown, heavy), one of stroke and
 * spacing parameters and one of sizes, filled once when the class loads.
 */
package app.forecast;

import java.util.HashMap;

public final class TextWeights {
    public static final HashMap WEIGHTS;
    public static final HashMap SIZES;
    public static final TextWeights INSTANCE = new TextWeights();

    static {
        HashMap weights = new HashMap();
        WEIGHTS = weights;
        TextWeights.WeightParams lightParams = new TextWeights.WeightParams(0.07f, 0.8f);
        weights.put("light", lightParams);
        TextWeights.WeightParams regularParams = new TextWeights.WeightParams(0.3f, 0.7f);
        weights.put("regular", regularParams);
        // "unknown" shares the very same WeightParams instance as "regular", so changing its
        // public fields changes both entries.
        weights.put("unknown", regularParams);
        weights.put("heavy", new TextWeights.WeightParams(1.0f, 0.6f));

        HashMap sizes = new HashMap();
        SIZES = sizes;
        sizes.put("light", 0.1f);
        Float regularSize = 0.5f;
        sizes.put("regular", regularSize);
        // The boxed 0.5 is shared by "regular" and "unknown", as with the params above.
        sizes.put("unknown", regularSize);
        sizes.put("heavy", 1.0f);
    }

    private TextWeights() {
    }

    public static final class WeightParams {
        public float strength;
        public float spacing;

        public WeightParams(float s, float sp) {
            strength = s;
            spacing = sp;
        }
    }
}
