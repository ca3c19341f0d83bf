/*
 * A RecyclerView that gives up its adapter whenever it is taken off the window.
 */
package com.mivorio.dev883951.app1032951;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Swapping in null with removal set recycles the current item views and unhooks the
		// adapter from this view.
		this.swapAdapter(null, true);
	}
}
