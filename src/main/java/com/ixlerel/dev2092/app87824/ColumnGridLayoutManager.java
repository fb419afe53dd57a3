/*
 * Grid layout manager that, on large screens, picks a column count so columns come close to the
 * width the requested count would give across the full screen. The count is recomputed from the
 * constructor's value each time the manager is attached; if the RecyclerView has not been measured
 * yet, a one-shot global layout listener repeats the computation once a width is known.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last count passed to setSpanCount, for subclasses.
     */
    protected int spanCount;
    private final int requestedSpanCount;
    /**
     * A weak reference, so the manager does not keep a detached view alive; it is cleared on
     * detach, and computeSpanCount then returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
    }

    /**
     * Target width is screen width divided by the input; candidates from input to input+8 are
     * tried, and the search stops as soon as the difference grows. Example: input 2, screen 1200
     * gives target 600; recycler 2400 gives diffs 600, 200, 0, then 120 for 5 columns, so 4 is
     * returned.
     */
    protected final int computeSpanCount(int inputSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return inputSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // With no width yet, the current input is returned now and the listener sets the final
            // count after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return inputSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int targetWidth = DisplayUtils.getScreenWidth(context) / inputSpanCount;

            // pick the column count whose column width is closest to the target width
            final int NUM_SPAN_COUNT_DELTAS = 9;
            int chosenColumnCount = inputSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;

            for (int delta = 0; delta < NUM_SPAN_COUNT_DELTAS; delta++) {
                final int candidateColumnCount = inputSpanCount + delta;
                final int candidateColumnWidth = recyclerViewWidth / candidateColumnCount;
                final int diff = Math.abs(candidateColumnWidth - targetWidth);
                if (diff < smallestDiff) {
                    chosenColumnCount = candidateColumnCount;
                    smallestDiff = diff;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }

            return chosenColumnCount;
        }

        return inputSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The input is the count passed to the constructor, so re-attaching does not drift it.
        int newSpanCount = computeSpanCount(requestedSpanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Keeps the spanCount field in step with the superclass value.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out and has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // The listener removes itself first so it fires only once; before JELLY_BEAN only the
            // older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The count is applied through whatever layout manager the view holds at that moment.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(requestedSpanCount);
            gridLayoutManager.setSpanCount(newSpanCount);
        }
    }

}
