package com.caltanix.mosdk.ui;

import android.app.Dialog;
import android.view.Window;

/**
 * One screen of the SDK: a dialog that MOActivity shows. Subclasses are built by MOActivity.state
 * through their (MOActivity, HashMap) constructor.
 */
public class MOForm extends Dialog {
    private final MOActivity mActivity;

    public MOForm(MOActivity aActivity) {
        this(aActivity, 0);
    }

    public MOForm(MOActivity aActivity, int aTheme) {
        super(aActivity, aTheme);
        mActivity = aActivity;
        // Android requires this before any content is set, which is why it sits in the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps don't cancel the form. Back goes through onBackPressed to the
        // stack instead.
        setCancelable(false);
    }

    public MOActivity getActivity() {
        return mActivity;
    }

    /**
     * Goes back to the previous form, if any.
     */
    @Override
    public void onBackPressed() {
        // On the first form, back does nothing and the form stays.
        if (mActivity.canBack())
            mActivity.back();
    }
}
