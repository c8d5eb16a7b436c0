/*
 * Runs a full-screen flight display: onCreate gets the location and sensor services, a dim-screen
 * wake lock and a FlightDisplay view, and the callbacks then hand each GPS fix and orientation
 * reading straight to that view. Listener registration and the wake lock are paired between
 * onResume and onPause, so nothing keeps reporting or holding the screen on while the activity is
 * hidden. Stored settings are pushed into the view on every resume, which is how edits made in the
 * options screen take effect on return. The menu either calls an action on the view or opens the
 * options screen.
 */
package uk.co.telvadex.flight_display_plus_britain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

public class FlightDisplayActivity extends Activity implements LocationListener,
		GpsStatus.Listener, SensorEventListener {
	LocationManager locationManager;
	FlightDisplay mainScreen;
	SensorManager mSensorManager;
	Sensor mOrientationSensor;
	protected PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get hold of access to GPS and the compass
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// TYPE_ORIENTATION readings arrive as azimuth, pitch and roll in degrees; this is the
		// sensor onResume registers with.
		mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Set parameters for the screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, which is why it comes before the
		// view is created below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created unheld here; onResume acquires it and onPause releases it, so each
		// acquire has one matching release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.wakelock_name));

		// Create the screen
		mainScreen = new FlightDisplay(this);
		setContentView(mainScreen);
		mainScreen.requestFocus();
	}

	// used by "locationManager.addGpsStatusListener"
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
			Log.i("telvadex", "GPS fix");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Location gives altitude in metres, bearing in degrees and speed in metres per second,
		// and these are passed on unchanged.
		mainScreen.setPos(location.getLatitude(), location.getLongitude(), location.getAltitude(),
							location.getBearing(), location.getSpeed());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onResume() {
		locationManager.addGpsStatusListener(this);
		// A minimum time and distance of 0 asks for every fix the GPS provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0, this);
		mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		mWakeLock.acquire();

		//Update the settings in case they have changed
		SharedPreferences settings = getSharedPreferences(getString(R.string.settings_filename), MODE_PRIVATE);
		// Missing keys fall back to showing attitude and the roll scale, with ground, magvar and
		// both wind values at 0.
		mainScreen.updateSettings(settings.getBoolean("showAtt", true),
								  settings.getBoolean("showRollScale", true),
								  settings.getFloat("ground", 0), 
								  settings.getFloat("magvar", 0),
								  settings.getFloat("windspeed", 0),
								  settings.getFloat("winddir", 0));

		super.onResume();
	}

	@Override
	protected void onPause() {
		locationManager.removeGpsStatusListener(this);
		locationManager.removeUpdates(this);
		mSensorManager.unregisterListener(this);
		mWakeLock.release();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Set ground");
		menu.add("Set level");
		menu.add("Reset");
		menu.add("Options");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each title tested here is one of the strings added in onCreateOptionsMenu; any other
		// item is ignored and still reported as handled.
		if (item.getTitle() == "Set ground") {
			mainScreen.setGroundHeight();
		} else if (item.getTitle() == "Set level") {
			mainScreen.setLevel();
		} else if (item.getTitle() == "Reset") {
			mainScreen.reset();
		} else if (item.getTitle() == "Options") {
			Intent myIntent = new Intent(this, options.class);
			startActivity(myIntent);
		}
		
		return true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0], values[1] and values[2] are azimuth, pitch and roll, passed in that
			// order.
			mainScreen.setRotation(event.values[0], event.values[1], event.values[2]);
		}
	}
}
