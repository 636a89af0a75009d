package com.briverel.khashiah;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** A grid with a fixed number of columns. */
public class ColumnGridLayoutManager extends GridLayoutManager {
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, Math.max(1, spanCount));
	}
}
