/*
 * Each test starts the game with TestSdk.startGame(true) and clears Cocos2dxHelper's record of
 * sent messages. It then feeds engine messages through sendMsgToJava(type, param, json) or queries
 * through getResultFromJava. Each recorded message is a three-string array of type, param and JSON
 * text: sent() joins the first two, json() parses the third of the last match, and ask() sends a
 * query. Tests that read ThirdPay.MOProducts or MainActivity.gAccount set them first.
 */
package proj.unions.cppmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.facebook.SnsViewForm;
import com.caltanix.mosdk.ui.MOActivity;
import com.helpshift.support.SupportActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proj.unions.game.MainActivity;
import proj.unions.game.ThirdPay;
import proj.unions.general.SuperTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The C++ bridge, driven as the engine drives it: messages and queries through the engine stand-in, answers read from it. */
@RunWith(RobolectricTestRunner.class)
public class CPPManagerTest {
    private MainActivity mMain;

    /** The game started as the program does: the updater has ended, the SDK and the engine have started. */
    @Before
    public void start() throws InterruptedException {
        mMain = TestSdk.startGame(true).get();
        // Cleared so that sent() and json() see only this test's messages, not those produced
        // during the start.
        Cocos2dxHelper.getSent().clear();
    }

    @Test
    public void theHandshakeSendsTheReplyTheLoginServerAndThePhone() throws Exception {
        Cocos2dxHelper.sendMsgToJava("Third_ThirdPlatformManager_Has_Created_C2J", "", "");
        // The reply carries param 2 and the other two messages have empty params; the address and
        // phone details travel in their JSON.
        assertEquals(Arrays.asList("Third_CPPPlarformManager_Has_Created_J2C 2", "Third_SetLoginServiceAddress_J2C ",
                "Third_SavePhoneInfo_J2C "), sent(null));
        JSONObject aAddress = json("Third_SetLoginServiceAddress_J2C");
        assertEquals("127.0.0.1:8001", aAddress.getString("IP") + ":" + aAddress.getString("Port"));
        JSONObject aPhone = json("Third_SavePhoneInfo_J2C");
        // IMEI is removed before the comparison; the rest is compared as one string, including
        // UnionId 1 and isThirdLogin true.
        aPhone.remove("IMEI");
        assertEquals(new JSONObject().put("MODEL", Build.MODEL).put("UnionId", 1).put("LibVersion", "1").put("ResVersion", "1")
                .put("APKVersionCode", 1).put("APKVersionName", "1.0").put("isThirdLogin", true)
                .put("isShowUILoginBtn", false).toString(), aPhone.toString());
    }

    @Test
    public void theLoginUiOpensTheSdkLoginWhoseAnswerReachesCpp() throws Exception {
        // The terms are marked agreed first; the steps below expect the login screen to be the
        // next started activity.
        Defaults.setTermsAgreed(mMain, true);
        Cocos2dxHelper.sendMsgToJava("Third_NoticeReLogin_C2J", "OpenLoginUI", "");
        loginScreen().getForm().findViewById(R.id.mosdk_id_close).performClick();
        // Opening and then closing the login screen is expected to send the login button state
        // false, then true, in that order.
        assertEquals(Arrays.asList("Third_OperateLoginBtn_J2C false", "Third_OperateLoginBtn_J2C true"), sent(null));

        Cocos2dxHelper.sendMsgToJava("Third_NoticeReLogin_C2J", "ClickLoginBtn", "");
        MOActivity aLogin = loginScreen();
        aLogin.getForm().findViewById(R.id.mosdk_id_more).performClick();
        aLogin.getForm().findViewById(R.id.mosdk_id_guest).performClick();
        // The guest login's NoticeLogin message is awaited rather than read straight after the
        // click.
        assertTrue(TestSdk.await(() -> !sent("Third_NoticeLogin_J2C").isEmpty()));
        String aAccount = MOPlatform.instance().getUser().getID();
        // The message pairs the guest account id with the password 888888, and the account query
        // returns the same id.
        assertEquals(new JSONObject().put("account", aAccount).put("psw", "888888").toString(),
                json("Third_NoticeLogin_J2C").toString());
        assertEquals(aAccount, ask("Third_APK_Account_C2J"));
    }

    @Test
    public void enteringTheGameLoadsTheProductsWhosePricesAreAskedFor() throws Exception {
        // Products are reset so the load can be seen: the first query answers empty and starts a
        // load, after which the prices come back joined by #.
        ThirdPay.MOProducts = null;
        assertEquals("", ask("requestProducts"));
        assertTrue(TestSdk.await(() -> ThirdPay.MOProducts != null));
        assertEquals("0.99#4.99", ask("requestProducts"));

        ThirdPay.MOProducts = null;
        // The payload uses unquoted keys and single quotes, which org.json accepts; entering the
        // game is expected to load the products again.
        Cocos2dxHelper.sendMsgToJava("Third_NoticeGameStatus_C2J", "entryGame", "{serverId:2,serverName:'s2',"
                + "loginId:'l1',uuid:'r7',roleName:'Ann',roleLv:3,roleVipLv:0}");
        assertTrue(TestSdk.await(() -> ThirdPay.MOProducts != null));
    }

    @Test
    public void aRechargeBuysItsItemAndItsEndIsSentToCpp() throws Exception {
        TestSdk.loginGuest();
        ThirdPay.create().requestMOProducts();
        assertTrue(TestSdk.await(() -> ThirdPay.MOProducts != null));
        List<MOEvent> aBuys = new ArrayList<>();
        // Records each webpay.start event; the chain ends in false after add returns true.
        MOPlatform.instance().addListener(aEvent -> "event.platform.webpay.start".equals(aEvent.getName()) && aBuys.add(aEvent) && false);
        Cocos2dxHelper.sendMsgToJava("Third_Recharge_C2J", "", "{serverId:'2',loginId:'l1',uuid:'r7',roleName:'Ann',"
                + "roleLv:3,itemId:'com.norretro.lzcen.gem330',itemName:'330 Gems',itemPrice:499,itemNum:1,"
                + "extraMsg:'x9',paymentType:'gp'}");
        MOEvent aBuy = aBuys.get(0);
        // The event is expected to carry serverId 2 as arg.server, uuid r7 as arg.role, extraMsg
        // x9 as arg.extra.1 and 1 as arg.extra.2.
        assertEquals("com.norretro.lzcen.gem330 2 r7 x9 1", ((MOProduct) aBuy.get("arg.product")).getIdentifier() + " "
                + aBuy.get("arg.server") + " " + aBuy.get("arg.role") + " " + aBuy.get("arg.extra.1") + " " + aBuy.get("arg.extra.2"));
        // Web pay's chooser comes first (the app's configuration): the player picks Google Play,
        // whose stand-in answers unpaid.
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser's cell buttons are tagged with their style names, so the gp button is found
        // by its tag.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("gp").performClick();
        // Once the store answers, the engine gets Third_Recharge_J2C with an empty param.
        assertTrue(TestSdk.await(() -> sent(null).contains("Third_Recharge_J2C ")));
    }

    @Test
    public void supportShareStoreAndBackGoWhereTheGameSends() throws Exception {
        Application aApp = RuntimeEnvironment.getApplication();
        TestSdk.loginGuest();
        // The support message opens the FAQ screen, identified by the SCREEN extra of the
        // application's next start.
        Cocos2dxHelper.sendMsgToJava("contactKuFu", "", "");
        assertEquals(SupportActivity.FAQS, shadowOf(aApp).getNextStartedActivity().getStringExtra(SupportActivity.SCREEN));

        // The share message's JSON keys, extreMsg included, are used as they stand; the started
        // activity must hold the SNS form.
        Cocos2dxHelper.sendMsgToJava("openShare", "", "{serverId:'2',uuid:'r7',extreMsg:''}");
        MOActivity aView = Robolectric.buildActivity(MOActivity.class, shadowOf(aApp).getNextStartedActivity()).setup().get();
        assertTrue(aView.getForm() instanceof SnsViewForm);

        Cocos2dxHelper.sendMsgToJava("openAppInAppstore", "", "{url:'market://details?id=com.norretro.lzcen'}");
        Intent aStore = shadowOf(aApp).getNextStartedActivity();
        // Action and data are joined into one string so that a single assert checks both.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.norretro.lzcen", aStore.getAction() + " " + aStore.getDataString());

        Cocos2dxHelper.sendMsgToJava("Third_NoticeBackBtnEvent_C2J", "", "");
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void theValueQueriesAnswerFromTheAppAndThePhone() {
        // commit() writes the saved name and password synchronously, before the queries read them.
        mMain.getSharedPreferences("login_data", Activity.MODE_PRIVATE).edit().putString("name", "ann").putString("pw", "pw1").commit();
        MainActivity.gAccount = "a1";
        List<String> aAnswers = new ArrayList<>();
        // The query order matches the expected list; for example, Third_Test answers empty and the
        // network type is TYPE_MOBILE as a string.
        for (String aType : new String[]{"Third_Install_Apk_Zip_Dir_C2J", "Third_Install_Apk_Zip_Filter_C2J",
                "Third_Login_UserName_C2J", "Third_Login_UserPassword_C2J", "Third_APK_Account_C2J",
                "Third_GameRes_Path_C2J", "Third_GetPhoneNetworkType_C2J", "Third_GetPhoneNetworkIsConn_C2J", "Third_Test",
                "Third_Login_UniondId_C2J", "Third_Login_IP_C2J", "Third_Login_Port_C2J", "Third_Mobile_Model_C2J"})
            aAnswers.add(ask(aType));
        assertEquals(Arrays.asList(mMain.getApplicationInfo().sourceDir, "pkm", "ann", "pw1", "a1",
                SuperTools.getInstance().getAPKPath(), String.valueOf(ConnectivityManager.TYPE_MOBILE), "true", "",
                "1", "127.0.0.1", "8001", Build.MODEL), aAnswers);
    }

    @Test
    public void thePlatformsHelpCallsOpenTheSupportScreens() {
        Application aApp = RuntimeEnvironment.getApplication();
        // Both help calls start the support screen, told apart only by the SCREEN extra.
        MOPlatform.instance().showFAQs(mMain);
        assertEquals(SupportActivity.FAQS, shadowOf(aApp).getNextStartedActivity().getStringExtra(SupportActivity.SCREEN));
        MOPlatform.instance().showConversation(mMain);
        assertEquals(SupportActivity.CONVERSATION, shadowOf(aApp).getNextStartedActivity().getStringExtra(SupportActivity.SCREEN));
    }

    // Helpers.
    /** The messages sent to C++ ("type param"), all or those of one type. */
    private static List<String> sent(String aType) {
        List<String> aSent = new ArrayList<>();
        // A null type keeps every message; type and param are joined with one space, so an empty
        // param leaves a trailing space.
        for (String[] aMessage : Cocos2dxHelper.getSent())
            if (aType == null || aType.equals(aMessage[0]))
                aSent.add(aMessage[0] + " " + aMessage[1]);
        return aSent;
    }

    /** The JSON of the last message of the type sent to C++. */
    private static JSONObject json(String aType) throws Exception {
        JSONObject aJson = null;
        // The last match wins; with no match the result stays null.
        for (String[] aMessage : Cocos2dxHelper.getSent())
            if (aType.equals(aMessage[0]))
                aJson = new JSONObject(aMessage[2]);
        return aJson;
    }

    private static String ask(String aType) {
        // Each query passes empty param and JSON strings.
        return Cocos2dxHelper.getResultFromJava(aType, "", "");
    }

    /** The SDK's login screen, started from the recorded intent. */
    private static MOActivity loginScreen() {
        // Idles first so the posted start of the login screen is recorded before it is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(MOActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }
}
