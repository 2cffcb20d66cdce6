/*
 * Launches the app's launcher activity under Robolectric with native graphics and checks the
 * dashboard grid: the toolbar title, two cards with titles and loaded images, and the store
 * intents each card tap starts. launch() resolves the activity through the package manager and
 * polls the main looper until Glide has put a bitmap on every card. card() and image() reach into
 * the view holders' bindings. Tests read started activities and toasts from the shadow
 * application, and tearDown resets the static MarketLauncher.store that one test changes.
 */
package com.melnolia.babycry.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import java.lang.reflect.Method;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melnolia.babycry.sound.databinding.DashboardItemBinding;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
	/**
	 * Expected text of the toast shown when no activity can handle a store intent.
	 */
	static final String TOAST = "Unable to open the store link.";
	Dashboard_000 dashboard;
	RecyclerView cards;

	/** Launches the activity the launcher intent resolves to and waits for Glide to show the card images. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		RecyclerView cards = activity.findViewById(R.id.recycler_view);
		// Polls at most 3000 rounds of 10 ms, about 30 seconds, because Glide decodes off the main
		// thread; the loop returns either way, leaving a timeout to the tests' own assertions.
		for (int i = 0; i < 3000 && !imagesShown(cards); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return activity;
	}

	static boolean imagesShown(RecyclerView cards) {
		for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
			// A card that is not laid out yet has no view holder, which counts as not shown, just
			// like an empty image.
			if (cards.findViewHolderForAdapterPosition(i) == null || image(cards, i) == null) {
				return false;
			}
		}
		return true;
	}

	static DashboardItemBinding card(RecyclerView cards, int position) {
		// Relies on the adapter's holders being ItemViewHolder instances whose binding is a
		// DashboardItemBinding.
		return (DashboardItemBinding)((ItemViewHolder)cards.findViewHolderForAdapterPosition(position)).binding;
	}

	static Bitmap image(RecyclerView cards, int position) {
		// A null drawable means Glide has not set the image yet; a drawable of any other type
		// would fail the cast.
		var drawable = (GlideBitmapDrawable)card(cards, position).itemImage.getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	@Before public void setUp() throws Exception {
		dashboard = (Dashboard_000)launch();
		cards = dashboard.findViewById(R.id.recycler_view);
	}

	@After public void tearDown() {
		// store is static and would carry over between tests, so it is put back to the default
		// after each one.
		MarketLauncher.store = MarketLauncher.GOOGLE_PLAY;
	}

	void tap(int position) {
		cards.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	String nextViewed() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each tap must have started a VIEW intent; its data string is the store address.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test public void startShowsToolbarAndCardsWithTitlesAndImages() throws Exception {
		assertEquals("Baby Cry Sound", dashboard.toolbar.getTitle().toString());
		assertEquals(2, cards.getAdapter().getItemCount());
		assertEquals("Rate this app", card(cards, 0).itemTitle.getText().toString());
		assertEquals("More apps", card(cards, 1).itemTitle.getText().toString());
		// GlideConfiguration, found through the manifest, sets the format of the Glide that loaded the images.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		// The method is private, so reflection makes it callable.
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(dashboard)));
		for (int i = 0; i < 2; i++) {
			// Each image view has a 16:9 shape: a width of 320 pixels gives a height of 180 under
			// integer division.
			assertEquals(card(cards, i).itemImage.getWidth() * 9 / 16, card(cards, i).itemImage.getHeight());
		}
		// Different top-left pixels show that the two cards loaded different images.
		assertNotEquals(image(cards, 0).getPixel(0, 0), image(cards, 1).getPixel(0, 0));
	}

	@Test public void tapOpensEachEntryInTheStore() {
		// Set beforehand so the test can see whether a tap clears it.
		AnalyticsTracker.navigationPending = true;
		tap(0);
		assertEquals("market://details?id=com.melnolia.babycry.sound", nextViewed());
		assertFalse(AnalyticsTracker.navigationPending);
		tap(1);
		assertEquals("market://developer?id=Melnolia", nextViewed());
		// A position past the class list does nothing.
		AnalyticsTracker.navigationPending = true;
		dashboard.onItemClick(null, 2, 2, null);
		// So does a card that has no position while the grid updates.
		dashboard.onItemClick(null, RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Still true, because neither ignored click reached the code that clears it.
		assertTrue(AnalyticsTracker.navigationPending);
	}

	@Test public void withoutStoreAppViewsWebAddressAndWithNothingShowsToast() {
		// Makes startActivity fail when no activity matches the intent, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("http");
		// Registers a browser-like activity that handles http VIEW intents, so the web address
		// fallback has somewhere to go.
		ComponentName component = new ComponentName("browser", "browser.Browser");
		shadowOf(dashboard.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(dashboard.getPackageManager()).addIntentFilterForActivity(component, browser);
		// With no store app installed, the developer card falls back to the web address.
		tap(1);
		assertEquals("http://play.google.com/store/apps/developer?id=Melnolia", nextViewed());
		// With the browser removed nothing handles either form, so the tap ends in the toast.
		shadowOf(dashboard.getPackageManager()).removeActivity(component);
		tap(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
	}

	@Test public void amazonOpensAppPagesAndToastsForOtherLinks() {
		// Under this alternate store setting only the app card has a store address; the developer
		// card gets the toast.
		MarketLauncher.store = MarketLauncher.AMAZON;
		tap(0);
		assertEquals("amzn://apps/android?p=com.melnolia.babycry.sound", nextViewed());
		tap(1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
	}

	@Test public void detachedGridLetsGoOfItsAdapter() {
		((ViewGroup)cards.getParent()).removeView(cards);
		// Detaching the grid from its parent must clear its adapter.
		assertNull(cards.getAdapter());
	}
}
