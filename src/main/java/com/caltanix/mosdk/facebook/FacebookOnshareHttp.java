package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a Facebook share to the login host; the listener is told when the host took it.
 */
public class FacebookOnshareHttp extends MOBaseHttp {
    public FacebookOnshareHttp(MOActivity aActivity) {
        this(aActivity, "/facebook/onshare");
    }

    /**
     * Sends the same player fields to another path of the login host.
     */
    protected FacebookOnshareHttp(MOActivity aActivity, String aUri) {
        String aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        // mosdk_login_port must be a decimal number. Otherwise parseInt throws and no request
        // object is built.
        int aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        super.init(aActivity, aHost, aPort, aUri);
    }

    /**
     * aGameUser must not be null, since its id, server, locale and extra are read directly.
     */
    public void request(String aUserId, String aUsername, MOGameUser aGameUser) {
        Map<String, String> aParams = new HashMap<String, String>();
        aParams.put("userid", aUserId);
        aParams.put("username", MOUtil.encodeURL(aUsername));
        aParams.put("gameuserid", MOUtil.encodeURL(aGameUser.getUserId()));
        aParams.put("serverid", MOUtil.encodeURL(aGameUser.getServerId()));
        aParams.put("locale", MOUtil.encodeURL(aGameUser.getLocale()));
        aParams.put("extra", MOUtil.encodeURL(aGameUser.getExtra()));
        super.request(aParams);
    }
}
