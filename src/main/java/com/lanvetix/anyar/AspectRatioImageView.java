/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, optionally first capping the
 * available space at a fraction of a chosen ancestor's size. The constructor reads the flags,
 * ancestor id and ratios from XML once. onMeasure derives the content size, shrinks it against the
 * ancestor, then hands ImageView exact specs built from the drawable's ratio. With no drawable, no
 * flag, or no positive intrinsic size on the needed side, the incoming specs pass through
 * unchanged.
 */
package com.lanvetix.anyar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthAdjust;
	private final boolean heightAdjust;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust holds the adjustment flags as a bit mask
		widthAdjust = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		// Bit 1 sets widthAdjust and bit 2 sets heightAdjust, so a value of 3 sets both.
		heightAdjust = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// While both ratios keep their 1.0 default, onMeasure skips the ancestor cap even when
		// ratioParent is set.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content size is the spec size minus padding; the padding is added back only in the exact
		// specs built below.
		double measuredWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double measuredHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Example: an ancestor 1000 px wide, widthRatio 0.5 and horizontal padding 20 give
		// targetWidth 480, so a content width of 600 becomes 480 while 300 is kept, since the cap
		// only shrinks.
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// walk up the view hierarchy to the ancestor whose size limits this view
			ViewParent ratioParent = getParent();
			while (ratioParent instanceof View) {
				if (((View) ratioParent).getId() == ratioParentId) {
					final ViewGroup.LayoutParams ratioParentLayoutParams = ((View) ratioParent).getLayoutParams();
					int ratioParentWidth, ratioParentHeight;
					if (ratioParentLayoutParams != null) {
						// A positive layout size is a fixed dimension; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so they and 0 fall back to the
						// ancestor's last measured size.
						if (ratioParentLayoutParams.width > 0) {
							ratioParentWidth = ratioParentLayoutParams.width;
						} else {
							ratioParentWidth = ((View) ratioParent).getMeasuredWidth();
						}
						if (ratioParentLayoutParams.height > 0) {
							ratioParentHeight = ratioParentLayoutParams.height;
						} else {
							ratioParentHeight = ((View) ratioParent).getMeasuredHeight();
						}
						final double targetWidth = ratioParentWidth * widthRatio - paddingWidth;
						final double targetHeight = ratioParentHeight * heightRatio - paddingHeight;
						if (targetHeight > 0 && measuredHeight > targetHeight) {
							measuredHeight = targetHeight;
						}
						if (targetWidth > 0 && measuredWidth > targetWidth) {
							measuredWidth = targetWidth;
						}
					}
					break;
				}
				ratioParent = ((View) ratioParent).getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			// Both flags scale the drawable by the smaller multiplier so it fits inside. Example:
			// content 400x300 and drawable 200x100 give multipliers 2 and 3, so 2 wins and the
			// result is 400x200 plus padding, both EXACTLY.
			if (widthAdjust && heightAdjust) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, which falls back to default
				// measuring.
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					final double widthMultiplier = Math.abs(measuredWidth / drawableWidth);
					final double heightMultiplier = Math.abs(measuredHeight / drawableHeight);
					double minMultiplier = Math.min(widthMultiplier, heightMultiplier);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawableWidth * minMultiplier + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (drawableHeight * minMultiplier + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAdjust) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int) (measuredWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + paddingHeight, 
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightAdjust) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (measuredHeight * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY), 
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
