// Stand-in for the renderer (not the real engine): a GPU particle system. It keeps its settings
// and whether it plays; no shader runs and no particle is drawn.
package render;

import java.util.Set;

import rs.lib.mp.pixi.Renderer;

/** Plays from start() to finish(); it stays active until disposed. */
public class ParticleSystem {
    public enum ShaderType { UPDATE, RENDER }

    private final Renderer renderer;
    private int count;
    private float baseRate = 1f;
    private float baseSize = 1f;
    private float sizeJitter;
    private float speedJitter;
    private int blendMode;
    private float time;
    private float[] matrix;
    private float[] colorTransform;
    private boolean playing;
    private boolean disposed;

    public ParticleSystem(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer renderer() { return renderer; }

    /** Shader sources and their defines; the stand-in compiles none. */
    public void loadShader(ShaderType type, String path, Set<String> defines) {
    }

    /** The particle texture, cut into frameCount frames; the stand-in loads none. */
    public void loadTexture(String path, int frameCount) {
    }

    public void setCount(int value) { count = value; }
    public int getCount() { return count; }
    public void setBaseRate(float value) { baseRate = value; }
    public float getBaseRate() { return baseRate; }
    public void setBaseSize(float value) { baseSize = value; }
    public float getBaseSize() { return baseSize; }
    public void setSizeJitter(float value) { sizeJitter = value; }
    public void setSpeedJitter(float value) { speedJitter = value; }
    public void setBlendMode(int value) { blendMode = value; }
    public void setMatrix(float[] value) { matrix = value; }
    public void setColorTransform(float[] value) { colorTransform = value; }

    public void start() { playing = true; }
    public boolean isPlaying() { return playing; }
    public boolean isActive() { return !disposed; }

    /** Moves the particles on to time (seconds), delta after the last update. */
    public void update(float time, float delta) {
        this.time = time;
    }

    /** Ends the frame's pass. */
    public void finish() {
    }

    public void dispose() {
        disposed = true;
        playing = false;
    }
}
