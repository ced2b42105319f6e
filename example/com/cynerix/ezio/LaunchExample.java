/*
 * Starts the app's launcher activity under Robolectric and prints the texts on screen, the service
 * it started and the activity it moves on to. firstRun launches with no preference written
 * beforehand. laterRun first stores isFirstTime false in "MyPreferences", so the launcher takes
 * its other path. launch reads the launch intent from the package manager and builds the activity.
 * It then reads the shadow activity's queues of started services and activities.
 */
package com.cynerix.ezio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would and prints what the screen shows and where
 * the app goes: `mvn test -Dtest=LaunchExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void firstRun() throws Exception {
		launch("first run");
	}

	/** A later run: the control screen has been used once (its Pair button clears isFirstTime). */
	@Test
	public void laterRun() throws Exception {
		// commit writes synchronously, so the value is stored before the launcher activity can
		// read it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
				.edit().putBoolean("isFirstTime", false).commit();
		launch("later run");
	}

	private void launch(String run) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent's component names the activity class; asSubclass throws at once if
		// that class is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through creation to a resumed, visible state before anything
		// is read.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		System.out.println(run + ": " + main.getSimpleName() + " shows: " + texts(activity.getWindow().getDecorView()));
		// Takes the first service the activity started from the shadow's queue.
		System.out.println("started service: " + shadowOf(activity).getNextStartedService().getComponent().getShortClassName());
		Intent next = shadowOf(activity).getNextStartedActivity();
		// No activity started during setup means the move is posted with a delay. Idling the main
		// looper for 3 s runs the posted work, and then the queue is read again.
		if (next == null) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("after 3 s:");
			next = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("goes to: " + next.getComponent().getShortClassName());
	}

	/**
	 * Walks the view tree depth-first, left to right. A TextView gives "[text] " and its children
	 * are not visited; a Button also counts, being a TextView. A ViewGroup joins its children's
	 * results, and any other leaf view gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "] ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
