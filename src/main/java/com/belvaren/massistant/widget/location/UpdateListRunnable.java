/*
 * Installs the adapter the search thread built into the result list on the UI thread, and shows
 * the empty view only when the lookup found no addresses.
 */
package com.belvaren.massistant.widget.location;

import android.view.View;

final class UpdateListRunnable implements Runnable {

	private CityPickerActivity activity;

	UpdateListRunnable(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.resultList != null && activity.emptyView != null) {
			activity.resultList.setAdapter(activity.adapter);
			activity.emptyView.setVisibility(activity.adapter.isEmpty() ? View.VISIBLE
					: View.GONE);
		}
	}

}
