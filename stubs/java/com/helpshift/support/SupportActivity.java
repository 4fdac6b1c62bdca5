// Stands in for the screens of Helpshift's support SDK (not served here): the FAQs and the conversation.
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows which support screen was opened (extra SCREEN) and whether with full privacy. */
public class SupportActivity extends Activity {
    public static final String SCREEN = "screen";
    public static final String FULL_PRIVACY = "full_privacy";
    public static final String FAQS = "FAQs";
    public static final String CONVERSATION = "Conversation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aText = new TextView(this);
        aText.setText("Help: " + getIntent().getStringExtra(SCREEN)
                + (getIntent().getBooleanExtra(FULL_PRIVACY, false) ? " (full privacy)" : ""));
        setContentView(aText);
    }
}
