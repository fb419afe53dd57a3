/*
 * Clears its adapter when it is removed from a window. The three constructors only pass their
 * arguments on to RecyclerView.
 */
package com.ixlerel.dev2092.app87824;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current child views as the adapter is dropped, so the detached
        // view keeps no adapter.
        swapAdapter(null, true);
    }
}
