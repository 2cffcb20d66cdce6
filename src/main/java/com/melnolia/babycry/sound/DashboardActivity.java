/*
 * A dashboard screen that lays its cards out in a column grid. After the base class sets the
 * layout and toolbar, it fills R.id.recycler_view with the subclass's adapter. getLayoutColumns
 * sets the column count.
 */
package com.melnolia.babycry.sound;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen showing a grid of cards, one per entry of getClassNamesArray().
 */
public abstract class DashboardActivity extends AndromoActivity implements ItemBindingListener {
	protected abstract boolean isRootDashboard();
	protected abstract int getDecorationType();
	protected abstract float getDecorationSize();
	protected abstract int getLayoutColumns();
	protected abstract int getLayoutMinSpans();
	protected abstract int getLayoutMaxSpansLandscape();
	protected abstract int getLayoutMaxSpansPortrait();
	protected abstract float getLayoutMinSpanSize();
	protected abstract float getLayoutMaxSpanSize();
	protected abstract boolean getLayoutMatchNaturalSpanSize();
	protected abstract boolean getShowAdsOnDashboard();
	protected abstract int getLayoutStyle();
	public abstract String[] getClassNamesArray(Context context);
	protected abstract DashboardAdapter createAdapter();

	@Override protected void onCreate(Bundle savedInstanceState) {
		// This sets the content view, so the recycler view lookup below finds the view.
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
		// Called once per onCreate, so a recreated activity gets a fresh adapter.
		recyclerView.setAdapter(createAdapter());
	}
}
