/*
 * Drives MainActivity under Robolectric as a user and the device would, and checks what it shows,
 * plays and starts. Start.device prepares the device before each start, Start.send feeds settled
 * magnetometer readings, and the helpers here click views, restart the activity and count dialogs
 * by title. A restart tears the activity down and builds a new one while shared preferences stay,
 * so tests that count starts see state carried over from earlier starts. Dialog counts add up over
 * a whole test, dismissed dialogs included.
 */
package com.brabevel.analogmetaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The colour the tests expect on the strength reading once it passes the alarm threshold; the
	 * axis readings stay white.
	 */
	private static final int RED = Color.rgb(237, 28, 36);

	private static ActivityController<MainActivity> start() {
		// setup() creates, starts, resumes and shows the activity, so any dialog shown at start is
		// already up when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
		// Destroying the old instance before building the next one makes one full app start; the
		// kept preferences let the next start count as a later launch.
		running.pause().stop().destroy();
		return start();
	}

	private static void click(View view) {
		view.performClick();
		// Idling the main looper runs work the click posted, such as a dialog opening, before the
		// test asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static boolean titled(Dialog dialog, String title) {
		// String.valueOf turns a missing title into "null", so an untitled dialog never matches;
		// the title passed in must not be null.
		return title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
	}

	private static int shown(String title) {
		int count = 0;
		// The shown list keeps dismissed dialogs too, so the count is how often a dialog with this
		// title has appeared in this test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (titled(dialog, title)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void showsTheSmoothedFieldOfEachAxisAndItsStrength() {
		Sensor sensor = Start.device(true);
		MainActivity activity = start().get();
		// The strength is sqrt(30² + 40² + 0²) = 50, so it reads "50μT".
		Start.send(sensor, 30, 40, 0);
		assertEquals("30", ((TextView) activity.findViewById(R.id.xreadings)).getText().toString());
		assertEquals("40", ((TextView) activity.findViewById(R.id.yreadings)).getText().toString());
		assertEquals("0", ((TextView) activity.findViewById(R.id.zreadings)).getText().toString());
		assertEquals("50\u03BCT", ((TextView) activity.findViewById(R.id.creadings)).getText().toString());
		Start.send(sensor, 200, 100, 50);
		// sqrt(200² + 100² + 50²) = sqrt(52500) ≈ 229.1, shown as "229".
		assertEquals("229\u03BCT", ((TextView) activity.findViewById(R.id.creadings)).getText().toString());
	}

	@Test
	public void calibrationHintShowsUntilTheUserAsksNotTo() {
		Start.device(true);
		ActivityController<MainActivity> running = start();
		// The positive button only closes the hint, so the next start shows it again and the count
		// reaches 2.
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		running = restart(running);
		assertEquals(2, shown("Calibrate"));
		// The negative button stops the hint: the next start adds none and the count stays at 2.
		click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		restart(running);
		assertEquals(2, shown("Calibrate"));
	}

	@Test
	public void arcMenuOpensEachItem() {
		Start.device(true);
		MainActivity activity = start().get();
		ArcMenu menu = activity.findViewById(R.id.arc_menu);
		// Child 0 is the control, which ArcMenu adds first, and items 1 to 4 follow in order. The
		// second item opens settings instead of a dialog, so its slots hold 0 and null.
		int[] texts = {R.string.calibration_text, 0, R.string.help_text, R.string.about_text};
		String[] titles = {"Calibrate", null, "Help", "About us"};
		for (int item = 1; item <= 4; item++) {
			assertEquals(View.INVISIBLE, menu.getChildAt(item).getVisibility());
			click(menu.getChildAt(0));
			assertEquals(View.VISIBLE, menu.getChildAt(item).getVisibility());
			click(menu.getChildAt(item));
			assertEquals(View.INVISIBLE, menu.getChildAt(item).getVisibility());
			if (titles[item - 1] == null) {
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(SetPreferenceActivity.class.getName(), started.getComponent().getClassName());
			} else {
				AlertDialog dialog = latestDialog();
				assertEquals(titles[item - 1], shadowOf(dialog).getTitle());
				assertEquals(activity.getString(texts[item - 1]),
						((TextView) shadowOf(dialog).getView()).getText().toString());
			}
		}
	}

	@Test
	public void deviceWithoutMagnetometerSaysSoAndCanExit() {
		Start.device(false);
		ActivityController<MainActivity> running = start();
		AlertDialog missing = latestDialog();
		assertEquals("Sensors missing !", shadowOf(missing).getTitle());
		click(missing.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(missing.isShowing());
		// The positive button only dismisses; on the next start the negative button finishes the
		// activity.
		assertFalse(running.get().isFinishing());
		running = restart(running);
		click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(running.get().isFinishing());
	}

	@Test
	public void settingsDriveTheAlarm() {
		Sensor sensor = Start.device(true);
		ActivityController<MainActivity> running = start();
		MainActivity activity = running.get();
		TextView strength = activity.findViewById(R.id.creadings);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		settings(running, "100", true, true);
		// sqrt(90² + 60²) = sqrt(11700) ≈ 108.2 is above the threshold of 100, so the strength
		// turns red, the sound plays and the vibrator runs.
		Start.send(sensor, 90, 60, 0);
		assertEquals(RED, strength.getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.yreadings)).getCurrentTextColor());
		assertTrue(activity.mp.isPlaying());
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
		running.pause();
		// Pausing stops the sound; the reading after resume starts it again.
		assertFalse(activity.mp.isPlaying());
		running.resume();
		Start.send(sensor, 90, 60, 0);
		assertTrue(activity.mp.isPlaying());
		// A strength of 50 is below 100: the text turns white and the sound stops.
		Start.send(sensor, 30, 40, 0);
		assertEquals(Color.WHITE, strength.getCurrentTextColor());
		assertFalse(activity.mp.isPlaying());

		settings(running, "100", false, false);
		// With sound and vibration off, the strength still turns red but nothing plays.
		Start.send(sensor, 90, 60, 0);
		assertEquals(RED, strength.getCurrentTextColor());
		assertFalse(activity.mp.isPlaying());
	}

	/** Opens Settings from the menu, picks the values as the user would, and goes back. */
	private static void settings(ActivityController<MainActivity> running, String threshold, boolean vibrate,
			boolean sound) {
		ArcMenu menu = running.get().findViewById(R.id.arc_menu);
		click(menu.getChildAt(0));
		// Opens the menu, then taps its second item, Settings.
		click(menu.getChildAt(2));
		running.pause();
		// Built from the intent the tap started, so the screen opens as the app asked for it.
		ActivityController<SetPreferenceActivity> screen = Robolectric.buildActivity(SetPreferenceActivity.class,
				shadowOf(running.get()).getNextStartedActivity()).setup();
		((ListPreference) screen.get().findPreference("alertpref")).setValue(threshold);
		((CheckBoxPreference) screen.get().findPreference("vibrate")).setChecked(vibrate);
		((CheckBoxPreference) screen.get().findPreference("sound")).setChecked(sound);
		screen.pause().stop().destroy();
		// Tearing the screen down and resuming the main activity mirrors the user going back.
		running.resume();
	}

	@Test
	public void ratingPromptComesOnTheSixthStartAndAgainAfterLater() {
		Start.device(true);
		ActivityController<MainActivity> running = start();
		// Each pass checks, then restarts; after the loop the sixth start has run.
		for (int launch = 2; launch <= 6; launch++) {
			assertEquals(0, shown("Rate Us !"));
			running = restart(running);
		}
		assertEquals(1, shown("Rate Us !"));
		// The neutral button clears the launch count and first-launch time, so the sixth start
		// after it, launch 12, shows the second prompt.
		click(rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		for (int launch = 7; launch <= 12; launch++) {
			assertEquals(1, shown("Rate Us !"));
			running = restart(running);
		}
		assertEquals(2, shown("Rate Us !"));
		// The negative button sets don't-show, so seven more starts add no prompt.
		click(rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		for (int launch = 13; launch <= 19; launch++) {
			running = restart(running);
		}
		assertEquals(2, shown("Rate Us !"));
	}

	@Test
	public void rateItOpensTheStorePage() {
		Start.device(true);
		ActivityController<MainActivity> running = start();
		for (int launch = 2; launch <= 6; launch++) {
			running = restart(running);
		}
		click(rateDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent store = shadowOf(running.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.brabevel.analogmetaldetector", store.getDataString());
		// Launches are still counted, so without the don't-show flag the positive button set, this
		// seventh start would prompt again.
		restart(running);
		assertEquals(1, shown("Rate Us !"));
	}

	@Test
	public void noRatingPromptAfterACrash() {
		Start.device(true);
		ActivityController<MainActivity> running = start();
		// Calls the default handler as an uncaught exception would; the handler AppRate installed
		// at start records the crash before handing it on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		for (int launch = 2; launch <= 12; launch++) {
			running = restart(running);
		}
		// The test expects the app to drop the prompt after a crash, so even the twelfth start
		// shows none.
		assertEquals(0, shown("Rate Us !"));
	}

	/** The rating prompt: shown before the calibration hint, which each start shows after it. */
	private static AlertDialog rateDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Earlier prompts stay in the shown list after their button dismissed them, so only
			// one still showing is taken.
			if (dialog.isShowing() && titled(dialog, "Rate Us !")) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}
