/*
 * Builds a RecyclerView screen from values that subclasses supply. onCreate finds the recycler and
 * picks a layout manager by layout type: 0 is linear, 1 is a fixed-span grid and 2 is an adaptive
 * grid. It then adds decorations and installs the adapter from createAdapter. Startup finishes at
 * once unless it is deferred and not yet ready. When the user returns from another activity with
 * transitions on, the enter transition is held until the recycler's next draw.
 */
package com.briverel.khashiah;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity
{
  private RecyclerView.LayoutManager layoutManager;
  private RecyclerView.Adapter<?> adapter;
  protected RecyclerView recyclerView;

  /**
   * Type 1 adds a DividerDecoration using the given width, and type 2 adds a GridSpacingDecoration
   * that ignores the width. Any other type adds nothing.
   */
  private static void addDecorations(RecyclerView view, int decorationType, float decorationWidth)
  {
    if (decorationType == 1)
      view.addItemDecoration(new DividerDecoration(view.getContext(), decorationWidth));
    if (decorationType != 2)
      return;
    view.addItemDecoration(new GridSpacingDecoration(view.getContext()));
  }

  protected abstract RecyclerView.Adapter<?> createAdapter();

  protected abstract int getDecorationType();

  protected abstract float getDecorationWidth();

  protected abstract float getHeightRatio();

  protected abstract int getLayoutType();

  protected abstract int getMaxColumnWidth();

  protected abstract int getMaxColumns();

  protected abstract int getMinColumnWidth();

  protected abstract int getSpanCount();

  protected abstract float getWidthRatio();

  protected abstract boolean isAdaptiveFit();

  @Override
  public void onActivityReenter(int resultCode, Intent data)
  {
    super.onActivityReenter(resultCode, data);
    if (transitionsEnabled)
    {
      // The transition is postponed and then resumed from the first pre-draw callback, so it
      // starts only once the recycler is about to draw a laid-out frame.
      supportPostponeEnterTransition();
      recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
      {
        @Override
        public final boolean onPreDraw()
        {
          // The listener removes itself first, so the transition is resumed only once per reenter;
          // returning true lets that frame draw.
          recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
          AndromoRecyclerActivity.this.supportStartPostponedEnterTransition();
          return true;
        }
      });
    }
  }

  @Override
  public void onBackPressed()
  {
    // Any fling still in progress is stopped before the activity finishes.
    if (recyclerView != null)
      recyclerView.stopScroll();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes never change the recycler's own size, so it can skip
    // relaying itself out on item updates.
    recyclerView.setHasFixedSize(true);
    // A layout type other than 0, 1 or 2 leaves layoutManager null and sets no manager on the
    // recycler.
    if (getLayoutType() == 1)
    {
      this.layoutManager = new ColumnGridLayoutManager(this, getSpanCount());
      recyclerView.setLayoutManager(this.layoutManager);
      addDecorations(recyclerView, getDecorationType(), getDecorationWidth());
    }
    else if (getLayoutType() == 2)
    {
      this.layoutManager = new AdaptiveGridLayoutManager(this, getMinColumnWidth(), getMaxColumnWidth(), getMaxColumns(), getWidthRatio(), getHeightRatio(), isAdaptiveFit());
      recyclerView.setLayoutManager(this.layoutManager);
      addDecorations(recyclerView, getDecorationType(), getDecorationWidth());
    }
    else if (getLayoutType() == 0)
    {
      this.layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(this.layoutManager);
      LinearLayoutManager linearLayoutManager = (LinearLayoutManager)this.layoutManager;
      // In the linear layout only type 2 adds a decoration, a platform divider that follows the
      // manager's orientation; type 1 adds nothing here, unlike in the grid branches.
      if (getDecorationType() == 2)
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
    }
    this.adapter = createAdapter();
    recyclerView.setAdapter(this.adapter);
    // isStartupDeferred and startupReady come from AndromoActivity; a deferred startup that is not
    // ready is left for later.
    if ((!isStartupDeferred(this)) || (startupReady))
      completeStartup();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }
}
