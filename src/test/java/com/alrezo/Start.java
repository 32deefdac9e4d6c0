/*
 * Runs a cold start of the app as a single test. It follows each launched activity that finishes
 * during onCreate to the intent that activity started, and stops at the first one that stays. That
 * activity is driven through its full lifecycle, then drawn into a bitmap using native graphics so
 * real pixels are saved. The view tree's texts are printed depth-first.
 */
package com.alrezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run alone by the README's start command (its name keeps it out of the default
 * test run): starts the backend stand-in and points alrezo.server at it, launches the manifest's
 * launcher activity as Android would, follows it to the screen it opens, writes that screen to
 * target/start.png and prints the screen's texts. With -Dstart.user=Name a new user of that name is
 * registered and signed in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestBackend.server();
		if (System.getProperty("start.user") != null) {
			TestBackend.logIn(System.getProperty("start.user"));
		}
		Application app = RuntimeEnvironment.getApplication();
		// Gets the same intent the launcher would use, taken from the manifest's launcher entry.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity;
		while (true) {
			// Loads the class named in the intent. asSubclass throws if that class is not an
			// Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			// Only onCreate has run at this point; an activity that is already finishing has
			// redirected to another screen.
			if (!controller.get().isFinishing()) {
				activity = controller.start().postCreate(null).resume().visible().get();
				break;
			}
			// An activity that finishes in onCreate goes no further, as on a device.
			controller.destroy();
			// Takes the intent the finished activity started, then loops to launch it.
			intent = shadowOf(app).getNextStartedActivity();
		}
		// Runs the work the resumed activity posted, so the screen shows its loaded state before
		// it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The decor view already has a size here because visible() laid it out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/start.png)");
		printTexts(root);
	}

	/**
	 * Prints texts in depth-first child order and skips a hidden view together with all its
	 * children. An empty EditText prints its hint in brackets, any other TextView (buttons
	 * included) prints only when it has text, and any other view prints nothing of its own.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
			System.out.println("  [" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
