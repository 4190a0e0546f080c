package com.belvaren.massistant;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Serves as WidgetCard.CREATOR: it rebuilds cards through the Parcel constructor and allocates
 * typed WidgetCard arrays.
 */
final class WidgetCardCreator implements Parcelable.Creator {

	final public Object createFromParcel(Parcel source) {
		return new WidgetCard(source);
	}

	final public Object[] newArray(int size) {
		return new WidgetCard[size];
	}
}
