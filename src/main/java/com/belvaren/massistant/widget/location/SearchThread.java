/*
 * Runs city-name geocoding off the UI thread for the picker. submitQuery only stores the latest
 * text and wakes the loop, so when typing outpaces the lookups, the queries in between are skipped
 * and the next pass uses the newest text. Each pass builds a list adapter from the found addresses
 * and posts it to the activity's handler, along with progress show and hide runnables. cancel ends
 * the loop once the lookup in progress has finished.
 */
package com.belvaren.massistant.widget.location;

import android.location.Address;
import android.widget.SimpleAdapter;

import com.belvaren.massistant.geocode.GeoLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SearchThread extends Thread {

	/**
	 * Guards query and pairs the wait in run with the notify in submitQuery and cancel.
	 */
	private final Object lock = new Object();
	private String query;
	private volatile boolean cancelled = false;
	private CityPickerActivity activity;

	public SearchThread(CityPickerActivity activity) {
		this.activity = activity;
		setName(getClass().getSimpleName());
	}

	public final void submitQuery(String query) {
		synchronized (lock) {
			this.query = query;
			this.cancelled = false;
			lock.notify();
		}
	}

	@Override
	public final void run() {
		String lastQuery = null;
		while (!cancelled) {
			String text;
			synchronized (lock) {
				// The comparison ignores case, so after "paris", typing "Paris" starts no new
				// lookup.
				if (query != null && !query.equalsIgnoreCase(lastQuery)) {
					text = query;
				} else {
					text = null;
				}
			}
			if (text != null) {
				if (text.length() > 0) {
					try {
						// Progress is shown before the lookup, and the finally block always posts
						// the hide, which keeps pendingRequests balanced.
						activity.handler.post(activity.showProgressTask);
						List<Address> addresses = GeoLocation
								.findAddresses(text);
						List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
						for (Address a : addresses) {
							Map<String, Object> line = new HashMap<String, Object>();
							line.put("city_name", a.getLocality());
							String region = a.getAdminArea();
							// The second line is "region, country", or just the country when the
							// admin area is null or empty, for example "Bavaria, Germany".
							line.put("adm_name", (region == null || region.length() == 0 ? a
									.getCountryName() : String.format(
									"%s, %s", region, a.getCountryName())));
							line.put("address", a);
							results.add(line);
						}

						// The field is set here, off the UI thread, and only goes into the list
						// when UpdateListRunnable runs.
						activity.adapter = new SimpleAdapter(
								activity,
								results,
								android.R.layout.simple_list_item_2,
								new String[] { "city_name", "adm_name" },
								new int[] { android.R.id.text1,
										android.R.id.text2 });
						activity.handler.post(new UpdateListRunnable(activity));

					} catch (Exception e) {
						// lookup failed; the current list stays
					} finally {
						activity.handler.post(activity.hideProgressTask);
					}
				} else {
					activity.handler.post(new ClearListRunnable(activity));
				}
				// Recorded even when the lookup fails, so a failed query is not retried until the
				// text changes.
				lastQuery = text;
			}
			synchronized (lock) {
				try {
					// The loop waits only when there is nothing new. A query submitted or a cancel
					// made during the lookup skips the wait. submitQuery and cancel both notify.
					if (!cancelled && (query == null || query.equalsIgnoreCase(lastQuery))) {// waiting for new
																// query
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public final void cancel() {
		synchronized (lock) {
			cancelled = true;
			lock.notify();
		}
	}

}
