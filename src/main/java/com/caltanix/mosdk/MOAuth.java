package com.caltanix.mosdk;

import java.util.Map;

/**
 * A third-party sign-in (Facebook, Google) registered with MOPlatform.addAuth.
 */
public interface MOAuth {
    /**
     * The sizes authIcon can be asked for.
     */
    enum SIZE {
        SMALL,
        MIDDLE,
        LARGE
    }

    String authId();

    String authName();

    String authVersion();

    /**
     * The name of the drawable that shows this auth at the given size.
     */
    String authIcon(SIZE aSize);

    boolean authInit(Map<String, Object> aParams);

    void authDestroy();

    boolean authInited();

    void setAuthListener(MOAuthListener aListener);

    MOAuthListener getAuthListener();

    /**
     * Returns nothing; the outcome reaches the MOAuthListener set with setAuthListener.
     */
    void authLogin(Map<String, Object> aParams);

    void authLogout();

    boolean authLogined();

    String authUserId();

    String authUserToken();

    String authUserEmail();
}
