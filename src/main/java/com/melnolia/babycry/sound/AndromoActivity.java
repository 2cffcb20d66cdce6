/*
 * Base screen for the app's activities. onCreate records whether the platform has activity
 * transitions, has the subclass set its layout, and then, if the subclass enables it, installs the
 * layout's toolbar as the action bar. Subclasses answer the abstract questions that drive this,
 * such as whether a toolbar is shown and whether the parent is reachable. ParentChecker tests the
 * parent class names against this app's activities.
 */
package com.melnolia.babycry.sound;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view and, when enabled, the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null unless isToolbarEnabled() was true in onCreate.
	 */
	protected Toolbar toolbar;
	/** True where the platform has activity transitions. */
	protected boolean transitionsEnabled;

	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract int getBackgroundImageDrawableId();
	protected abstract boolean getBackgroundImageEnabled();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isHiddenActivity();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isShareActionEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract void setContentView();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activity transitions came with Lollipop (API 21), so older devices get false.
		transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// The subclass must set its content view before the toolbar lookup below, or findViewById
		// would not find R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			// This must come before getSupportActionBar(), which returns the toolbar only after
			// this call.
			setSupportActionBar(toolbar);
			if (isParentReachable()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	protected void setToolbarTitle(int titleId) {
		// Needs a toolbar; with isToolbarEnabled() false this field is still null.
		toolbar.setTitle(titleId);
	}

	public static class ParentChecker {
		/** Whether one of the activity's parent class names is an activity of this app. */
		public boolean isReachable(AndromoActivity activity, String layoutType) {
			// Returns true at the first parent name that resolves to one of this app's activities,
			// so an empty array gives false.
			for (String className : activity.getParentClassNamesArray()) {
				if (ActivityUtils.resolveActivity(activity, className) != null) {
					return true;
				}
			}
			return false;
		}
	}
}
