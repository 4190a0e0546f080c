/*
 * Gets one device fix from whichever of the GPS and network providers are enabled, racing their
 * listeners against a three-second timer. Whichever comes first, a listener fix or the timeout
 * result, goes to callback. Every path then calls stop, which clears callback so later events are
 * ignored.
 */
package com.belvaren.massistant.widget.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Timer;

public final class LocationFinder {

	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	private Timer timer;
	LocationManager locationManager;
	private LocationListener gpsListener = new GpsLocationListener(this);
	private LocationListener networkListener = new NetworkLocationListener(this);
	LocationCallback callback;

	/**
	 * Returns false without registering anything when neither provider is enabled, and the caller
	 * then reports null itself. A provider check that throws leaves its flag unchanged, which is
	 * false on a new finder.
	 */
	public final boolean start(Context context, LocationCallback callback) {
		this.callback = callback;
		if (locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		try {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		try {
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		boolean success = false;
		if (gpsEnabled || networkEnabled) {
			if (gpsEnabled) {
				// Zero minimum time and distance ask for updates as soon as possible; the
				// listeners stop after the first one.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
			if (networkEnabled) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			}
			timer = new Timer();
			// After 3000 ms, LocationTimeoutTask falls back to the last known fixes, running on
			// the timer's own thread.
			timer.schedule(new LocationTimeoutTask(this), 3000);
			success = true;
		}
		return success;
	}

	public final void stop() {
		callback = null;
		if (timer != null) {
			// Cancelling the timer drops the pending timeout, so no second result follows a fix
			// from a listener.
			timer.cancel();
		}
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
	}

}
