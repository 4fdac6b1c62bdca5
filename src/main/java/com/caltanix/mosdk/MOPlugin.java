package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A plugin loaded by class name through mosdk_plugins; implementations need a public no-arg
 * constructor.
 */
public interface MOPlugin {
    String pluginId();

    String pluginName();

    String pluginVersion();

    String pluginInVersion();

    boolean pluginInit(Context aContext);

    void pluginDestory();

    void pluginOnDestroy(Context aContext);

    boolean pluginActived(Context aContext);

    boolean pluginInactived(Context aContext);

    boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData);

    boolean pluginNewIntent(Activity aActivity, Intent aIntent);
}
