/*
 * Stand-in for the crash-reporting library's reporter (stubs/, not the library): turns an uncaught
 * exception into a report saved in the app's files, then shows it in the crash dialog or sends it.
 */
package org.acra;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.belvaren.massistant.geocode.GeoLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public final class ErrorReporter implements Thread.UncaughtExceptionHandler {

    /** reports the user has not approved yet (the crash dialog is open) */
    static final String PENDING = ".pending";
    /** reports to send */
    static final String APPROVED = ".stacktrace";

    static Context g;
    private static ErrorReporter instance;

    private final Map<String, String> customData = new LinkedHashMap<String, String>();
    private Thread.UncaughtExceptionHandler previousHandler;

    private ErrorReporter() {
    }

    static void init(Context context) {
        g = context;
        if (instance == null) {
            instance = new ErrorReporter();
        }
    }

    public static ErrorReporter b() {
        return instance;
    }

    /** Custom data that every report carries. */
    public void a(String key, String value) {
        customData.put(key, value);
    }

    /** Sends the reports left from an earlier run. */
    public void c() {
        new l(this).start();
    }

    /** Deletes the reports that the user declined. */
    public void d() {
        for (File report : reports(PENDING)) {
            report.delete();
        }
    }

    /** Turns reporting off: the earlier handler is back. */
    public void e() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    void enable() {
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final org.acra.a.a config = ACRA.getConfig();
        final boolean dialog = config.g() != 0;
        final String name = "report-" + System.currentTimeMillis();
        try {
            save(new File(g.getFilesDir(), name + (dialog ? PENDING : APPROVED)), build(throwable));
            if (config.n() != 0) {
                new j(this).start();
            }
            if (dialog) {
                final Intent intent = new Intent(g, CrashReportDialog.class);
                intent.putExtra(CrashReportDialog.REPORT_NAME, name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                g.startActivity(intent);
            } else {
                final l sender = new l(this);
                sender.start();
                sender.join();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private Properties build(Throwable throwable) {
        final StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        final StringBuilder custom = new StringBuilder();
        for (Map.Entry<String, String> entry : customData.entrySet()) {
            custom.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        final Properties report = new Properties();
        report.put("STACK_TRACE", stackTrace.toString());
        report.put("CUSTOM_DATA", custom.toString());
        collect(report, "SHARED_PREFERENCES", () -> GeoLocation.dumpPreferences(g));
        collect(report, "SETTINGS_SYSTEM", () -> GeoLocation.dumpSystemSettings(g));
        collect(report, "SETTINGS_SECURE", () -> GeoLocation.dumpSecureSettings(g));
        collect(report, "BUILD", () -> GeoLocation.dumpStaticFields(Build.class));
        collect(report, "ENVIRONMENT", () -> GeoLocation.dumpGetters(Environment.class));
        collect(report, "DEVICE_FEATURES", () -> d.a(g));
        collect(report, "DUMPSYS_MEMINFO", () -> d.c());
        collect(report, "LOGCAT", () -> d.a((String) null));
        return report;
    }

    /** A collector that fails leaves its reason in the report, and the report still goes. */
    private static void collect(Properties report, String key, Callable<String> collector) {
        try {
            report.put(key, collector.call());
        } catch (Exception e) {
            report.put(key, "N/A: " + e);
        }
    }

    /** The saved reports whose names end with the given suffix. */
    File[] reports(String suffix) {
        final File[] files = g.getFilesDir().listFiles((dir, fileName) -> fileName.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /** The saved report of that name, approved or not. */
    File report(String name) {
        final File pending = new File(g.getFilesDir(), name + PENDING);
        return pending.exists() ? pending : new File(g.getFilesDir(), name + APPROVED);
    }

    static Properties load(File file) throws IOException {
        final Properties report = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            report.load(in);
        }
        return report;
    }

    static void save(File file, Properties report) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            report.store(out, null);
        }
    }
}
