/*
 * Consumes every editor action, such as the keyboard's done or enter key, and does nothing with
 * it; searches are driven by text changes instead.
 */
package com.belvaren.massistant.widget.location;

import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

final class SearchEditorListener implements OnEditorActionListener {

	SearchEditorListener(CityPickerActivity activity) {
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		return true;
	}

}
