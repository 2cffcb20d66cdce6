package com.melnolia.babycry.sound;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public final class ActivityUtils {
	/**
	 * A context with the theme that the activity className of this app runs with, or null when
	 * className is no activity of this app.
	 */
	public static Context resolveActivity(Context context, String className) {
		try {
			int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
			return new ContextThemeWrapper(context.getApplicationContext(), theme);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The resource id that attr names in the theme of a context from resolveActivity, 0 when it is
	 * null or the theme does not set attr.
	 */
	public static int getAttributeResourceId(Context activity, int attr) {
		if (activity == null) {
			return 0;
		}
		TypedArray values = activity.obtainStyledAttributes(new int[] { attr });
		int id = values.getResourceId(0, 0);
		values.recycle();
		return id;
	}
}
