/*
 * Receives package install and removal broadcasts and passes on only those naming the package
 * given at construction to an ExtralPluginInstallListener. The package name is the scheme-specific
 * part of the intent's data URI. Broadcasts for other packages are only logged.
 */
package com.caltanix.mosdk.webpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听插件应用的安装与卸载
 */
public class PluginInstallListener extends BroadcastReceiver {
    private ExtralPluginInstallListener listener;
    /**
     * 插件包名
     */
    private String pluginPackageName;

    public PluginInstallListener(ExtralPluginInstallListener listener, String aPluginPackageName) {
        super();
        this.listener = listener;
        pluginPackageName = aPluginPackageName;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.PACKAGE_ADDED")) {     // 安装
            String packageName = intent.getData().getSchemeSpecificPart();
            // For the watched package with a null listener, the method returns here, so the log
            // line below is skipped.
            if(packageName.equals(pluginPackageName)) {
                if(listener == null)
                    return;
                listener.pluginAppInstalled(packageName);
            }
            System.out.println("安装了:" + packageName + "包名的程序");
        }
        if (action.equals("android.intent.action.PACKAGE_REMOVED")) {     // 卸载
            String packageName = intent.getData().getSchemeSpecificPart();
            // Same rule as for installs: a watched removal with no listener returns before
            // logging.
            if(packageName.equals(pluginPackageName)) {
                if(listener == null)
                    return;
                listener.pluginAppRemoved(packageName);
            }
            System.out.println("卸载了:" + packageName + "包名的程序");
        }
    }
    public interface ExtralPluginInstallListener {
        public void pluginAppInstalled(String packageName);

        public void pluginAppRemoved(String packageName);
    }
}
