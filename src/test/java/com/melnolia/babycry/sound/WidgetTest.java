/*
 * Robolectric tests that check a grid layout manager's span count after a real layout pass under
 * different screen-size qualifiers, and a checkbox preference's title view before and after
 * binding.
 */
package com.melnolia.babycry.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/** The span count a 4-column grid settles on in a list twice as wide as the screen. */
	static int spanCountInDoubleWidthList() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 4);
		list.setLayoutManager(grid);
		// The list is twice the screen width, so the large-screen test expects 4 × 2 = 8 spans,
		// while the normal test expects the 4 passed to the constructor.
		activity.setContentView(list, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
		// Runs the queued main-looper work, including layout, so the span count is read only after
		// the list has been measured.
		shadowOf(getMainLooper()).idle();
		return grid.getSpanCount();
	}

	@Test @Config(qualifiers = "large")
	public void gridKeepsScreenColumnWidthOnLargeScreen() {
		assertEquals(8, spanCountInDoubleWidthList());
	}

	@Test @Config(qualifiers = "normal")
	public void gridKeepsItsColumnsOnOtherScreens() {
		assertEquals(4, spanCountInDoubleWidthList());
	}

	@Test public void checkboxPreferenceTitleWraps() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A long title that does not fit on one line of the settings screen");
		View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
		TextView title = view.findViewById(android.R.id.title);
		// Checked first so that the final assertion shows that binding, not the layout file, turns
		// off single-line mode.
		assertTrue(title.isSingleLine());
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertFalse(title.isSingleLine());
	}
}
