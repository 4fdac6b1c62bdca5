/*
 * Drives the account screens under Robolectric. Each test seeds accounts on StandInServer through
 * Service, on the device through Plugin.addUser, or both. It then starts the SDK with start(),
 * calls an MOPlatform entry point, and picks up the launched MOActivity with open() to click and
 * type on its current form. Results arrive through the listeners that start() installs, which
 * append to logins and logouts. await() spins until a reply from a worker thread lands there. The
 * fields app and platform are set only in start(), so every test calls it, directly or through
 * loginForm(), before touching them.
 */
package com.caltanix.mosdk.caltanix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.caltanix.ui.AccountForm;
import com.caltanix.mosdk.caltanix.ui.BindForm;
import com.caltanix.mosdk.caltanix.ui.FPForm;
import com.caltanix.mosdk.caltanix.ui.JoinForm;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.SettingForm;
import com.caltanix.mosdk.caltanix.ui.TAListForm;
import com.caltanix.mosdk.caltanix.ui.TermsForm;
import com.caltanix.mosdk.caltanix.ui.UsersForm;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.stub.AccountService;
import com.caltanix.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, opened through MOPlatform and clicked, against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The one password of every named account: account() registers its digest, and the forms are
     * typed with the plain text.
     */
    private static final String PWD = "secret1";
    private Application app;
    private MOPlatform platform;
    /**
     * One entry per loginSuccess callback, in call order; tests wait on its size and compare ids
     * and names.
     */
    private final List<MOUser> logins = new ArrayList<>();
    /**
     * The user ids passed to the logout listener.
     */
    private final List<String> logouts = new ArrayList<>();

    @Test
    public void loginShowsTermsFirstThenChecksTheFormAndSignsIn() throws InterruptedException {
        String aName = name();
        // The account exists only on the server, and start(false) leaves the terms unagreed, so
        // login opens TermsForm before LoginForm.
        account(false, aName);
        start(false);
        platform.login(app);
        MOActivity aActivity = open();
        assertTrue(aActivity.getForm() instanceof TermsForm);
        click(aActivity, R.id.mosdk_id_agree);
        assertTrue(aActivity.getForm() instanceof LoginForm);

        // With the name empty, the toast is checked right after the click with no await, so this
        // check ends on the main thread.
        click(aActivity, R.id.mosdk_id_login);
        assertEquals(str("mosdk_str_i_acc_empty"), ShadowToast.getTextOfLatestToast());
        type(aActivity, R.id.mosdk_et_user, aName);
        type(aActivity, R.id.mosdk_et_pwd, "wrong");
        // A wrong password needs the server's answer, hence await; logins staying empty shows no
        // sign-in happened.
        click(aActivity, R.id.mosdk_id_login);
        await(() -> str("mosdk_str_i_acc_or_pwd_error").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(logins.isEmpty());

        type(aActivity, R.id.mosdk_et_pwd, PWD);
        click(aActivity, R.id.mosdk_id_login);
        await(() -> logins.size() == 1);
        assertEquals(aName, logins.get(0).getName());
        // The user handed to the listener is the same object the platform now reports.
        assertSame(logins.get(0), platform.getUser());
    }

    @Test
    public void registerSignsInAndATakenNameShowsTheRefusal() throws InterruptedException {
        String aTaken = name();
        account(false, aTaken);
        MOActivity aActivity = loginForm();
        click(aActivity, R.id.mosdk_id_registered);
        assertTrue(aActivity.getForm() instanceof JoinForm);
        type(aActivity, R.id.mosdk_et_user, aTaken);
        type(aActivity, R.id.mosdk_et_pwd, PWD);
        type(aActivity, R.id.mosdk_et_pwd2, PWD);
        click(aActivity, R.id.mosdk_id_join);
        // The refusal toast starts with AccountService.R_TAKEN and a "|". String.valueOf turns a
        // missing toast into "null" instead of throwing while await polls.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(AccountService.R_TAKEN + "|"));

        String aName = name();
        // Only the name is retyped; the passwords typed above stay in their fields and are reused.
        type(aActivity, R.id.mosdk_et_user, aName);
        click(aActivity, R.id.mosdk_id_join);
        await(() -> logins.size() == 1);
        assertEquals(aName, logins.get(0).getName());
    }

    @Test
    public void guestSignsInFromTheListWithTheRiskWarningOnceAndAtTheAccountLimit() throws InterruptedException {
        MOActivity aActivity = loginForm();
        // A registered auth that answers every check with true (no auth plugin is in the build yet).
        platform.addAuth((MOAuth) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MOAuth.class},
                (aProxy, aMethod, aArgs) -> aMethod.getReturnType() == boolean.class ? Boolean.TRUE
                        : "authId".equals(aMethod.getName()) ? "auth.google" : null));
        // TAListForm adds one child per registered auth, labelled with its authId, so the proxy
        // shows up as the single entry "auth.google".
        click(aActivity, R.id.mosdk_id_more);
        assertTrue(aActivity.getForm() instanceof TAListForm);
        LinearLayout aAuths = (LinearLayout) view(aActivity, R.id.mosdk_id_auths);
        assertEquals(1, aAuths.getChildCount());
        assertEquals("auth.google", ((TextView) aAuths.getChildAt(0)).getText().toString());
        click(aActivity, R.id.mosdk_id_guest);
        await(() -> logins.size() == 1);
        assertTrue(logins.get(0).isGuestAccount());
        // The first guest sign-in shows the risk warning.
        assertEquals(str("mosdk_str_i_guest_risks"), ShadowToast.getTextOfLatestToast());

        // At the five-account limit, the stored guest still signs in.
        for (int i = 0; i < 4; i++)
            store(Plugin.instance(), account(false, name()));
        // Clearing toasts makes the zero count below cover only the second sign-in.
        ShadowToast.reset();
        platform.login(app);
        aActivity = open();
        // With users stored, login opens the user list; add leads to the form with the more
        // button, as in the next test.
        click(aActivity, R.id.mosdk_id_add);
        click(aActivity, R.id.mosdk_id_more);
        click(aActivity, R.id.mosdk_id_guest);
        await(() -> logins.size() == 2);
        // The same id shows that the guest already on the device is reused and no new guest is
        // made.
        assertEquals(logins.get(0).getID(), logins.get(1).getID());
        // No toast at all, so the risk warning does not come a second time.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void storedUsersCountDownToTheTopOneAndPauseAddAndRowsWork() throws InterruptedException {
        // This separate Plugin only writes the accounts to the device; the Plugin the SDK starts
        // later finds them there.
        Plugin aSaver = new Plugin();
        for (int i = 0; i < 4; i++)
            store(aSaver, account(true, name()));
        // Stored last, this account is on top, so it is the one the countdown signs in.
        String aTop = store(aSaver, account(false, name()));
        start(true);
        platform.login(app);
        MOActivity aActivity = open();
        assertTrue(aActivity.getForm() instanceof UsersForm);
        // No click is made: UsersForm signs in the top user by itself once its countdown runs out.
        await(() -> logins.size() == 1);
        assertEquals(aTop, logins.get(0).getID());

        platform.login(app);
        aActivity = open();
        // After pause, sleeping and idling the main looper gives any pending countdown step a
        // chance to run. The button's enter label and the unchanged login count show that none
        // did.
        click(aActivity, R.id.mosdk_id_pause);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str("mosdk_str_list_form_btn_enter"), ((TextView) view(aActivity, R.id.mosdk_id_enter)).getText().toString());
        assertEquals(1, logins.size());
        click(aActivity, R.id.mosdk_id_add);
        assertTrue(aActivity.getForm() instanceof LoginForm);
        // Back from LoginForm returns to the user list, which has one row per stored account (five
        // here).
        click(aActivity, R.id.mosdk_id_back);
        ListView aList = (ListView) view(aActivity, R.id.mosdk_lv_items);
        assertEquals(5, aList.getAdapter().getCount());
        // Clicking row 1 opens AccountForm for the user at index 1, shown under its display name.
        aList.performItemClick(null, 1, 1);
        assertTrue(aActivity.getForm() instanceof AccountForm);
        assertEquals(MOUtil.getDisplayName(app, Plugin.instance().getUserAt(1)),
                ((TextView) view(aActivity, R.id.mosdk_tv_user)).getText().toString());
    }

    @Test
    public void userCenterEntersBindsShowsSettingsAndRemovesTheAccount() throws InterruptedException {
        // Only one guest is stored; start(true) returns the host activity that showUserCenter
        // needs.
        String aGuest = store(new Plugin(), account(true, name()));
        Activity aHost = start(true);
        platform.showUserCenter(aHost);
        MOActivity aActivity = open();
        assertTrue(aActivity.getForm() instanceof UsersForm);
        ((ListView) view(aActivity, R.id.mosdk_lv_items)).performItemClick(null, 0, 0);
        click(aActivity, R.id.mosdk_id_enter);
        await(() -> logins.size() == 1);
        assertEquals(aGuest, logins.get(0).getID());

        platform.showUserCenter(aHost);
        aActivity = open();
        // Once someone is signed in, the user center opens on AccountForm with its close button
        // visible.
        assertTrue(aActivity.getForm() instanceof AccountForm);
        assertEquals(View.VISIBLE, view(aActivity, R.id.mosdk_id_close).getVisibility());
        click(aActivity, R.id.mosdk_id_setting);
        assertTrue(aActivity.getForm() instanceof SettingForm);
        // The settings list has one row per plugin the platform holds.
        assertEquals(platform.getPluginsCount(), ((ListView) view(aActivity, R.id.mosdk_lv_items)).getAdapter().getCount());
        click(aActivity, R.id.mosdk_id_back);
        click(aActivity, R.id.mosdk_id_bind);
        assertTrue(aActivity.getForm() instanceof BindForm);
        String aName = name();
        type(aActivity, R.id.mosdk_et_user, aName);
        type(aActivity, R.id.mosdk_et_pwd, PWD);
        type(aActivity, R.id.mosdk_et_pwd2, PWD);
        // Binding a name and password to the guest signs in again under the same id, now with the
        // new name and no longer a guest.
        click(aActivity, R.id.mosdk_id_bind);
        await(() -> logins.size() == 2);
        assertEquals(aGuest, logins.get(1).getID());
        assertEquals(aName, logins.get(1).getName());
        assertFalse(logins.get(1).isGuestAccount());

        platform.showUserCenter(aHost);
        aActivity = open();
        // Logout reports the guest's id, returns to LoginForm and leaves nobody signed in.
        click(aActivity, R.id.mosdk_id_logout);
        assertEquals(Arrays.asList(aGuest), logouts);
        assertTrue(aActivity.getForm() instanceof LoginForm);
        assertFalse(platform.logined());
    }

    @Test
    public void logoutTellsTheListenerAndTheUserIsGone() throws InterruptedException {
        // The first boolean is true here, while store() passes false. With this user stored, login
        // signs in at once: the checks that follow need no await.
        new Plugin().addUser(RuntimeEnvironment.getApplication(), "u7", "player7", "t7", true, true, true);
        start(true);
        platform.login(app);
        assertTrue(platform.logined());
        assertEquals("u7", platform.getUser().getID());
        // Logout completes synchronously, so the listener call and the cleared user are checked
        // straight away.
        platform.logout(app);
        assertEquals(Arrays.asList("u7"), logouts);
        assertNull(platform.getUser());
        assertFalse(platform.logined());
    }

    @Test
    public void aRefusedTokenAsksForThePasswordAndADownServerShowsTheNetworkError() throws InterruptedException {
        // Entering with this stored user's token lands on LoginForm, with the name filled in and
        // the repeat toast shown.
        new Plugin().addUser(RuntimeEnvironment.getApplication(), "u9", "player9", "stale", false, true, true);
        start(true);
        platform.login(app);
        final MOActivity aActivity = open();
        click(aActivity, R.id.mosdk_id_enter);
        await(() -> aActivity.getForm() instanceof LoginForm);
        assertEquals("player9", ((EditText) view(aActivity, R.id.mosdk_et_user)).getText().toString());
        assertEquals(str("mosdk_str_i_acc_repeat"), ShadowToast.getTextOfLatestToast());

        // The forgot-password form opens and back returns to the login form with the name still in
        // place.
        click(aActivity, R.id.mosdk_id_fp);
        assertTrue(aActivity.getForm() instanceof FPForm);
        click(aActivity, R.id.mosdk_id_back);
        type(aActivity, R.id.mosdk_et_pwd, PWD);
        // With the server stopped, the login ends in the network-error toast. The finally block
        // restarts the server even if the wait fails.
        StandInServer.stop();
        try {
            click(aActivity, R.id.mosdk_id_login);
            await(() -> str("mosdk_str_i_network_error").equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.start();
        }
        // Neither the refused token nor the failed login signs anyone in.
        assertTrue(logins.isEmpty());
    }

    @Test
    public void permissionsAskOnlyForThoseNotGrantedAndTheAnswerGoesBack() throws Exception {
        Activity aHost = start(false);
        // READ_PHONE_STATE is granted before the request, so it must be left out of the
        // permissions asked for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        platform.requestPermissions(aHost);
        ShadowActivity.PermissionsRequest aRequest = shadowOf(aHost).getLastRequestedPermission();
        assertEquals(MOConstants.mosdk_caltanix_CODE_MULTI_PERMISSION, aRequest.requestCode);
        List<String> aAsked = Arrays.asList(aRequest.requestedPermissions);
        // The manifest declares each, or a device refuses it without asking.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(aAsked));
        assertFalse(aAsked.contains(Manifest.permission.READ_PHONE_STATE));
        assertTrue(aAsked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The first and last index are equal, so WRITE_EXTERNAL_STORAGE is asked for at most once.
        assertEquals(aAsked.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                aAsked.lastIndexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is answered as granted.
        int[] aResults = new int[aAsked.size()];
        // The platform claims the answer for its own request code and returns false for any other
        // code, here 1.
        assertTrue(platform.onRequestPermissionsResult(aHost, aRequest.requestCode, aRequest.requestedPermissions, aResults));
        assertFalse(platform.onRequestPermissionsResult(aHost, 1, aRequest.requestedPermissions, aResults));
    }

    // Helpers.
    /** The SDK started with the caltanix plugin; returns the game's main activity. */
    private Activity start(boolean aTermsAgreed) {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Activity aMain = TestSdk.startSdk(Plugin.class.getName()).get();
        platform = MOPlatform.instance();
        // This flag, set before any login, decides whether login opens TermsForm before LoginForm.
        Defaults.setTermsAgreed(app, aTermsAgreed);
        // Only successes are recorded; tests detect a failure by logins staying empty.
        platform.setLoginListener(new MOLoginListener() {
            public void loginSuccess(MOUser aUser) {
                logins.add(aUser);
            }

            public void loginFailure(MOError aError) {
            }

            public void loginCancelled() {
            }
        });
        platform.setLogoutListener(logouts::add);
        return aMain;
    }

    private MOActivity loginForm() {
        start(true);
        platform.login(app);
        MOActivity aActivity = open();
        assertTrue(aActivity.getForm() instanceof LoginForm);
        return aActivity;
    }

    /**
     * Takes the next intent the application started and builds a set-up MOActivity from it. Each
     * call uses up one started intent, so it must follow each login or showUserCenter.
     */
    private MOActivity open() {
        return Robolectric.buildActivity(MOActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Views are looked up in the form now showing, so an id resolves against whichever form a
     * click switched to.
     */
    private static View view(MOActivity aActivity, int aId) {
        return aActivity.getForm().findViewById(aId);
    }

    /**
     * Idling the main looper runs the work the click posted, such as a form switch, before the
     * next check.
     */
    private static void click(MOActivity aActivity, int aId) {
        view(aActivity, aId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MOActivity aActivity, int aId, String aText) {
        ((EditText) view(aActivity, aId)).setText(aText);
    }

    /**
     * Looks up a localized string by resource name, the text the toasts are compared against.
     */
    private String str(String aName) {
        return MOUtil.getLocalizedString(app, aName);
    }

    /** Runs the main looper until the condition holds (worker threads talk to the server). */
    private static void await(BooleanSupplier aCondition) throws InterruptedException {
        assertTrue(TestSdk.await(aCondition, 10000));
    }

    private static String name() {
        // A fresh name each call, e.g. nanoTime 1000000 gives "p" + "lfls" = "plfls", so repeated
        // calls give different names on the server.
        return "p" + Long.toString(System.nanoTime(), 36);
    }

    /** A new account on the stand-in server: a guest of the device aName, or a named one. */
    private static HashMap<String, Object> account(boolean aGuest, String aName) {
        // The server is started here as well, because several tests seed accounts before calling
        // start().
        StandInServer.start();
        Service aSvc = new Service();
        aSvc.set(StandInServer.HOST, StandInServer.PORT, StandInServer.HOST, StandInServer.PORT);
        aSvc.setAppInfo("10001", "key");
        HashMap<String, Object> aOut = new HashMap<>();
        // A result of 0 is the success the test requires. A guest account uses aName as the
        // device; a named one registers with the digest of PWD. Either fills aOut with the
        // user.id, user.name and user.token that store() reads.
        assertEquals(0, aGuest ? aSvc.guest(aOut, aName) : aSvc.join(aOut, aName, MOUtil.digest(PWD), ""));
        return aOut;
    }

    /** Stores the account on the device, on top, as a login would; returns its id. */
    private static String store(Plugin aSaver, HashMap<String, Object> aAccount) {
        // Uses the user.id, user.name and user.token entries filled in by Service.
        String aID = (String) aAccount.get("user.id");
        aSaver.addUser(RuntimeEnvironment.getApplication(), aID, (String) aAccount.get("user.name"),
                (String) aAccount.get("user.token"), false, true, true);
        return aID;
    }
}
