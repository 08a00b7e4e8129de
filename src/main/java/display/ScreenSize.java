package display;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenSize {
    /**
     * Width and height of the screen in pixels.
     */
    public static int[] get(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    private ScreenSize() {
    }
}
