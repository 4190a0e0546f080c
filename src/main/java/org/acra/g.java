package org.acra;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import java.util.Objects;

/**
 * Sends the report from the {@link CrashReportDialog}, together with the
 * user's comment and e-mail.
 */
final class g implements View.OnClickListener {
	private CrashReportDialog dialog;

    g(final CrashReportDialog dialog) {
		this.dialog = dialog;
	}

    @Override
    public final void onClick(final View v) {
		// requireNonNull fails at once if the reporter is null, before anything is read from the
		// dialog.
		final l reportSender = new l(
				Objects.requireNonNull(ErrorReporter.b()));

		reportSender.a();

		// save the comment
		if (dialog.c != null) {
			// Comment and e-mail are handed over before start(), so they go out with the report.
			reportSender.a(dialog.a, dialog.c.getText().toString());
		}

		// save the email, if given
		if (dialog.b != null && dialog.d != null) {
			final String email = dialog.d.getText().toString();
			final SharedPreferences.Editor prefEditor = dialog.b.edit();
			// The e-mail is also kept in the preferences under "acra.user.email".
			prefEditor.putString("acra.user.email", email);
			prefEditor.commit();

			reportSender.b(dialog.a, email);
		}

		reportSender.start();

		final int toast = ACRA.getConfig().g();
		// A toast resource id of 0 means no toast is shown.
		if (toast != 0) {
			Toast.makeText(dialog.getApplicationContext(), toast,
					Toast.LENGTH_LONG).show();
		}

		dialog.finish();
	}
}
