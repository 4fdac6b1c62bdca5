/*
 * Feeds a list view with one row per plugin registered on the MOPlatform singleton. getCount takes
 * the platform's plugin count, while getItem and getView index into a fresh getPluginIds array by
 * position, so that count and the id array must stay the same size. Each row alternates its
 * background color and shows the plugin's name, version and in-version.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOUtil;

public class AboutAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        MOPlatform aPlatform = MOPlatform.instance();
        return aPlatform.getPluginsCount();
    }

    @Override
    public Object getItem(int aPosition) {
        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getPluginIds();
        return aPlatform.getPlugin(aIds[aPosition]);
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        Context aContext = aParent.getContext();
        if(aView == null) {
            int aId = MOUtil.getLayoutIdentifier(aContext, "mosdk_form_about_item");
            aView = LayoutInflater.from(aContext).inflate(aId, aParent, false);
        }
        // Positions 0, 2, 4 take the color named line_odd and 1, 3, 5 the one named line_even; a
        // recycled aView may come from another position, so the color is set again on every call.
        if (aPosition % 2 == 0) {
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_odd"));
        } else {
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_even"));
        }
        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getPluginIds();
        String aId = aIds[aPosition];
        MOPlugin aPlugin = aPlatform.getPlugin(aId);
        TextView aTV = (TextView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_text"));
        aTV.setText(aPlugin.pluginName() + " " + aPlugin.pluginVersion() + "/" + aPlugin.pluginInVersion());
        return aView;
    }
}
