/*
 * Runs a web-pay billing plugin. A platform start event stores the purchase context in the arg_
 * and app id/locale fields and shows a pay-style form. Each form callback then either forwards
 * that context as a platform purchase event, opens WebViewActivity for a web channel, or takes the
 * external-plugin route. That route creates a server order on a background thread, launches the
 * external package for a result, and posts the result back for server verification on another
 * thread. Both server replies come back through registered slots and end in trade-listener success
 * or failure. Every step reads the fields the start event stored, so that event must come first.
 */
package com.caltanix.mosdk.webpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.MOUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts at once as platform plugin, event listener, webpay billing, pay-style form listener,
 * package-install listener and slot listener, so one instance carries a purchase through all of
 * these callbacks.
 */
public class Plugin implements MOConstants,
								MOPlugin,
								MOEventListener,
								MOBilling,
								SelectPaySytleListViewAdapter.SelectPaySytleListViewAdapterListener,
								PluginInstallListener.ExtralPluginInstallListener,
								MOSlotListener
{
	private StateListener mStateListener;
	private MOTradeListener mTradeListener;
	/**
	 * Filled by requestProducts with the accepted products of type "mol".
	 */
	private Vector<MOProduct> mProducts;
	private Activity activity;
	
	/**
	 * Request code passed both to startActivityForResult and inside the launch bundle;
	 * billingActivityResult acts only on this code.
	 */
	private static final int paymentAvtivityReturnCode = mosdk_google_plugin_paymentAvtivityReturnCode;
	
	/**
	 * Channel name sent to the server when an order is created and completed, and put on the
	 * billing end event.
	 */
	private static final String extral_plugin_channel = "gpextra";
	
	
	/**
	 * The arg_ fields hold the context of the current purchase, set by the webpay start event and
	 * read by every later step; a new start event overwrites them.
	 */
	private String arg_aServer = null;
	private String arg_aRole = null;
	private String arg_aExtra1 = null;
	private String arg_aExtra2 = null;
	private MOProduct arg_product = null;
	private Activity arg_activity = null;
	private String caltanix_app_id = null;
	private String caltanix_locale = null;
	/**
	 * Set on each external-plugin selection and sent as pluginpackagename when the order is
	 * completed.
	 */
	private String extra_plugin_package_name = null;
	/**
	 * Non-null only while the install receiver is registered; it blocks a second registration and
	 * is cleared when the receiver is unregistered.
	 */
	private PluginInstallListener pluginInstallListener = null;
	
	/**
	 * Slot ids registered in pluginInit; the background threads post their results to these ids
	 * and slotHandled dispatches on them.
	 */
	private static final String slot_id_create_order_for_extral_plugin = "slot_id_create_order_for_extral_plugin";
	private static final String slot_id_complete_order_for_extral_plugin = "slot_id_complete_order_for_extral_plugin";
	
	public Plugin()
	{
		this.mProducts = new Vector<MOProduct>();
	}
	
	public Plugin(Activity activity)
	{
		this.activity = activity;
		this.mProducts = new Vector<MOProduct>();
	}
	
	@Override
	public String pluginId()
	{
		return Plugin.class.getName();
	}
	
	@Override
	public String pluginName()
	{
		return "Web Pay";
	}
	
	@Override
	public String pluginVersion()
	{
		return null;
	}
	
	@Override
	public String pluginInVersion()
	{
		return null;
	}
	
	/**
	 * Registers this instance as an event listener, as the webpay billing, and for both slots, so
	 * start events and background results can reach it; always returns true.
	 */
	@Override
	public boolean pluginInit(Context aContext)
	{
		MOPlatform aPlatform = MOPlatform.instance();
		aPlatform.addListener(this);
		aPlatform.setBillings(MOBillingType.webpay,this);
		aPlatform.slotRegister(slot_id_create_order_for_extral_plugin,this);
		aPlatform.slotRegister(slot_id_complete_order_for_extral_plugin,this);
		return true;
	}
	
	/**
	 * Undoes the registrations made in pluginInit and unregisters a pending install receiver from
	 * arg_activity, the activity it was registered on.
	 */
	@Override
	public void pluginDestory()
	{
		MOPlatform aPlatform = MOPlatform.instance();
		aPlatform.removeListener(this);
		aPlatform.slotUnregister(slot_id_complete_order_for_extral_plugin);
		aPlatform.slotUnregister(slot_id_create_order_for_extral_plugin);
		if (pluginInstallListener!=null)
		{
			arg_activity.unregisterReceiver(pluginInstallListener);
			pluginInstallListener = null;
		}
	}
	
	@Override
	public void pluginOnDestroy(Context aContext)
	{
		
	}
	
	@Override
	public boolean pluginActived(Context aContext)
	{
		return false;
	}
	
	@Override
	public boolean pluginInactived(Context aContext)
	{
		return false;
	}
	
	@Override
	public boolean pluginNewIntent(Activity aActivity,Intent aIntent)
	{
		return false;
	}
	
	@Override
	public boolean pluginActivityResult(Activity aActivity,int aRequestCode,int aResultCode,Intent aData)
	{
		// Hands the result to billingActivityResult, which only reacts to
		// paymentAvtivityReturnCode.
		return  billingActivityResult(aActivity,aRequestCode,aRequestCode,aData);
	}
	
	/**
	 * Handles only "event.platform.webpay.start", ignores any other name and null or empty names,
	 * and always returns false.
	 */
	@Override
	public boolean eventTriggered(MOEvent aEvent)
	{
		String aName = aEvent.getName();
		
		if ((aName != null)&&(!aName.isEmpty()))
		{
			switch (aName)
			{
				case "event.platform.webpay.start":
					
						Object aObj;
					
						MOPlatform platform = MOPlatform.instance();
						
						String moappid = platform.getValue("mosdk_app_name");
						String lan = platform.getLocale();
						aObj = aEvent.get("arg.server");
						// These casts expect each event value to have the stated type; a value of
						// another type throws ClassCastException.
						String ganmeserverId = (String)aObj;
						
						aObj = aEvent.get("arg.role");
						String gameRoleId = (String)aObj;
						
						aObj = aEvent.get("arg.product");
						MOProduct product = (MOProduct)aObj;
						
						aObj = aEvent.get("arg.extra.1");
						String aExtra1 = (String)aObj;
						
						aObj = aEvent.get("arg.extra.2");
						String aExtra2 = (String)aObj;
						
						String formTitle = platform.getValue("mosdk_gppackage_thirdpay_form_title");
						aObj = aEvent.get("arg.activity");
						Activity activity = (Activity)aObj;
						
						MOSelectPayStyleForm form = new MOSelectPayStyleForm(activity,this,formTitle);
						form.show();
						
						this.caltanix_app_id = moappid;
						this.arg_activity = activity;
						this.arg_aServer = ganmeserverId;
						this.arg_aRole = gameRoleId;
						this.arg_product = product;
						this.arg_aExtra1 = aExtra1;
						this.arg_aExtra2 = aExtra2;
						this.caltanix_locale = lan;

					break;
				
				 default:
					break;
			}
		}
		
		return false;
	}
	
	@Override
	public String billingName() // 销售端名称
	{
		return "web_pay";
	}
	
	@Override
	public String billingChannel()
	{
		return "mol";
	}
	
	@Override
	public boolean billingInit(Map<String,Object> aSettings)
	{
		return true;
	}
	
	@Override
	public void billingDestroy(Map<String,Object> aSettings)
	{
	}
	
	/**
	 * Only paymentAvtivityReturnCode is handled. All four extras must be present for the order to
	 * be sent for completion; otherwise nothing is reported to the trade listener. Always returns
	 * false.
	 */
	@Override
	public boolean billingActivityResult(Context aContext,int aRequestCode,int aResultCode,Intent aData)
	{
		switch (aRequestCode)
		{
			case paymentAvtivityReturnCode:
				
					Bundle vBundle = (aData != null) ? aData.getExtras() : null;
					MOLog.info("mosdk:extral plugin billingActivityResult");
					
					String DeveloperPayload = null;
					String gp_json = null;
					String gp_order = null;
					String gp_sign = null;
					
					if (vBundle!=null)
					{
						
						 DeveloperPayload = vBundle.getString("DeveloperPayload");
						 gp_order = vBundle.getString("gp_order");
						 gp_json = vBundle.getString("gp_json");
						 gp_sign  = vBundle.getString("gp_sign");
						 String billingChannel = extral_plugin_channel;
						 
						 MOLog.info("DeveloperPayload = "+DeveloperPayload);
						 MOLog.info("DeveloperPayload = "+gp_json);
						 MOLog.info("gp_order = "+gp_order);
						 MOLog.info("gp_sign = "+gp_sign);
						 
						 if ((DeveloperPayload!=null)&&(gp_order!=null)&&(gp_json!=null)&&(gp_sign!=null))
						 {
							 // completeOrder requires arg.channel and arg.order and leaves them
							 // out of the forwarded fields; every other String entry here
							 // (gp_order, gp_json, gp_sign) is sent to the server URL-encoded.
							 HashMap<String,Object> aMap = new HashMap<String,Object>();
							 
							 aMap.put("arg.channel",billingChannel);
							 aMap.put("arg.order", DeveloperPayload);
							 aMap.put("gp_order", gp_order);
							 aMap.put("gp_json",gp_json);
							 aMap.put("gp_sign", gp_sign);
							 
							 completeExtralPluginOrder(aMap);
						 }
					}
					
				break;

			default:
				break;
		}
		
		return false;
	}
	
	@Override
	public void setStateListener(StateListener aListener)
	{
	}
	
	@Override
	public StateListener getStateListener()
	{
		return null;
	}

	@Override
	public void setTradeListener(MOTradeListener aListener)
	{

	}
	
	@Override
	public MOTradeListener getTradeListener()
	{
		return null;
	}

	/**
	 * Clears mProducts and keeps only type "mol". The first product of another type reports error
	 * 300100 and returns, leaving the earlier matches in the list. For ["mol","gp"], one product
	 * is stored before the failure. On success the whole input array is reported. With no trade
	 * listener it only logs.
	 */
	@Override
	public void requestProducts(Activity aActivity,MOProduct[] aProducts)
	{
		MOLog.info("webpay.requestProducts: " + Arrays.toString(aProducts));
		MOTradeListener aTradeListener = MOPlatform.instance().getTradeListener();
		if (aTradeListener!=null)
		{
			Vector<MOProduct> aList = this.mProducts;
			aList.clear();
			
			for (MOProduct aProduct:aProducts)
			{
				String aType = aProduct.getType();
				switch (aType)
				{
				case "mol":
					aList.addElement(aProduct);
					break;
				default:
					MOLog.error("webpay.requestProducts: invalid product type " + aType);
					MOError aError = new MOError(300100,"Invalid proudct type");
					aTradeListener.requestProductsFailure(aError);
					return;
				}
			}
			
			aTradeListener.requestProductsSuccess(aProducts);
		}
		else
		{
			MOLog.error("webpay.requestProducts: invalid trade listener");
		}
	}

	@Override
	public boolean canProcessPayments()
	{
		return false;
	}

	@Override
	public boolean isProcessPayments()
	{
		return false;
	}

	@Override
	public void purchase(Activity aActivity,MOOrder aOrder)
	{
	}
	
	@Override
	public void consume()
	{
	}

	// 用户点击google支付
	@Override
	public void select_GP_pay() {
		MOLog.info("select_GP_pay()");
		MOPlatform platform = MOPlatform.instance();
		MOEvent aEvent = new MOEvent(platform,"event.platform.purcharse");
		aEvent.put("arg.activity", this.arg_activity);
		aEvent.put("arg.product", this.arg_product);
		aEvent.put("arg.server", this.arg_aServer);
		aEvent.put("arg.role", this.arg_aRole);
		aEvent.put("arg.extra.1", this.arg_aExtra1);
		aEvent.put("arg.extra.2", this.arg_aExtra2);
		platform.trigger(aEvent);
	}

	
	// 用户点击mol支付
	@Override
	public void select_mol_pay() {
		MOLog.info("select_mol_pay()");
		// Each web channel differs only in the channel string given to buyWithThirdPayStyle.
		buyWithThirdPayStyle("mol");
	}

	// 用户点击paypal支付
	@Override
	public void select_paypal_pay() {
		MOLog.info("select_paypal_pay()");
		buyWithThirdPayStyle("paypal");
	}
	
	
	// 用户点击mycard支付
	@Override
	public void select_mycard_pay() {
		MOLog.info("select_mycard_pay()");
		buyWithThirdPayStyle("mycard");
	}
	
	@Override
	public void select_unkown_pay() {
		MOLog.info("select_unkown_pay()");
	}

	@Override
	public void select_paymentWall_pay() {
		MOLog.info("select_paymentWall_pay()");
		buyWithThirdPayStyle("paymentwall");
	}
	
	@Override
	public void select_others_pay() {
		MOLog.info("select_others_pay()");
		buyWithThirdPayStyle("others");
	}
	
	/**
	 * Packs app id, locale, role, server and channel into WebViewActivity extras. startActivity is
	 * used, so no result comes back to this plugin.
	 */
	private void buyWithThirdPayStyle(String pay_style)
	{
		MOLog.info("mo appid = "+this.caltanix_app_id);
		MOLog.info("language = "+this.caltanix_locale);
		MOLog.info("gameRole = "+this.arg_aRole);
		MOLog.info("gameServer = "+this.arg_aServer);
		MOLog.info("channel = "+pay_style);

		Intent intent = new Intent(this.arg_activity,WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("moappid", this.caltanix_app_id);
		bundle.putString("language", this.caltanix_locale);
		bundle.putString("gameRole", this.arg_aRole);
		bundle.putString("gameServer", this.arg_aServer);
		bundle.putString("channel", pay_style);

		intent.putExtras(bundle);
		this.arg_activity.startActivity(intent);
	}

	/**
	 * Reads the external package name from config. If it is installed, order creation starts at
	 * once. Otherwise an install receiver is registered and a dialog is shown whose OK button
	 * opens the package's store page.
	 */
	@Override
	public void select_gpextra_pay() {
		MOLog.info("select_gpextra_pay()");
		
		MOPlatform platform = MOPlatform.instance();
		
		String extralPluginPK = platform.getValue("mosdk_gp_extral_pay_plugin_package_name");
		this.extra_plugin_package_name = extralPluginPK;
		
		if (isExtalPluginAvilible(this.arg_activity.getApplicationContext(),extralPluginPK))
		{
			startExtralPluginPay();
		}
		else
		{
			// A user may pick this option several times before installing; the guard keeps it to
			// one registered receiver.
			if (this.pluginInstallListener == null)
			{
				PluginInstallListener listener = new PluginInstallListener(this,extralPluginPK);
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
				intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				// 安装/卸载广播只匹配带 package 数据的过滤器
				intentFilter.addDataScheme("package");
				this.pluginInstallListener = listener;
				this.arg_activity.registerReceiver(listener, intentFilter);
			}
			
			String dialogTitle = platform.getValue("mosdk_gp_extral_pay_title_for_dialog");
			String dialogContengt = platform.getValue("mosdk_gp_extral_pay_content_for_dialog");
			String dialogOkbtn = platform.getValue("mosdk_gp_extral_ok_btn_title_for_dialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(this.arg_activity)
			.setTitle(dialogTitle)
			.setMessage(dialogContengt);
			builder.setPositiveButton(dialogOkbtn, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					openGooglePlay(extralPluginPK);
				}
			});
			
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	
	// 开启google外置支付插件package
	private void startExtralPluginPay()
	{
		createExtralPluginOrder();
	}
	
	/**
	 * Launches the external plugin through an implicit intent whose data URI uses the configured
	 * scheme, passing the public key, server order id, SKU suffix and request code. Its answer
	 * arrives through billingActivityResult.
	 */
	private void openExtralPlugin(String extralOrderId)
	{
		MOPlatform platform = MOPlatform.instance();
		
		// For an identifier "com.game.gold100" the suffix is "gold100".
		String SkuSuffix = getExtralPluginProductSkuSuffix();
		String scheme = platform.getValue("mosdk_gp_extral_pay_scheme");
		String public_key = platform.getValue("mosdk_gp_extral_pay_base64EncodedPublicKey");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString("mosdk_gp_extral_pay_base64EncodedPublicKey", public_key);
		bundle.putString("mosdk_gp_extral_pay_customOrderId", extralOrderId);
		bundle.putBoolean("mosdk_gp_extral_pay_enableDebugLogging", true);
		bundle.putString("mosdk_gp_extral_pay_SkuSuffix", SkuSuffix);
		bundle.putInt("mosdk_gp_extral_pay_paymentAvtivityReturnCode", paymentAvtivityReturnCode);
		
		
		intent.putExtras(bundle);
		String uriString = scheme+"://sdkvendor.gp.extra.pay.example:9261/activity";
		MOLog.info("Uri.parse(uriString) uri = "+uriString);
		intent.setData(Uri.parse(uriString));
		
		this.arg_activity.startActivityForResult(intent, paymentAvtivityReturnCode);
	}
	
	// 通过url打开google plugin
	private void openGooglePlay(String pluginPK)
	{
		if ((pluginPK!=null)&&(!pluginPK.isEmpty()))
		{
			String uriStrring = "market://details?id="+pluginPK;
			Intent intent = new Intent();
			intent.setData(Uri.parse(uriStrring));
			this.arg_activity.startActivity(intent);
		}
		else
		{
			MOLog.info("mosdk: openGooglePlay pluginPK == null");
		}
	}
	
	
	// 判断插件是否安装
	private boolean isExtalPluginAvilible(Context context, String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();//获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
		for (int i = 0; i < pinfo.size(); i++) 
		{
		if(pinfo.get(i).packageName.equalsIgnoreCase(packageName) ) 
			return true;
		}
		return false;
	}

	@Override
	public void pluginAppInstalled(String packagename)
	{
		// 回调接口，通知插件已经安装
		if (this.pluginInstallListener!=null)
		{
			this.arg_activity.unregisterReceiver(this.pluginInstallListener);
			this.pluginInstallListener = null;
		}
		startExtralPluginPay();
	}
	
	@Override
	public void pluginAppRemoved(String packagename)
	{
		
	}
	
	// 在后台线程向服务器创建外置插件支付订单
	private void createExtralPluginOrder()
	{
		// The server request runs on a new thread; its return code goes into the same map as
		// arg.return, and the map is posted to the create slot.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String,Object> aMap = new HashMap<String,Object>();
				int aReturn = createPluginOrder(aMap);
				aMap.put("arg.return",aReturn);
				MOPlatform.instance().slotMessage(slot_id_create_order_for_extral_plugin,aMap);
			}
		}).start();
	}
	
	/**
	 * Returns 100103 for a null map or a missing device ID, and 100101 when the reply is not JSON
	 * with r, d and order. Once the reply parses, orderid is stored and 0 is returned; a non-zero
	 * r also stores code and message.
	 */
	private int createPluginOrder(Map<String,Object> aRes)
	{
		if (aRes==null)
		{
			return 100103;
		}
		
		String mDevice = null;
		String mApp = null;
		String mUser = null;
		String mChannel = extral_plugin_channel;
		String mProduct = null;
		String mLocale = null;
		String mServer = null;
		String mRole = null;
		String mExtra1 = null;
		String mExtra2 = null;
		String mCallbackURL = null;
		
		mDevice = MOUtil.getDeviceID(arg_activity);
		
		
		if (mDevice==null)
		{
			MOLog.info("mosdk: createExtralPluginOrder() mDevice === nul"); 
			return 100103;
		}
		
		
		mApp = this.caltanix_app_id;
		mUser = MOPlatform.instance().getUser().getID();
		mChannel = extral_plugin_channel;
		mProduct = this.arg_product.getIdentifier();
		mLocale = this.caltanix_locale;
		mServer = this.arg_aServer;
		mRole = this.arg_aRole;
		mExtra1 = this.arg_aExtra1;
		mExtra2 = this.arg_aExtra2;
		mCallbackURL = "";
		
		String param = null;
		StringBuilder aSb = new StringBuilder();
		// Body shape:
		// "device=D&app=A&user=U&channel=gpextra&product=P&locale=L&server=S&role=R&extra1=E1&extra2=E2&cburl="
		// with an empty callback URL.
		aSb.append("device=").append(mDevice).append("&app=").append(mApp).append("&user=").append(mUser)
				.append("&channel=").append(mChannel).append("&product=").append(mProduct).append("&locale=")
				.append(mLocale).append("&server=").append(mServer).append("&role=").append(mRole).append("&extra1=")
				.append(mExtra1).append("&extra2=").append(mExtra2).append("&cburl=").append(mCallbackURL);
		param = aSb.toString();
		
		
		String aData = MOUtil.http_request("POST", false, "pay.sdkvendor.example", 80, "/billing/create", "", param);
		
		try
		{
			// getInt and getString throw JSONException when r, d or order is missing, so the
			// method falls through to 100101.
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			String aOrderId = aJSON.getString("order");
			
			if (aInt!=0)
			{
				aRes.put("code",aInt);
				aRes.put("message",aDesc);
				MOLog.info("CO failed - %d|%s|%s",aInt,aDesc,aOrderId);
			}
			
			aRes.put("orderid",aOrderId);
			MOLog.info("CO success - %d|%s|%s",aInt,aDesc,aOrderId);
			return 0;
			
		}
		catch (JSONException e)
		{
			
		}
		return 100101;
	}
	
	
	/**
	 * Runs completeOrder on a new thread, adds its return code to the same map as arg.return, and
	 * posts that map to the complete slot. The thread writes into the caller's map.
	 */
	public void completeExtralPluginOrder(Map<String,Object> aRes)
	{
		
		new Thread(new Runnable()
		{
			public void run()
			{
				int aReturn = completeOrder(aRes);
				aRes.put("arg.return",aReturn);
				final MOPlatform aPlatform = MOPlatform.instance();
				aPlatform.slotMessage(slot_id_complete_order_for_extral_plugin,aRes);
			}
		}).start();
	}
	
	/*
	 * 将外置插件的支付信息发送给服务器进行校验，返回结果码
	 */
	public int completeOrder(Map<String,Object> aRes)
	{
		if (aRes==null)
		{
			return 100103;
		}
		
		Object aObj;
		
		aObj = aRes.get("arg.channel");
		if ((aObj==null)||(!(aObj instanceof String)))
		{
			return 100103;
		}
		String aChannel = (String)aObj;
		
		aObj = aRes.get("arg.order");
		if ((aObj==null)||(!(aObj instanceof String)))
		{
			return 100103;
		}
		String aOrder = (String)aObj;
		String mAppName = this.caltanix_app_id;
		
		StringBuilder aSb = new StringBuilder();
		// The channel in the body is always extral_plugin_channel; arg.channel is only checked for
		// presence.
		aSb.append("app=").append(mAppName)
				.append("&channel=").append(extral_plugin_channel)
				.append("&order=").append(aOrder)
				.append("&pluginpackagename=").append(this.extra_plugin_package_name);
		
		// Entries come from the map's own iteration order, so the order of the extra fields in the
		// body can vary.
		Set<Map.Entry<String,Object>> aEntries = aRes.entrySet();
		for (Map.Entry<String,Object> aEntry:aEntries)
		{
			String aKey = aEntry.getKey();
			if (("arg.channel".equals(aKey))||("arg.order".equals(aKey)))
			{
				continue;
			}
			
			Object aVal = aEntry.getValue();
			if ((aVal == null)||(!(aVal instanceof String)))
			{
				continue;
			}
			String aStr = (String)aVal;
			
			aSb.append('&').append(aKey).append('=').append(MOUtil.encodeURL(aStr));
		}
		
		String aPost = aSb.toString();
		String aData = MOUtil.http_request("POST",false,"pay.sdkvendor.example",80,"/billing/completeGpextra","",aPost);
		if ((aData == null)||(aData.isEmpty()))
		{
			return 100100;
		}
		
		try
		{
			JSONObject aJSON = new JSONObject(aData);
			int aInt = aJSON.getInt("r");
			String aDesc = aJSON.getString("d");
			String aOrderId = aJSON.getString("order");
			
			if (aInt!=0)
			{
				aRes.put("code",aInt);
				aRes.put("message",aDesc);
				aRes.put("order",aOrderId);
				MOLog.info("CHO failed - %d|%s",aInt,aDesc);
				return 500200;
			}
			
			MOLog.info("CHO success - %d|%s|%s",aInt,aDesc,aOrderId);
			return 0;
		}
		catch (JSONException e)
		{
			
		}
		
		return 100101;
	}

	/**
	 * Returns the part after the last dot of the product identifier; an identifier with no dot is
	 * returned whole.
	 */
	private String getExtralPluginProductSkuSuffix()
	{
		String SkuSuffix = null;
		String[] identifierParts = this.arg_product.getIdentifier().split("\\.");
		
		try
		{
			// For an identifier such as "." split returns an empty array, so indexing at -1 throws
			// and the suffix becomes null.
			SkuSuffix = identifierParts[identifierParts.length - 1];
		}
		catch (Exception e)
		{
			SkuSuffix = null;
		}
		
		return SkuSuffix;
	}
	
	/**
	 * Builds "sdkvendor" followed by the stored app id.
	 */
	private String getExtralPluginScheme()
	{
		return "sdkvendor"+this.caltanix_app_id;
	}
	
	/**
	 * Runs on whatever thread the platform uses to deliver slot messages. For the create slot a
	 * code of "0" stops the flow; otherwise the orderid is used to launch the external plugin. The
	 * complete slot goes to onCompleteOrder.
	 */
	@Override
	public void slotHandled(String aId, Map<String, Object> aArgs)
	{
		
		switch (aId)
		{
		case slot_id_create_order_for_extral_plugin:
			
				String code = (String)aArgs.get("code");
				if ("0".equals(code))
				{
					MOLog.info("mosdk:mosdk:create order failed. code = "+code);
					return;
				}
				else
				{
					MOLog.info("mosdk:create order code "+code);
					String orderId = (String)aArgs.get("orderid");
					MOLog.info("mosdk:create order orderId "+orderId);
					openExtralPlugin(orderId);
				}
			break;
			
		case slot_id_complete_order_for_extral_plugin:
			
				onCompleteOrder(aArgs);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 处理服务器校验订单的结果，并通知调用者
	 */
	
	private void onCompleteOrder(Map<String,Object> aMap)
	{
		Object aObj = aMap.get("arg.return");
		if ((aObj==null)||(!(aObj instanceof Integer)))
		{
			MOLog.info("MOActivity.onCompleteOrder: invalid return");
			choFailure("CHO: failed - return");
			return;
		}
		int aReturn = (Integer)aObj;
		
		Activity aActivity = this.arg_activity;
		if (aActivity==null)
		{
			MOLog.info("MOActivity.onCompleteOrder: invalid activity");
		}

		String aRefusal;
		String aMessage;
		
		switch (aReturn)
		{
			case 0:
				
				String order = (String)aMap.get("arg.order");
				 this.choSuccess(order);
				break;

			case 100100:
				
					if (aActivity!=null)
					{
						MOUtil.errorMessageBS(aActivity,"mosdk_str_i_network_error");
					}
					choFailure("CHO: failed - network.");
				break;

			case 100101:
				
					if (aActivity!=null)
					{
						MOUtil.errorMessageBS(aActivity,"mosdk_str_i_data_error");
					}
					choFailure("CHO: failed - data");
				break;
				
			case 500200:
				
					// For code 7 and message "x" the dialog shows "7|x" and the failure message is
					// "CHO: failed - 7|x".
					int aRCode = (Integer)aMap.get("code");
					String aRMsg = (String)aMap.get("message");
					aRefusal = aRCode + "|" + aRMsg;
					aMessage = "CHO: failed - " + aRefusal;
					
					if (aActivity!=null)
					{
						MOUtil.errorMessage(aActivity,aRefusal);
					}
					choFailure(aMessage);
				break;
				
			case 100103:
				
					if (aActivity!=null)
					{
						MOUtil.errorMessageBS(aActivity,"mosdk_str_i_args_error");
					}
					choFailure("CHO: failed - args.");
				break;

			default:
				
					if (aActivity!=null)
					{
						MOUtil.errorMessageBS(aActivity,"mosdk_str_i_unknown_error");
					}
					choFailure("CHO: failed - unknown.");
				break;
		}
	}
	
	/*
	 * 通知调用者结果
	 */
	private void choSuccess(String aOrderId)
	{
		MOLog.info("Caltanix.choSuccess");
		
		MOPlatform aPlatform = MOPlatform.instance();
		MOTradeListener aListener = aPlatform.getTradeListener();
		if (aListener==null)
		{
			MOLog.error("Caltanix.choSuccess: invalid trade listener");
		}
		else
		{
			HashMap<String,Object> aArgs = new HashMap<String,Object>();
			aArgs.put("arg.product",this.arg_product);
			aListener.buyProductSuccess(aArgs);
			
			MOEvent aEvent = new MOEvent(this,"event.platform.billing.end");
			aEvent.put("arg.channel",extral_plugin_channel);
			aEvent.put("arg.order",aOrderId);
			aEvent.put("arg.product",this.arg_product);
			aEvent.put("arg.context",this.arg_activity);
			aPlatform.trigger(aEvent);
		}
	}
	
	/*
	 * 通知调用者结果
	 */
	private void choFailure(String aMessage)
	{
		MOLog.info("Caltanix.choFailure: " + aMessage);

		MOPlatform aPlatform = MOPlatform.instance();
		MOTradeListener aListener = aPlatform.getTradeListener();
		if (aListener==null)
		{
			MOLog.error("Caltanix.choFailure: invalid trade listener");
		}
		else
		{
			MOError aError = new MOError(300105,aMessage);
			aListener.buyProductFailure(aError);
		}
	}

}
