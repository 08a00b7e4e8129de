/*
 * Returns tinted copies of drawables by wrapping and mutating the source, setting its tint, then
 * building a new drawable from its constant state.
 */
package app.android;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtils {
	public static final Drawable tint(Context context, int resId, int color) {
		return tint(ContextCompat.getDrawable(context, resId), color);
	}

	public static final Drawable tint(Drawable drawable, int color) {
		// mutate keeps the tint off other drawables that share state loaded from the same
		// resource.
		Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTint(wrapped, color);
		Drawable.ConstantState state = wrapped.getConstantState();
		return state.newDrawable();
	}

	public static Drawable tintWithColorRes(Context context, int drawableRes, int colorRes) {
		return tint(context, drawableRes, ContextCompat.getColor(context, colorRes));
	}

}
