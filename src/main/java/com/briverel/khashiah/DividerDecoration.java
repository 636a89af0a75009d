/*
 * Draws a thin divider under every row of a RecyclerView. It reserves room for the divider in each
 * row's offsets and paints it in that space.
 */
package com.briverel.khashiah;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** A line of the given width (dp) below each row. */
public class DividerDecoration extends RecyclerView.ItemDecoration {
	private final Paint paint = new Paint();
	private final int height;

	public DividerDecoration(Context context, float width) {
		paint.setColor(ContextCompat.getColor(context, R.color.divider));
		// Converts dp to pixels and never goes below one: width 0.3 at density 1 rounds to 0 and
		// is raised to 1, and width 1 at density 2.75 gives 3.
		height = Math.max(1, Math.round(width * context.getResources().getDisplayMetrics().density));
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, height);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		for(int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height, paint);
		}
	}
}
