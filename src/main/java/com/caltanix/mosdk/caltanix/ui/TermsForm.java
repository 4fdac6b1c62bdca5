package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

/**
 * Shows the two terms pages (string resources mosdk_terms_url1 and mosdk_terms_url2) before the
 * first login; agreeing stores the agreement and goes on to the login forms.
 */
public class TermsForm extends MOForm {

    public TermsForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity);

        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_terms"));

        // The two pages are independent. A missing URL hides only its own view, and the agree
        // button still works.
        showTerms(aContext, "mosdk_id_terms1", "mosdk_terms_url1");
        showTerms(aContext, "mosdk_id_terms2", "mosdk_terms_url2");

        Button aAgree = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_agree"));
        aAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                onAgree();
            }
        });
    }

    /**
     * Loads the page named by the string resource aURLName into the WebView aViewName; a missing
     * URL hides the view.
     */
    private void showTerms(Context aContext, String aViewName, String aURLName) {
        // aViewName and aURLName are resource names, looked up at run time.
        WebView aWV = (WebView) findViewById(MOUtil.getIdentifier(aContext, aViewName));
        String aURL = MOUtil.getLocalizedString(aContext, aURLName);
        // An empty string counts as missing, the same as no resource.
        if (aURL == null || aURL.isEmpty()) {
            MOLog.info("TermsForm.showTerms: no url - " + aURLName);
            aWV.setVisibility(View.GONE);
            return;
        }
        // Links followed inside the terms stay in the view instead of opening a browser.
        aWV.setWebViewClient(new WebViewClient());
        aWV.loadUrl(aURL);
    }

    /**
     * The agreement is stored first, so the next login skips this form; caseUseLogin then replaces
     * this form with the users or the login form.
     */
    private void onAgree() {
        MOActivity aActivity = getActivity();
        // The agreement is stored before moving on, so it stays even if the next step fails.
        Defaults.setTermsAgreed(aActivity, true);

        Plugin aPlugin = Plugin.instance();
        // This form leaves the screen only through caseUseLogin. Nothing here closes it.
        aPlugin.caseUseLogin(aActivity);
    }
}
