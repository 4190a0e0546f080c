/*
 * Receives GPS fixes for a LocationFinder, hands the first one to its callback and stops the
 * finder. Because stop clears the callback and removes both listeners, a fix that comes after the
 * network listener or the timeout has already reported is dropped.
 */
package com.belvaren.massistant.widget.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {

	private LocationFinder finder;

	GpsLocationListener(LocationFinder finder) {
		this.finder = finder;
	}

	@Override
	public final void onLocationChanged(Location location) {
		if (finder.callback != null) {
			finder.callback.onLocationFound(location);
		}
		finder.stop();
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

}
