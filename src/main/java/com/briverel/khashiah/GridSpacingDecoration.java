/*
 * Gives every grid cell the same 4dp margin on all sides, so neighbouring cells sit 8dp apart and
 * outer cells sit 4dp from the edge.
 */
package com.briverel.khashiah;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** An even gap (4dp on each side) around every grid cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	public GridSpacingDecoration(Context context) {
		// For example, 4dp at density 2.5 gives 10 pixels.
		spacing = Math.round(4 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(spacing, spacing, spacing, spacing);
	}
}
