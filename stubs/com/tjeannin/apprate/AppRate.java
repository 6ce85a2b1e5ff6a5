// Stand-in for the AppRate library (com.tjeannin.apprate), written from its caller in MainActivity: it counts
// the app's starts in its shared preferences and shows the caller's rating dialog once enough have passed.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class AppRate {
	private static final String LAUNCHES = "launches";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String DONT_SHOW = "dont_show";
	private static final String CRASHED = "crashed";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences preferences;
	private AlertDialog.Builder dialogBuilder;
	private long minDays;
	private long minLaunches;
	private boolean showIfAppHasCrashed = true;
	private DialogInterface.OnClickListener clickListener;

	public AppRate(Activity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("apprate", Context.MODE_PRIVATE);
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		dialogBuilder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		minLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		showIfAppHasCrashed = show;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener listener) {
		clickListener = listener;
		return this;
	}

	/** Counts this start and shows the dialog when the prompt is due. */
	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof CrashRecorder && ((CrashRecorder) current).preferences == preferences)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(preferences, current));
		}
		if (preferences.getBoolean(DONT_SHOW, false)
				|| (!showIfAppHasCrashed && preferences.getBoolean(CRASHED, false))) {
			return;
		}
		long now = System.currentTimeMillis();
		long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
		long launches = preferences.getLong(LAUNCHES, 0) + 1;
		preferences.edit().putLong(FIRST_LAUNCH, firstLaunch).putLong(LAUNCHES, launches).commit();
		if (launches >= minLaunches && now - firstLaunch >= minDays * DAY_MS) {
			final AlertDialog dialog = dialogBuilder.create();
			dialog.show();
			// The caller's buttons come without listeners: each gets its meaning here.
			for (final int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
					DialogInterface.BUTTON_NEUTRAL}) {
				dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonClicked(dialog, which);
						dialog.dismiss();
					}
				});
			}
		}
	}

	private void buttonClicked(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = preferences.edit();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + activity.getPackageName())));
			editor.putBoolean(DONT_SHOW, true);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			editor.putBoolean(DONT_SHOW, true);
		} else {
			editor.remove(LAUNCHES).remove(FIRST_LAUNCH);
		}
		editor.commit();
		clickListener.onClick(dialog, which);
	}

	/**
	 * Records an uncaught exception in the preferences, then hands it on. Static, so it holds no activity; init()
	 * installs it once for the app's preferences, not again on every start.
	 */
	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		private final SharedPreferences preferences;
		private final Thread.UncaughtExceptionHandler next;

		CrashRecorder(SharedPreferences preferences, Thread.UncaughtExceptionHandler next) {
			this.preferences = preferences;
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable error) {
			preferences.edit().putBoolean(CRASHED, true).commit();
			if (next != null) {
				next.uncaughtException(thread, error);
			}
		}
	}
}
