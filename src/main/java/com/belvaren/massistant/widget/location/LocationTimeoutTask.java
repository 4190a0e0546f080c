/*
 * Runs when the finder's timer fires before any live fix has arrived, and reports the best last
 * known location instead. It only asks the providers whose flag is set, and it reports null when
 * neither provider has a fix.
 */
package com.belvaren.massistant.widget.location;

import android.location.Location;
import android.location.LocationManager;

import java.util.TimerTask;

final class LocationTimeoutTask extends TimerTask {

	private LocationFinder finder;

	LocationTimeoutTask(LocationFinder finder) {
		this.finder = finder;
	}

	@Override
	public final void run() {
		Location gpsLocation = (finder.gpsEnabled ? finder.locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null);
		Location networkLocation = (finder.networkEnabled ? finder.locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null);
		if (gpsLocation != null && networkLocation != null) {
			// The newer fix wins: a GPS time of 5000 against a network time of 4000 reports the
			// GPS fix, and equal times report the network fix.
			if (gpsLocation.getTime() > networkLocation.getTime()) {
				if (finder.callback != null) {
					finder.callback.onLocationFound(gpsLocation);
				}
				finder.stop();
			} else {
				if (finder.callback != null) {
					finder.callback.onLocationFound(networkLocation);
				}
				finder.stop();
			}
		} else if (gpsLocation != null) {
			if (finder.callback != null) {
				finder.callback.onLocationFound(gpsLocation);
			}
			finder.stop();
		} else if (networkLocation != null) {
			if (finder.callback != null) {
				finder.callback.onLocationFound(networkLocation);
			}
			finder.stop();
		} else {
			if (finder.callback != null) {
				finder.callback.onLocationFound(null);
			}
			// Each branch stops the finder and removes the listeners, so nothing is reported after
			// this.
			finder.stop();
		}
	}

}
