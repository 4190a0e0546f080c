/*
 * Restores the search UI on the UI thread when a location lookup ends. It hides the progress bar
 * and re-enables the field, and it shows the location button again only when no fix was found.
 */
package com.belvaren.massistant.widget.location;

import android.location.Location;
import android.view.View;

final class LocationDoneRunnable implements Runnable {

	private LocationCallback callback;
	private Location location;

	LocationDoneRunnable(LocationCallback callback, Location location) {
		this.callback = callback;
		this.location = location;
	}

	@Override
	public final void run() {
		if (location == null) {
			callback.activity.searchButton.setVisibility(View.VISIBLE);
		}
		callback.activity.progressBar.setVisibility(View.GONE);
		callback.activity.searchText.setEnabled(true);
	}

}
