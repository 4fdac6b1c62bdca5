/*
 * Holds the SDK's shared string and int keys: config names prefixed mosdk_, plugin class names,
 * dotted arg. argument keys, event.platform. event names, locale tags and request codes.
 * MOBaseHttp, for one, passes APP_NAME to MOPlatform.getValue to get the appid it posts. Interface
 * fields are implicitly public, static and final, and these are compile-time constants. Their
 * values are copied into the code that uses them, so a changed value takes effect only after that
 * code is recompiled.
 */
package com.caltanix.mosdk;

public interface MOConstants {
    String APP_NAME = "mosdk_app_name";
    String APP_KEY = "mosdk_app_key";
    String APP_ICON_INVISIBLE = "mosdk_app_icon_invisible";
    String SETTING_INVISIBLE = "mosdk_setting_invisible";
    String APP_SCREEN_MODIFIERS = "mosdk_app_screen_modifiers";
    String APP_UPGRADE_FORCED = "mosdk_app_upgrade_forced";
    String APP_UPGRADE_TYPE = "mosdk_app_upgrade_type";
    String APP_UPGRADE_LINK = "mosdk_app_upgrade_link";
    String MO_PACKAGE_NAME = "com.caltanix.mo";
    String MO_SCHEME = "caltanix";
    String MO_ICON_VISIBLE = "mosdk_mo_icon_visible";

    /**
     * Values are language tags: ja-JP carries a region, zh-Hans a script subtag, en only a
     * language; zh-Hant and ko-KR sit under the locales comment further down.
     */
    String LOCALE_JA_JP = "ja-JP";
    String LOCALE_ZH_HANS = "zh-Hans";
    String LOCALE_EN = "en";

    String FACEBOOK_APP_ID = "mosdk_facebook_app_id";
    String FACEBOOK_APP_NAME = "mosdk_facebook_app_name";
    String FACEBOOK_APP_LINK = "mosdk_facebook_app_link";
    String FACEBOOK_APP_SCHEME = "mosdk_facebook_app_scheme";
    String FACEBOOK_PERMISSIONS = "mosdk_facebook_permissions";

    String FACEBOOK_INVITE_TITLE = "mosdk_facebook_invite_title";
    String FACEBOOK_INVITE_MSG = "mosdk_facebook_invite_msg";

    String FACEBOOK_SHARE_TITLE = "mosdk_facebook_share_title";
    String FACEBOOK_SHARE_MSG = "mosdk_facebook_share_msg";
    String FACEBOOK_SHARE_IMG = "mosdk_facebook_share_img";
    String FACEBOOK_SHARE_URL = "mosdk_facebook_share_url";

    /**
     * Auth ids share the auth. prefix followed by a lowercase provider word.
     */
    String AUTH_ID_CALTANIX = "auth.caltanix";
    String AUTH_ID_GOOGLE = "auth.google";
    String AUTH_ID_FACEBOOK = "auth.facebook";

    /**
     * Each plugin id has the form of a fully qualified class name,
     * com.caltanix.mosdk.<name>.Plugin.
     */
    String PLUGIN_ID_TEST = "com.caltanix.mosdk.test.Plugin";
    String PLUGIN_ID_CALTANIX = "com.caltanix.mosdk.caltanix.Plugin";
    String PLUGIN_ID_GOOGLE = "com.caltanix.mosdk.google.Plugin";
    String PLUGIN_ID_FACEBOOK = "com.caltanix.mosdk.facebook.Plugin";
    String PLUGIN_ID_KAKAO = "com.caltanix.mosdk.kakao.Plugin";
    String PLUGIN_ID_CAFE = "com.caltanix.mosdk.cafe.Plugin";
    String PLUGIN_ID_APPS_FLYER = "com.caltanix.mosdk.appsflyer.Plugin";
    String PLUGIN_ID_PARTY_TRACE = "com.caltanix.mosdk.partytrack.Plugin";
    String PLUGIN_ID_TALKING_DATA = "com.caltanix.mosdk.talkingdata.Plugin";
    String PLUGIN_ID_MYCARD = "com.caltanix.mosdk.mycard.Plugin";
    String PLUGIN_ID_PAYPAL = "com.caltanix.mosdk.paypal.Plugin";
    String PLUGIN_ID_Webpay = "com.caltanix.mosdk.webpay.Plugin";

    String PLUGIN_ID_MOL = "com.caltanix.mosdk.mol.Plugin";
    String PLUGIN_ID_ONESTORE = "com.caltanix.mosdk.onestore.Plugin";
    /**
     * Keys for plugin credentials and settings use the mosdk_ prefix, like the other configuration
     * names.
     */
    String PAYPAL_CLIENT_ID = "mosdk_paypal_client_id";
    String PAYPAL_MERCHANT = "mosdk_paypal_merchant";
    String GOOGLE_IAB_PUBLIC_KEY = "mosdk_google_iab_public_key";
    String GOOGLE_AUTH_ENABLED = "mosdk_google_auth_enabled";
    String MOL_APP_ID = "mosdk_mol_app_id";
    String MOL_APP_KEY = "mosdk_mol_app_key";
    String BILLING_CHANNEL = "mosdk_billing_channel";
    String ONESTORE_APP_ID = "mosdk_onestore_app_id";
    String ONESTORE_MODE = "mosdk_onestore_mode";
    String PLUGIN_ID_IGAWORKS = "com.caltanix.mosdk.igaworks.Plugin";
    String APPSFLYER_APP_ID = "mosdk_appsflyer_app_id";
    String APPSFLYER_APP_KEY = "mosdk_appsflyer_app_key";
    String PARTYTRACK_APP_ID = "mosdk_partytrack_app_id";
    String PARTYTRACK_APP_KEY = "mosdk_partytrack_app_key";
    String PARTYTRACK_DEBUG = "mosdk_partytrack_debug";
    String TALKINGDATA_APP_ID = "mosdk_talkingdata_app_id";
    String arg_webpay_mo_activity = "arg_webpay_mo_activity";
    String arg_webpay_mo_locale = "arg_webpay_mo_locale";
    /**
     * These two reuse ARG_ROLE and ARG_SERVER, so their values are arg.role and arg.server; the
     * qualified MOConstants. prefix lets them refer to constants declared further down, since a
     * forward reference by simple name in a field initializer does not compile.
     */
    String arg_webpay_mo_gamerole = MOConstants.ARG_ROLE;
    String arg_webpay_mo_gameserver = MOConstants.ARG_SERVER;
    String arg_webpay_mo_appid = "arg_webpay_mo_appid";

    /**
     * Unlike the arg_webpay_mo_ keys above, these values drop the arg_ prefix and so differ from
     * the constant names.
     */
    String arg_webpay_buy_product_success_channel = "webpay_buy_product_success_channel";
    String arg_webpay_buy_product_success_state = "webpay_buy_product_success_state";
    String arg_webpay_buy_product_success_orderId = "webpay_buy_product_success_orderId";
    String arg_webpay_buy_product_success_productId = "webpay_buy_product_success_productId";
    String arg_webpay_buy_product_success_message = "webpay_buy_product_success_message";

    /**
     * 0x1234 is 4660, 0x5678 is 22136 and, below, 0x9654 is 38484; all three fit in 16 bits and
     * none collides with the codes 100 to 110.
     */
    int mosdk_google_REQUEST_GOOGLE_SIGN_IN = 0x1234;
    int mosdk_google_PURCHASE_REQUEST_CODE = 0x5678;
    /**
     * These eleven codes are consecutive and distinct, 100 through 110, so a new code added here
     * should stay outside that range.
     */
    int mosdk_caltanix_CODE_RECORD_AUDIO = 100;
    int mosdk_caltanix_CODE_GET_ACCOUNTS = 101;
    int mosdk_caltanix_CODE_READ_PHONE_STATE = 102;
    int mosdk_caltanix_CODE_CALL_PHONE = 103;
    int mosdk_caltanix_CODE_CAMERA = 104;
    int mosdk_caltanix_CODE_ACCESS_FINE_LOCATION = 105;
    int mosdk_caltanix_CODE_ACCESS_COARSE_LOCATION = 106;
    int mosdk_caltanix_CODE_READ_EXTERNAL_STORAGE = 107;
    int mosdk_caltanix_CODE_WRITE_EXTERNAL_STORAGE = 108;
    int mosdk_caltanix_CODE_MULTI_PERMISSION = 109;
    int mosdk_caltanix_CODE_settings_page = 110 ;

    /**
     * The gp_extral keys have values spelled exactly as their constant names.
     */
    String mosdk_gp_extral_pay_paymentAvtivityReturnCode = "mosdk_gp_extral_pay_paymentAvtivityReturnCode";
    int mosdk_google_plugin_paymentAvtivityReturnCode = 0x9654;
    String mosdk_gp_extral_pay_enableDebugLogging = "mosdk_gp_extral_pay_enableDebugLogging";
    String mosdk_gp_extral_pay_SkuSuffix = "mosdk_gp_extral_pay_SkuSuffix";
    String mosdk_gp_extral_pay_scheme = "mosdk_gp_extral_pay_scheme";
    String mosdk_gp_extral_pay_customOrderId = "mosdk_gp_extral_pay_customOrderId";
    String mosdk_gp_extral_pay_plugin_package_name = "mosdk_gp_extral_pay_plugin_package_name";
    String mosdk_gp_extral_pay_base64EncodedPublicKey = "mosdk_gp_extral_pay_base64EncodedPublicKey";
    String arg_helpshft_activity = "arg_helpshft_activity";


    String arg_platform_reuqest_permission_activity = "arg_platform_reuqest_permission_activity";
    String arg_platform_reuqest_permission_permission = "arg_platform_reuqest_permission_permission";
    /**
     * Bugly_app_id and Bugly_app_key follow the mosdk_ configuration naming, while PLUGIN_ID_Bugly
     * and PLUGIN_ID_Helpshft follow the plugin class-name form.
     */
    String Bugly_app_id = "mosdk_bugly_app_id";

    String Bugly_app_key = "mosdk_bugly_app_key";

    String PLUGIN_ID_Bugly = "com.caltanix.mosdk.bugly.Plugin";
    String PLUGIN_ID_Helpshft = "com.caltanix.mosdk.helpshft.Plugin";
    /**
     * SIGN_TYPE_RSA and SIGN_TYPE_MD5 are short lowercase values, while the PARAM_ constants are
     * parameter names: sign_type, sign and secret.
     */
    String SIGN_TYPE_RSA = "rsa";
    String SIGN_TYPE_MD5 = "md5";
    String PARAM_SIGN_TYPE = "sign_type";
    String PARAM_SIGN = "sign";
    String PARAM_SECRET = "secret";

    /**
     * Argument keys use a dotted arg. prefix; ARG_USER_ID and ARG_USER_NAME extend arg.user with
     * one more segment.
     */
    String ARG_LISTENER = "arg.listener";

    String ARG_PERMISSIONS = "arg.permissions";

    String ARG_URL = "arg.url";

    String ARG_CLOSABLE = "arg.closable";

    String ARG_AUTO = "arg.auto";
    String ARG_INFO = "arg.info";
    String ARG_ROLE = "arg.role";
    String ARG_SERVER = "arg.server";

    String ARG_CHANNEL = "arg.channel";

    String ARG_USER = "arg.user";
    String ARG_USER_ID = "arg.user.id";
    String ARG_USER_NAME = "arg.user.name";

    String ARG_ORDER = "arg.order";

    String ARG_PRODUCT = "arg.product";

    String ARG_ACTIVITY = "arg.activity";

    String ARG_PLACE = "arg.place";

    String ARG_PARAMS = "arg.params";

    String ARG_CLASS = "arg.class";

    String ARG_VALUE = "arg.value";

    String ARG_APPLICATION = "arg.application";
    String ARG_CONTEXT = "arg.context";
    String ARG_FRAGMENT_ACTIVITY = "arg.fragment.activity";
    String ARG_RETURN = "arg.return";

    String ARG_EXTRA_1 = "arg.extra.1";
    String ARG_EXTRA_2 = "arg.extra.2";

    String ARG_PROGRESS = "arg.progress";

    String ARG_HOST = "arg.host";
    String ARG_PORT = "arg.port";

    String ARG_PLUGIN = "arg.plugin";
    String ARG_PLUGINS = "arg.plugins";

    /**
     * ARG_I0 to ARG_I9 are ten numbered keys, arg.i0 through arg.i9, with nothing else
     * distinguishing them.
     */
    String ARG_I0 = "arg.i0";
    String ARG_I1 = "arg.i1";
    String ARG_I2 = "arg.i2";
    String ARG_I3 = "arg.i3";
    String ARG_I4 = "arg.i4";
    String ARG_I5 = "arg.i5";
    String ARG_I6 = "arg.i6";
    String ARG_I7 = "arg.i7";
    String ARG_I8 = "arg.i8";
    String ARG_I9 = "arg.i9";

    String ARG_AUTH_LISTENER = "arg.auth.listener";      // auth callback listener

    /**
     * Despite the ARG_ prefix these values follow the mosdk_ configuration naming, not the dotted
     * arg. form.
     */
    String ARG_MOSDK_AAS_CHANNEL = "mosdk_aas_channel";
    String ARG_MOSDK_AAS_LINK = "mosdk_aas_link";
    String ARG_MOSDK_LOCALE = "mosdk_locale";
    String ARG_MOSDK_LOGIN_HOST = "mosdk_login_host";
    String ARG_MOSDK_LOGIN_PORT = "mosdk_login_port";
    String ARG_MOSDK_PAY_HOST = "mosdk_pay_host";
    String ARG_MOSDK_PAY_PORT = "mosdk_pay_port";
    String ARG_MOSDK_PLUGINS = "mosdk_plugins";
    String ARG_MOSDK_TERMS_URL1 = "mosdk_terms_url1";
    String ARG_MOSDK_TERMS_URL2 = "mosdk_terms_url2";

    // platform events
    String EVENT_PLATFORM_PRODUCTS = "event.platform.products";
    String EVENT_PLATFORM_PURCHASE = "event.platform.purcharse";
    String EVENT_PLATFORM_PAYMENTLIST = "event.platform.paymentlist";
    String EVENT_PLATFORM_USER = "event.platform.user";
    String EVENT_PLATFORM_LOGIN = "event.platform.login";
    String EVENT_PLATFORM_LOGOUT = "event.platform.logout";
    /**
     * LOGINED and LOGOUTED sit under event.platform.billing., next to the billing start and end
     * events, rather than beside login and logout.
     */
    String EVENT_PLATFORM_LOGINED = "event.platform.billing.logined";
    String EVENT_PLATFORM_LOGOUTED = "event.platform.billing.logouted";
    String EVENT_PLATFORM_BILLING_START = "event.platform.billing.start";
    String EVENT_PLATFORM_BILLING_END = "event.platform.billing.end";

    /**
     * UC_LOGO's value extends EVENT_PLATFORM_UC's value with one more .logo segment.
     */
    String EVENT_PLATFORM_UC_LOGO = "event.platform.uc.logo";
    String EVENT_PLATFORM_UC = "event.platform.uc";

    String EVENT_helpshft_showFAQs = "event.platform.helpshdt.showFAQs";
    String EVENT_helpshft_showConversation = "event.platform.helpshft.showConversation";
    /**
     * These events keep the event.platform. prefix but add a provider or feature segment.
     */
    String EVENT_webpay_start = "event.platform.webpay.start";
    String EVENT_PLATFORM_request_permission = "event.platform.request.permission";
    String EVENT_PLATFORM_request_multiply_permissions = "event.platform.request.multiply.permissions";


    // upgrade types
    String UPGRADE_TYPE_WEB = "web";
    String UPGRADE_TYPE_MARKET = "market";
    String UPGRADE_TYPE_PACKAGE = "package";

    // locales
    String LOCALE_ZH_HANT = "zh-Hant";
    String LOCALE_KO_KR = "ko-KR";

    // third pay style
    String mosdk_third_pay_enable = "mosdk_gppackage_thirdpay_enable";
    String mosdk_third_pay_form_title = "mosdk_gppackage_thirdpay_form_title";
    String mosdk_third_pay_styles = "mosdk_gppackage_thirdpay_options";
    /**
     * The mol, mycard and paypal style strings equal the strings MOBillingType returns for Mol,
     * Mycard and Paypal.
     */
    String mosdk_third_pay_style_gp = "gp";
    String mosdk_third_pay_style_gpextra = "gpextra";
    String mosdk_third_pay_style_mol = "mol";
    String mosdk_third_pay_style_mycard = "mycard";
    String mosdk_third_pay_style_paypal = "paypal";
    String mosdk_third_pay_style_paymentwall = "paymentwall";
    String mosdk_third_pay_style_others = "others";
    /**
     * Unlike the other style values, this one contains spaces.
     */
    String mosdk_third_pay_style_unkown_pay = "unkown pay style";

}
