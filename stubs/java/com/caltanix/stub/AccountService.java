// Stands in for the account part (/user/*) of the vendor's account and payment service: a plain stand-in.
package com.caltanix.stub;

import com.caltanix.mosdk.MOUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The account handlers of {@link StandInServer}, answering the protocol that
 * com.caltanix.mosdk.caltanix.Service documents. Accounts live in memory for the server's life.
 *
 * <p>Every request is a POST of a UTF-8 form with non-empty "app" and "key" (any values). Replies are
 * {"r":0,"d":"ok","id","account","token"} (bind adds "facebook" and "google", "" when none) or
 * {"r":code,"d":message} when refused. "account" is "name" for a named account, "device@yk" for a guest,
 * "device@fbid" for a Facebook account and "gid@google" for a Google account. Every login issues a fresh
 * token, which replaces the account's previous one.
 */
public class AccountService {
    public static final int R_METHOD = 1000;
    public static final int R_APP = 1001;
    public static final int R_ARGS = 1002;
    public static final int R_TAKEN = 1003;
    public static final int R_LOGIN = 1004;
    public static final int R_TOKEN = 1005;
    public static final int R_USER = 1006;
    public static final int R_NAMED = 1007;
    public static final int R_NAME = 1008;

    /**
     * One account. A named account has a name and password; a guest has only a device; a quick account
     * has a Facebook or Google id (and no name until it is bound).
     */
    public static class Account {
        public final String mID;
        public String mName = "";
        public String mPwd = "";
        public String mDevice = "";
        public boolean mGuest;
        public String mFacebook = "";
        public String mGoogle = "";
        public String mToken = "";

        Account(String aID) {
            mID = aID;
        }

        public String account() {
            if (!mName.isEmpty()) {
                return mName;
            }
            if (mGuest) {
                return mDevice + "@yk";
            }
            if (!mFacebook.isEmpty()) {
                return mDevice + "@" + mFacebook;
            }
            return mGoogle + "@google";
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private long mNextID = 100001;
    private final Map<String, Account> mByID = new HashMap<>();
    private final Map<String, Account> mByName = new HashMap<>();
    private final Map<String, Account> mGuestByDevice = new HashMap<>();
    private final Map<String, Account> mByFacebook = new HashMap<>();
    private final Map<String, Account> mByGoogle = new HashMap<>();
    private final Map<String, Account> mByToken = new HashMap<>();

    /**
     * A refusal: r and d of the reply.
     */
    static class Refused extends Exception {
        final int mCode;

        Refused(int aCode, String aMessage) {
            super(aMessage);
            mCode = aCode;
        }
    }

    interface Action {
        Account run(Map<String, String> aForm) throws Refused;
    }

    void register(StandInServer aServer) {
        aServer.addContext("/user/join", handler(this::join, false));
        aServer.addContext("/user/login", handler(this::login, false));
        aServer.addContext("/user/guest", handler(this::guest, false));
        aServer.addContext("/user/facebook", handler(this::facebook, false));
        aServer.addContext("/user/google", handler(this::google, false));
        aServer.addContext("/user/token", handler(this::token, false));
        aServer.addContext("/user/bind", handler(this::bind, true));
    }

    /**
     * The account with this id, or null (for other handlers of the server).
     */
    public synchronized Account find(String aID) {
        return null == aID ? null : mByID.get(aID);
    }

    private HttpHandler handler(Action aAction, boolean aBind) {
        return (HttpExchange aExchange) -> {
            try {
                if (!"POST".equalsIgnoreCase(aExchange.getRequestMethod())) {
                    throw new Refused(R_METHOD, "POST only");
                }
                Map<String, String> aForm = StandInServer.readForm(aExchange);
                if (isEmpty(aForm.get("app")) || isEmpty(aForm.get("key"))) {
                    throw new Refused(R_APP, "app and key are required");
                }

                String aID;
                String aAccount;
                String aToken;
                String aFacebook;
                String aGoogle;
                synchronized (this) {
                    Account aUser = aAction.run(aForm);
                    issueToken(aUser);
                    aID = aUser.mID;
                    aAccount = aUser.account();
                    aToken = aUser.mToken;
                    aFacebook = aUser.mFacebook;
                    aGoogle = aUser.mGoogle;
                }

                if (aBind) {
                    StandInServer.replyJSON(aExchange, "r", 0, "d", "ok", "id", aID, "account", aAccount,
                            "token", aToken, "facebook", aFacebook, "google", aGoogle);
                } else {
                    StandInServer.replyJSON(aExchange, "r", 0, "d", "ok", "id", aID, "account", aAccount,
                            "token", aToken);
                }
            } catch (Refused aRefused) {
                StandInServer.replyJSON(aExchange, "r", aRefused.mCode, "d", aRefused.getMessage());
            } catch (IOException | RuntimeException aError) {
                StandInServer.reply(aExchange, 500, "text/plain; charset=utf-8",
                        String.valueOf(aError).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        };
    }

    // Actions; they run holding this object's lock.
    private Account join(Map<String, String> aForm) throws Refused {
        String aName = required(aForm, "name");
        String aPwd = required(aForm, "pwd");
        checkName(aName);
        if (mByName.containsKey(aName)) {
            throw new Refused(R_TAKEN, "name already taken: " + aName);
        }

        Account aUser = create();
        aUser.mName = aName;
        aUser.mPwd = aPwd;
        mByName.put(aName, aUser);
        return aUser;
    }

    private Account login(Map<String, String> aForm) throws Refused {
        String aName = required(aForm, "name");
        String aPwd = required(aForm, "pwd");
        Account aUser = mByName.get(aName);
        if (null == aUser || !aUser.mPwd.equals(aPwd)) {
            throw new Refused(R_LOGIN, "wrong name or password");
        }
        return aUser;
    }

    private Account guest(Map<String, String> aForm) throws Refused {
        String aDevice = required(aForm, "device");
        Account aUser = mGuestByDevice.get(aDevice);
        if (null == aUser) {
            aUser = create();
            aUser.mGuest = true;
            aUser.mDevice = aDevice;
            mGuestByDevice.put(aDevice, aUser);
        }
        return aUser;
    }

    private Account facebook(Map<String, String> aForm) throws Refused {
        String aDevice = required(aForm, "device");
        String aFBID = required(aForm, "fbid");
        required(aForm, "fbtoken");
        Account aUser = mByFacebook.get(aFBID);
        if (null == aUser) {
            aUser = create();
            aUser.mFacebook = aFBID;
            mByFacebook.put(aFBID, aUser);
        }
        aUser.mDevice = aDevice;
        return aUser;
    }

    private Account google(Map<String, String> aForm) throws Refused {
        String aGID = required(aForm, "gid");
        Account aUser = mByGoogle.get(aGID);
        if (null == aUser) {
            aUser = create();
            aUser.mGoogle = aGID;
            mByGoogle.put(aGID, aUser);
        }
        return aUser;
    }

    private Account token(Map<String, String> aForm) throws Refused {
        String aUID = required(aForm, "uid");
        String aToken = required(aForm, "token");
        Account aUser = mByToken.get(aToken);
        if (null == aUser || !aUser.mID.equals(aUID)) {
            throw new Refused(R_TOKEN, "unknown token");
        }
        return aUser;
    }

    private Account bind(Map<String, String> aForm) throws Refused {
        String aUID = required(aForm, "uid");
        String aName = required(aForm, "name");
        String aPwd = required(aForm, "pwd");
        checkName(aName);
        Account aUser = mByID.get(aUID);
        if (null == aUser) {
            throw new Refused(R_USER, "unknown user: " + aUID);
        }
        if (!aUser.mName.isEmpty()) {
            throw new Refused(R_NAMED, "account already has a name");
        }
        if (mByName.containsKey(aName)) {
            throw new Refused(R_TAKEN, "name already taken: " + aName);
        }

        if (aUser.mGuest) {
            aUser.mGuest = false;
            mGuestByDevice.remove(aUser.mDevice);
        }
        aUser.mName = aName;
        aUser.mPwd = aPwd;
        mByName.put(aName, aUser);
        return aUser;
    }

    // Helpers; they run holding this object's lock.
    private Account create() {
        Account aUser = new Account(String.valueOf(mNextID++));
        mByID.put(aUser.mID, aUser);
        return aUser;
    }

    private void issueToken(Account aUser) {
        if (!aUser.mToken.isEmpty()) {
            mByToken.remove(aUser.mToken);
        }
        byte[] aBytes = new byte[16];
        mRandom.nextBytes(aBytes);
        aUser.mToken = MOUtil.toHexString(aBytes);
        mByToken.put(aUser.mToken, aUser);
    }

    private static void checkName(String aName) throws Refused {
        // '@' would make the account string read as a guest, Facebook or Google account.
        if (aName.indexOf('@') >= 0) {
            throw new Refused(R_NAME, "invalid name: " + aName);
        }
    }

    private static boolean isEmpty(String aStr) {
        return null == aStr || aStr.isEmpty();
    }

    private static String required(Map<String, String> aForm, String aKey) throws Refused {
        String aValue = aForm.get(aKey);
        if (isEmpty(aValue)) {
            throw new Refused(R_ARGS, "missing " + aKey);
        }
        return aValue;
    }
}
