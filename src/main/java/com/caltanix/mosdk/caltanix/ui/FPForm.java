/*
 * Builds the find-password screen from layout mosdk_form_fp: a back button, an account field and a
 * submit button. On submit the account name must first pass JoinForm.checkName, then it is
 * URL-encoded and appended as the "user" query parameter to the localized mosdk_fp_url, and the
 * result is opened through the activity. An empty or absent URL, or no activity able to open it,
 * is logged and shown to the user as the internal-error message.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * Find password: the SDK cannot reset a password itself, so it opens the password-reset page
 * (string resource mosdk_fp_url) for the account entered, with the account as the "user" query
 * parameter.
 */
public class FPForm extends MOForm {
    private EditText mETUser;

    public FPForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_fp"));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        mETUser = (EditText) findViewById(MOUtil.getIdentifier(aContext, "mosdk_et_user"));

        Button aFP = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_fp"));
        aFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onFindPassword();
            }
        });
    }

    private void onFindPassword() {
        Context aContext = getContext();
        // checkName has already focused the field and shown the reason when it returns null, so
        // this method just stops.
        String aName = JoinForm.checkName(mETUser);
        if (aName == null) {
            return;
        }
        String aURL = MOUtil.getLocalizedString(aContext, "mosdk_fp_url");
        if (aURL == null || aURL.isEmpty()) {
            MOLog.info("FPForm.onFindPassword: no url");
            MOUtil.errorMessageBS(aContext, "mosdk_str_i_internal_error");
            return;
        }
        // The separator depends on whether the URL already has a query, so existing parameters are
        // kept: "reset" with the name "bob" becomes "reset?user=bob", while "reset?x=1" becomes
        // "reset?x=1&user=bob".
        aURL += (aURL.contains("?") ? "&" : "?") + "user=" + MOUtil.encodeURL(aName);
        try {
            // The error branch below catches only ActivityNotFoundException; any other exception
            // from openURL reaches the click handler.
            MOUtil.openURL(getActivity(), aURL);
        } catch (ActivityNotFoundException aError) {
            // No browser on the device.
            MOLog.info("FPForm.onFindPassword: " + aError);
            MOUtil.errorMessageBS(aContext, "mosdk_str_i_internal_error");
        }
    }
}
