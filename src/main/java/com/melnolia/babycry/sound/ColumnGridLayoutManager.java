/*
 * Extends GridLayoutManager so that on large screens the span count follows the RecyclerView's
 * real width. Starting from the requested count, it looks for the column count whose column width
 * comes closest to the screen width divided by that requested count. The view is held weakly from
 * attach to detach. If the view has no width yet, a one-shot global layout listener runs the
 * computation again after the first layout. On other screens the requested count is kept.
 */
package com.melnolia.babycry.sound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on suitable screens, adapts its span count to the RecyclerView's width so that
 * the columns stay close to the width the requested span count would give across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * This mirrors the last value passed to setSpanCount, including computed ones, so the next
     * computation starts from the adjusted count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount){
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Don't listen for any more layout drawing requests - we only need the 1st one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the name of the same removal call before API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This reads the outer spanCount field when the listener fires, not when it was
            // created.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    };

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The span count is recomputed on every attach; if the width is still 0, the count stays
        // as it is and the listener is registered.
        setSpanCount(computeSpanCount(this.spanCount)); // Reset span count to value we want.
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(null == recyclerView) { return spanCount; }
        // A width of 0 means the view has not been laid out yet, so the real computation is put
        // off until the layout listener fires.
        if(0 == recyclerView.getWidth()) {
            final GlobalLayoutListener l = new GlobalLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(l);
            return spanCount;
        }
        final Context c = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(c)) {
            final int w = recyclerView.getWidth();
            // Example: screen 1200 px and spanCount 3 give a target of 400. With a view width of
            // 900, 3 columns give 300 (delta 100) and 4 give 225 (delta 175, larger than before,
            // so the loop stops), and 3 is kept.
            final int targetColWidth = ScreenUtils.getScreenWidth(c)/spanCount;
            int columns = spanCount;
            int prevDelta = Integer.MAX_VALUE;
            int bestCol = spanCount;
            int bestDelta = Integer.MAX_VALUE;
            // Only spanCount up to spanCount+8 are tried, so the count can grow but never shrink
            // below the requested one.
            for (int i = 0; i < 9; ++i, ++columns) {
                int delta = Math.abs((w/columns)-targetColWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestCol = columns;
                } else if (delta > prevDelta) // out of minima, break out
                    break;
                prevDelta = delta;
            }
            return bestCol;
        }
        return spanCount;
    }
}
