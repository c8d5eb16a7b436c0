/*
 * Launches FlightDisplayActivity under Robolectric with an orientation sensor present. It feeds
 * the activity a GPS fix, an orientation reading and a touch, each only where the matching system
 * property is set, then writes the drawn screen as a PNG. The same static helpers give
 * FlightDisplayActivityTest its inputs and its bitmaps. Each input helper delivers its event at
 * once, so the next draw already shows the effect.
 */
package uk.co.telvadex.flight_display_plus_britain;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * The start: runs FlightDisplayActivity as the launcher does, hands it the GPS fix
 * (-Dfix=lat,lon,altitude m,bearing,speed m/s), the orientation reading
 * (-Dorientation=azimuth,pitch,roll) and a touch (-Dtouch=x,y) where given, and writes the screen
 * to target/screen.png. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		FlightDisplayActivity activity = launch().get();
		// Inputs apply in a fixed order, fix, then orientation, then touch, so a touch sets the
		// range over a map that is already placed.
		if (System.getProperty("fix") != null) {
			float[] f = numbers("fix");
			fix(activity, f[0], f[1], f[2], f[3], f[4]);
		}
		if (System.getProperty("orientation") != null) {
			float[] o = numbers("orientation");
			orientation(activity, o[0], o[1], o[2]);
		}
		if (System.getProperty("touch") != null) {
			float[] t = numbers("touch");
			touch(activity, t[0], t[1]);
		}
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Splits on commas and parses each part as a float. A part that is not a number throws
	 * NumberFormatException, and giving fewer numbers than a caller reads throws an index error.
	 */
	static float[] numbers(String property) {
		String[] parts = System.getProperty(property).split(",");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Float.parseFloat(parts[i]);
		return values;
	}

	/** The phone's orientation sensor, then the activity created, started and resumed. */
	static ActivityController<FlightDisplayActivity> launch() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before setup, so it is present when the activity is
		// created and resumed.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		return Robolectric.buildActivity(FlightDisplayActivity.class).setup();
	}

	static void fix(FlightDisplayActivity activity, double lat, double lon, double altitude,
			float bearing, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setBearing(bearing);
		location.setSpeed(speed);
		shadowOf(activity.locationManager).simulateLocation(location);
		// Idling the main looper runs anything the delivery queued on it before the caller draws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void orientation(FlightDisplayActivity activity, float azimuth, float pitch, float roll) {
		// Sends one event with the values azimuth, pitch and roll, in that order, to every
		// listener on the activity's sensor manager.
		shadowOf(activity.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(activity.mOrientationSensor).setValues(new float[] {azimuth, pitch, roll})
				.build());
	}

	static void touch(FlightDisplayActivity activity, float x, float y) {
		// A single down event at time 0 with no meta state, sent through dispatchTouchEvent so the
		// view's own touch handling runs.
		activity.mainScreen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	static Bitmap screen(FlightDisplayActivity activity) {
		// A plain canvas draws real pixels under the native graphics mode.
		return draw(activity, new Canvas());
	}

	/** Draws the display through the given canvas into a bitmap of the view's size. */
	static Bitmap draw(FlightDisplayActivity activity, Canvas canvas) {
		// The bitmap takes the view's laid-out size, so it matches whatever screen Robolectric
		// configures.
		Bitmap bitmap = Bitmap.createBitmap(activity.mainScreen.getWidth(),
				activity.mainScreen.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		activity.mainScreen.draw(canvas);
		return bitmap;
	}
}
