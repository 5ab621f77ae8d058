package com.dalnetor.ebony;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of {@link GridLayoutManager} that automatically
 * sets the optimum number of columns to use, based on the
 * recycler-view and device widths.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * This mirrors the last value passed to setSpanCount, so it can be used again as the base when
	 * recomputing.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	/**
	 * Creates a vertical GridLayoutManager. <p>Calculates the optimum
	 * number of columns to display in the recycler-view, based on
	 * the number specified.
	 *
	 * @param context     Current context, will be used to access resources.
	 * @param numOfColumns The base number of columns used to calculate the optimum.
	 */
	public ColumnGridLayoutManager(Context context, int numOfColumns) {
		super(context, numOfColumns);
	}

	protected final int computeSpanCount(int maxSpanCount) {
		RecyclerView recycler = recyclerRef.get();
		// Without an attached RecyclerView there is no width to work from, so the given count is
		// used unchanged.
		if (recycler == null) return maxSpanCount;
		if (recycler.getWidth() == 0) {
			/* the recycler is not measured yet, so add a listener to recalculate
			   the span count after it has been laid out, and return the given
			   span count for now */
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
			return maxSpanCount;
		}
		Context context = recycler.getContext();
		if (DisplayUtils.isLargeScreen(context)) {
			int recyclerWidth = recycler.getWidth();
			// The target width is the cell width the given count would give on the full screen.
			// For example, a 1200 px screen and 4 columns give a target of 300. With a 1000 px
			// recycler, 4 columns give 250 (delta 50) and 5 columns give 200 (delta 100), so the
			// result is 4.
			int targetCellWidth = DisplayUtils.getScreenWidth(context) / maxSpanCount;
			int optimumSpanCount = maxSpanCount;
			int smallestDelta = Integer.MAX_VALUE;
			int previousDelta = Integer.MAX_VALUE;
			// try span counts upwards from the given one, stopping once the
			// cell width moves away from the target again
			for (int i = maxSpanCount; i < maxSpanCount + 9; i++) {
				int cellWidth = recyclerWidth / i;
				int delta = Math.abs(cellWidth - targetCellWidth);
				if (delta < smallestDelta) {
					smallestDelta = delta;
					optimumSpanCount = i;
				} else if (delta > previousDelta) {
					return optimumSpanCount;
				}
				previousDelta = delta;
			}
			return optimumSpanCount;
		} else {
			return maxSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recycler) {
		super.onAttachedToWindow(recycler);
		recyclerRef = new WeakReference<RecyclerView>(recycler);
		// This recomputes from the last span count. The SpanCountUpdater is added if the view has
		// not been measured yet.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recyclerViewRecycler) {
		super.onDetachedFromWindow(recycler, recyclerViewRecycler);
		// The reference is cleared so that computeSpanCount falls back to the given count while
		// the view is detached.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Before API 16 only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// This assumes the recycler still uses a GridLayoutManager when the layout pass
			// finishes.
			GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
