/*
 * Stand-in for the crash-reporting library's sender (stubs/, not the library): posts the approved
 * reports to the form URI and deletes each one once it is posted.
 */
package org.acra;

import android.util.Log;

import com.belvaren.massistant.geocode.GeoLocation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

final class l extends Thread {

    private final ErrorReporter reporter;

    l(ErrorReporter reporter) {
        this.reporter = reporter;
    }

    /** Approves the pending reports. */
    void a() {
        for (File pending : reporter.reports(ErrorReporter.PENDING)) {
            final String name = pending.getName();
            pending.renameTo(new File(pending.getParentFile(),
                    name.substring(0, name.length() - ErrorReporter.PENDING.length()) + ErrorReporter.APPROVED));
        }
    }

    /** Adds the user's comment to a saved report. */
    void a(String report, String comment) {
        put(report, "USER_COMMENT", comment);
    }

    /** Adds the user's e-mail to a saved report. */
    void b(String report, String email) {
        put(report, "USER_EMAIL", email);
    }

    private void put(String name, String key, String value) {
        final File file = reporter.report(name);
        try {
            final Properties report = ErrorReporter.load(file);
            report.put(key, value);
            ErrorReporter.save(file, report);
        } catch (IOException e) {
            Log.w("ACRA", "Cannot add " + key + " to " + file, e);
        }
    }

    @Override
    public void run() {
        for (File file : reporter.reports(ErrorReporter.APPROVED)) {
            try {
                GeoLocation.postForm(ErrorReporter.load(file), new URL(ACRA.getConfig().b()), null, null);
                file.delete();
            } catch (IOException | RuntimeException e) {
                // the report stays for the next start
                Log.w("ACRA", "Cannot send " + file, e);
            }
        }
    }
}
