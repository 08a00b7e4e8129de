/*
 * Converts between dp, px and dimension resources using the context's display metrics, and adds a
 * layout-direction check and two signed summing helpers.
 */
package app.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public abstract class DimensionUtils {
	public static float dpToPxF(Context context, float dp) {
		Resources resources = context.getResources();
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so at density 2.0, 10 dp becomes 20 px.
		return TypedValue.applyDimension(1, dp, resources.getDisplayMetrics());
	}

	public static int dpToPx(Context context, int dp) {
		Resources resources = context.getResources();
		return Math.round(TypedValue.applyDimension(1, (float)dp, resources.getDisplayMetrics()));
	}

	public static int pxToDp(Context context, int px) {
		Resources resources = context.getResources();
		// Subtracts 0.5 before dividing: 21 px at density 2.0 gives round(10.25) = 10.
		return Math.round(((float)px - 0.5F) / resources.getDisplayMetrics().density);
	}

	public static int dimenToDp(Context context, int res) {
		Resources resources = context.getResources();
		// The cast truncates toward zero instead of rounding.
		return (int)(resources.getDimension(res) / resources.getDisplayMetrics().density);
	}
	
	public static boolean isRtl(View view) {
		// 1 is the RTL layout-direction constant.
		return ViewCompat.getLayoutDirection(view) == 1;
	}

	public static int sumFloatsSigned(boolean negate, float... values) {
		if (values == null) return 0;
		int sum = 0;
		for (float value : values) {
			// The running sum is cast to int at each step, so fractions drop at each addition: 1.6
			// + 1.6 gives 1, then 2, not 3.
			sum = (int) (sum + (negate ? value * -1 : value));
		}
		return sum;
	}

	public static int sumIntsSigned(boolean negate, int... values) {
		if (values == null) return 0;
		int sum = 0;
		for (int value : values) {
			sum += negate ? value * -1 : value;
		}
		return sum;
	}
}
