/*
 * Robolectric tests for AndromoRecyclerActivity through Rows, a minimal screen of fifty
 * fixed-height text rows. Static fields choose the layout and decoration type before the activity
 * is built; open() then measures and lays the list out at 480×800 so rows exist to inspect. The
 * same type numbers map to different decorations depending on the layout: decoration 2 gives
 * DividerItemDecoration in a list but GridSpacingDecoration in the adaptive grid. Further tests
 * check AdaptiveGridLayoutManager's column count and how AspectRatioImageView sizes itself from
 * its drawable and a named ancestor.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerScreenTest {

	/** A screen of the larger app: fifty text rows, laid out as its layout type says. */
	public static class Rows extends AndromoRecyclerActivity {
		/**
		 * Static so open() can set them before Robolectric constructs the activity; getLayoutType
		 * and getDecorationType read them when the screen sets up its list.
		 */
		static int layoutType;
		static int decorationType;

		@Override
		protected void applyLayout() {
			// The content is only the list, given the recycler id that the image tests' ancestor
			// lookup also names.
			RecyclerView recycler = new RecyclerView(this);
			recycler.setId(R.id.recycler);
			setContentView(recycler);
		}

		@Override
		protected RecyclerView.Adapter<?> createAdapter() {
			return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					TextView view = new TextView(parent.getContext());
					// Every row is 60 px high; the adaptive grid test checks this height is kept.
					view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
					return new RecyclerView.ViewHolder(view) {
					};
				}

				@Override
				public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
					((TextView) holder.itemView).setText("Row " + position);
				}

				@Override
				public int getItemCount() {
					// Fifty rows of 60 px are far taller than the 800 px list, so it can scroll
					// and fling.
					return 50;
				}
			};
		}

		/**
		 * Fixed values the tests rely on: span count 3 for the plain grid and 4 as the column cap
		 * the adaptive grid reaches at 480 px.
		 */
		@Override protected void applyColors(int bgColor, int titleColor) { }
		@Override public String[] getActivityClassNames() { return new String[0]; }
		@Override protected String getCategoryName() { return "Rows"; }
		@Override protected String getActivityTitle() { return "Rows"; }
		@Override protected boolean shouldShowAds() { return false; }
		@Override protected int getDecorationType() { return decorationType; }
		@Override protected float getDecorationWidth() { return 2; }
		@Override protected float getHeightRatio() { return 1; }
		@Override protected int getLayoutType() { return layoutType; }
		@Override protected int getMaxColumnWidth() { return 150; }
		@Override protected int getMaxColumns() { return 4; }
		@Override protected int getMinColumnWidth() { return 100; }
		@Override protected int getSpanCount() { return 3; }
		@Override protected float getWidthRatio() { return 2; }
		@Override protected boolean isAdaptiveFit() { return true; }
	}

	/**
	 * setup() runs the activity through create, start, resume and visible; the explicit measure
	 * and layout make the RecyclerView create its child views, without which getChildAt returns
	 * null.
	 */
	private RecyclerView open(int layoutType, int decorationType) {
		Rows.layoutType = layoutType;
		Rows.decorationType = decorationType;
		Rows activity = Robolectric.buildActivity(Rows.class).setup().get();
		RecyclerView list = activity.recyclerView;
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void aListWithTheDivider() {
		// Layout 0 is a plain vertical list; decoration 2 gives the framework divider here.
		RecyclerView list = open(0, 2);
		assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
		assertTrue(list.getItemDecorationAt(0) instanceof DividerItemDecoration);
		assertEquals("Row 0", ((TextView) list.getChildAt(0)).getText());
	}

	@Test
	public void aGridOfTheSpanCountWithDividers() {
		// Layout 1 is a fixed grid of getSpanCount columns with DividerDecoration.
		RecyclerView list = open(1, 1);
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		assertTrue(list.getItemDecorationAt(0) instanceof DividerDecoration);
		// Children 0 and 2 share a top edge, so the first three rows sit on one line of the
		// three-column grid.
		assertEquals(list.getChildAt(0).getTop(), list.getChildAt(2).getTop());
	}

	@Test
	public void anAdaptiveGridWithSpacing() {
		// Layout 2 is the adaptive grid; at 480 px it reaches the four-column cap, with spacing
		// rather than dividers.
		RecyclerView list = open(2, 2);
		assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		assertTrue(list.getItemDecorationAt(0) instanceof GridSpacingDecoration);
		assertEquals(60, list.getChildAt(0).getHeight());
	}

	@Test
	public void backStopsTheScroll() {
		RecyclerView list = open(0, 0);
		// A fling of 8000 px/s leaves the list settling; the back press must stop it and return
		// the list to idle.
		list.fling(0, 8000);
		assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
		((Rows) list.getContext()).onBackPressed();
		assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
	}

	@Test
	public void theAdaptiveColumnCountKeepsToItsLimits() {
		// Built without setup, so only the constructor has run; the activity serves just as a
		// Context for resources.
		Rows activity = Robolectric.buildActivity(Rows.class).get();
		// Widths are scaled by density, so the manager is given dp values in pixels: 50 dp still
		// gives one column, 250 dp gives 2, and 2000 dp is held to the cap of 4.
		float density = activity.getResources().getDisplayMetrics().density;
		AdaptiveGridLayoutManager fit = new AdaptiveGridLayoutManager(activity, 100, 150, 4, 1, 1, true);
		assertEquals(1, fit.columnsFor((int) (50 * density)));
		assertEquals(2, fit.columnsFor((int) (250 * density)));
		assertEquals(4, fit.columnsFor((int) (2000 * density)));
		// With 0 as the column cap and false as the last flag, 2000 dp gives 20 columns, which is
		// 2000 / 100.
		AdaptiveGridLayoutManager most = new AdaptiveGridLayoutManager(activity, 100, 150, 0, 1, 1, false);
		assertEquals(20, most.columnsFor((int) (2000 * density)));
	}

	/**
	 * Builds the view from attributes: the fixed dimension flags, a width ratio and the recycler
	 * id as its parent container. It sits in a 400×400 FrameLayout with that id, and is measured
	 * exactly at the given width and height. A drawable width of 0 swaps in a ColorDrawable, which
	 * has no intrinsic size.
	 */
	private AspectRatioImageView image(String flags, String widthRatio, int width, int height, int drawableWidth, int drawableHeight) {
		Rows activity = Robolectric.buildActivity(Rows.class).get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, flags)
				.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentContainer, "@id/recycler").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		FrameLayout container = new FrameLayout(activity);
		container.setId(R.id.recycler);
		container.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		container.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawableWidth > 0 ? drawable : new ColorDrawable());
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void anAspectRatioImageViewFollowsItsDrawable() {
		// Width fixed at 300 with a 200×100 drawable (2:1) gives height 300 / 2 = 150.
		AspectRatioImageView width = image("width", "1.0", 300, 300, 200, 100);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());
		// Height fixed at 50 gives width 50 × 2 = 100.
		AspectRatioImageView height = image("height", "1.0", 300, 50, 200, 100);
		assertEquals(100, height.getMeasuredWidth());
		// With both flags set, width governs, giving 300×150 as in the width-only case.
		AspectRatioImageView both = image("width|height", "1.0", 300, 300, 200, 100);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void theNamedAncestorCapsTheSize() {
		// Ratio 0.5 of the 400 px ancestor caps the width at 200, and the 2:1 drawable then gives
		// height 100.
		AspectRatioImageView capped = image("width|height", "0.5", 300, 300, 200, 100);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	@Test
	public void aDrawableWithNoIntrinsicSizeKeepsTheGivenSize() {
		// With no intrinsic drawable size there is no ratio, so the exact 300×120 is kept.
		AspectRatioImageView view = image("width|height", "1.0", 300, 120, 0, 0);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(120, view.getMeasuredHeight());
	}
}
