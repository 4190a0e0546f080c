package org.acra;

import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the crash toast on a thread with its own looper.
 */
final class j extends Thread {
    j(ErrorReporter errorReporter) {
    }

    @Override
    public final void run() {
        // A Toast needs a Looper on the calling thread. loop() then blocks this thread for as long
        // as the looper runs.
        Looper.prepare();
        Toast.makeText(ErrorReporter.g,
                ACRA.getConfig().n(), Toast.LENGTH_LONG)
                .show();
        Looper.loop();
    }
}
