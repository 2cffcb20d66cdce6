package com.melnolia.babycry.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class Navigator {
	/**
	 * Starts className when it is an activity of this app; otherwise creates it and calls its
	 * runIntent(Context).
	 */
	public static void navigate(Activity activity, String className) {
		if (ActivityUtils.resolveActivity(activity, className) != null) {
			activity.startActivity(new Intent().setClassName(activity, className));
			return;
		}
		try {
			Object target = Class.forName(className).getConstructor().newInstance();
			target.getClass().getMethod("runIntent", Context.class).invoke(target, activity);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
