/*
 * Posted by the search thread after every lookup, whether it succeeded or failed. It undoes one
 * ShowProgressRunnable and hides the bar once the count is back at zero.
 */
package com.belvaren.massistant.widget.location;

import android.view.View;

final class HideProgressRunnable implements Runnable {

	private CityPickerActivity activity;

	HideProgressRunnable(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.pendingRequests--;
		if (activity.pendingRequests == 0) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}

}
