package com.melnolia.babycry.sound;

/**
 * Navigation state that the dashboard resets after each handled click. No analytics service.
 */
public final class AnalyticsTracker {
	public static boolean navigationPending;
	public static int navigationCount;
}
