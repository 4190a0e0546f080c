/*
 * Runs the crash reporter end to end under Robolectric: each test throws an uncaught exception on
 * a new thread, then checks what StubServers received, which files remain in the app's files
 * directory, and which toasts and activities appeared. Two tests use the default application,
 * where a crash is posted at once. The other two use DialogApplication, where the crash opens
 * CrashReportDialog and nothing is posted until Send is pressed.
 */
package org.acra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.SignedWidgetApplication;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** The app with a configuration that asks for the crash toast and the dialog. */
    @org.acra.a.a(a = "", b = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
            n = R.string.no_internet, g = R.string.server_is_unavailable)
    public static class DialogApplication extends SignedWidgetApplication {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with StubServers and filled as reports arrive; each map holds one report's fields,
     * such as STACK_TRACE.
     */
    private final List<Map<String, String>> reports = StubServers.reports();

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // Clearing before each test keeps posts from an earlier test out of this test's
        // assertions.
        reports.clear();
    }

    private static void crash(String message) throws InterruptedException {
        // A fresh thread leaves the exception uncaught, so the default handler runs; join returns
        // only after that handler has finished on the dying thread.
        final Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private Map<String, String> awaitReport() throws InterruptedException {
        // Polls at most 100 times at 50 ms each, about five seconds; if nothing has arrived by
        // then, get(0) throws and the test fails.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return reports.get(0);
    }

    @Test
    public void uncaughtExceptionIsPostedWithStackTraceAndSignature() throws Exception {
        crash("widget crashed");
        final Map<String, String> report = awaitReport();
        assertTrue(report.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: widget crashed"));
        // The exact line the application registers as custom data, with the newline the reporter
        // appends after every entry.
        assertEquals("signature = 0cb988d042a7f28dd5fe2b55b3f5ac7a\n", report.get("CUSTOM_DATA"));
        assertTrue(report.get("ENVIRONMENT").contains("getExternalStorageState="));
        assertTrue(report.get("SHARED_PREFERENCES").startsWith("default\n"));
        // An empty files directory shows that the saved report was deleted after it was posted.
        assertEquals(0, app.getFilesDir().listFiles().length);
    }

    @Test
    public void disablePreferenceTurnsReportingOffAndBackOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.disable", true).commit();
        // Checked right after commit, so the preference change must have removed the handler
        // synchronously.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        crash("not reported");
        // Gives any stray post time to arrive before asserting that none did.
        Thread.sleep(300);
        assertTrue(reports.isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acra.disable", false).commit();
        crash("reported again");
        assertTrue(awaitReport().get("STACK_TRACE").contains("reported again"));
    }

    private CrashReportDialog crashIntoDialog() throws InterruptedException {
        crash("asked first");
        // Robolectric records the activity that the handler started; its intent carries the report
        // name that the dialog reads.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through onCreate to visible, so the fields c and d exist
        // before the test uses them.
        return Robolectric.buildActivity(CrashReportDialog.class, intent).setup().get();
    }

    private static void click(CrashReportDialog dialog, String button) {
        // Buttons are found by label among the siblings of the comment field; a label that matches
        // nothing clicks nothing.
        final ViewGroup root = (ViewGroup) dialog.c.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            final View child = root.getChildAt(i);
            if (child instanceof Button && button.equals(((Button) child).getText().toString())) {
                child.performClick();
            }
        }
    }

    @Test
    @Config(application = DialogApplication.class)
    public void dialogSendsTheReportWithCommentAndEmail() throws Exception {
        final CrashReportDialog dialog = crashIntoDialog();
        // Polled for like reports, with the same five-second cap.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Nothing is posted yet, because the report waits for the user's choice.
        assertTrue(reports.isEmpty());

        dialog.c.setText("tapped the clock");
        dialog.d.setText("user@mail.example");
        click(dialog, "Send");
        final Map<String, String> report = awaitReport();
        assertEquals("tapped the clock", report.get("USER_COMMENT"));
        assertEquals("user@mail.example", report.get("USER_EMAIL"));
        assertEquals("user@mail.example",
                PreferenceManager.getDefaultSharedPreferences(app).getString("acra.user.email", null));
        // A second toast follows the send and becomes the latest.
        assertEquals(app.getString(R.string.server_is_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }

    @Test
    @Config(application = DialogApplication.class)
    public void dialogCancelDeletesTheReport() throws Exception {
        final CrashReportDialog dialog = crashIntoDialog();
        final File[] saved = app.getFilesDir().listFiles();
        // The single file is the report saved for the dialog, which stays until the user answers.
        assertEquals(1, saved.length);
        click(dialog, "Cancel");
        assertFalse(saved[0].exists());
        assertTrue(dialog.isFinishing());
        Thread.sleep(300);
        assertTrue(reports.isEmpty());
    }
}
