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
	private CrashReportDialog a;

    g(final CrashReportDialog d) {
		a = d;
	}

    @Override
    public final void onClick(final View v) {
		// requireNonNull fails at once if the reporter is null, before anything is read from the
		// dialog.
		final l reportSender = new l(
				Objects.requireNonNull(ErrorReporter.b()));

		reportSender.a();

		// save the comment
		if (a.c != null) {
			// Comment and e-mail are handed over before start(), so they go out with the report.
			reportSender.a(a.a, a.c.getText().toString());
		}

		// save the email, if given
		if (a.b != null && a.d != null) {
			final String email = a.d.getText().toString();
			final SharedPreferences.Editor prefEditor = a.b.edit();
			// The e-mail is also kept in the preferences under "acra.user.email".
			prefEditor.putString("acra.user.email", email);
			prefEditor.commit();

			reportSender.b(a.a, email);
		}

		reportSender.start();

		final int toast = ACRA.getConfig().g();
		// A toast resource id of 0 means no toast is shown.
		if (toast != 0) {
			Toast.makeText(a.getApplicationContext(), toast,
					Toast.LENGTH_LONG).show();
		}

		a.finish();
	}
}
