/*
 * Holds one card for the widget, made of its RemoteViews, a map of extras and a timestamp, and
 * flattens it into a Parcel so it can be handed between processes. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them: views, then map, then long.
 * The static CREATOR rebuilds cards through that constructor.
 */
package com.belvaren.massistant;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * A card to be shown by widget.
 */
public class WidgetCard implements Parcelable {

    private RemoteViews remoteViews;
    private Map extras;
    private long timestamp;

    public WidgetCard() {
    }

    /**
     * Reads the views first, then the map, then the timestamp, mirroring writeToParcel; changing
     * the order on one side only would corrupt every field read after the change.
     */
    public WidgetCard(Parcel source) {
        remoteViews = source.readParcelable(null);
        extras = source.readHashMap(null);
        timestamp = source.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(remoteViews, 1);
        dest.writeMap(extras);
        dest.writeLong(timestamp);
    }

    public final RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public final void setRemoteViews(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    public final Map getExtras() {
        return extras;
    }

    public final void setExtras(Map extras) {
        this.extras = extras;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Creates {@link WidgetCard} instances from a {@link Parcel}.
     */
    public static final Creator CREATOR = new WidgetCardCreator();
}
