package com.melnolia.babycry.sound;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages for the store this build is for.
 */
public final class MarketLauncher {
	static final String GOOGLE_PLAY = "google";
	static final String AMAZON = "amazon";

	/** The store this build is for: GOOGLE_PLAY, AMAZON, or the name of an alternate store. */
	static String store = GOOGLE_PLAY;

	public static boolean isAmazon() {
		return AMAZON.equals(store);
	}

	public static boolean isAlternateMarket() {
		return !GOOGLE_PLAY.equals(store) && !AMAZON.equals(store);
	}

	/**
	 * The Amazon path for a Google Play sublink: "android?p=PACKAGE" for "details?id=PACKAGE",
	 * "" for a sublink that names no app.
	 */
	public static String getAmazonId(String sublink) {
		String details = "details?id=";
		return sublink.startsWith(details) ? "android?p=" + sublink.substring(details.length()) : "";
	}

	/**
	 * The address of the sublink's page on the alternate store; null, as this build names no
	 * alternate store.
	 */
	public static String getAlternateMarketUrl(Context context, String sublink) {
		return null;
	}

	/**
	 * Views marketUri; when no app can, views webUrl; when nothing can, shows a toast.
	 */
	public static void open(Context context, String marketUri, String webUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
