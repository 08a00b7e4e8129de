package parts;

import rs.lib.mp.pixi.RenderTarget;

/**
 * A sheet of water drawn into a render target: a strip (x, width, height, at a depth and of a
 * length into the scene) whose waves, spacing apart, run at speed with their wavelength and
 * amplitude, one frame of the wave every frameDuration ms, at an alpha.
 */
public class Sheet {
    private final RenderTarget target;
    public long frameDuration;
    public float speed;
    private float spacing;
    private float wavelength;
    private float height;
    private float x;
    private float width;
    private float depth;
    private float length;
    private float amplitude;
    private float alpha = 1f;

    public Sheet(RenderTarget target) {
        this.target = target;
    }

    /** The same sheet, drawn into the same target. */
    public Sheet copy() {
        Sheet s = new Sheet(target);
        s.frameDuration = frameDuration;
        s.speed = speed;
        s.spacing = spacing;
        s.wavelength = wavelength;
        s.height = height;
        s.x = x;
        s.width = width;
        s.depth = depth;
        s.length = length;
        s.amplitude = amplitude;
        s.alpha = alpha;
        return s;
    }

    public RenderTarget getTarget() { return target; }
    public void setSpacing(float value) { spacing = value; }
    public void setWavelength(float value) { wavelength = value; }
    public void setHeight(float value) { height = value; }
    public void setX(float value) { x = value; }
    public void setWidth(float value) { width = value; }
    public float getWidth() { return width; }
    public void setDepth(float value) { depth = value; }
    public void setLength(float value) { length = value; }
    public float getAmplitude() { return amplitude; }
    public void setAmplitude(float value) { amplitude = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }
}
