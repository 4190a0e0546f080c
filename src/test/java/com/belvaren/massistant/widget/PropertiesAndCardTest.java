/*
 * Checks that widget properties come from assets and that an external file overrides them only
 * when the app is flagged debuggable. Two further tests check that a weather card built with no
 * data still shows a date and expires in the future, and that a card keeps its timestamp, extras
 * and views through a Parcel. The properties singleton is cleared after each test and midway
 * through the first, so every read starts fresh.
 */
package com.belvaren.massistant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.belvaren.massistant.WeatherData;
import com.belvaren.massistant.WidgetCard;
import com.belvaren.massistant.widget.util.WidgetProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesAndCardTest {

    private final Host host = new Host();

    /**
     * Opens a private static field of WidgetProperties by name, used both for the reset and for
     * reading the external file's path.
     */
    private static Field field(String name) throws Exception {
        final Field field = WidgetProperties.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @After
    public void forgetProperties() throws Exception {
        // the properties are read once per process; the next test starts as a new process would
        field("instance").set(null, null);
    }

    @Test
    public void propertiesComeFromAssetsAndExternalFileOverridesThemInDebuggableBuild() throws Exception {
        // The file is written before the first read so the release and debuggable reads below see
        // the same file.
        final File custom = new File((String) field("propertiesPath").get(null));
        custom.getParentFile().mkdirs();
        Files.writeString(custom.toPath(), "GA_CODE=UA-11111111-1\n");

        // a release build ignores the file
        assertEquals("UA-00000000-1", WidgetProperties.getInstance(host.app).getProperty("GA_CODE", null));
        assertEquals("market://details?id=com.belvaren.massistant",
                WidgetProperties.getInstance(host.app).getProperty("CLIENT_MARKET_LINK", null));
        assertEquals("none", WidgetProperties.getInstance(host.app).getProperty("NO_SUCH_KEY", "none"));

        forgetProperties();
        // Sets FLAG_DEBUGGABLE on the installed package; after the reset the next read takes
        // GA_CODE from the file, while CLIENT_MARKET_LINK, absent from the file, still comes from
        // assets.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("UA-11111111-1", WidgetProperties.getInstance(host.app).getProperty("GA_CODE", null));
        assertEquals("market://details?id=com.belvaren.massistant",
                WidgetProperties.getInstance(host.app).getProperty("CLIENT_MARKET_LINK", null));
    }

    @Test
    public void weatherCardWithoutDataShowsTheDateAndExpiresAtTheNextRefresh() {
        final WidgetCard card = new org.acra.d(host.app).a(1, (WeatherData) null);
        // Applying the RemoteViews inflates real views, so their texts can be read.
        final View views = card.getRemoteViews().apply(host.app, null);
        assertTrue(((TextView) views.findViewById(R.id.date)).getText().length() > 0);
        // The timestamp must lie after now, the next refresh.
        assertTrue(card.getTimestamp() > System.currentTimeMillis());
    }

    @Test
    public void cardSurvivesParcelRoundTrip() {
        final WidgetCard card = new org.acra.d(host.app).b();
        card.setTimestamp(1234567L);
        final Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Rewinds to position 0 so CREATOR reads from where writing began.
        parcel.setDataPosition(0);
        final WidgetCard copy = (WidgetCard) WidgetCard.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1234567L, copy.getTimestamp());
        // Extras must compare equal after the round trip, and the copied views still show the
        // promo text.
        assertEquals(card.getExtras(), copy.getExtras());
        final View views = copy.getRemoteViews().apply(host.app, null);
        assertEquals(host.app.getString(R.string.promo_text),
                ((TextView) views.findViewById(R.id.promo_txt)).getText().toString());
    }
}
