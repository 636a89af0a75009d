package com.briverel.khashiah;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count follows the width: columns no wider than maxColumnWidth and no
 * narrower than minColumnWidth (both in dp), at most maxColumns (0 for no limit). With adaptiveFit
 * the widest columns within those limits are used, otherwise the most. Rows are widthRatio wide
 * to heightRatio high.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
	private final float density;
	private final int minColumnWidth;
	private final int maxColumnWidth;
	private final int maxColumns;
	private final float widthRatio;
	private final float heightRatio;
	private final boolean adaptiveFit;

	public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnWidth, int maxColumns, float widthRatio, float heightRatio, boolean adaptiveFit) {
		super(context, 1);
		this.density = context.getResources().getDisplayMetrics().density;
		this.minColumnWidth = minColumnWidth;
		this.maxColumnWidth = maxColumnWidth;
		this.maxColumns = maxColumns;
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		this.adaptiveFit = adaptiveFit;
	}

	/** The column count for a width in pixels. */
	int columnsFor(int width) {
		// Most columns that fit at the minimum width. Example: 1080 px at density 3 with
		// minColumnWidth 100 gives 1080 / 300 = 3.6, so 3. Without a minimum there is no limit
		// here.
		int most = minColumnWidth > 0 ? (int) (width / (minColumnWidth * density)) : Integer.MAX_VALUE;
		int columns = most;
		if(adaptiveFit && maxColumnWidth > 0) {
			// Math.ceil gives the fewest columns that are no wider than the maximum. Example: 1080
			// px with maxColumnWidth 160 (480 px) gives ceil(2.25) = 3. The min() keeps the
			// minimum-width limit.
			columns = Math.min(most, (int) Math.ceil(width / (maxColumnWidth * density)));
		}
		if(maxColumns > 0) {
			columns = Math.min(columns, maxColumns);
		}
		// MAX_VALUE is left only when there is no minimum and no other limit applies; that case
		// gives one column. A width narrower than one minimum column gives 0, which also becomes
		// 1.
		return Math.max(1, columns == Integer.MAX_VALUE ? 1 : columns);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first measure the width is 0, so the span count is left as it was.
		if(width > 0) {
			setSpanCount(columnsFor(width));
		}
		super.onLayoutChildren(recycler, state);
	}

	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if(width > 0 && widthRatio > 0 && heightRatio > 0) {
			// Row height comes from the column width and the ratio. Example: 1080 px over 3 spans
			// is 360; with widthRatio 4 and heightRatio 3 that gives 270.
			params.height = Math.round(width / (float) getSpanCount() * heightRatio / widthRatio);
		}
		return super.checkLayoutParams(params);
	}
}
