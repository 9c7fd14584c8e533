/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, using settings read once from
 * XML attributes in the constructor. onMeasure first takes the space each measure spec offers
 * minus padding. It can then lower that space to a fraction of a named ancestor's size. Next it
 * picks one of three derive modes: fit both sides inside the space, derive height from width, or
 * derive width from height. The chosen sizes reach ImageView.onMeasure as EXACTLY specs; with no
 * drawable, no derive bit or no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the ancestor's width and height used as an upper bound; both default to 1, and
	 * when both are exactly 1 the ancestor lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;	
	private final int parentId;
	private final boolean deriveHeight;
	private final boolean deriveWidth;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 of the derive direction derives the height, bit 2 the width
		deriveHeight = (a.getInt(R.styleable.AspectRatioImageView_deriveDimension, 0) & 1) == 1;
		// The attribute is read as bit flags: 3 sets both flags, 1 only deriveHeight, 2 only
		// deriveWidth, and 0 or a missing attribute sets neither.
		deriveWidth = (a.getInt(R.styleable.AspectRatioImageView_deriveDimension, 0) & 2) == 2;
		// View.NO_ID means no ancestor is used to cap the available space.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		// The TypedArray must be recycled after reading, and every value has already been copied
		// into a final field.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the MeasureSpec values.
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		// Subtract our padding
		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();
		// The measure mode is not applied here, so the available size is the raw spec size, and it
		// can go negative when padding exceeds that size.
		double wAvail = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double hAvail = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
		
		if (this.parentId != View.NO_ID && (this.widthRatio != 1d || this.heightRatio != 1d)) {
			View v = null;
			View parent = (View) this.getParent();
				
			// find the ancestor with the configured id
			while (parent != null) {
				if (parent.getId() == parentId) {
					v = parent;
					break;
				}
				// Climbing stops at the first parent that is not a View, leaving v null so no
				// ancestor bound is applied.
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
			
			if (v != null) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				
				if (lp != null) {
					// A positive layout width or height is a fixed pixel size and is preferred;
					// MATCH_PARENT, WRAP_CONTENT or 0 fall back to the ancestor's last measured
					// size.
					double wDimen = lp.width > 0 ? lp.width : v.getMeasuredWidth();
					double hDimen = lp.height > 0 ? lp.height : v.getMeasuredHeight();
					
					// Example: ancestor 1000 wide, widthRatio 0.5 and 20 horizontal padding give a
					// bound of 480.
					wDimen *= this.widthRatio; wDimen -= wPadding;
					hDimen *= this.heightRatio; hDimen -= hPadding;
					
					// The bound can only lower the available space, never raise it, and a bound of
					// 0 or less is ignored.
					if (wDimen > 0 && wAvail > wDimen) {
						wAvail = wDimen;
					}
					if (hDimen > 0 && hAvail > hDimen) {
						hAvail = hDimen;
					}						
				}
			}
		}

		boolean scaling = false;
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (this.deriveHeight && this.deriveWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();				
				if (drawableWidth <= 0.0 || drawableHeight <= 0.0) {
					// image has no size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
					return;
				}
				
				// scale the drawable to fit the available space
				double aspectRatio = Math.min(Math.abs(wAvail / drawableWidth), Math.abs(hAvail / drawableHeight));
				// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
				int width = (int)(aspectRatio * drawableWidth + 0.5) + wPadding;
				int height = (int)(aspectRatio * drawableHeight + 0.5) + hPadding;
				
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				scaling = true;
			}
			else if (this.deriveHeight) { // derive the height from the width
				double dw = drawable.getIntrinsicWidth();
				if (dw > 0) {
					// Example: 300 available width and a 200x100 drawable give a height of 150
					// plus vertical padding; the width spec is passed on unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((wAvail * drawable.getIntrinsicHeight()) / dw + 0.5) + hPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			else if (this.deriveWidth) { // derive the width from the height
				double dh = drawable.getIntrinsicHeight();
				if (dh > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((hAvail * drawable.getIntrinsicWidth()) / dh + 0.5) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
		}

		// call the superman method
		if (scaling) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);;
		}
	}
}
