package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * More sign-in options: a guest button and one button per third-party auth registered with the
 * platform. It is pushed from LoginForm, whose initAuths already inited the auths and made LoginForm
 * their listener, so the auth results reach LoginForm.
 */
public class TAListForm extends MOForm {

    public TAListForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_talist"));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        Button aGuest = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_guest"));
        // A missing guest drawable leaves the button plain. It is still usable.
        setIcon(aContext, aGuest, "mosdk_caltanix_icon_g_120");
        aGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onGuest();
            }
        });

        // Buttons follow the order of getAuthIds. An id with no registered auth is skipped rather
        // than shown as a dead button.
        LinearLayout aAuths = (LinearLayout) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_auths"));
        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getAuthIds();
        for (String aId : aIds) {
            MOAuth aAuth = aPlatform.getAuth(aId);
            if (aAuth == null) {
                continue;
            }
            aAuths.addView(createAuth(aActivity, aAuth));
        }
    }

    /**
     * A full-width button showing the auth's small icon and its name; authName is the name of a
     * string resource, used as is when no such string exists.
     */
    private Button createAuth(MOActivity aActivity, MOAuth aAuth) {
        // Only the id is kept for the click. The auth itself is looked up again by
        // Plugin.authLogin.
        final String aId = aAuth.authId();

        Button aButton = new Button(aActivity);
        LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp top margin spaces each button from the one above, including the first from the
        // guest button.
        aParams.topMargin = MOUtil.dip2px(aActivity, 8);
        aButton.setLayoutParams(aParams);

        String aName = aAuth.authName();
        String aLabel = MOUtil.getLocalizedString(aActivity, aName);
        // Label fallback: the localized string, then the raw authName, then the auth id, so a
        // button never shows empty.
        aButton.setText(aLabel != null ? aLabel : (aName != null ? aName : aId));
        setIcon(aActivity, aButton, aAuth.authIcon(MOAuth.SIZE.SMALL));

        aButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                Plugin aPlugin = Plugin.instance();
                // The result reaches LoginForm, which initAuths made the auths' listener. This
                // form only starts the login.
                aPlugin.authLogin(getActivity(), aId);
            }
        });
        return aButton;
    }

    /**
     * Puts the named drawable, scaled to 32dp, on the left of the button; a missing drawable
     * leaves the button without an icon.
     */
    private static void setIcon(Context aContext, Button aButton, String aName) {
        int aId = MOUtil.getDrawableIdentifier(aContext, aName);
        // 0 is never a valid Android resource id, so it marks a missing drawable here.
        if (aId == 0) {
            MOLog.info("TAListForm.setIcon: no drawable - " + aName);
            return;
        }
        // The getDrawable(int, Theme) overload needs Android API level 21 or later.
        Drawable aDrawable = aContext.getResources().getDrawable(aId, aContext.getTheme());
        int aSize = MOUtil.dip2px(aContext, 32);
        // setCompoundDrawables draws with the drawable's own bounds. Without setBounds the icon
        // would have no size and not show.
        aDrawable.setBounds(0, 0, aSize, aSize);
        aButton.setCompoundDrawables(aDrawable, null, null, null);
        aButton.setCompoundDrawablePadding(MOUtil.dip2px(aContext, 8));
    }

    private void onGuest() {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        // Without a platform login listener, a tap only writes a log line. No guest login is
        // started.
        if (aListener == null) {
            MOLog.info("TAListForm.guestLogin: invalid listener");
            return;
        }

        Plugin aPlugin = Plugin.instance();
        aPlugin.guestLogin(getActivity());
    }
}
