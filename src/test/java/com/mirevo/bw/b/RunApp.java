package com.mirevo.bw.b;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host here does (not a test; surefire runs it only when named):
 * {@code mvn -q test -Dtest=RunApp}. With the stub server behind the proxy, it launches StartActivity
 * under Robolectric, starts each activity the app asks for as the system would, and prints every
 * screen reached with the texts it shows.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		Activity screen = start(StartActivity.class);
		show(screen);
		Intent intent;
		while ((intent = startedWithin(3000)) != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			screen = Robolectric.buildActivity(cls, intent).setup().get();
			show(screen);
		}
		System.out.println("App reached: " + screen.getClass().getSimpleName());
	}

	private static Intent startedWithin(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void show(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + visibleTexts(screen));
	}
}
