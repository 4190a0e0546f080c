/*
 * Lets the user pick a city for a widget, either by typing a name or by asking for the device
 * location. Each text change goes to a background SearchThread, which geocodes the query and posts
 * list and progress runnables back through the shared handler. The location button starts a
 * LocationFinder whose LocationCallback writes the found locality into the search field, and that
 * text change starts a new search. Picking a row saves its Address in the widget preferences, sets
 * the widget result and starts WidgetService to update the weather. The helper classes read and
 * write this activity's package-private fields directly.
 */
package com.belvaren.massistant.widget.location;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.belvaren.massistant.geocode.GeoLocation;
import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.WidgetService;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CityPickerActivity extends Activity implements
		TextWatcher, OnItemClickListener {

	/**
	 * The running lookup, or null when there is none; LocationCallback clears it when a result
	 * arrives, and onStop stops and clears it.
	 */
	LocationFinder locationFinder;
	/**
	 * Number of searches whose progress was shown but not yet hidden; only the show and hide
	 * runnables change it, on the UI thread, so the bar hides only when the count is back at zero.
	 */
	int pendingRequests = 0;
	EditText searchText;
	Button searchButton;
	ProgressBar progressBar;
	ListView resultList;
	View emptyView;
	/**
	 * Created on the UI thread in onCreate, so runnables the search thread posts here run on the
	 * UI thread.
	 */
	Handler handler;
	/**
	 * Replaced by the search thread after each successful lookup and installed by
	 * UpdateListRunnable; onItemClick reads its rows.
	 */
	SimpleAdapter adapter;

	private SearchThread searchThread;
	private int widgetId;
	private WidgetPreferences preferences;

	final Runnable showProgressTask = new ShowProgressRunnable(this);

	final Runnable hideProgressTask = new HideProgressRunnable(this);

	public LocationCallback locationCallback = new LocationCallback(this);

	/**
	 * Reverse-geocodes a fix into an Address copied from the first GeoLocation found for its
	 * coordinates. Returns null when the lookup finds nothing or throws, because any exception is
	 * caught and printed.
	 */
	static Address locationToAddress(Locale locale, Location loc) {
		Address addr = null;
		try {
			List<GeoLocation> locations = GeoLocation.fetchLocations(
					GeoLocation.forCoordinates(loc.getLatitude(),
							loc.getLongitude()));
			if (locations != null && locations.size() > 0) {
				GeoLocation location = locations.get(0);
				addr = new Address(locale);
				addr.setCountryName(location.getCountryName());
				addr.setLocality(location.getLocality());
				addr.setCountryCode(location.getCountryCode());
				addr.setAdminArea(location.getAdminArea());
				addr.setLatitude(location.getLatitude());
				addr.setLongitude(location.getLongitude());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_city_picker);
		// 0 means no widget id was passed; the widget result is only set for a nonzero id.
		widgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// With a nonzero widget id and isAppVersionSufficient true, the activity returns RESULT_OK
		// at once, and the rest of setup, including the search thread, is skipped.
		if (GeoLocation.isAppVersionSufficient(this) && widgetId != 0) {
			setWidgetResult();
			finish();
			return;
		}
		preferences = new WidgetPreferences(this, widgetId);
		searchText = findViewById(R.id.search_city_text);
		searchText.addTextChangedListener(this);
		searchText.setOnEditorActionListener(new SearchEditorListener(this));
		searchButton = findViewById(R.id.search_city_button);
		searchButton.setOnClickListener(new SearchClickListener(this));
		progressBar = findViewById(R.id.search_city_progress);
		progressBar.setVisibility(View.GONE);
		resultList = findViewById(R.id.search_city_list);
		resultList.setOnItemClickListener(this);
		resultList.setOnTouchListener(new HideKeyboardTouchListener(this));
		emptyView = findViewById(R.id.search_empty);
		handler = new Handler();
		// The thread waits until the first text change submits a query.
		searchThread = new SearchThread(this);
		searchThread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the finder removes its listeners and timer, and the nulls let onRestart start
		// over.
		if (locationFinder != null) {
			locationFinder.stop();
			locationFinder = null;
		}
		if (searchThread != null) {
			searchThread.cancel();
			searchThread = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop ended the search loop and any location lookup, so both start again.
		searchThread = new SearchThread(this);
		searchThread.start();
		// A disabled field means a location lookup was running when the activity stopped, so
		// clicking the button starts a new one.
		if (!searchText.isEnabled()) {
			searchButton.performClick();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The query is trimmed, so input of only spaces becomes an empty query and the search
		// thread clears the list.
		String text = (s == null ? "" : s.toString().trim());
		if (!TextUtils.isEmpty(s)) {
			searchButton.setVisibility(View.GONE);
		} else {
			searchButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
		// Null between onStop and onRestart.
		if (searchThread != null) {
			searchThread.submitQuery(text);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView adapter, View view, int position,
			long id) {
		// The search thread can replace adapter between the tap and this call, so the position is
		// checked against the current one.
		if (this.adapter.getCount() > position) {
			@SuppressWarnings("unchecked")
			Map<String, Object> row = (Map<String, Object>) this.adapter
					.getItem(position);
			if (row != null) {
				// SearchThread stores each row's Address under the "address" key.
				Address address = (Address) row.get("address");
				preferences.saveLocation(address);
				if (widgetId != 0) {
					setWidgetResult();
				}
				// Asks WidgetService to refresh the weather with the location just saved; the id
				// is passed even when it is 0.
				Intent intent = new Intent(this, WidgetService.class);
				intent.setAction("com.belvaren.massistant.widget.UPDATE_WEATHER");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				startService(intent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving with back still reports RESULT_OK with the widget id.
		if (widgetId != 0) {
			setWidgetResult();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key, so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setWidgetResult() {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
	}

}
