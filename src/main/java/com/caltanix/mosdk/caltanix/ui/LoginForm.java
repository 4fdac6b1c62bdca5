/*
 * Builds the username and password login screen and its other entry points, then forwards each
 * choice to the Plugin singleton or to another form on the MOActivity. The constructor prefills
 * the name from "arg.user.name", shows or hides optional buttons according to Plugin flags, the
 * package name and the locale, and binds up to two auth buttons from the platform's registered
 * auths. Typed credentials are checked locally, the password is digested, and only the digest goes
 * to Plugin.login. The form is also the MOAuthListener given to initAuths and passes auth login
 * successes to Plugin.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class LoginForm extends MOForm implements MOConstants, MOAuthListener {
    private EditText mETUser;
    private EditText mETPwd;

    public LoginForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_login"));

        String aUsername = "";
        Object aObj = aArgs.get("arg.user.name");
        if (aObj != null && aObj instanceof String) {
            aUsername = (String) aObj;
        }

        // Back is shown only when the activity holds a previous form, the same check onBackPressed
        // makes.
        boolean aCanBack = aActivity.canBack();

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setVisibility(aCanBack ? View.VISIBLE : View.INVISIBLE);
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
        // Close stays hidden on this form; its listener would dismiss and cancel the login.
        aClose.setVisibility(View.INVISIBLE);
        aClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onClose();
            }
        });
        // The package is read from the form's context and logged, then compared with the MO app's
        // own package name.
        final String aPackage = aContext.getPackageName();
        MOLog.info("LoginForm.<init>: package - " + aPackage);
        // The MO and community buttons are skipped when running inside the package "com.caltanix.mo"
        // itself.
        final boolean isMO = "com.caltanix.mo".equals(aPackage);

        final MOPlatform aPlatform = MOPlatform.instance();
        final Plugin aPlugin = Plugin.instance();
        final boolean moVisiable = aPlugin.isMOIconVisible();
        final boolean appIconInvisible = aPlugin.isAppIconInvisible();
        final boolean settingInvisible = aPlugin.isSettingInvisible();
        // MO and community buttons appear only outside that package and when Plugin allows the MO
        // icon; if the MO app is not installed, the grey icon variant is used. The installed flag
        // is read once here and captured by both click handlers.
        if (!isMO && moVisiable) {
            final boolean installed = aPlatform.isMOInstalled(aContext);
            ImageButton aMO = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_mo"));
            if (!installed) {
                aMO.setImageResource(MOUtil.getDrawableIdentifier(aContext, "mosdk_mo_icon_g_120"));
            }
            aMO.setVisibility(View.VISIBLE);
            aMO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    onMO(installed);
                }
            });
            ImageButton aComm = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_comm"));
            aComm.setVisibility(View.VISIBLE);
            aComm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    onComm(installed);
                }
            });
        }

        // The host app's own icon is loaded from the PackageManager; if the package lookup fails,
        // aDrawable stays null and the button is left without an image.
        PackageManager aManager = aActivity.getPackageManager();
        String aName = aActivity.getPackageName();
        Drawable aDrawable = null;
        try {
            ApplicationInfo aInfo = aManager.getApplicationInfo(aName, 0);
            aDrawable = aInfo.loadIcon(aManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton aApp = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_app"));
        aApp.setImageDrawable(aDrawable);
        aApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onApp(isMO);
            }
        });
        RelativeLayout rl = (RelativeLayout)findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_rl"));
        // GONE rather than INVISIBLE, so the layout reclaims the space of the whole app icon
        // block.
        rl.setVisibility(appIconInvisible ? View.GONE : View.VISIBLE);
        EditText aET = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
        mETUser = aET;
        // aUsername starts as the empty string, so the field keeps its layout text unless a
        // non-empty name was passed.
        if (aUsername != null && !aUsername.isEmpty()) {
            mETUser.setText(aUsername);
        }

        aET = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd"));
        mETPwd = aET;

        Button aJoin = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_registered"));
        aJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onJoin();
            }
        });

        final Button aLogin = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_login"));
        aLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Checks run in order and stop at the first failure, moving focus to the failing
                // field and showing a message: empty name, name rejected by validUser, empty
                // password, then a digest rejected by validPassword. The name is trimmed (e.g. "
                // bob " becomes "bob") but the password is taken as typed, spaces included.
                EditText aETUser = mETUser;
                EditText aETPwd = mETPwd;
                String aName = aETUser.getText().toString().trim();
                String aPwd = aETPwd.getText().toString();
                if (aName == null || aName.isEmpty()) {
                    aETUser.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_empty");
                    return;
                }
                if (!MOUtil.validUser(aName)) {
                    aETUser.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
                    return;
                }
                if (aPwd == null || aPwd.isEmpty()) {
                    aETPwd.requestFocus();
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_empty");
                    return;
                }
                // Only the digest leaves this handler; validPassword judges the digest, not the
                // typed text, and its failure shows the combined account-or-password message
                // without moving focus.
                String aPwdD = MOUtil.digest(aPwd);
                if (!MOUtil.validPassword(aPwdD)) {
                    MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_or_pwd_error");
                    return;
                }
                login(aName, aPwdD);
            }
        });

        final Button aSetting = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_setting"));
        // Plugin's flag hides the button with GONE, but a "ko-KR" locale string then overrides it
        // to INVISIBLE, so in that locale the button is hidden yet still takes its space, even
        // when the flag asked for GONE.
        String aLocale = MOUtil.getLocalizedString(aContext, "mosdk_locale");
        aSetting.setVisibility(settingInvisible ? View.GONE : View.VISIBLE);
        if ("ko-KR".equals(aLocale)) {
            aSetting.setVisibility(View.INVISIBLE);
        }
        aSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onSetting();
            }
        });

        Button aFP = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_fp"));
        // Find-password is always hidden, though its listener is wired.
        aFP.setVisibility(View.INVISIBLE);
        aFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onFindPassword();
            }
        });

        // Passes this form, as MOAuthListener, to initAuths before the auth ids are read below.
        aPlugin.initAuths(aActivity, this);

        // The first auth button shows the second registered auth, the second button the first one
        String[] aIds = aPlatform.getAuthIds();
        // Example: with one auth id, auth0 is disabled and hidden while auth1 shows ids[0]; with
        // none, both are hidden and get no listener. Each enabled button captures its own MOAuth
        // and calls Plugin.authLogin with it.
        boolean aEnabled = (aIds.length > 1);
        MOAuth aAuth = null;
        if (aEnabled) {
            aAuth = aPlatform.getAuth(aIds[1]);
        }
        ImageButton aIB = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_auth0"));
        aIB.setEnabled(aEnabled);
        aIB.setVisibility(aEnabled ? View.VISIBLE : View.INVISIBLE);
        if (aAuth != null) {
            final MOAuth aAthPerform = aAuth;
            // The icon is the auth's small-size drawable name, resolved through MOUtil like the
            // layout ids.
            aIB.setImageResource(MOUtil.getDrawableIdentifier(aContext, aAthPerform.authIcon(MOAuth.SIZE.SMALL)));
            aIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    aPlugin.authLogin(aActivity, aAthPerform);
                }
            });
        }
        aEnabled = (aIds.length > 0);
        aAuth = null;
        if (aEnabled) {
            aAuth = aPlatform.getAuth(aIds[0]);
        }
        aIB = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_auth1"));
        aIB.setEnabled(aEnabled);
        aIB.setVisibility(aEnabled ? View.VISIBLE : View.INVISIBLE);
        if (aAuth != null) {
            final MOAuth aAthPerform = aAuth;
            aIB.setImageResource(MOUtil.getDrawableIdentifier(aContext, aAthPerform.authIcon(MOAuth.SIZE.SMALL)));
            aIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    aPlugin.authLogin(aActivity, aAthPerform);
                }
            });
        }
        // More pushes TAListForm however many auths exist.
        aIB = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_more"));
        aIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onMore();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        MOLog.info("LoginForm.onStop");
    }

    /**
     * Same rule as the back button's visibility: nothing happens without a previous form.
     */
    @Override
    public void onBackPressed() {
        MOActivity aActivity = getActivity();
        if (aActivity.canBack()) {
            aActivity.back();
        }
    }

    /**
     * A successful auth login is handed to Plugin together with the hosting activity.
     */
    @Override
    public void authLoginSuccess(final MOAuth aAuth) {
        Plugin aPlugin = Plugin.instance();
        aPlugin.authLoginSuccess(getActivity(), aAuth);
    }

    @Override
    public void authLoginFailure(MOAuth aAuth, final MOError aError) {

    }

    @Override
    public void authLoginCancelled(MOAuth aAuth) {

    }

    @Override
    public void authLogoutSuccess(MOAuth aAuth) {
        MOLog.info("authLoginSuccess: "+ aAuth.authUserId());
        Plugin aPlugin = Plugin.instance();
        aPlugin.authLoginSuccess(getActivity(), aAuth);
    }

    @Override
    public void authLogoutFailure(MOAuth aAuth, final MOError aError) {

    }

    /**
     * Dismisses the activity first, then tells Plugin the login was cancelled.
     */
    private void onClose() {
        MOActivity aActivity = getActivity();
        aActivity.dismiss();

        Plugin aPlugin = Plugin.instance();
        aPlugin.cancelLogin();
    }

    private void onMO(boolean installed) {

    }

    private void onComm(boolean installed) {

    }

    private void onApp(boolean isMO) {
    }

    /**
     * Join, setting, find-password and more each push their form with state(..., true).
     */
    private void onJoin() {
        MOActivity aActivity = getActivity();
        aActivity.state(JoinForm.class, true);
    }

    /**
     * Without a registered login listener the attempt stops here with only a log line; otherwise
     * the name and password digest go to Plugin.login with the activity.
     */
    private void login(String aName, String aPassword) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if (aListener == null) {
            MOLog.info("LoginForm.login: invalid listener");
            return;
        }

        Plugin aPlugin = Plugin.instance();
        aPlugin.login(getActivity(), aName, aPassword);
    }

    private void onGuest() {
        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if (aListener == null) {
            MOLog.info("LoginForm.guestLogin: invalid listener");
            return;
        }

        Plugin aPlugin = Plugin.instance();
        aPlugin.guestLogin(getActivity());
    }

    private void onSetting() {
        MOActivity aActivity = getActivity();
        aActivity.state(SettingForm.class, true);
    }

    private void onFindPassword() {
        MOActivity aActivity = getActivity();
        aActivity.state(FPForm.class, true);
    }

    private void onMore() {
        MOActivity aActivity = getActivity();
        aActivity.state(TAListForm.class, true);
    }
}
