/*
 * Shows the progress bar for one more running search; HideProgressRunnable counts it back down and
 * hides the bar when none remain.
 */
package com.belvaren.massistant.widget.location;

import android.view.View;

final class ShowProgressRunnable implements Runnable {

	private CityPickerActivity activity;

	ShowProgressRunnable(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.pendingRequests++;
		activity.progressBar.setVisibility(View.VISIBLE);
	}

}
