package proj.unions.game;

import android.app.Application;

import com.caltanix.mosdk.MOPlatform;

/**
 * The game's Application: starts the SDK, which starts itself fully once MainActivity first starts.
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process before any activity, so the platform exists when MainActivity
		// starts.
		MOPlatform.instance().init(this);
	}
}
