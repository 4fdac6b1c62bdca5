package com.caltanix.mosdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The SDK's helpers: resources by name, messages, digests and validation, device id and HTTP.
 */
public final class MOUtil {
    /**
     * Milliseconds, for connecting and for reading alike: 10000 ms is 10 s each.
     */
    private static final int TIMEOUT = 10000;

    private MOUtil() {
    }

    public static boolean isDigits(String aStr) {
        // Only ASCII digits, at least one; there is no sign, so "-1" and "" are false.
        return aStr != null && aStr.matches("[0-9]+");
    }

    public static int intValue(String aStr, int aDef) {
        if (aStr == null)
            return aDef;
        try {
            // trim lets " 42 " parse as 42; an overflow such as "3000000000" throws and gives
            // aDef.
            return Integer.parseInt(aStr.trim());
        } catch (NumberFormatException aError) {
            return aDef;
        }
    }

    /**
     * Builds aName with its no-arg constructor; null when the class is missing, fails to build or
     * is not a T.
     */
    public static <T> T newInstance(String aName, Class<T> aType) {
        if (aName == null || aName.isEmpty())
            return null;
        try {
            // Needs a no-arg constructor; without one NoSuchMethodException is thrown and null
            // returned.
            Object aObj = Class.forName(aName).getDeclaredConstructor().newInstance();
            return aType.isInstance(aObj) ? aType.cast(aObj) : null;
        } catch (ReflectiveOperationException | LinkageError aError) {
            MOLog.error("MOUtil.newInstance: " + aName + " - " + aError);
            return null;
        }
    }

    public static String toHexString(byte[] aBytes) {
        StringBuilder aSb = new StringBuilder(aBytes.length * 2);
        for (byte aByte : aBytes)
            aSb.append(String.format("%02x", aByte & 0xff));
        return aSb.toString();
    }

    public static boolean validMD5(String aStr) {
        // Exactly 32 hex digits in either case, the length of a hex MD5.
        return aStr != null && aStr.matches("[0-9a-fA-F]{32}");
    }

    /**
     * The MD5 of the password, so that the clear password never leaves the device; null if it
     * cannot be made.
     */
    public static String digest(String aStr) {
        if (aStr == null)
            return null;
        try {
            MessageDigest aMD = MessageDigest.getInstance("MD5");
            // UTF-8 bytes, so a non-ASCII password digests the same on every device.
            return toHexString(aMD.digest(aStr.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException aError) {
            // Every Java platform must provide MD5, so this branch is not expected.
            return null;
        }
    }

    /**
     * An account name: 4 to 20 letters, digits or underscores. '@' is refused, because MOUser
     * reads it as a guest, Google or Facebook account.
     */
    public static boolean validUser(String aName) {
        return aName != null && aName.matches("[A-Za-z0-9_]{4,20}");
    }

    /**
     * The password as it is sent: its digest.
     */
    public static boolean validPassword(String aDigest) {
        // A 32-hex-digit string passes; the clear password does not.
        return validMD5(aDigest);
    }

    public static String encodeURL(String aStr) {
        try {
            // Null encodes as ""; spaces become '+', as in form bodies: "a b&c" gives "a+b%26c".
            return URLEncoder.encode(aStr == null ? "" : aStr, "UTF-8");
        } catch (UnsupportedEncodingException aError) {
            // UTF-8 is always supported, so this is not reached.
            return "";
        }
    }

    // Resources by name.
    private static int identifier(Context aContext, String aName, String aType) {
        if (aContext == null || aName == null || aName.isEmpty())
            return 0;
        // getIdentifier gives 0 for a missing resource, as this does for a missing context or
        // name; callers take 0 as not found.
        return aContext.getResources().getIdentifier(aName, aType, aContext.getPackageName());
    }

    public static int getIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "id");
    }

    public static int getLayoutIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "layout");
    }

    public static int getDrawableIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "drawable");
    }

    public static int getStyleIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "style");
    }

    /**
     * The colour value of the named colour resource; 0 (transparent) when it is missing. Resources.getColor(int)
     * is deprecated but, unlike getColor(int, Theme) (API 23), on every level the manifest allows.
     */
    public static int getColor(Context aContext, String aName) {
        int aId = identifier(aContext, aName, "color");
        return aId == 0 ? 0 : aContext.getResources().getColor(aId);
    }

    /**
     * The named string in the current locale; null when it is missing.
     */
    public static String getLocalizedString(Context aContext, String aName) {
        int aId = identifier(aContext, aName, "string");
        return aId == 0 ? null : aContext.getResources().getString(aId);
    }

    public static String getLocalizedString(Context aContext, String aName, Object... aArgs) {
        String aStr = getLocalizedString(aContext, aName);
        // The resource string is the format; its placeholders are filled from aArgs.
        return aStr == null ? null : String.format(aStr, aArgs);
    }

    public static String getDisplayName(Context aContext, MOUser aUser) {
        // aUser and its name must not be null. The fallback runs name, Facebook id, Google id,
        // then account id.
        if (!aUser.getName().isEmpty())
            return aUser.getName();
        if (aUser.isFacebookBound())
            return aUser.getFacebookID();
        if (aUser.isGoogleBound())
            return aUser.getGoogleID();
        return aUser.getID();
    }

    // Screen.
    public static int dip2px(Context aContext, float aDip) {
        float aScale = aContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, and 4.5 + 0.5 gives 5 px.
        return (int) (aDip * aScale + 0.5f);
    }

    public static int generateViewId() {
        // The id never collides with the ids aapt generates for R.id.
        return View.generateViewId();
    }

    public static void measure(View aView) {
        // UNSPECIFIED with size 0 lets the view take its natural size; read it afterwards from
        // getMeasuredWidth and getMeasuredHeight.
        int aSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        aView.measure(aSpec, aSpec);
    }

    public static void openURL(Context aContext, String aURL) {
        Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
        // Starting an activity from a context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK.
        // If no app handles the URL, ActivityNotFoundException reaches the caller.
        if (!(aContext instanceof android.app.Activity))
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(aIntent);
    }

    // Messages; they may be asked for from any thread.
    private static void message(final Context aContext, final String aText) {
        if (aContext == null || aText == null)
            return;
        MOLog.info("MOUtil.message: " + aText);
        // A toast must be shown on a thread with a Looper; posting to the main looper lets any
        // thread call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(aContext.getApplicationContext(), aText, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void errorMessage(Context aContext, String aText) {
        message(aContext, aText);
    }

    public static void errorMessageBS(Context aContext, String aName) {
        // A missing string gives null, and then nothing is shown.
        message(aContext, getLocalizedString(aContext, aName));
    }

    public static void warningMessageBS(Context aContext, String aName) {
        message(aContext, getLocalizedString(aContext, aName));
    }

    public static void infoMessage(Context aContext, String aText) {
        message(aContext, aText);
    }

    public static void infoMessageBS(Context aContext, String aName) {
        message(aContext, getLocalizedString(aContext, aName));
    }

    // Device.
    /**
     * The platform's Android id, or else an id made once and kept in the app's preferences.
     */
    public static synchronized String getDeviceID(Context aContext) {
        if (aContext == null)
            return null;
        // ANDROID_ID can be null or empty; then an id of our own is kept instead.
        String aId = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aId != null && !aId.isEmpty())
            return aId;
        SharedPreferences aPrefs = aContext.getSharedPreferences("mosdk_device", Context.MODE_PRIVATE);
        aId = aPrefs.getString("id", null);
        if (aId == null) {
            // 32 hex characters: a UUID without its four dashes.
            aId = UUID.randomUUID().toString().replace("-", "");
            // commit writes before returning, so a later call reads the same id. The method is
            // synchronized so that two threads can't each make one.
            aPrefs.edit().putString("id", aId).commit();
        }
        return aId;
    }

    // HTTP; blocking, for worker threads.
    /**
     * The body of a successful (200) answer as a stream, or null.
     */
    public static InputStream http_request_is(URL aURL, String aMethod, String aBody) {
        try {
            HttpURLConnection aConn = (HttpURLConnection) aURL.openConnection();
            aConn.setConnectTimeout(TIMEOUT);
            aConn.setReadTimeout(TIMEOUT);
            aConn.setRequestMethod(aMethod);
            // The body is written only when it is non-empty; an empty body sends none, as a GET
            // needs.
            if (aBody != null && !aBody.isEmpty()) {
                aConn.setDoOutput(true);
                // The body is sent form-encoded, so its values should be built with encodeURL.
                aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream aOut = aConn.getOutputStream();
                aOut.write(aBody.getBytes(StandardCharsets.UTF_8));
                aOut.close();
            }
            // Any status other than 200, even 201 or 204, gives null.
            if (aConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                aConn.disconnect();
                return null;
            }
            // The caller owns this stream and must close it.
            return aConn.getInputStream();
        } catch (IOException aError) {
            MOLog.info("MOUtil.http_request: " + aURL + " - " + aError);
            return null;
        }
    }

    /**
     * Sends aBody to http(s)://aHost:aPort aUri (with aQuery appended when given) and returns the
     * answer's text, or null when the server can't be reached or doesn't answer 200.
     */
    public static String http_request(String aMethod, boolean aSSL, String aHost, int aPort, String aUri,
                                      String aQuery, String aBody) {
        // "login" and "/login" give the same path.
        String aPath = aUri.startsWith("/") ? aUri : "/" + aUri;
        if (aQuery != null && !aQuery.isEmpty())
            aPath += (aPath.contains("?") ? "&" : "?") + aQuery;
        InputStream aIn = null;
        try {
            // A port of -1 selects the protocol's default port.
            aIn = http_request_is(new URL(aSSL ? "https" : "http", aHost, aPort, aPath), aMethod, aBody);
            if (aIn == null)
                return null;
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            byte[] aBuf = new byte[4096];
            // Reads until the end of the stream, where read returns -1.
            for (int aLen; (aLen = aIn.read(aBuf)) > 0; )
                aOut.write(aBuf, 0, aLen);
            // The answer is decoded as UTF-8, whatever charset the server declares.
            return aOut.toString("UTF-8");
        } catch (IOException aError) {
            MOLog.info("MOUtil.http_request: " + aHost + aPath + " - " + aError);
            return null;
        } finally {
            if (aIn != null) {
                try {
                    aIn.close();
                } catch (IOException aError) {
                    // nothing left to read
                }
            }
        }
    }
}
