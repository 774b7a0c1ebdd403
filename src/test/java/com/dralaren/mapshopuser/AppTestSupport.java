package com.dralaren.mapshopuser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helpers: the host's part (stand-in servers, the device: storage, sound, position), waiting
 * for the app's network callbacks, and following the screens the app starts.
 */
public class AppTestSupport {
	/** The device's position: Guangzhou, Tianhe district. */
	public static final double LATITUDE = 23.1291, LONGITUDE = 113.3270;

	/** Starts the stand-in servers and sets up the device as a phone has it. */
	public static StandInServer servers() {
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(LATITUDE);
			here.setLongitude(LONGITUDE);
			here.setTime(System.currentTimeMillis());
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			return StandInServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (network replies come back on it). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a while (for replies that change nothing a test can wait on). */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The screen that activity started (the next intent it sent), created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Logs in through the login screen as the seeded user and returns the screen it opens. */
	public static MenuActivity login() {
		return loginMenu().get();
	}

	/** The same, with the menu's controller (for tests that pause and resume it). */
	public static ActivityController<MenuActivity> loginMenu() {
		servers();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUser)).setText("user@example.com");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.ivLoginBtn).performClick();
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MenuActivity.class, next).setup();
	}

	/** Runs the service that the activity started (Robolectric only records startService). */
	public static MyService runStartedService(Activity from) {
		Intent started = shadowOf(from.getApplication()).getNextStartedService();
		if (started == null) {
			throw new AssertionError("no service started");
		}
		return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
	}
}
