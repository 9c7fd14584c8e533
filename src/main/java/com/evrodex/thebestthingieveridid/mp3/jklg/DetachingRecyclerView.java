/*
 * RecyclerView that, once removed from its window, drops its adapter and recycles its item views,
 * so a detached list keeps no adapter; the three constructors only pass through to RecyclerView.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drop the adapter and recycle the existing item views
		swapAdapter(null, true);
	}
}
