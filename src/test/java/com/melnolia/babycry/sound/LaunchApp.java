/*
 * Launches the app through DashboardTest.launch on a 360x640 dp xhdpi configuration. It prints the
 * activity, the toolbar title and each card's title and image state, then renders the window's
 * decor view into an ARGB bitmap saved as a PNG.
 */
package com.melnolia.babycry.sound;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import java.io.*;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

/**
 * Starts the app: launches the launcher activity, prints what it shows and writes target/screen.png.
 * Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
	@Test public void start() throws Exception {
		Activity activity = DashboardTest.launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // lets the images fade in
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Toolbar: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView cards = activity.findViewById(R.id.recycler_view);
		for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
			System.out.println("Card " + (i + 1) + ": " + DashboardTest.card(cards, i).itemTitle.getText()
					+ (DashboardTest.image(cards, i) == null ? " (no image)" : " (image shown)"));
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
