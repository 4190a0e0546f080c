/*
 * Hides the soft keyboard whenever the result list is touched, using the list's window token. It
 * returns false, so the list still handles the touch itself and scrolling and row clicks work as
 * usual.
 */
package com.belvaren.massistant.widget.location;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardTouchListener implements OnTouchListener {

	private CityPickerActivity activity;

	HideKeyboardTouchListener(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(
				activity.resultList.getWindowToken(), 0);
		return false;
	}

}
