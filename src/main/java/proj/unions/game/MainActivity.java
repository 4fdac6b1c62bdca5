package proj.unions.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOInitListener;
import com.caltanix.mosdk.MOPlatform;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;
import proj.unions.resource.ResManager;

/**
 * The game's launcher: sets up the shell's tools and settings, runs the resource updater and,
 * when it ends, starts the engine. The SDK starts meanwhile and reports to the init listener; the
 * activity's results, new intents and permission answers go on to the SDK.
 */
public class MainActivity extends Activity {
	/**
	 * Set by ThirdLogin when the SDK login succeeds; empty until then.
	 */
	public static String gAccount = "";//APK账号, given to C++
	public static String gPassword = "";//APK密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initFailure shows its dialog through SuperTools, so it relies on SuperTools.init below
		// having set the current activity by the time the SDK reports.
		MOPlatform.instance().setInitListener(new MOInitListener() {
			@Override
			public void initSuccess(MOPlatform platform) {
				L.d("SDK started");
			}

			@Override
			public void initFailure(MOError error) {
				SuperTools.getInstance().showErrorDialog("SDK", error.getMessage());
			}
		});

		SuperTools.getInstance().init(this);
		PropertiesData.getInstance().init(this);
		RelativeLayout aLayout = new RelativeLayout(this);
		aLayout.setBackgroundColor(Color.BLACK);
		setContentView(aLayout);

		new ResManager(this, aLayout).run(new OnMyCallBack() {
			@Override
			public void onReceive(String value, int code, JSONObject json) {
				// Only code -1, the updater's end, starts the engine; done, progress and error
				// reports are ignored here.
				if (code == -1) {
					Cocos2dxHelper.init(MainActivity.this);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK's own screens get their results only through these forwards.
		MOPlatform.instance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MOPlatform.instance().onNewIntent(this, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MOPlatform.instance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	public static void exitGame() {
		// This finishes whichever activity SuperTools holds as current, which SuperTools.init set
		// to this one.
		SuperTools.getInstance().getCurActivity().finish();
	}
}
