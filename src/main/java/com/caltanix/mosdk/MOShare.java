/*
 * Shares a Bundle of info, or opens a social view for the given users.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.os.Bundle;

public interface MOShare {
    void share(Activity aActivity, Bundle aInfo);

    void showSnsView(Activity aActivity, MOUser aUser, MOGameUser aGameUser, MOShareListener aListener);
}
