/*
 * Keeps an image at its drawable's aspect ratio while being measured, fixing width, height or both
 * as chosen by the fixedDimension flags. The constructor reads the attributes once into final
 * fields. onMeasure works out the available content size as the spec size minus padding, and may
 * cap it at a fraction of a named ancestor's size. It then derives the free dimension from the
 * drawable's intrinsic size and hands exact specs to ImageView's own measuring.
 */
package com.briverel.khashiah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean fixHeight;
  private final boolean fixWidth;
  private final double heightRatio;
  private final int parentContainer;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // the fixed-dimension flags: 1 = width, 2 = height
    this.fixWidth = (0x1 & attributes.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0)) == 1;
    // A fixedDimension value of 3 sets both flags, and 0 sets neither.
    this.fixHeight = (0x2 & attributes.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0)) == 2;
    // -1 means no ancestor is named, which turns the cap off.
    this.parentContainer = attributes.getResourceId(R.styleable.AspectRatioImageView_parentContainer, -1);
    this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    double paddingWidth = horizontalPadding;
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double paddingHeight = verticalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    // The ancestor cap applies only when an id is set and at least one ratio differs from 1.
    if ((this.parentContainer != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // limit the available size to a fraction of the ancestor with the configured id
      for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent())
      {
        View container = (View)parent;
        if (container.getId() == this.parentContainer)
        {
          ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width is used as is; MATCH_PARENT, WRAP_CONTENT or 0 fall back to
            // the container's measured width. Example: width 600, widthRatio 0.5 and padding 20
            // give maxWidth 280, so an available width of 500 drops to 280.
            double containerWidth = layoutParams.width > 0 ? layoutParams.width : container.getMeasuredWidth();
            double maxWidth = containerWidth * this.widthRatio - paddingWidth;
            double maxHeight;
            if (layoutParams.height > 0)
              maxHeight = layoutParams.height * this.heightRatio - paddingHeight;
            else
              maxHeight = this.heightRatio * container.getMeasuredHeight() - paddingHeight;
            // The cap can only shrink the available size, and a non-positive maximum is ignored.
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
          }
          // The search stops at the first ancestor with the matching id, even when its layout
          // params are null.
          break;
        }
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
      if ((this.fixWidth) && (this.fixHeight))
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so these branches fall back to plain
        // ImageView measuring.
        if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
        {
          // Math.abs keeps the scale non-negative when padding exceeds the spec size and the
          // available size goes negative.
          double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(scale * drawableWidth + 0.5D), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(scale * drawableHeight + 0.5D), View.MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.fixWidth)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        // The width spec passes through unchanged and the height follows from it. Example: an
        // available width of 300 and a 200x100 drawable give 150 plus the vertical padding.
        if (drawableWidth > 0.0D)
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(availableWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5D), View.MeasureSpec.EXACTLY));
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (!this.fixHeight)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
      {
        double drawableHeight = drawable.getIntrinsicHeight();
        // The height spec passes through unchanged and the width follows from it. Example: an
        // available height of 150 and a 200x100 drawable give 300 plus the horizontal padding.
        if (drawableHeight > 0.0D)
        {
          double drawableWidth = drawable.getIntrinsicWidth();
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(drawableWidth * availableHeight / drawableHeight + 0.5D), View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
