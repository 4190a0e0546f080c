/*
 * Puts the found locality into the search field on the UI thread; that text change makes the
 * activity submit it as a search query.
 */
package com.belvaren.massistant.widget.location;

import android.location.Address;

final class SetLocalityRunnable implements Runnable {

	private LocationCallback callback;
	private Address address;

	SetLocalityRunnable(LocationCallback callback, Address address) {
		this.callback = callback;
		this.address = address;
	}

	@Override
	public final void run() {
		callback.activity.searchText.setText(address.getLocality());
	}

}
