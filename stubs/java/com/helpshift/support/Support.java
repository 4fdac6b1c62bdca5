// Stands in for Helpshift's com.helpshift.support.Support (the support SDK is not served here).
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

/** Opens the support screens: SupportActivity, told which screen and the config's privacy. */
public final class Support {
    private Support() {
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show(activity, SupportActivity.FAQS, config);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        show(activity, SupportActivity.CONVERSATION, config);
    }

    private static void show(Activity activity, String screen, ApiConfig config) {
        activity.startActivity(new Intent(activity, SupportActivity.class).putExtra(SupportActivity.SCREEN, screen)
                .putExtra(SupportActivity.FULL_PRIVACY, config.mFullPrivacy));
    }
}
