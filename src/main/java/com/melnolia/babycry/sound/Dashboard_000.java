/*
 * An activity that shows a dashboard grid of cards and, when a card is clicked, navigates to the
 * activity whose class name sits at that card's position in the activity_000_classes array. The
 * many one-line overrides hand fixed layout, decoration, analytics, toolbar and ad settings to
 * DashboardActivity. Clicks arrive through onItemClick(View, ItemViewHolder), which unpacks
 * position, item id and binding and forwards them to the four-argument overload. When transitions
 * are enabled, that overload first gives the card's views transition names built from the item id
 * and picks names from the target's app bar layout. Both paths reset AnalyticsTracker's pending
 * flag and count after navigating.
 */
package com.melnolia.babycry.sound;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolia.babycry.sound.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingListener {
	/**
	 * Because this is true, isParentReachable returns false here without ever consulting
	 * parentChecker.
	 */
	private static final boolean rootDashboard = true;

	@Override protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override protected String getActivityTypeForAnalytics() { return "Dashboard"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Dashboard_000_activity_title); }
	@Override protected int getBackgroundImageDrawableId() { return 0; }
	@Override protected boolean getBackgroundImageEnabled() { return false; }
	@Override protected int getDecorationType() { return 1; }
	@Override protected float getDecorationSize() { return 4.0f; }
	@Override protected int getLayoutColumns() { return 4; }
	@Override protected int getLayoutMinSpans() { return 4; }
	@Override protected int getLayoutMaxSpansLandscape() { return 5; }
	@Override protected int getLayoutMaxSpansPortrait() { return 4; }
	@Override protected float getLayoutMinSpanSize() { return 180; }
	@Override protected float getLayoutMaxSpanSize() { return 0; }
	@Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return true; }
	@Override protected boolean getShowAdsOnDashboard() { return true; }

	// Shared by all instances; created lazily in getItemBindingUtils()
	private static ItemBindingUtils itemBindingUtils;
	/**
	 * Built once in the static initializer and shared by every instance; only isParentReachable
	 * uses it.
	 */
	private static final AndromoActivity.ParentChecker parentChecker;
	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}
	/**
	 * Reads the same class-name array that onItemClick indexes by card position.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isHiddenActivity() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isShareActionEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected int getLayoutStyle() { return 0; }

	/**
	 * The short-circuit means a root dashboard never asks parentChecker whether a parent can be
	 * reached.
	 */
	@Override protected boolean isParentReachable() {
		return !isRootDashboard() && parentChecker.isReachable(this, "material");
	}
	/**
	 * Reads through the supplied context's resources, so a caller can get the array without going
	 * through this activity's own resources.
	 */
	@Override public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
	@Override protected DashboardAdapter createAdapter() {
		// This activity is both the click listener and the binding listener for the adapter.
		return new DashboardAdapter(this, this,
				"16:9");
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}
	@Override public ItemBinding getItemBindingUtils() {
		// The first call creates the shared instance; later calls from any instance return that
		// same object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() { return DashboardItemBinding.class; }
	public DashboardItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
		// Throws ClassCastException when the binding is any other generated binding type.
		return DashboardItemBinding.class.cast(binding);
	}

	@SuppressWarnings("WeakerAccess")
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// CLEAR_TOP: if this dashboard is already in the task, the activities above it are
		// finished instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override public void onItemClick(View view, ItemViewHolder holder) {
		// getAdapterPosition can be -1 while the adapter has pending updates; the overload's range
		// check turns that into a no-op.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	public void onItemClick(View view, int position, long itemId, ViewDataBinding viewDataBinding) {
		Resources resources = getResources();
		//noinspection unused
		String[] titles = resources.getStringArray(R.array.activity_000_titles);
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		// A click whose position has no matching class name does nothing, nor does one on a card
		// with no position (-1) while the adapter updates.
		if (position < 0 || position >= classNames.length) {
			return;
		}
		final String className = classNames[position];

		if (transitionsEnabled) {
			// The target activity's app_bar_layout attribute picks the transition names; any other
			// layout leaves both flags false. Example: collapsing_app_bar_no_image sets both, so
			// the image is paired with "app_bar_layout" and the title with "collapsing_toolbar".
			int style = ActivityUtils.getAttributeResourceId(ActivityUtils.resolveActivity(this, className), R.attr.app_bar_layout);
			boolean noImage = false;
			boolean collapsing = false;
			switch (style) {
				case R.layout.collapsing_app_bar_with_image:
					collapsing = true;
					break;
				case R.layout.collapsing_app_bar_no_image:
					collapsing = true;
					noImage = true;
					break;
				case R.layout.standard_app_bar_no_image:
					noImage = true;
					break;
			}
			// Cast assumes the card was bound with DashboardItemBinding; any other binding throws
			// here.
			DashboardItemBinding binding = (DashboardItemBinding)viewDataBinding;
			CardView itemRoot = binding.itemRoot;
			if (itemRoot != null) {
				// Including the item id keeps names unique per card, e.g. item id 7 gives
				// "item_root_7".
				ViewCompat.setTransitionName(itemRoot, "item_root_" + String.valueOf(itemId));
			}
			ImageView image = binding.itemImage;
			if (image != null) {
				ViewCompat.setTransitionName(image, "item_image_" + String.valueOf(itemId));
			}
			View statusBar = findViewById(android.R.id.statusBarBackground);
			View navBar = findViewById(android.R.id.navigationBarBackground);
			List<Pair<View, String>> items = new ArrayList<>(8);
			if (image != null) {
				// A card showing only a solid colour, or a target without a header image, maps to
				// the app bar; otherwise the image maps to the target's "activity_image".
				if (image.getDrawable() instanceof ColorDrawable || noImage) {
					items.add(Pair.create(image, "app_bar_layout"));
				} else {
					items.add(Pair.create(image, "activity_image"));
				}
			}
			TextView text = binding.itemTitle;
			if (text != null) {
				ViewCompat.setTransitionName(text, "item_title_" + String.valueOf(itemId));
				if (collapsing) {
					items.add(Pair.create(text, "collapsing_toolbar"));
				} else {
					items.add(Pair.create(text, "toolbar"));
				}
			}
			// The status and navigation bar backgrounds use the platform's reserved transition
			// names.
			items.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
			items.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
			items.add(Pair.create(toolbar, "toolbar"));
			items.toArray(new Pair[items.size()]);
			Navigator.navigate(this, classNames[position]);
		} else {
			Navigator.navigate(this, classNames[position]);
		}
		// Runs after either navigate call, so every click that passes the range check clears the
		// pending navigation state.
		AnalyticsTracker.navigationPending = false;
		AnalyticsTracker.navigationCount = 0;
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				}
				((ViewGroup)view).removeAllViews();
			}
		}
	}

}
