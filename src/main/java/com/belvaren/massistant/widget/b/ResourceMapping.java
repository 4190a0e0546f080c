/*
 * Picks drawable resource ids for a widget scene from an XML table named in the app's manifest
 * meta-data, choosing by season, by day or night, and by a scene value the caller passes in. The
 * table is parsed once into one sparse map per layer, with a list of candidates for characters.
 * The instance is kept until getInstance sees a different package name. Each getter builds a key
 * from the current time and the widget's saved location and looks it up in its layer, giving 0
 * when nothing matches.
 */
package com.belvaren.massistant.widget.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Address;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Maintains the mapping of scene conditions to drawable resources.
 */
public final class ResourceMapping {

    /**
     * Package name the cached instance was built for; a different name on a later getInstance call
     * makes it parse the table again.
     */
    private static String lastPackageName;
    private static ResourceMapping instance = null;
    private Context context;
    private SparseIntArray backgrounds = new SparseIntArray();
    private SparseIntArray houses = new SparseIntArray();
    private SparseIntArray lands = new SparseIntArray();
    private SparseIntArray precipitations = new SparseIntArray();
    /**
     * Unlike the other layers, one condition can hold several characters, and every one is kept so
     * that one can be picked at random.
     */
    private SparseArray<List<Integer>> characters = new SparseArray<List<Integer>>();

    private ResourceMapping(final Context context, final int xmlId) throws IOException, XmlPullParserException {
        super();
        // Holding the application context rather than the caller's keeps the static instance from
        // holding on to a shorter-lived context.
        this.context = context.getApplicationContext();
        final XmlResourceParser parser = context.getResources().getXml(xmlId);
        parseXml(parser);
        parser.close();
    }

    public static ResourceMapping getInstance(final Context context) {
        final String newPackageName = context.getPackageName();
        // On the first call lastPackageName is null, so equals is false and the table is parsed;
        // later calls from the same package reuse the instance.
        if (!newPackageName.equals(lastPackageName)) {
            lastPackageName = newPackageName;
            try {
                instance = new ResourceMapping(context, getResourceId(context));
            } catch (XmlPullParserException e) {
                // Parse failures are rethrown as unchecked exceptions, so a caller never gets a
                // half-built mapping.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    private static int getResourceId(final Context context) {
        try {
            final String packageName = context.getPackageName();
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The table's XML resource id is an integer meta-data entry under this key in the
            // manifest's application element.
            return ai.metaData.getInt("com.belvaren.massistant.widget.cards.SceneManager");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unbelievable!!!", e);
        }
    }

    /**
     * ORs a season value with a day or night value, then adds baseKey. Example: July at 14:00 in
     * the northern hemisphere with scene 3 gives 256 | 0x1000 = 4352, plus 3, which is 4355.
     */
    private int computeSceneKey(final int appWidgetId, final long currentTimeMillis, final int baseKey) {
        int key = 0;
        final Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTimeInMillis(currentTimeMillis);
        int month = now.get(Calendar.MONTH);
        // The location is this widget's saved one; when none is saved the northern-hemisphere
        // seasons apply.
        Address location = new WidgetPreferences(context, appWidgetId).getLocation();
        // southern hemisphere: seasons are shifted by half a year
        if (location != null && location.getLatitude() <= 0.0) {
            // A latitude of exactly zero counts as southern. Adding six months maps January (0) to
            // July (6), so January is read as summer.
            month = (month + 6) % 12;
        }
        switch (month) {
            case Calendar.DECEMBER:
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
                key |= 768; // winter
                break;
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                key |= 1024; // spring
                break;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                key |= 256; // summer
                break;
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                key |= 512; // autumn
                break;
        }
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        // Hours 8 through 19 count as day; from 20:00 to 07:59 counts as night.
        if (hour >= 8 && hour < 20) {
            key |= 0x1000; // day
        } else {
            key |= 0x2000; // night
        }
        return key + baseKey;
    }

    public int getBackgroundId(final int appWidgetId, final int scene) {
        final int key = computeSceneKey(appWidgetId, System.currentTimeMillis(), scene);
        return lookup(backgrounds, key, 0);
    }

    public int getHouseId(final int appWidgetId, final int scene) {
        final int key = computeSceneKey(appWidgetId, System.currentTimeMillis(), scene);
        return lookup(houses, key, 0);
    }

    public int getLandId(final int appWidgetId, final int scene) {
        final int key = computeSceneKey(appWidgetId, System.currentTimeMillis(), scene);
        return lookup(lands, key, 0);
    }

    public int getPrecipitationId(final int appWidgetId, final int scene) {
        final int key = computeSceneKey(appWidgetId, System.currentTimeMillis(), scene);
        return lookup(precipitations, key, 0);
    }

    public int getCharacterId(final int appWidgetId, final int scene) {
        final int key = computeSceneKey(appWidgetId, System.currentTimeMillis(), scene);
        final int index = characters.indexOfKey(key);
        int character = 0;
        if (index >= 0) {
            List<Integer> characterIds = characters.valueAt(index);
            // The index runs from 0 to size inclusive, so one extra slot means no character. With
            // two characters, each character and the empty result come up about a third of the
            // time each.
            int characterIndex = (int) (Math.random() * (characterIds.size() + 1));
            if (characterIndex < characterIds.size()) {
                character = characterIds.get(characterIndex);
            }
        }
        return character;
    }

    private void parseXml(XmlResourceParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        // The key carries over between tags: a tag with no condition attribute reuses the previous
        // tag's key, or this starting value if no tag has set one yet.
        int key = 4353;
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlResourceParser.START_TAG:
                    final String tagName = parser.getName();
                    final int n = parser.getAttributeCount();
                    // The id resets for each tag, so a tag with no src attribute maps its key to
                    // 0.
                    int id = 0;
                    for (int i = 0; i < n; ++i) {
                        final int attr = parser.getAttributeNameResource(i);
                        switch (attr) {
                            case android.R.attr.src:
                                id = parser.getAttributeResourceValue(i, 0);
                                break;
                            case R.attr.condition:
                                // The same starting value is the fallback when the condition
                                // attribute cannot be read as an integer.
                                key = parser.getAttributeIntValue(i, 4353);
                                break;
                        }
                    }
                    // Tags with other names are skipped, but a condition attribute on them still
                    // changes the key that later tags carry over.
                    if (tagName.equals("background")) {
                        // A repeated key in a single-id layer replaces the earlier entry, so the
                        // last tag with that key wins.
                        backgrounds.put(key, id);
                    } else if (tagName.equals("land")) {
                        lands.put(key, id);
                    } else if (tagName.equals("house")) {
                        houses.put(key, id);
                    } else if (tagName.equals("precipitation")) {
                        precipitations.put(key, id);
                    } else if (tagName.equals("character")) {
                        List<Integer> characterIds;
                        // A repeated character key adds to the existing list instead of replacing
                        // it.
                        if (characters.indexOfKey(key) >= 0) {
                            characterIds = characters.get(key);
                        } else {
                            characterIds = new ArrayList<Integer>();
                            characters.put(key, characterIds);
                        }
                        characterIds.add(id);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    private static int lookup(final SparseIntArray array, final int key, final int defaultValue) {
        // indexOfKey tells a missing key apart from a stored id of 0.
        final int index = array.indexOfKey(key);
        if (index >= 0) {
            return array.valueAt(index);
        } else {
            return defaultValue;
        }
    }
}
