package proj.unions.game;

import android.app.Activity;

import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUser;

import proj.unions.cppmanager.CPPManager;
import proj.unions.general.L;
import proj.unions.general.SuperTools;

/**
 * The game's login through the SDK. The C++ login screen (its states come through CPPManager)
 * opens the SDK's login screen, hiding its own login button meanwhile; the SDK's answer goes back
 * to C++: the account to enter the game with (noticeLoginGame), or, when the player has not logged
 * in, the login button shown again to retry (setLoginBtnStatus).
 */
public class ThirdLogin {
	/**
	 * One listener serves every login; login() sets it again before each attempt, in case another
	 * was set meanwhile.
	 */
	private static final MOLoginListener gListener = new MOLoginListener() {
		@Override
		public void loginSuccess(MOUser aUser) {
			MainActivity.gAccount = aUser.getID();
			CPPManager.getInstance().noticeLoginGame(aUser.getID());
		}

		@Override
		public void loginFailure(MOError aError) {
			L.d("login failed: " + aError.getMessage());
			CPPManager.getInstance().setLoginBtnStatus(true);
		}

		@Override
		public void loginCancelled() {
			CPPManager.getInstance().setLoginBtnStatus(true);
		}
	};

	/**
	 * Every opening of the login UI starts the SDK login at once, whether or not it is the first
	 * since start.
	 */
	public static void fromOpenLoginUI(boolean firstOpenSinceStart) {
		L.d("login UI opened, first since start: " + firstOpenSinceStart);
		login();
	}

	public static void fromCloseLoginUI() {
		L.d("login UI closed");
	}

	public static void fromClickLoginBtn() {
		login();
	}

	/** The game server's answer to the account given to C++. */
	public static void fromLoginStatus(boolean success) {
		L.d("game login " + (success ? "succeeded" : "failed"));
		// A refusal from the game server shows the button again for a retry; on success it stays
		// hidden.
		if (!success) {
			CPPManager.getInstance().setLoginBtnStatus(true);
		}
	}

	private static void login() {
		final Activity aActivity = SuperTools.getInstance().getCurActivity();
		// The button change and the SDK calls are made on the UI thread, because the caller may be
		// on another thread.
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The button is hidden before the SDK opens, so no second login can start; failure
				// and cancel show it again.
				CPPManager.getInstance().setLoginBtnStatus(false);
				MOPlatform.instance().setLoginListener(gListener);
				MOPlatform.instance().login(aActivity);
			}
		});
	}
}
