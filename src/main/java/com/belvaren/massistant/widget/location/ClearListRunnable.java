/*
 * Runs on the UI thread when the search thread gets an empty query: it installs an empty adapter
 * and hides the empty view, so a blank field shows neither old results nor the no-results message.
 */
package com.belvaren.massistant.widget.location;

import android.view.View;
import android.widget.ArrayAdapter;

final class ClearListRunnable implements Runnable {

	private CityPickerActivity activity;

	ClearListRunnable(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(
				activity,
				android.R.layout.simple_list_item_1);
		activity.resultList.setAdapter(emptyAdapter);
		activity.emptyView.setVisibility(View.GONE);
	}

}
