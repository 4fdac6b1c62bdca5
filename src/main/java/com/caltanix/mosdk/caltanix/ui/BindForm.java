package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * Binds the guest or quick account passed as "arg.user" to a new account name, password and
 * optional email.
 */
public class BindForm extends MOForm {
    private MOUser mUser;
    private EditText mETUser;
    private EditText mETPwd;
    private EditText mETPwd2;
    private EditText mETEmail;

    public BindForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_bind"));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                getActivity().back();
            }
        });

        mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
        mETPwd = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd"));
        mETPwd2 = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd2"));
        mETEmail = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_email"));

        Button aBind = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_bind"));
        TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_user"));

        Object aObj = aArgs.get("arg.user");
        // Without a user there is nothing to bind: the form keeps only its back button.
        if (aObj == null || !(aObj instanceof MOUser)) {
            MOLog.info("BindForm.<init>: invalid user");
            aBind.setEnabled(false);
            return;
        }
        mUser = (MOUser) aObj;
        aTV.setText(MOUtil.getDisplayName(aContext, mUser));

        aBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBind();
            }
        });
    }

    @Override
    public void onBackPressed() {
        MOActivity aActivity = getActivity();
        if (aActivity.canBack()) {
            aActivity.back();
        }
    }

    /**
     * The same checks as JoinForm; the bound account keeps the user's id.
     */
    private void onBind() {
        Context aContext = getContext();
        String aName = mETUser.getText().toString().trim();
        String aPwd = mETPwd.getText().toString();
        String aPwd2 = mETPwd2.getText().toString();
        String aEmail = mETEmail.getText().toString().trim();
        if (aName.isEmpty()) {
            mETUser.requestFocus();
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_acc_empty");
            return;
        }
        if (!MOUtil.validUser(aName)) {
            mETUser.requestFocus();
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc");
            return;
        }
        if (aPwd.isEmpty()) {
            mETPwd.requestFocus();
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_empty");
            return;
        }
        if (!aPwd.equals(aPwd2)) {
            mETPwd2.requestFocus();
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_differ");
            return;
        }
        String aPwdD = MOUtil.digest(aPwd);
        if (!MOUtil.validPassword(aPwdD)) {
            // The digest could not be made.
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_internal_error");
            return;
        }
        Plugin aPlugin = Plugin.instance();
        aPlugin.bind(getActivity(), mUser.getID(), aName, aPwdD, aEmail);
    }
}
