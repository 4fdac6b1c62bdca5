/*
 * Builds the settings screen from layout mosdk_form_setting: its back button leaves the form
 * through onBackPressed, and the mosdk_lv_items list shows the rows supplied by a fresh
 * AboutAdapter.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * Settings screen: lists the plugins registered with the platform ("name version/inVersion").
 */
public class SettingForm extends MOForm {

    public SettingForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_setting"));

        ImageButton aBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
        aBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onBackPressed();
            }
        });

        ListView aLV = (ListView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_lv_items"));
        // The adapter takes no arguments, so the list's rows come from the adapter alone and not
        // from aArgs.
        aLV.setAdapter(new AboutAdapter());
    }
}
