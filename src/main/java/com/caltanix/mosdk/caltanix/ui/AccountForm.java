/*
 * Shows the account of one MOUser, passed in the args under "arg.user", and sends the user on to
 * the next step of the login flow. The constructor picks title, icon and name color by account
 * kind (guest, quick or regular) and shows either a bind or a logout button; in the user-center
 * case it swaps back for close and hides enter. Button handlers push further forms onto the
 * MOActivity, update the user list through the Plugin singleton, or call the platform's logout and
 * login listeners. Each handler reads mUser, which the constructor sets only when the argument is
 * valid.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOLogoutListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class AccountForm extends MOForm implements MOConstants {
    private MOUser mUser;

    public AccountForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_account"));

        // A missing or non-MOUser argument leaves the form with its layout but no button
        // listeners, and mUser stays null.
        Object aObj = aArgs.get("arg.user");
        if(aObj == null || !(aObj instanceof MOUser)) {
            MOLog.info("AccountForm.<init>: invalid user");
            return;
        }

        MOUser aUser = (MOUser)aObj;
        // In the "case.user.center" case the form acts as a closable panel: close is shown instead
        // of back, enter is hidden and the setting button may appear.
        boolean aIsUC = "case.user.center".equals(aActivity.getCase());

        mUser = aUser;
        // Guest and quick accounts can be bound, so they get the bind button and the cr2 name
        // color; any other account gets logout and cr1.
        boolean aCanBind = (aUser.isGuestAccount() || aUser.isQuickAccount());

        ImageButton aBack = (ImageButton)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setVisibility(aIsUC ? View.INVISIBLE : View.VISIBLE);
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        ImageButton aClose = (ImageButton)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
        aClose.setVisibility(aIsUC ? View.VISIBLE : View.INVISIBLE);
        aClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onClose();
            }
        });

        TextView aTV = (TextView)findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_title"));
        String aTitle;
        if(aUser.isGuestAccount()) {
            aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_guest");
        } else if(aUser.isQuickAccount()) {
            aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_ta");
        } else {
            aTitle = MOUtil.getLocalizedString(aContext, "mosdk_str_account_form_title_mo");
        }
        aTV.setText(aTitle);

        ImageView aFace = (ImageView)findViewById(MOUtil.getIdentifier(aContext, "mosdk_iv_icon"));
        // A quick account bound to neither Facebook nor Google keeps whatever icon the layout
        // sets.
        if(aUser.isGuestAccount()) {
            aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_g_120"));
        } else if(aUser.isQuickAccount()) {
            if(aUser.isFacebookBound()) {
                aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_facebook_icon_120"));
            } else if(aUser.isGoogleBound()) {
                aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_google_icon_120"));
            }
        } else {
            aFace.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_caltanix_icon_120"));
        }

        aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_user"));
        aTV.setTextColor(MOUtil.getColor(aContext, (aCanBind ? "mosdk_view_list_item_name_cr2" : "mosdk_view_list_item_name_cr1")));
        aTV.setText(MOUtil.getDisplayName(aContext, aUser));

        final Button aLogout = (Button)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_logout"));
        aLogout.setVisibility(aCanBind ? View.INVISIBLE : View.VISIBLE);
        aLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onLogout();
            }
        });

        final Button aBind = (Button)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_bind"));
        aBind.setVisibility(aCanBind ? View.VISIBLE : View.INVISIBLE);
        aBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBind();
            }
        });

        final Button aEnter = (Button)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_enter"));
        aEnter.setVisibility(aIsUC ? View.INVISIBLE : View.VISIBLE);
        aEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onEnter();
            }
        });

        // Outside the user center the setting button is always hidden; inside it, Plugin's
        // isSettingInvisible decides.
        final boolean settingInvisible = Plugin.instance().isSettingInvisible();
        Button aSetting = (Button)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_setting"));
        if(aIsUC){
            if (settingInvisible){
                aSetting.setVisibility(View.INVISIBLE);
                // Stretch the remaining action button over the hidden setting button
                if (aCanBind){
                    ViewGroup.LayoutParams params = aBind.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    aBind.setLayoutParams(params);
                }else {
                    ViewGroup.LayoutParams params = aLogout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    aLogout.setLayoutParams(params);
                }
            }else{
                aSetting.setVisibility(View.VISIBLE);
            }
        }else{
            aSetting.setVisibility(View.INVISIBLE);
        }
        aSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onSetting();
            }
        });
    }

    /**
     * Back only acts when the activity has a previous form; otherwise the press is ignored and the
     * form stays open.
     */
    @Override
    public void onBackPressed() {
        MOActivity aActivity = getActivity();
        if(aActivity.canBack()) {
            aActivity.back();
        }
    }

    private void onClose() {
        MOActivity aActivity = getActivity();
        aActivity.dismiss();
    }

    /**
     * Hands the same MOUser to BindForm under the same "arg.user" key this form reads, pushed with
     * the true flag.
     */
    private void onBind() {
        HashMap<String, Object> aArgs = new HashMap<String, Object>();
        aArgs.put("arg.user", mUser);

        MOActivity aActivity = getActivity();
        aActivity.state(BindForm.class, aArgs, true);
    }

    /**
     * Forgets the shown user: removes it by id from the Plugin's list, clears the current user and
     * persists the list before choosing where to go.
     */
    private void onLogout() {
        MOActivity aActivity = getActivity();

        String aID = mUser.getID();
        Plugin aAppin = Plugin.instance();
        aAppin.removeUser(aID);
        aAppin.setUser((MOUser) null);
        aAppin.saveUsers(aActivity);

        // The stack is cleared first, so there is no going back to this account: with saved users
        // left, UsersForm lets another be chosen; with none, LoginForm starts fresh.
        int aCount = aAppin.getUsersCount();
        if(aCount > 0) {
            aActivity.clear();
            aActivity.state(UsersForm.class);
        } else {
            aActivity.clear();
            aActivity.state(LoginForm.class);
        }

        // The logout listener is told only after navigation, with the id read before the user was
        // removed; without a listener the logout has still happened but nobody is notified.
        MOPlatform aPlatform = MOPlatform.instance();
        MOLogoutListener aListener = aPlatform.getLogoutListener();
        if(aListener == null) {
            MOLog.info("LoginView.guestLogin: invalid listener");
            return;
        }
        if(aListener != null) aListener.logoutSuccess(aID);
    }

    /**
     * Entering needs a registered login listener; without one it only logs and returns. Otherwise
     * the stored mUser logs in again through Plugin.tokenLogin.
     */
    private void onEnter() {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if(aListener == null) {
            MOLog.info("LoginView.login: invalid listener");
            return;
        }

        Plugin aAppin = Plugin.instance();
        aAppin.tokenLogin(getActivity(), mUser);
    }

    private void onSetting() {
        MOActivity aActivity = getActivity();
        aActivity.state(SettingForm.class, true);
    }
}
