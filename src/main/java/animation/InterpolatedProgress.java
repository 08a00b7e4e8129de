/*
 * Base for progress-driven animation. setProgress passes the value through an optional
 * interpolator and then hands it to the subclass hook.
 */
package animation;

import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;

public abstract class InterpolatedProgress {
    private BaseInterpolator interpolator;

    /**
     * Receives the interpolated progress value, or the raw value when no interpolator is set.
     */
    protected abstract void onProgressChanged(float i);

    public final void setProgress(float i) {
        Interpolator interpolator = this.interpolator;
        if (interpolator != null) {
            onProgressChanged(interpolator.getInterpolation(i));
        } else {
            onProgressChanged(i);
        }
    }
}
