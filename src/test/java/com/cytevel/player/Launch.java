/*
 * Starts the app the way a launcher would. It resolves the MAIN/LAUNCHER activity of the app's own
 * package, builds that class with the same intent, and lets AppRule idle before anything is read.
 * It then prints the application class, the launcher class, each visible text on the screen and
 * the action of any activity the screen started next. Finally it draws the decor view into
 * target/home.png, and native graphics mode is what lets that drawing produce real pixels.
 */
package com.cytevel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command of the README: the app as a launcher starts it. Run only with -Dtest=Launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// setPackage limits the lookup to this app, so the class found is the one its manifest
		// declares for the launcher filter.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		new AppRule();
		// The class is loaded by the resolved name and built with the launcher intent, so the
		// screen sees what a real launch would hand it.
		Activity home = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		AppRule.idle();
		System.out.println("application: " + app.getClass().getName() + "\nlauncher activity: " + launcher.activityInfo.name);
		View decor = home.getWindow().getDecorView();
		print(decor);
		// Only the first activity the home screen started is reported; null means it started none.
		Intent next = shadowOf(home).getNextStartedActivity();
		System.out.println("then opens: " + (next == null ? "nothing" : next.getAction()));
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}

	/** Prints the text of every shown text view, in layout order. */
	private static void print(View view) {
		// Text is printed only for a text view that is itself visible and holds at least one
		// character.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("home shows: " + ((TextView) view).getText());
		}
		// The loop condition checks the group's own visibility, so nothing under an invisible or
		// gone group is printed, even children marked visible.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
				&& i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
