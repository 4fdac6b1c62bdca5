package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * Registers a new account: name, password twice and an optional email. The password is sent as
 * its digest.
 */
public class JoinForm extends MOForm {
    private EditText mETUser;
    private EditText mETPwd;
    private EditText mETPwd2;
    private EditText mETEmail;

    public JoinForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        this(aActivity, "mosdk_form_join", "mosdk_id_join");
    }

    /**
     * A form with JoinForm's fields and checks in another layout; aButton submits it.
     */
    protected JoinForm(MOActivity aActivity, String aLayout, String aButton) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, aLayout));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));
        mETPwd = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd"));
        mETPwd2 = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_pwd2"));
        mETEmail = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_email"));

        Button aSubmit = (Button) findViewById(MOUtil.getIdentifier(aContext, aButton));
        aSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onJoin();
            }
        });
    }

    /**
     * The same checks as LoginForm, plus the repeated password; the user name and email are
     * trimmed, the passwords are used exactly as typed.
     */
    private void onJoin() {
        Context aContext = getContext();
        // The checks run in order: name, empty password, mismatched passwords. Focus goes to the
        // first field that fails.
        String aName = checkName(mETUser);
        String aPwd = mETPwd.getText().toString();
        // The passwords are not trimmed, so a trailing space is part of the password and must
        // match in both fields.
        String aPwd2 = mETPwd2.getText().toString();
        String aEmail = mETEmail.getText().toString().trim();
        if (aName == null) {
            return;
        }
        // Only the first field is checked for empty. An empty second field then fails the equality
        // check.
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
        // The plain password is never passed on; submit gets only the digest.
        String aPwdD = MOUtil.digest(aPwd);
        if (!MOUtil.validPassword(aPwdD)) {
            // The digest could not be made.
            MOUtil.infoMessageBS(aContext, "mosdk_str_i_internal_error");
            return;
        }
        // BindForm overrides submit, so the checks above are shared by join and bind.
        submit(aName, aPwdD, aEmail);
    }

    /**
     * The trimmed account name of aET as LoginForm checks it, or null after telling the user why not.
     */
    static String checkName(EditText aET) {
        String aName = aET.getText().toString().trim();
        String aError = aName.isEmpty() ? "mosdk_str_i_acc_empty"
                : !MOUtil.validUser(aName) ? "mosdk_str_i_invalid_acc" : null;
        if (aError == null) {
            return aName;
        }
        aET.requestFocus();
        MOUtil.infoMessageBS(aET.getContext(), aError);
        return null;
    }

    /**
     * Subclasses replace only the request. All validation is done before this is called.
     */
    protected void submit(String aName, String aPasswordDigest, String aEmail) {
        Plugin.instance().join(getActivity(), aName, aPasswordDigest, aEmail);
    }
}
