/*
 * Stand-in for a part of the phone: Robolectric's LocationManager refuses GpsStatus listeners on
 * API levels above 30, while a phone accepts them from an app that targets 30 or lower, as this
 * one does. This shadow keeps and drops them as the phone does; getGpsStatusListeners hands them
 * to a test that sends them a GPS status event. robolectric.properties registers it.
 */
package uk.co.telvadex.flight_display_plus_britain;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(gpsStatusListeners);
	}
}
