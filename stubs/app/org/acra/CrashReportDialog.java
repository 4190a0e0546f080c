/*
 * Stand-in for the crash-reporting library's dialog (stubs/, not the library): asks the user to
 * send a saved report, with a comment and an e-mail address.
 */
package org.acra;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CrashReportDialog extends Activity {

    static final String REPORT_NAME = "org.acra.REPORT_NAME";

    String a;
    SharedPreferences b;
    EditText c;
    EditText d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = getIntent().getStringExtra(REPORT_NAME);
        b = PreferenceManager.getDefaultSharedPreferences(this);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The texts are fixed and both fields always show here, unlike the library, which takes
        // the dialog's text and prompts from its configuration and shows a field only when its
        // prompt is set.
        final TextView message = new TextView(this);
        message.setText("The application has stopped. Send a report to help fix it?");
        root.addView(message);
        c = new EditText(this);
        c.setHint("What were you doing? (optional)");
        root.addView(c);
        d = new EditText(this);
        d.setHint("E-mail (optional)");
        d.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        d.setText(b.getString("acra.user.email", ""));
        root.addView(d);
        final Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new g(this));
        root.addView(send);
        final Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new h(this));
        root.addView(cancel);
        setContentView(root);
    }
}
