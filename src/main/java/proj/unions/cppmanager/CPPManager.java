/*
 * Bridges the Cocos2d-x C++ game layer and Android Java code through string-named events. recv
 * dispatches events pushed from C++ to login, payment, help, share and URL handlers.
 * returnResultToCPP answers synchronous C++ queries with a string, and send, with its helper
 * senders, pushes events the other way. The handshake event makes Java reply, then send the login
 * server address and then the device and version info, in that order. The player uuid and name
 * cached from a role-info event, and a static count of login-UI openings, are shared state read by
 * later calls.
 */
package proj.unions.cppmanager;

import static proj.unions.game.ThirdPay.MOProducts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.helpshift.support.ApiConfig;
import com.helpshift.support.Support;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShare;
import com.caltanix.mosdk.MOShareType;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.game.MainActivity;
import proj.unions.game.ThirdLogin;
import proj.unions.game.ThirdPay;
import proj.unions.general.L;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;

/**
 * 游戏内原生代码和cpp交互类
 */

public class CPPManager {
    /**
     * Event-name constants compared with equals in recv and returnResultToCPP, or passed as the
     * event type to send; C++ must use exactly these strings for a branch to match.
     */
    final public String Third_Install_Apk_Zip_Dir_C2J = "Third_Install_Apk_Zip_Dir_C2J";  // 游戏安装包主程序
    final public String Third_Install_Apk_Zip_Filter_C2J = "Third_Install_Apk_Zip_Filter_C2J";       // 资源过滤标签
    final public String Third_Test = "Third_Test";                                      // 测试cpp掉java方法

    final public String Third_ThirdPlatformManager_Has_Created_C2J = "Third_ThirdPlatformManager_Has_Created_C2J";  // 第三方登录SDK初始化成功
    final public String Third_Log_Debug_C2J = "Third_Log_Debug_C2J";                      // 输出cpp的log日志
    final public String Third_RoleInfo_Has_Finished_C2J = "Third_RoleInfo_Has_Finished_C2J";           // 第三方登录角色数据

    final public String Third_Login_UserName_C2J = "Third_Login_UserName_C2J";                 // 第三方平台登录账号
    final public String Third_Login_UserPassword_C2J = "Third_Login_UserPassword_C2J";           // 第三方平台登录密码
    final public String Third_Login_IP_C2J = "Third_Login_IP_C2J";                         // 第三方平台登录IP
    final public String Third_Login_Port_C2J = "Third_Login_Port_C2J";                       // 第三方平台登录Port
    final public String Third_Login_UniondId_C2J = "Third_Login_UniondId_C2J";                   // 第三方平台登录UniondId
    final public String Third_GameRes_Path_C2J = "Third_GameRes_Path_C2J";                     // 游戏资源主目录
    final public String Third_Show_Login_C2J = "Third_Show_Login_C2J";                        // 是否显示官方登陆界面
    final public String Third_Show_Payment_C2J = "Third_Show_Payment_C2J";                      // 每个包是否都加载支付
    final public String Third_Mobile_Model_C2J = "Third_Mobile_Model_C2J";                      // 手机型号
    final public String Third_Local_Service_C2J = "Third_Local_Service_C2J";                     // 本地资料显示IP

    final public String Third_CPPPlarformManager_Has_Created_J2C = "Third_CPPPlarformManager_Has_Created_J2C"; // 第三方cpp代码监控初始化成功
    final public String Third_Enter_Second_J2C = "Third_Enter_Second_J2C";                          // 测试java掉cpp方法
    final public String Third_Exit_Game_J2C = "Third_Exit_Game_J2C";                             // 测试java掉cpp方法－－－退出游戏
    final public String Third_Sound_StartRecord = "Third_Sound_StartRecord";                         // 游戏中开始实时录音
    final public String Third_Sound_StopRecord = "Third_Sound_StopRecord";                         // 游戏中停止实时录音
    final public String Third_Sound_PlayRecord = "Third_Sound_PlayRecord";                         // 游戏中实时语音播放
    final public String Third_Sound_URL_TEXT = "Third_Sound_URL_TEXT";                           // 语音地址
    final public String Third_RoleInfo_Sound_C2J = "Third_RoleInfo_Sound_C2J";                        // cocos传入用户信息
    final public String Third_Set_BackSound_C2J = "Third_Set_BackSound_C2J";                        // 设置游戏中页面音乐播放
    final public String Third_Recharge_C2J = "Third_Recharge_C2J";                             // 充值
    final public String Third_Recharge_J2C = "Third_Recharge_J2C";                             // 充值完毕
    final public String Third_SetLoginServiceAddress_J2C = "Third_SetLoginServiceAddress_J2C";                 // 发送登陆服务器地址
    final public String Third_SavePhoneInfo_J2C = "Third_SavePhoneInfo_J2C";                       // 默认设备信息和版本信息
    final public String Third_GetPhoneNetworkType_C2J = "Third_GetPhoneNetworkType_C2J";
    final public String Third_GetPhoneNetworkIsConn_C2J = "Third_GetPhoneNetworkIsConn_C2J";
    final public String Third_UnionId_J2C = "Third_UnionId_J2C";
    final public String Third_PopAd_C2J = "Third_PopAd_C2J";
    final public String Third_NoticeBackBtnEvent_C2J = "Third_NoticeBackBtnEvent_C2J";
    final public String Third_APK_Account_C2J = "Third_APK_Account_C2J";                       // 第三方登录账号
    final public String Third_APK_Password_C2J = "Third_APK_Password_C2J";                      // 第三方登录密码

    final public String Third_NoticeReLogin_C2J = "Third_NoticeReLogin_C2J";                // 第三方通知cocos登录
    final public String Third_NoticeReLogin_J2C = "Third_NoticeReLogin_J2C";                // 第三方通知cocos登录
    final public String Third_NoticeLogin_J2C = "Third_NoticeLogin_J2C";                    // 第三方通知游戏登录
    final public String Third_OperateLoginBtn_J2C = "Third_OperateLoginBtn_J2C";
    final public String Third_NoticeGameStatus_C2J = "Third_NoticeGameStatus_C2J";          //通知第三方游戏状态

    /**
     * Single shared instance, created on the first getInstance call; every later call returns this
     * same object.
     */
    private static CPPManager mInstance = null;
    /**
     * Static count of "OpenLoginUI" requests seen in this process; recv reads it so that only the
     * first opening passes true to ThirdLogin.fromOpenLoginUI.
     */
    private static int loginCount = 0;

    /**
     * Lazily creates the instance on first use and returns it; the constructor takes no arguments
     * and sets up only the default field values.
     */
    public static CPPManager getInstance() {
        if (mInstance == null) {
            mInstance = new CPPManager();
        }

        return mInstance;
    }

    /**
     * 发送消息到cpp-无返回，并且本消息无需游戏端监听回复即可不调用此方法
     *
     * @param eventType  事件名称
     * @param eventParam 字符串参数
     * @param eventJson  用json放置多个参数
     */
    public void send(String eventType, String eventParam, String eventJson) {
        // Fire-and-forget push to C++; eventJson is a serialized JSON string, and callers pass ""
        // when there is nothing to send.
        Cocos2dxHelper.sendMsgToCPlusPlus(eventType, eventParam, eventJson);
    }

    /**
     * 接收cpp发送消息-无返回
     *
     * @param eventType  事件名称
     * @param eventParam 字符串参数
     * @param eventJson  用json放置多个参数
     */
    public void recv(String eventType, String eventParam, JSONObject eventJson) {
        // Chain of equals tests on eventType, so a null eventType throws NullPointerException and
        // an unmatched type is ignored; several branches are empty and only swallow their event.
        if (eventType.equals(Third_ThirdPlatformManager_Has_Created_C2J)) {// 第三方插件加载完毕，游戏端发消息请求游戏相关数据
            isInitCPPManager = true;
            // Reply to the handshake first, with a fixed param and an empty JSON object, before
            // the address and phone-info pushes that follow.
            Cocos2dxHelper.sendMsgToCPlusPlus(Third_CPPPlarformManager_Has_Created_J2C, "2", new JSONObject().toString());
            sendLoginAddress();//android登陆服务器IP
            sendPhoneInfo();//发送手机信息和版本信息
        } else if (eventType.equals(Third_RoleInfo_Has_Finished_C2J)) {  // 角色账户信息
            L.d("role data:" + eventParam);
        } else if (eventType.equals(Third_Log_Debug_C2J)) {
            L.d("debug:" + eventParam);
        } else if (eventType.equals(Third_Sound_StartRecord)) {
        } else if (eventType.equals(Third_Sound_StopRecord)) {
        } else if (eventType.equals(Third_Sound_PlayRecord)) {
        } else if (eventType.equals(Third_RoleInfo_Sound_C2J)) {
            L.d("debug:" + eventParam);
            // Role info arrives as JSON text in eventParam, not in eventJson; if "name" is
            // missing, playerUuid has already been replaced while playerName keeps its old value.
            try {
                JSONObject roleInfo = new JSONObject(eventParam);
                playerUuid = roleInfo.getString("uuid");
                playerName = roleInfo.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventType.equals(Third_Recharge_C2J)) {  // 充值系统
            recharge(eventParam, eventJson);
        } else if (eventType.equals(Third_PopAd_C2J)) {
        } else if (eventType.equals(Third_NoticeBackBtnEvent_C2J)) {
            MainActivity.exitGame();
        } else if (eventType.equals(Third_NoticeReLogin_C2J)) {
            L.d("===from login eventParam:" + eventParam);
            if (eventParam.equals("OpenLoginUI")) {//显示登陆界面
                // The first opening in the process passes true and every later one passes false;
                // e.g. two opens give true, then false, and loginCount ends at 2.
                if (loginCount <= 0) {
                    ThirdLogin.fromOpenLoginUI(true);
                } else {
                    ThirdLogin.fromOpenLoginUI(false);
                }
                loginCount++;
            } else if (eventParam.equals("CloseLoginUI")) {//关闭登陆界面
                ThirdLogin.fromCloseLoginUI();
            } else if (eventParam.equals("ClickLoginBtn")) {//点击登陆操作
                ThirdLogin.fromClickLoginBtn();
            } else if (eventParam.equals("LoginSuccess")) {//登陆成功
                ThirdLogin.fromLoginStatus(true);
            } else if (eventParam.equals("LoginFailed")) {//登陆失败
                ThirdLogin.fromLoginStatus(false);
            }
        } else if (eventType.equals(Third_NoticeGameStatus_C2J)) {// 第三方通知游戏状态
            L.d("==================GameStatus:" + eventParam);
            // All seven fields must be present and of the right type even though only eventParam
            // is tested; one missing key throws JSONException, and then requestMOProducts is not
            // called for "entryGame".
            try {
                final int pServerId = eventJson.getInt("serverId");
                final String pServerName = eventJson.getString("serverName");
                final String pLoginId = eventJson.getString("loginId");
                final String pPlayerUuid = eventJson.getString("uuid");
                final String pRoleName = eventJson.getString("roleName");
                final int pRoleLv = eventJson.getInt("roleLv");
                final int pRoleVipLv = eventJson.getInt("roleVipLv");
                if (eventParam.equals("entryGame")) {//进入游戏
                    ThirdPay.create().requestMOProducts();//请求产品id列表
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventType.equals("contactKuFu")) {

            // Shows the help-desk FAQ screen on the current activity with full privacy enabled;
            // eventParam and eventJson are not read here.
            ApiConfig.Builder configBuilder = new ApiConfig.Builder();
            configBuilder.setEnableFullPrivacy(true);
            Support.showFAQs(SuperTools.getInstance().getCurActivity(), configBuilder.build());

        } else if (eventType.equals("openShare")) {

            MOPlatform aPlatform = MOPlatform.instance();
            MOUser aUser = aPlatform.getUser();
            MOShare aShare = aPlatform.getShare(MOShareType.Facebook);
            // Locale for the share comes from the "mosdk_locale" string resource of the current
            // activity, not from the JSON.
            String aLocale = MOUtil.getLocalizedString(SuperTools.getInstance().getCurActivity(), "mosdk_locale");
            // Needs "serverId", "uuid" and "extreMsg" in eventJson; if any is missing the share
            // view is never shown, and a null eventJson throws NullPointerException instead.
            try {
                final String pServerId = eventJson.getString("serverId");
                final String pPlayerUuid = eventJson.getString("uuid");
                final String pLoginId = eventJson.getString("extreMsg");

                MOGameUser aGameUser = new MOGameUser(pPlayerUuid, pServerId, aLocale);
                aShare.showSnsView(SuperTools.getInstance().getCurActivity(), aUser, aGameUser, null);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (eventType.equals("openAppInAppstore")) {
            // The "url" value goes straight to ThirdPay.openUrl; without it the JSONException is
            // caught and nothing opens.
            try {
                final String pUrl = eventJson.getString("url");
                ThirdPay.create().openUrl(pUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * NO.2  有cpp返回请求回调
     */
    public String getResultFromCPP(String eventType, String eventParam, String eventJson) {
        // Blocking round trip into C++ that returns whatever string the C++ handler produces for
        // the event.
        return Cocos2dxHelper.getResultFromCPP(eventType, eventParam, eventJson);
    }

    /**
     * NO.3 供cpp调用java，并返回数据
     */
    public String returnResultToCPP(String eventType, String eventParam, String eventJson) {
        // Every branch that sets nothing, and every unknown event type, returns this empty string
        // to C++.
        String data = "";
        if (eventType.equals(Third_Test)) {
        } else if (eventType.equals(Third_Install_Apk_Zip_Dir_C2J)) {
            data = SuperTools.getInstance().getCurActivity().getApplicationInfo().sourceDir;
        } else if (eventType.equals(Third_Install_Apk_Zip_Filter_C2J)) {//apk过滤标签
            data = "pkm";
        } else if (eventType.equals(Third_Login_UserName_C2J)) {
            // Login name and password are read from the private "login_data" preferences under
            // keys "name" and "pw", defaulting to "" when absent.
            SharedPreferences share = SuperTools.getInstance().getCurActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            data = share.getString("name", "");
        } else if (eventType.equals(Third_Login_UserPassword_C2J)) {
            SharedPreferences share = SuperTools.getInstance().getCurActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);
            data = share.getString("pw", "");
        } else if (eventType.equals(Third_APK_Account_C2J)) {
            data = MainActivity.gAccount;
            L.d("==========_APK_Account_C2J");
        } else if (eventType.equals(Third_APK_Password_C2J)) {
            data = MainActivity.gPassword;
        } else if (eventType.equals(Third_Login_UniondId_C2J)) {
            // UNION_ID and the login server IP and port come from PropertiesData as strings, as
            // stored there.
            data = PropertiesData.getInstance().getString("UNION_ID");
        } else if (eventType.equals(Third_Login_IP_C2J)) {
            data = PropertiesData.getInstance().getString("LOGIN_SERVER_IP");
        } else if (eventType.equals(Third_Login_Port_C2J)) {
            data = PropertiesData.getInstance().getString("LOGIN_SERVER_PORT");
        } else if (eventType.equals(Third_GameRes_Path_C2J)) {
            data = SuperTools.getInstance().getAPKPath();
        } else if (eventType.equals(Third_Show_Login_C2J)) {
        } else if (eventType.equals(Third_Show_Payment_C2J)) {
        } else if (eventType.equals(Third_Mobile_Model_C2J)) {
            data = SuperTools.getInstance().getModel();
        } else if (eventType.equals(Third_Local_Service_C2J)) {

        } else if (eventType.equals(Third_GetPhoneNetworkType_C2J)) {
            int type = SuperTools.getInstance().getPhoneNetworkType();
            data = String.valueOf(type);
        } else if (eventType.equals(Third_GetPhoneNetworkIsConn_C2J)) {
            boolean flag = SuperTools.getInstance().getPhoneIsConnected();
            data = String.valueOf(flag);
        } else if (eventType.equals("requestProducts")) {
            // When the product list is null or empty, a product request is started and "" is
            // returned for this call.
            if (MOProducts != null && MOProducts.length > 0) {
                int i,j;
                // Insertion sort of the shared ThirdPay.MOProducts array, in place, ascending by
                // float price; the strict less-than keeps products with equal prices in their
                // original order, and the new order persists for other readers of the array.
                for (i = 1; i < MOProducts.length; i++) {
                    for (j = i; j > 0 && MOProducts[j].getFloatPrice() < MOProducts[j - 1].getFloatPrice(); j--) {
                        MOProduct temp = MOProducts[j - 1];
                        MOProducts[j - 1] = MOProducts[j];
                        MOProducts[j] = temp;
                    }
                }
                // Joins the display prices with a leading "#" on each; e.g. prices "0.99", "4.99",
                // "9.99" build "#0.99#4.99#9.99".
                for (i = 0; i < MOProducts.length; i++) {
                    L.d("startBuy————" + MOProducts[i].getPrice());
                    data += "#" + MOProducts[i].getPrice();
                }
                // Drops the first "#"; the array has at least one product here, so data is never
                // empty, and the example becomes "0.99#4.99#9.99".
                data = data.substring(1, data.length());
            } else {
                ThirdPay.create().requestMOProducts();
                data = "";
            }
        }

        return data;
    }

    /**
     * Sends a voice event to C++ with the url as the plain param and all three values in JSON; tag
     * doubles as the Android log tag on failure.
     */
    public void sendSoundInfoToCpp(String tag, String url, String re_text) {
        try {
            JSONObject soundInfo = new JSONObject();
            soundInfo.put("RoomExt", tag);
            soundInfo.put("voiceUrl", url);
            soundInfo.put("readText", re_text);

            send(Third_Sound_URL_TEXT, url, soundInfo.toString());
        } catch (Exception e) {
            Log.d(tag, "send sendSoundInfoToCpp failed");
        }
    }

    /**
     * Set only by the Third_RoleInfo_Sound_C2J branch of recv; both stay "" until that event
     * arrives with valid JSON.
     */
    private String playerUuid = "";
    private String playerName = "";

    public String getUuid() {
        return playerUuid;
    }

    public String getName() {
        return playerName;
    }

    /**
     * Tells C++ to log in again, with an empty param and empty JSON.
     */
    public void noticeGameReLogin() {
        send(Third_NoticeReLogin_J2C, "", "");
    }

    /**
     * Wraps the given account string in JSON under "account", with a fixed "psw" value, for the
     * login event to C++.
     */
    public void noticeLoginGame(String data) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("account", data);
            eventJson.put("psw", "888888");
            send(Third_NoticeLogin_J2C, "", eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isInitCPPManager = false;

    /**
     * Unpacks eleven order fields from eventJson, adds UNION_ID from PropertiesData, and passes
     * all of them to ThirdPay.run; any missing or mistyped field throws JSONException, which is
     * caught, and no payment starts.
     */
    private void recharge(String eventParam, JSONObject eventJson) {
        try {
            final String pServerId = eventJson.getString("serverId");
            final String pLoginId = eventJson.getString("loginId");
            final String pPlayerUuid = eventJson.getString("uuid");
            final String pRoleName = eventJson.getString("roleName");
            final int pRoleLv = eventJson.getInt("roleLv");
            final String pPropid = eventJson.getString("itemId");
            final String pPropName = eventJson.getString("itemName");
            // itemPrice and itemNum are read as ints, so a fractional value in the JSON is
            // truncated by getInt.
            final int pAmount = eventJson.getInt("itemPrice");
            final int pNum = eventJson.getInt("itemNum");
            final String pContent = eventJson.getString("extraMsg");
            final String paymentWay = eventJson.getString("paymentType");

            String unionId = PropertiesData.getInstance().getString("UNION_ID");
            ThirdPay.create().run(pServerId, pLoginId, pPlayerUuid, pRoleName, pRoleLv, pPropid, pPropName, pAmount, pNum, pContent, paymentWay, unionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies C++ that a recharge has finished; no result data is attached.
     */
    public void sendRechargeResult() {
        send(Third_Recharge_J2C, "", "");
    }

    /**
     * Sends the flag as "true" or "false" in eventParam for C++ to enable or disable its login
     * button.
     */
    public void setLoginBtnStatus(boolean flag) {
        send(Third_OperateLoginBtn_J2C, String.valueOf(flag), "");
    }


    /**
     * 发送登陆服务器地址
     */
    public void sendLoginAddress() {
        // IP and port are sent as the raw property strings under "IP" and "Port"; recv also calls
        // this right after the handshake reply.
        String ip = PropertiesData.getInstance().getString("LOGIN_SERVER_IP");
        String port = PropertiesData.getInstance().getString("LOGIN_SERVER_PORT");
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("IP", ip);
            eventJson.put("Port", port);
            send(Third_SetLoginServiceAddress_J2C, "", eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送手机信息和版本信息
     */
    public void sendPhoneInfo() {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put("MODEL", SuperTools.getInstance().getModel());//型号
            eventJson.put("IMEI", SuperTools.getInstance().getIMEI());//IMEI
            // UNION_ID must parse as a decimal integer, since NumberFormatException is not a
            // JSONException and passes out of this method.
            eventJson.put("UnionId", Integer.valueOf(PropertiesData.getInstance().getString("UNION_ID")));//渠道号
            // Library and resource version strings are read from the local files
            // "clientVersion_lib" and "clientVersion_res" through SuperTools.
            String libVersion = SuperTools.getInstance().readLocalFile("clientVersion_lib");//lib
            String resVersion = SuperTools.getInstance().readLocalFile("clientVersion_res");//res
            eventJson.put("LibVersion", libVersion);
            eventJson.put("ResVersion", resVersion);
            eventJson.put("APKVersionCode", SuperTools.getInstance().getVersionCode());//APK版本
            eventJson.put("APKVersionName", SuperTools.getInstance().getVersionName());//APK大版本
            // Fixed flags tell C++ that login goes through the third-party path and that its own
            // login button stays hidden.
            eventJson.put("isThirdLogin", true);//是否第三方登陆
            eventJson.put("isShowUILoginBtn", false);
            L.d("=====eventJson:" + eventJson.toString());
            send(Third_SavePhoneInfo_J2C, "", eventJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**设置背景音乐
     * @param play
     */
    public void setPlayBgSound(boolean play){
        // Converts the boolean to "true" or "false" and sends it as eventParam with empty JSON;
        // getInstance returns this same singleton.
        String isPlay = "";
        if(play){
            isPlay = "true";
        }else {
            isPlay = "false";
        }
        CPPManager.getInstance().send(Third_Set_BackSound_C2J,isPlay,"");
    }

}
