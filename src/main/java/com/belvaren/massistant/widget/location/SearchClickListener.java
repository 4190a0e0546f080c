package com.belvaren.massistant.widget.location;

import android.view.View;
import android.view.View.OnClickListener;

final class SearchClickListener implements OnClickListener {

	private CityPickerActivity activity;

	SearchClickListener(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Starts a location lookup. The field stays disabled until LocationDoneRunnable enables it
		// again. With neither provider enabled the callback gets null at once, as after a timeout
		// with no fix, so the UI resets.
		activity.locationFinder = new LocationFinder();
		final boolean started = activity.locationFinder.start(activity,
				activity.locationCallback);
		activity.searchButton.setVisibility(View.GONE);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.searchText.setEnabled(false);
		if (!started) {
			activity.locationCallback.onLocationFound(null);
		}
	}

}
