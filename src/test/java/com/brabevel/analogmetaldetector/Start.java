package com.brabevel.analogmetaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as its host would, with Robolectric as the host:
 * {@code mvn test -Dtest=Start -Dreadings="30,40,0 200,100,50"}. It gives the device a magnetometer
 * and the alarm sound, starts MainActivity, sends each x,y,z reading to the sensor's listeners until
 * the smoothing settles, prints what the screen shows and saves it as target/screen-N.png.
 * The tests use its host's part too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Events a reading is sent: the 4% smoothing then comes within half a unit of a step of 1000 µT. */
	static final int SETTLE = 300;

	/** The host's part before the app starts: the alarm sound, and a magnetometer when the device has one. */
	static Sensor device(boolean magnetometer) {
		Application app = RuntimeEnvironment.getApplication();
		// ShadowMediaPlayer needs media info for a data source before it can play it; this gives
		// the sound 400 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.soundfinal), new ShadowMediaPlayer.MediaInfo(400, 0));
		if (!magnetometer) {
			return null;
		}
		// Added before the activity starts, so it finds the sensor; without it the app shows the
		// missing-sensors dialog.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	/** Sends one reading to the sensor's listeners until the smoothing has settled on it. */
	static void send(Sensor sensor, float x, float y, float z) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Each event carries the same reading; SETTLE of them let the smoothing close in on it.
		for (int i = 0; i < SETTLE; i++) {
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
		}
		// Runs any work the events posted before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		Sensor sensor = device(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int screen = 0;
		// With no readings property the split gives one empty string, skipped below.
		for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
			if (reading.isEmpty()) {
				continue;
			}
			// Each reading needs three comma-separated numbers; fewer throws
			// ArrayIndexOutOfBoundsException.
			String[] xyz = reading.split(",");
			send(sensor, Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
			System.out.println("reading " + reading + ": x " + text(activity, R.id.xreadings) + ", y "
					+ text(activity, R.id.yreadings) + ", z " + text(activity, R.id.zreadings) + ", "
					+ text(activity, R.id.creadings));
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog instanceof AlertDialog) {
					System.out.println("open dialog: " + shadowOf((AlertDialog) dialog).getTitle());
				}
			}
			View decor = activity.getWindow().getDecorView();
			// createBitmap rejects a zero size, so the decor must already be laid out.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// Drawn twice, as a phone draws frames on: the first draw after a reading comes before the needle's
			// animation applies.
			decor.draw(new Canvas(bitmap));
			decor.draw(new Canvas(bitmap));
			// Numbered from 1 per reading; the target folder must exist or the stream throws.
			String file = "target/screen-" + ++screen + ".png";
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved as " + file);
		}
	}

	private static CharSequence text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
