package com.briverel.khashiah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour that a theme attribute gives, directly or through a colour resource. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// An unresolved attribute gives 0, which is fully transparent black.
		if(!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// When the value comes from a colour resource, resourceId is set and ContextCompat reads
		// that resource. A literal colour is held only in data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource that a theme attribute names, or 0 when it is unset. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary colour of a theme. */
	public static int getThemeColor(Context context, int themeRes) {
		TypedArray array = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
		int color = array.getColor(0, 0);
		// The TypedArray must be recycled after use. A theme without colorPrimary gives 0.
		array.recycle();
		return color;
	}

	/** Black or white, whichever reads better on the colour. */
	public static int getAutoColor(int color) {
		// Rec. 601 weights, ranging over 0..255. Red (255,0,0) gives 76 and white text. Yellow
		// (255,255,0) gives 226 and black text.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between the two. */
	public static int blendColor(int a, int b) {
		// Each channel, alpha included, is halved with integer division: 0xFF and 0x00 give 0x7F.
		return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
				(Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
	}
}
