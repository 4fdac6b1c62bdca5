package com.caltanix.mosdk.caltanix.ui;

import android.widget.TextView;

import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;

/**
 * Binds the guest or quick account passed as "arg.user" to a new account name, password and
 * optional email, with JoinForm's checks; the bound account keeps the user's id.
 */
public class BindForm extends JoinForm {
    private MOUser mUser;

    public BindForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity, "mosdk_form_bind", "mosdk_id_bind");

        // arg.user must be a MOUser. The uid sent with the bind comes from it, not from the form.
        mUser = (MOUser) aArgs.get("arg.user");
        TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(getContext(), "mosdk_tv_user"));
        aTV.setText(MOUtil.getDisplayName(getContext(), mUser));
    }

    @Override
    protected void submit(String aName, String aPasswordDigest, String aEmail) {
        // Called only after JoinForm's checks. The password arrives as its digest.
        Plugin.instance().bind(getActivity(), mUser.getID(), aName, aPasswordDigest, aEmail);
    }
}
