package org.acra;

import android.view.View;

/**
 * Dismisses the {@link CrashReportDialog} without sending the report.
 */
final class h implements View.OnClickListener {
	private CrashReportDialog dialog;

    h(final CrashReportDialog dialog) {
		this.dialog = dialog;
	}

    @Override
    public final void onClick(final View v) {
		ErrorReporter.b().d();
		// Runs only after the reporter call returns; if that call throws, the dialog stays open.
		dialog.finish();
	}
}
