/*
 * Lists the saved users and offers these actions: enter as the first user, pick a user, add an
 * account, or open settings. When "arg.auto" is true it counts down from five seconds and then
 * enters on its own. A daemon Timer posts the "slot.appin.timer" slot message once a second. The
 * form registers for that slot, so slotHandled passes each tick to onTimer, which lowers mSeconds,
 * updates the Enter label and calls onEnter at zero. Every user action calls onPause first, which
 * stops the countdown once and restores the normal buttons. onStop removes the slot and cancels
 * the timer, and the auth callbacks forward logins to the Plugin.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UsersForm extends MOForm implements MOConstants, MOAuthListener, MOSlotListener {
	private Button mEnter;
	private Button mPause;
	private Button mSetting;
	
	private Timer 	mTimer;
	/**
	 * Seconds left in the auto-enter countdown: 5 when auto-enter is on, 0 otherwise.
	 */
	private int 	mSeconds;
	/**
	 * Once set, this flag is never cleared here, so the countdown cannot restart and later onPause
	 * calls do nothing.
	 */
	private boolean mPaused;
	
	// <init>
	public UsersForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
		super(aActivity);

		Context aContext = getContext();
		
		this.setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_users"));
		
		boolean aAutoEnter = false;
		
		Object aObj = aArgs.get("arg.auto");
		// Any value that is not a Boolean, or a missing value, leaves auto-enter off.
		if (aObj != null && aObj instanceof Boolean) {
			aAutoEnter = (Boolean) aObj;
		}

		int aSeconds = aAutoEnter ? 5 : 0;
		mSeconds = aSeconds;

		// Add
		ImageButton aAdd = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_add"));
		aAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onAdd();
			}
		});
		
		// Close 
		ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
		aClose.setVisibility(View.INVISIBLE);
		aClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {		
				onClose();
			}
		});
		

		// List

		UsersAdapter aAdapter = new UsersAdapter();
		ListView aLV = (ListView) findViewById(MOUtil.getIdentifier(aContext,"mosdk_lv_items"));
		aLV.setAdapter(aAdapter);
		aLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> aParent, View aView,	int aPosition, long aID) {
					onItem(aPosition);	
				}
		});
		

		// Pause
		
		Button aPause = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_pause"));

		mPause = aPause;
		// The Pause button is shown only while a countdown runs; onPause hides it again.
		mPause.setVisibility(aAutoEnter ? View.VISIBLE : View.INVISIBLE);
		mPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onPause();
			}
		});
		
		// Setting
		
		Plugin aPlugin = Plugin.instance();
		boolean settingInvisible = aPlugin.isSettingInvisible();
		
		Button aSetting = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_setting"));
		mSetting = aSetting;
		// During the countdown Settings is hidden; onPause shows it unless the plugin hides it
		// altogether.
		if (settingInvisible){
			aSetting.setVisibility(View.INVISIBLE);
		} else {
			aSetting.setVisibility(aAutoEnter ? View.INVISIBLE : View.VISIBLE);
		}
		aSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onSetting();
			}
		});
		
		// Enter
		
		Button aEnter = (Button) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_enter"));
		mEnter = aEnter;
		if (aAutoEnter) {
			mEnter.setText(MOUtil.getLocalizedString(aContext, "mosdk_str_list_form_btn_enter_s", aSeconds));
		} else {
			// When Settings is never shown, Enter is widened to the full width to take its place.
			if (settingInvisible) {
				ViewGroup.LayoutParams params = mEnter.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mEnter.setLayoutParams(params);
			}
			mEnter.setText(MOUtil.getLocalizedString(aContext, "mosdk_str_list_form_btn_enter"));
		}
		
		mEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onEnter();
			}
		});

		// Registers this form as the auth listener, which is why the MOAuthListener callbacks
		// below receive results.
		aPlugin.initAuths(aActivity, this);
		
		final MOPlatform aPlatform = MOPlatform.instance();
		aPlatform.slotRegister("slot.appin.timer", this);
		
		if (aAutoEnter) {
			TimerTask aTask = new TimerTask() {
				public void run() {
					aPlatform.slotMessage("slot.appin.timer", null);
				}
			};
		
			// The Timer thread is a daemon; the first tick comes after one second and then one
			// each second, sent through the slot message rather than calling onTimer directly.
			mTimer = new Timer(true);
			mTimer.schedule(aTask, 1000, 1000);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// After stop, no further ticks reach this form and the timer no longer runs.
		MOPlatform.instance().slotUnregister("slot.appin.timer");
		
		if (mTimer != null) { 
			mTimer.cancel();
			mTimer = null;
		}
		
		super.onStop();
		
		MOLog.info("LV.onStop");
	}
	
	// MOAuthListener
	
	@Override
	public void authLoginSuccess(MOAuth aAuth) {
		Plugin aPlugin = Plugin.instance();
		aPlugin.authLoginSuccess(getActivity(), aAuth);
	}

	@Override
	public void authLoginFailure(MOAuth aAuth, MOError aError) {
	}

	@Override
	public void authLoginCancelled(MOAuth aAuth) {
	}

	@Override
	public void authLogoutSuccess(MOAuth aAuth) {
		// A logout success is handed to the Plugin the same way as a login success.
		MOLog.info("authLoginSuccess: " + aAuth.authUserId());

		Plugin aPlugin = Plugin.instance();
		aPlugin.authLoginSuccess(getActivity(), aAuth);
	}

	@Override
	public void authLogoutFailure(MOAuth aAuth, MOError aError) {
	}

	// Events
	
	private void onAdd() {	
		// Pausing first keeps the countdown from entering while the login form is being shown.
		onPause();
		
		getActivity().state(LoginForm.class, true);
	}
	
	private void onClose() {
		onPause();
		
		MOActivity aActivity = getActivity();
		
		aActivity.dismiss();
		
		Plugin aAppin = Plugin.instance();
		// Besides dismissing the activity, closing tells the plugin to cancel the pending login.
		aAppin.cancelLogin();
	}
	
	private void onItem(int aPosition) {
		
		onPause();
		
		Plugin aAppin = Plugin.instance();
		// The list position is used directly as the plugin's user index, and that user goes to
		// AccountForm under "arg.user".
		MOUser aUser = aAppin.getUserAt(aPosition);
		HashMap<String, Object> aArgs = new HashMap<String, Object>();
		aArgs.put("arg.user", aUser);
		
		getActivity().state(AccountForm.class, aArgs, true);
	}
	
	public void onPause() {
		// The guard means only the first call changes the buttons.
		if (!mPaused) {
			mPaused = true;
			
			mPause.setVisibility(View.INVISIBLE);
			Button aEnter = mEnter;
			
			Plugin aPlugin = Plugin.instance();
			boolean settingInvisible = aPlugin.isSettingInvisible();
			
			if (settingInvisible) {
				mSetting.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams params = aEnter.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				aEnter.setLayoutParams(params);
			} else {
				mSetting.setVisibility(View.VISIBLE);
			}
			
			// Cancelling stops later ticks; a tick already queued is dropped by the mPaused check
			// in onTimer.
			if (mTimer != null) { 
				mTimer.cancel();
			}
			
			aEnter.setText(MOUtil.getLocalizedString(getContext(), "mosdk_str_list_form_btn_enter"));
		}
	}
	
	private void onSetting() {
		onPause();
		
		getActivity().state(SettingForm.class, true);
	}
	
	public void  onEnter() {
		onPause();
		
		Plugin aAppin = Plugin.instance();
		
		// Enter always uses the user at index 0, and does nothing when the list is empty or that
		// entry is null.
		if (1 <= aAppin.getUsersCount()) {
			MOUser aUser = aAppin.getUserAt(0);
			if (aUser != null) {
				aAppin.tokenLogin(getActivity(), aUser);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close the form; it only stops the countdown.
		onPause();
	}
	
	// MOSlotListener
	
	@Override
	public void slotHandled(String aId, Map<String, Object> aArgs) {
		// Slot ids other than the timer id are ignored.
		switch (aId) {
			case "slot.appin.timer":
				onTimer();
				break;
		}
	}
	
	public void onTimer() {
		// A tick already queued when the form was paused does nothing.
		if (mPaused)
			return;
		
		// Starting from 5, the ticks show 4, 3, 2, 1 and 0. At 0, about five seconds in, onEnter
		// runs, and its onPause ends the countdown.
		int aSeconds = --mSeconds;
		
		Button aEnter = mEnter;
		
		aEnter.setText(MOUtil.getLocalizedString(getContext(), "mosdk_str_list_form_btn_enter_s", aSeconds));
		
		if (1 > aSeconds) {	
			onEnter();
		}
	}
}
