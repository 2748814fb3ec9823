/*
 * Grid layout manager that, once attached and laid out, replaces the span count with one picked
 * from the RecyclerView's actual width so each column stays close to a reference column width. The
 * count given through setSpanCount is stored as the preferred starting point and is never
 * overwritten by the computed value, because results are applied through super.setSpanCount. If
 * the view has no width yet, a one-shot global layout listener repeats the calculation after
 * layout.
 */
package com.garnerex.estudio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not hold the view after detaching; reset to an empty reference
     * there, which makes calculateSpanCount return the preferred count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the preferred count when detached, unmeasured or when ScreenUtils disallows
     * adjustment. Otherwise it tries the preferred count through preferred+8. Example: reference
     * width 1080 and preferred 2 give a target of 540; at width 1600, two columns give 800 (delta
     * 260), three give 533 (delta 7) and four give 400 (delta 140), which exceeds the previous
     * delta, so the loop stops with 3.
     */
    protected final int calculateSpanCount(int preferredSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int result = preferredSpanCount;

        if (recyclerView == null) {
            // Not attached; keep the preferred span count
        } else if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
        } else {
            int availableWidth = recyclerView.getWidth();
            Context context = recyclerView.getContext();
            if (ScreenUtils.shouldAdjustColumns(context)) {
                int preferredColumnWidth = ScreenUtils.getReferenceWidth(context) /
                        preferredSpanCount;
                int spanCandidate = preferredSpanCount;
                int minDeltaWidth = Integer.MAX_VALUE;
                int prevDeltaWidth = Integer.MAX_VALUE;

                // Pick the span count whose column width is closest to the preferred one
                for (int i = 0 ; i < 9; ++i) {
                    spanCandidate = preferredSpanCount + i;

                    int deltaWidth = Math.abs(availableWidth / spanCandidate -
                             preferredColumnWidth);
                    if (deltaWidth < minDeltaWidth) {
                        minDeltaWidth = deltaWidth;
                        result = spanCandidate;
                    } else if (deltaWidth > prevDeltaWidth) {
                        break;
                    }

                    prevDeltaWidth = deltaWidth;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the count last passed to setSpanCount, and applies the result without
        // replacing it.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the preferred count that every recalculation starts from.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first layout callback so the recalculation runs once; releases before
     * Jelly Bean only offer the older method name.
     */
    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Goes through super.setSpanCount so the stored preferred count stays unchanged for
            // later recalculations.
            ColumnGridLayoutManager.super
                    .setSpanCount(
                            calculateSpanCount(spanCount));
        }
    }
}
