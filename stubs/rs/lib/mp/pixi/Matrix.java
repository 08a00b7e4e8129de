// Stand-in for the renderer (not the real engine): 2D affine matrices as float arrays
// [a, b, tx, c, d, ty], mapping (x, y) to (a x + b y + tx, c x + d y + ty).
package rs.lib.mp.pixi;

public final class Matrix {
    private Matrix() {
    }

    public static float[] create() {
        return identity(new float[6]);
    }

    public static float[] identity(float[] m) {
        m[0] = 1f; m[1] = 0f; m[2] = 0f;
        m[3] = 0f; m[4] = 1f; m[5] = 0f;
        return m;
    }
}
