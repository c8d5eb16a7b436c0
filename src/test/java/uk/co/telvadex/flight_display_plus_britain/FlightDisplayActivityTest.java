/*
 * Each test gets a freshly launched FlightDisplayActivity and drives it as a phone would: GPS
 * fixes, orientation readings, touches and menu picks, all fed through the helpers in Start. The
 * tests then check the result in two ways. They read pixels of a drawn bitmap at fixed points, and
 * they collect the strings passed to drawText. Settings travel through the shared preferences
 * file, which the options screen writes and the display reads back on resume. The pause and resume
 * calls on the kept controller test the listener and wake-lock lifecycle.
 */
package uk.co.telvadex.flight_display_plus_britain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsStatus;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/** The jobs, through FlightDisplayActivity on Robolectric's 320 x 470 pixel screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightDisplayActivityTest {
	/**
	 * Pixel colours expected for the sky and ground halves of the attitude display.
	 */
	static final int SKY = Color.rgb(23, 23, 112), GROUND = Color.rgb(23, 112, 23);
	/**
	 * Fill colour of the ground band on the altitude tape, and colour of the roll pointer at the
	 * top centre.
	 */
	static final int TAPE_GROUND = Color.rgb(140, 126, 8), ROLL_POINTER = Color.rgb(255, 100, 100);
	// The attitude display's centre is at y 100; a point left of it, clear of the marks
	static final int PFD_Y = 100, ATT_X = 100;
	// A point low on the altitude tape, and the map's centre
	static final int TAPE_X = 310, TAPE_Y = 190, MAP_X = 160, MAP_Y = 352;

	/**
	 * JUnit builds a new test instance per method, so each test starts from a fresh activity. The
	 * controller is kept so tests can pause and resume it.
	 */
	final ActivityController<FlightDisplayActivity> controller = Start.launch();
	final FlightDisplayActivity activity = controller.get();

	/**
	 * Draws once through a canvas whose drawText records the string and draws nothing, so tests
	 * match exact labels rather than pixels.
	 */
	static List<String> texts(FlightDisplayActivity activity) {
		final List<String> texts = new ArrayList<>();
		Start.draw(activity, new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/**
	 * Builds a fresh menu from the activity's own onCreateOptionsMenu and finds the item by its
	 * exact title, so a renamed title breaks the lookup.
	 */
	void select(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
	}

	/**
	 * True when the horizon passes through the display's centre: sky 15 px above it and ground 15
	 * px below, at ATT_X.
	 */
	boolean level(Bitmap screen) {
		return screen.getPixel(ATT_X, PFD_Y - 15) == SKY && screen.getPixel(ATT_X, PFD_Y + 15) == GROUND;
	}

	/**
	 * The same preferences file that the activity and the options screen use, named by a string
	 * resource.
	 */
	SharedPreferences settings() {
		return activity.getSharedPreferences(activity.getString(R.string.settings_filename), Context.MODE_PRIVATE);
	}

	@Test
	public void startShowsTheDisplayFullScreenHoldsTheWakeLockAndOpensTheAirports() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertSame(activity.mainScreen, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(SKY, Start.screen(activity).getPixel(ATT_X, PFD_Y - 15));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The shipped database has been copied out of the assets, and its airports table holds 91
		// rows.
		assertTrue(activity.getDatabasePath("airports.db").exists());
		assertEquals(91, DatabaseUtils.queryNumEntries(activity.mainScreen.myDbHelper.getReadableDatabase(), "airports"));
	}

	@Test
	public void gpsFixShowsSpeedAltitudeHeadingAndTheAircraft() {
		List<String> texts = texts(activity);
		// Before any fix, speed and altitude read as dashes, and the aircraft mark is red.
		assertTrue(texts.contains("---") && texts.contains("-----"));
		assertEquals(Color.RED, Start.screen(activity).getPixel(MAP_X - 10, MAP_Y - 10));

		// Fix of 300 m, 45 degrees and 50 m/s. 50 m/s is about 97.2 kt, shown as "097"; 300 m is
		// about 984 ft, shown as "00984"; the bearing is shown as "045".
		Start.fix(activity, 51.50, -0.12, 300, 45, 50);
		texts = texts(activity);
		for (String shown : new String[] {"097", "00984", "045", "120", "01000", "N", "03", "06", "E"})
			assertTrue(shown, texts.contains(shown));
		Bitmap screen = Start.screen(activity);
		assertEquals(Color.YELLOW, screen.getPixel(MAP_X, MAP_Y));
		// Screen y grows downward, so a 45 degree heading line runs up and to the right of the
		// centre.
		assertEquals(Color.YELLOW, screen.getPixel(MAP_X + 18, MAP_Y - 18));

		// The heading line is drawn only above 20 kt
		Start.fix(activity, 51.50, -0.12, 300, 45, 10);
		// 10 m/s is about 19 kt, so the line is gone and the background shows.
		assertEquals(Color.BLACK, Start.screen(activity).getPixel(MAP_X + 18, MAP_Y - 18));
	}

	@Test
	public void attitudeDrawsHorizonByPitchAndRollWithTheRollPointer() {
		// A pitch of -90 with roll 0 reads as level, with the roll pointer at the top centre.
		Start.orientation(activity, 0, -90, 0);
		Bitmap screen = Start.screen(activity);
		assertTrue(level(screen));
		assertEquals(ROLL_POINTER, screen.getPixel(MAP_X, 12));

		Start.orientation(activity, 0, -90, -20);
		screen = Start.screen(activity);
		assertEquals(SKY, screen.getPixel(ATT_X, PFD_Y + 15));
		assertNotEquals(ROLL_POINTER, screen.getPixel(MAP_X, 12));

		Start.orientation(activity, 0, -80, 0);
		// Ten degrees off -90 moves the horizon above the centre, so ground shows 5 px above it.
		assertEquals(GROUND, Start.screen(activity).getPixel(ATT_X, PFD_Y - 5));
	}

	@Test
	public void airportsInsideTheMapAreDrawnWithIdentsWhileFewerThan30() {
		// Fix beside Heathrow; ll2xy turns a latitude and longitude into the pixel that the map
		// draws it at.
		Start.fix(activity, 51.40, -0.46, 100, 0, 0);
		Start.touch(activity, 64, 400); // about 10 nm
		List<String> texts = texts(activity);
		Bitmap screen = Start.screen(activity);
		assertTrue(texts.contains("EGLL"));
		ScreenPos heathrow = activity.mainScreen.ll2xy(51.4706, -0.461941);
		assertEquals(Color.GREEN, screen.getPixel(heathrow.x, heathrow.y));
		// Luton lies north of the map, over the heading tape
		assertFalse(texts.contains("EGGW"));
		ScreenPos luton = activity.mainScreen.ll2xy(51.8747, -0.368333);
		assertNotEquals(Color.GREEN, screen.getPixel(luton.x, luton.y));

		// 80 nm holds more than 30 airports: dots without idents
		Start.touch(activity, 310, 400);
		assertFalse(texts(activity).contains("EGLL"));
		heathrow = activity.mainScreen.ll2xy(51.4706, -0.461941);
		assertEquals(Color.GREEN, Start.screen(activity).getPixel(heathrow.x, heathrow.y));
	}

	@Test
	public void touchOnTheMapHalfSetsTheRangeByItsX() {
		// The range starts at 0.5 nm. A touch at y 100 falls on the upper half, so the range stays
		// unchanged.
		assertTrue(texts(activity).contains("0.5nm"));
		Start.touch(activity, 310, 100);
		assertTrue(texts(activity).contains("0.5nm"));
		Start.touch(activity, 160, 400);
		assertTrue(texts(activity).contains("40.0nm"));
		Start.touch(activity, 10, 400);
		assertTrue(texts(activity).contains("0.1nm"));
		Start.touch(activity, 310, 400);
		assertTrue(texts(activity).contains("80.0nm"));
	}

	@Test
	public void setGroundShowsTheCurrentAltitudeAsGroundOnTheTape() {
		Start.fix(activity, 51.50, -0.12, 300, 45, 50);
		// The low tape point shows ground colour only once Set ground has taken the current 300 m
		// as ground.
		assertNotEquals(TAPE_GROUND, Start.screen(activity).getPixel(TAPE_X, TAPE_Y));
		select("Set ground");
		assertEquals(TAPE_GROUND, Start.screen(activity).getPixel(TAPE_X, TAPE_Y));
	}

	@Test
	public void setLevelTakesTheCurrentAttitudeAsLevel() {
		// Pitch -60 and roll 10 are off level until Set level takes them as the zero; the same
		// reading then draws level.
		Start.orientation(activity, 0, -60, 10);
		assertFalse(level(Start.screen(activity)));
		select("Set level");
		Start.orientation(activity, 0, -60, 10);
		assertTrue(level(Start.screen(activity)));
	}

	@Test
	public void resetTakesGroundAndLevelBack() {
		Start.fix(activity, 51.50, -0.12, 300, 45, 50);
		Start.orientation(activity, 0, -60, 10);
		select("Set ground");
		select("Set level");
		// Reset clears both the ground and the level set just before.
		select("Reset");
		Start.orientation(activity, 0, -90, 0);
		Bitmap screen = Start.screen(activity);
		assertTrue(level(screen));
		assertNotEquals(TAPE_GROUND, screen.getPixel(TAPE_X, TAPE_Y));
	}

	@Test
	public void optionsOpensTheOptionsScreen() {
		select("Options");
		// Options starts the options activity through an intent, read back here from the shadow.
		assertEquals(options.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "de-rDE")	// a phone whose locale writes decimals with a comma
	public void optionsShowsAndSavesTheSettingsThatTheDisplayAppliesOnResume() {
		// commit writes at once, so the options screen reads these values when it opens.
		settings().edit().putFloat("ground", 250.4f).putFloat("magvar", 3.26f).commit();
		select("Options");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The display is paused, as it would be when another screen comes to the front.
		controller.pause();
		ActivityController<options> screen = Robolectric.buildActivity(options.class, intent).setup();
		options shown = screen.get();
		// Ground is shown rounded to whole units and magvar to one decimal. The point stays a dot
		// even under a comma locale: 3.26 becomes "3.3".
		assertEquals("250", shown.txtGround.getText().toString());
		assertEquals("3.3", shown.txtMagvar.getText().toString());
		assertTrue(shown.chkShowAtt.isChecked() && shown.chkShowRollScale.isChecked());

		// Text that is not a number leaves the saved ground at 250.4, while the valid magvar and
		// the checkbox are saved on pause.
		shown.txtGround.setText("high");
		shown.txtMagvar.setText("-2.4");
		shown.chkShowAtt.setChecked(false);
		screen.pause();
		assertEquals(250.4f, settings().getFloat("ground", 0), 0);
		assertEquals(-2.4f, settings().getFloat("magvar", 0), 0);
		assertFalse(settings().getBoolean("showAtt", true));

		controller.resume();
		Start.fix(activity, 51.50, -0.12, 100, 45, 50);
		// The heading adds magvar: 45 + -2.4 = 42.6, shown as "043".
		assertTrue(texts(activity).contains("043"));
		Bitmap display = Start.screen(activity);
		// At 100 m, below the saved ground of 250.4, the low tape point shows ground colour. With
		// the attitude turned off, no sky is drawn.
		assertEquals(TAPE_GROUND, display.getPixel(TAPE_X, TAPE_Y));
		assertNotEquals(SKY, display.getPixel(ATT_X, PFD_Y - 15));
	}

	@Test
	public void optionsRollScaleHiddenKeepsTheAttitude() {
		settings().edit().putBoolean("showRollScale", false).commit();
		// Pausing and resuming rereads the setting; the attitude stays, but the roll pointer is
		// not drawn.
		controller.pause().resume();
		Bitmap screen = Start.screen(activity);
		assertEquals(SKY, screen.getPixel(ATT_X, PFD_Y - 15));
		assertNotEquals(ROLL_POINTER, screen.getPixel(MAP_X, 12));
	}

	@Test
	public void gpsFirstFixIsLogged() {
		// The registered LocationManager shadow hands back a copy of the GPS status listeners, and
		// exactly one is registered.
		List<GpsStatus.Listener> listeners = shadowOf(activity.locationManager).getGpsStatusListeners();
		assertEquals(1, listeners.size());
		listeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		// A start event logs nothing under the tag; only the first fix logs "GPS fix".
		assertTrue(ShadowLog.getLogsForTag("telvadex").isEmpty());
		listeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertEquals("GPS fix", ShadowLog.getLogsForTag("telvadex").get(0).msg);
	}

	@Test
	public void pauseRemovesTheListenersAndResumeRegistersThemAndRereadsTheSettings() {
		controller.pause();
		assertTrue(shadowOf(activity.locationManager).getGpsStatusListeners().isEmpty());
		assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(activity.mSensorManager).hasListener(activity));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The setting is changed while paused, so only a reread on resume can show it.
		settings().edit().putFloat("magvar", 10).commit();
		controller.resume();
		assertEquals(1, shadowOf(activity.locationManager).getGpsStatusListeners().size());
		assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners().contains(activity));
		assertTrue(shadowOf(activity.mSensorManager).hasListener(activity));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Start.fix(activity, 51.50, -0.12, 300, 45, 50);
		// A bearing of 45 plus a magvar of 10 is shown as "055".
		assertTrue(texts(activity).contains("055"));
	}
}
