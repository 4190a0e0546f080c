/*
 * Receives the result of a device-location lookup on whichever thread the listener or the timeout
 * task calls it from, reverse-geocodes it and posts the UI updates.
 */
package com.belvaren.massistant.widget.location;

import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;

public class LocationCallback {

	/**
	 * Activity whose fields the posted runnables update; it stays null when the public no-argument
	 * constructor is used.
	 */
	CityPickerActivity activity;

	LocationCallback(CityPickerActivity activity) {
		this();
		this.activity = activity;
	}

	public LocationCallback() {
	}

	public void onLocationFound(Location location) {
		// reset current locationFinder
		activity.locationFinder = null;

		// resolve location to address (make a query)
		if (location != null) {
			Address address = CityPickerActivity.locationToAddress(
					Locale.getDefault(), location);
			if (address != null && !TextUtils.isEmpty(address.getLocality())) {
				activity.runOnUiThread(new SetLocalityRunnable(this, address));
			}
		}
		// Posted even when the fix is null or has no locality, so the field is re-enabled and the
		// progress bar hidden in every case.
		activity.runOnUiThread(new LocationDoneRunnable(this, location));
	}

}
