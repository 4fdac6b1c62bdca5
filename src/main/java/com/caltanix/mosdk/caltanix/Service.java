package com.caltanix.mosdk.caltanix;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the vendor's account and payment service. Every call blocks (worker threads only).
 *
 * <p>Protocol, alike to webpay's /billing/*: each call is an HTTP POST of a form body
 * (key=value&amp;..., values URL-encoded as UTF-8) that always starts with {@code app=<app name>&key=<app key>}.
 * Account calls go to the login host, payment calls to the pay host. Every reply is a JSON object
 * {@code {"r":int,"d":String, ...}}: r == 0 means done, any other r means refused and d says why.
 *
 * <p>Account calls (login host). Request fields after app and key; the reply fields when r == 0:
 * <ul>
 * <li>{@code /user/join}: name, pwd (the password digest, as given), email (may be empty).</li>
 * <li>{@code /user/login}: name, pwd.</li>
 * <li>{@code /user/guest}: device.</li>
 * <li>{@code /user/facebook}: device, fbid, fbtoken.</li>
 * <li>{@code /user/google}: gid.</li>
 * <li>{@code /user/token}: uid, token (the token the service issued at the last login).</li>
 * <li>{@code /user/bind}: uid, name, pwd, email (may be empty); turns a guest or quick account into a
 * named one.</li>
 * </ul>
 * Each answers {@code "id"} (user id), {@code "account"} and {@code "token"} (a fresh one for every login);
 * bind also answers {@code "facebook"} and {@code "google"} (the bound ids, "" or absent when none).
 * {@code "account"} is the string that MOUser(id, account, token) decodes: {@code name} for a named
 * account, {@code <device>@yk} for a guest, {@code <device>@<fbid>} for Facebook, {@code <gid>@google}
 * for Google.
 *
 * <p>Payment calls (pay host):
 * <ul>
 * <li>{@code /billing/products}: channels (comma separated), locale, modified (the last "modified"
 * answered), and names (comma separated) when given. Answers {@code "modified"} (String) and
 * {@code "products"}.</li>
 * <li>{@code /billing/productlist}: product (id), locale. Answers {@code "products"}: the product as it
 * is sold on each channel.</li>
 * <li>{@code /billing/create}: user, device, server, role, product (id), channel (the product's type),
 * locale (the product's), extra1, extra2, last. Answers {@code "order"} (the order id).</li>
 * <li>{@code /billing/complete}: order, channel (when the billing gave one), and every other String entry
 * of the billing's buyProductSuccess map whose key does not start with "arg." under its own key (the
 * store's receipt). Answers {@code "order"}.</li>
 * </ul>
 * {@code "products"} is an array of {@code {"id","type","locale","name","desc","price","currency","symbol",
 * "micros" (long),"number"}}; id, type and price are required.
 *
 * <p>Return codes: 0 ok, 100100 no answer (unreachable, not 200, or empty), 100101 unreadable answer,
 * 100103 bad arguments (checked before any request), 500200 refused: then the out map gets
 * {@code "code"} (Integer, r) and {@code "message"} (String, d).
 */
public class Service {
    /**
     * Only 500200 writes anything into the out map ("code" and "message"). The other failures
     * leave the map as it was.
     */
    private static final int RET_OK = 0;
    private static final int RET_NETWORK = 100100;
    private static final int RET_DATA = 100101;
    private static final int RET_ARGS = 100103;
    private static final int RET_REFUSED = 500200;

    /**
     * Nothing here checks the hosts or ports. Until setAppInfo gives a non-empty name and key,
     * every call returns 100103 without sending a request.
     */
    private String mLoginHost;
    private int mLoginPort;
    private String mPayHost;
    private int mPayPort;
    private String mAppName;
    private String mAppKey;

    public void set(String aLoginHost, int aLoginPort, String aPayHost, int aPayPort) {
        mLoginHost = aLoginHost;
        mLoginPort = aLoginPort;
        mPayHost = aPayHost;
        mPayPort = aPayPort;
    }

    public void setAppInfo(String aAppName, String aAppKey) {
        mAppName = aAppName;
        mAppKey = aAppKey;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppKey() {
        return mAppKey;
    }

    // Accounts.
    public int join(HashMap<String, Object> aOut, String aName, String aPwd, String aEmail) {
        // The email is not checked and is always sent, empty or not.
        if (null == aOut || isEmpty(aName) || isEmpty(aPwd) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "name", aName);
        field(aSb, "pwd", aPwd);
        field(aSb, "email", aEmail);
        // false: join answers no bound ids, so no "user.facebook" or "user.google" is written.
        return account(aOut, "/user/join", aSb, false);
    }

    public int bind(HashMap<String, Object> aOut, String aUid, String aName, String aPwd, String aEmail) {
        if (null == aOut || isEmpty(aUid) || isEmpty(aName) || isEmpty(aPwd) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "uid", aUid);
        field(aSb, "name", aName);
        field(aSb, "pwd", aPwd);
        field(aSb, "email", aEmail);
        // true: the bound Facebook and Google ids are written as "user.facebook" and
        // "user.google", as "" when the answer has none.
        return account(aOut, "/user/bind", aSb, true);
    }

    public int login(HashMap<String, Object> aOut, String aUser, String aPwd) {
        if (null == aOut || isEmpty(aUser) || isEmpty(aPwd) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "name", aUser);
        field(aSb, "pwd", aPwd);
        return account(aOut, "/user/login", aSb, false);
    }

    public int guest(HashMap<String, Object> aOut, String aDevice) {
        if (null == aOut || isEmpty(aDevice) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "device", aDevice);
        return account(aOut, "/user/guest", aSb, false);
    }

    public int facebook(HashMap<String, Object> aOut, String aDevice, String aFBID, String aFBToken) {
        if (null == aOut || isEmpty(aDevice) || isEmpty(aFBID) || isEmpty(aFBToken) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "device", aDevice);
        field(aSb, "fbid", aFBID);
        field(aSb, "fbtoken", aFBToken);
        return account(aOut, "/user/facebook", aSb, false);
    }

    public int google(HashMap<String, Object> aOut, String aGID) {
        if (null == aOut || isEmpty(aGID) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "gid", aGID);
        return account(aOut, "/user/google", aSb, false);
    }

    public int loginWithToken(HashMap<String, Object> aOut, MOUser aUser) {
        if (null == aOut || null == aUser || isEmpty(aUser.getID()) || isEmpty(aUser.getToken()) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "uid", aUser.getID());
        field(aSb, "token", aUser.getToken());
        return account(aOut, "/user/token", aSb, false);
    }

    // Payment.
    /**
     * The owner is the calling plugin; the request needs nothing from it.
     */
    public int requestProducts(Plugin aOwner, HashMap<String, Object> aOut, String[] aChannels, String aLocale,
                               String[] aNames, String aModified) {
        // The list is built before the check, so an array holding only empty or null names gives
        // "" and counts as no channels. For example, {"", null} returns 100103.
        String aChannelList = list(aChannels);
        if (null == aOut || isEmpty(aChannelList) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "channels", aChannelList);
        field(aSb, "locale", aLocale);
        // "modified" is sent on every call. "names" is sent only when at least one name is
        // non-empty.
        field(aSb, "modified", aModified);
        String aNameList = list(aNames);
        if (!isEmpty(aNameList)) {
            field(aSb, "names", aNameList);
        }
        // Both fields are read before anything is put. A bad product or a missing "modified"
        // returns 100101 and leaves aOut without "products".
        return call(aOut, mPayHost, mPayPort, "/billing/products", aSb, "RP", aJSON -> {
            MOProduct[] aProducts = products(aJSON.getJSONArray("products"));
            String aNewModified = aJSON.getString("modified");
            aOut.put("products", aProducts);
            aOut.put("modified", aNewModified);
            MOLog.info("RP success - %d|%s", aProducts.length, aNewModified);
            return RET_OK;
        });
    }

    public int productList(HashMap<String, Object> aOut, String aProductId, String aLocale) {
        if (null == aOut || isEmpty(aProductId) || !hasAppInfo()) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "product", aProductId);
        field(aSb, "locale", aLocale);
        // The reader fails as a whole: one unreadable product returns 100101 and puts no
        // "products".
        return call(aOut, mPayHost, mPayPort, "/billing/productlist", aSb, "PL", aJSON -> {
            MOProduct[] aProducts = products(aJSON.getJSONArray("products"));
            aOut.put("products", aProducts);
            MOLog.info("PL success - %s|%d", aProductId, aProducts.length);
            return RET_OK;
        });
    }

    public int createOrder(HashMap<String, Object> aOut, MOOrder aOrder) {
        if (null == aOut || null == aOrder || !hasAppInfo()) {
            return RET_ARGS;
        }

        MOProduct aProduct = aOrder.getProduct();
        // The product checks come after the basic ones. A product with no identifier, or an order
        // without a user or device, returns 100103 before any request.
        if (null == aProduct || isEmpty(aProduct.getIdentifier()) || isEmpty(aOrder.getUserID())
                || isEmpty(aOrder.getDevice())) {
            return RET_ARGS;
        }

        StringBuilder aSb = body();
        field(aSb, "user", aOrder.getUserID());
        field(aSb, "device", aOrder.getDevice());
        field(aSb, "server", aOrder.getServer());
        field(aSb, "role", aOrder.getRole());
        field(aSb, "product", aProduct.getIdentifier());
        // The channel is the product's type, and the locale is the product's own, not the
        // caller's.
        field(aSb, "channel", aProduct.getType());
        field(aSb, "locale", aProduct.getLocale());
        field(aSb, "extra1", aOrder.getExtra1());
        field(aSb, "extra2", aOrder.getExtra2());
        field(aSb, "last", aOrder.getLast());
        return call(aOut, mPayHost, mPayPort, "/billing/create", aSb, "CO", aJSON -> {
            String aOrderId = aJSON.getString("order");
            // An empty order id counts as an unreadable answer. The order's id is set only on
            // success.
            if (aOrderId.isEmpty()) {
                MOLog.info("CO failed - empty order id");
                return RET_DATA;
            }
            aOrder.setID(aOrderId);
            MOLog.info("CO success - %s", aOrderId);
            return RET_OK;
        });
    }

    /**
     * Sends the billing's buyProductSuccess map: "arg.order" (the order id), "arg.channel" when present,
     * and every other String entry not named "arg.*" (the store's receipt) under its own key. The answer's code and message
     * are written back into the map when the service refuses.
     */
    public int completeOrder(Map<String, Object> aArgs) {
        // The refusal's "code" and "message" are written into aArgs itself, the same map the
        // receipt is read from.
        if (null == aArgs || !hasAppInfo()) {
            return RET_ARGS;
        }

        Object aObj = aArgs.get("arg.order");
        // The order id must be a non-empty String. Anything else returns 100103 without a request.
        if (!(aObj instanceof String) || ((String) aObj).isEmpty()) {
            return RET_ARGS;
        }
        String aOrderId = (String) aObj;

        StringBuilder aSb = body();
        field(aSb, "order", aOrderId);
        aObj = aArgs.get("arg.channel");
        // Any String channel is sent, even an empty one. A non-String value is left out.
        if (aObj instanceof String) {
            field(aSb, "channel", (String) aObj);
        }

        for (Map.Entry<String, Object> aEntry : aArgs.entrySet()) {
            String aKey = aEntry.getKey();
            Object aVal = aEntry.getValue();
            // Skipped: "arg.*" entries; non-String values; "code" and "message", which an earlier
            // refusal wrote into this same map, so a retry would otherwise send them; and the
            // names the body already holds.
            if (null == aKey || aKey.startsWith("arg.") || !(aVal instanceof String)
                    || "code".equals(aKey) || "message".equals(aKey)
                    || "app".equals(aKey) || "key".equals(aKey) || "order".equals(aKey) || "channel".equals(aKey)) {
                continue;
            }
            field(aSb, aKey, (String) aVal);
        }
        // aArgs is the out map, so a refusal lands beside the receipt.
        return call(aArgs, mPayHost, mPayPort, "/billing/complete", aSb, "CHO", aJSON -> {
            MOLog.info("CHO success - %s", aOrderId);
            return RET_OK;
        });
    }

    // Helpers.
    private boolean hasAppInfo() {
        return !isEmpty(mAppName) && !isEmpty(mAppKey);
    }

    private static boolean isEmpty(String aStr) {
        return null == aStr || aStr.isEmpty();
    }

    /**
     * A null array gives null, and empty entries are dropped. For example, {"a", "", "b"} gives
     * "a,b", and {""} gives "".
     */
    private static String list(String[] aArray) {
        if (null == aArray) {
            return null;
        }

        StringBuilder aSb = new StringBuilder();
        for (String aStr : aArray) {
            if (isEmpty(aStr)) {
                continue;
            }
            if (aSb.length() > 0) {
                aSb.append(',');
            }
            aSb.append(aStr);
        }
        return aSb.toString();
    }

    private StringBuilder body() {
        StringBuilder aSb = new StringBuilder();
        // "app" is the only field without a leading '&'. Every later field adds its own '&', so it
        // must come first.
        aSb.append("app=").append(MOUtil.encodeURL(mAppName));
        field(aSb, "key", mAppKey);
        return aSb;
    }

    /**
     * Both key and value are URL-encoded, so an '&' or '=' inside a value cannot split the body.
     */
    private static void field(StringBuilder aSb, String aKey, String aValue) {
        aSb.append('&').append(MOUtil.encodeURL(aKey)).append('=').append(MOUtil.encodeURL(aValue));
    }

    /**
     * Reads the fields of an answer whose r is 0 and returns the call's code.
     */
    private interface Reply {
        int read(JSONObject aJSON) throws JSONException;
    }

    /**
     * Posts aBody to aUri: no answer is 100100, an unreadable one (or a field aReply cannot read) 100101,
     * a refusal 500200 (see check); otherwise aReply reads the answer's own fields. aWhat names the call in the log.
     */
    private static int call(Map<String, Object> aOut, String aHost, int aPort, String aUri, StringBuilder aBody,
                            String aWhat, Reply aReply) {
        // A null or empty answer is treated as no answer at all: 100100.
        String aData = MOUtil.http_request("POST", false, aHost, aPort, aUri, "", aBody.toString());
        if (isEmpty(aData)) {
            MOLog.info("%s failed - network", aWhat);
            return RET_NETWORK;
        }

        try {
            JSONObject aJSON = new JSONObject(aData);
            // check runs first, so a refusal never reaches the reader. A JSONException from either
            // one gives 100101.
            int aReturn = check(aOut, aJSON, aWhat);
            return RET_OK == aReturn ? aReply.read(aJSON) : aReturn;
        } catch (JSONException aError) {
            MOLog.info("%s failed - data: %s", aWhat, aError.getMessage());
            return RET_DATA;
        }
    }

    /**
     * Reads "r" and "d": 0 when r is 0, else 500200 with "code" and "message" put into aOut.
     */
    private static int check(Map<String, Object> aOut, JSONObject aJSON, String aWhat) throws JSONException {
        // "d" is required even when r is 0. An answer without it is unreadable.
        int aR = aJSON.getInt("r");
        String aDesc = aJSON.getString("d");
        if (0 != aR) {
            aOut.put("code", aR);
            aOut.put("message", aDesc);
            MOLog.info("%s refused - %d|%s", aWhat, aR, aDesc);
            return RET_REFUSED;
        }
        return RET_OK;
    }

    private int account(HashMap<String, Object> aOut, String aUri, StringBuilder aBody, boolean aBind) {
        // The URI doubles as the log name.
        return call(aOut, mLoginHost, mLoginPort, aUri, aBody, aUri, aJSON -> {
            String aID = aJSON.getString("id");
            String aAccount = aJSON.getString("account");
            String aToken = aJSON.getString("token");
            // Any of the three empty gives 100101, and nothing is put into aOut.
            if (aID.isEmpty() || aAccount.isEmpty() || aToken.isEmpty()) {
                MOLog.info("%s failed - empty id, account or token", aUri);
                return RET_DATA;
            }

            aOut.put("user.id", aID);
            // "user.name" holds the account string, which for a guest or a Facebook user is
            // "<device>@...", not a typed name.
            aOut.put("user.name", aAccount);
            aOut.put("user.token", aToken);
            if (aBind) {
                aOut.put("user.facebook", optString(aJSON, "facebook"));
                aOut.put("user.google", optString(aJSON, "google"));
            }
            MOLog.info("%s success - %s|%s", aUri, aID, aAccount);
            return RET_OK;
        });
    }

    /**
     * An absent key and a JSON null both give "".
     */
    private static String optString(JSONObject aJSON, String aKey) throws JSONException {
        if (!aJSON.has(aKey) || aJSON.isNull(aKey)) {
            return "";
        }
        return aJSON.getString(aKey);
    }

    private static MOProduct[] products(JSONArray aArray) throws JSONException {
        int aCount = aArray.length();
        MOProduct[] aProducts = new MOProduct[aCount];
        for (int aIndex = 0; aIndex < aCount; aIndex++) {
            JSONObject aItem = aArray.getJSONObject(aIndex);
            // id, type and price are read with getString, so one item missing any of them fails
            // the whole array. micros defaults to 0.
            aProducts[aIndex] = new MOProduct(aItem.getString("id"),
                    aItem.getString("type"),
                    optString(aItem, "locale"),
                    optString(aItem, "name"),
                    optString(aItem, "desc"),
                    aItem.getString("price"),
                    optString(aItem, "currency"),
                    optString(aItem, "symbol"),
                    aItem.optLong("micros", 0L),
                    optString(aItem, "number"));
        }
        return aProducts;
    }
}
