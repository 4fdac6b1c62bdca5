/*
 * Feeds a list view with the stored users. It holds no copy of them: the count and each row's user
 * are read from the Plugin singleton on every call, so rows show whatever the plugin holds when
 * the list draws. getView reuses a recycled row when it is given one, colours the row by position,
 * and fills in the display name and an icon. getIcon picks the icon resource name from the account
 * kind.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;

/**
 * Lists the stored users, one row per user in the plugin's index order, so that a row's position is
 * the index UsersForm passes to getUserAt.
 */
public class UsersAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        Plugin aPlugin = Plugin.instance();
        return aPlugin.getUsersCount();
    }

    @Override
    public Object getItem(int aPosition) {
        Plugin aPlugin = Plugin.instance();
        return aPlugin.getUserAt(aPosition);
    }

    @Override
    public long getItemId(int aPosition) {
        // The position doubles as the id, so an id follows the row and not the user once the
        // plugin's list changes.
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        Context aContext = aParent.getContext();
        if (aView == null) {
            // A row is inflated only when the list has no recycled one to give. It is not attached
            // here because the list adds it itself.
            int aId = MOUtil.getLayoutIdentifier(aContext, "mosdk_form_users_item");
            aView = LayoutInflater.from(aContext).inflate(aId, aParent, false);
        }
        // Alternating colours as in AboutAdapter: position 0 is line 1, the "odd" one.
        if (aPosition % 2 == 0) {
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_odd"));
        } else {
            aView.setBackgroundColor(MOUtil.getColor(aContext, "mosdk_platform_color_line_even"));
        }

        Plugin aPlugin = Plugin.instance();
        MOUser aUser = aPlugin.getUserAt(aPosition);
        TextView aTV = (TextView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_user"));
        ImageView aIV = (ImageView) aView.findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
        // A null user blanks both views, so a recycled row does not keep the previous user's name
        // and icon.
        if (aUser == null) {
            aTV.setText("");
            aIV.setImageDrawable(null);
            return aView;
        }
        aTV.setText(MOUtil.getDisplayName(aContext, aUser));
        aIV.setImageResource(MOUtil.getDrawableIdentifier(aContext, getIcon(aUser)));
        return aView;
    }

    /**
     * The icon by account kind, as AccountForm picks it.
     */
    private static String getIcon(MOUser aUser) {
        // The guest check comes first, so a guest never gets a bound icon. Facebook is checked
        // before Google, so a quick account bound to both shows Facebook. A quick account bound to
        // neither falls through to the default icon.
        if (aUser.isGuestAccount()) {
            return "mosdk_caltanix_icon_g_120";
        }
        if (aUser.isQuickAccount()) {
            if (aUser.isFacebookBound()) {
                return "mosdk_facebook_icon_120";
            }
            if (aUser.isGoogleBound()) {
                return "mosdk_google_icon_120";
            }
        }
        return "mosdk_caltanix_icon_120";
    }
}
