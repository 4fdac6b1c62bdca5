package proj.unions.general;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read from the properties file in assets: UNION_ID, LOGIN_SERVER_IP,
 * LOGIN_SERVER_PORT, UPDATE_SERVER_URL and the versions of lib and resources the APK ships with.
 */
public class PropertiesData {
	public static final String FILE_NAME = "unions.properties";

	private static PropertiesData mInstance = null;

	private final Properties mProperties = new Properties();

	public static synchronized PropertiesData getInstance() {
		if (mInstance == null) {
			mInstance = new PropertiesData();
		}
		return mInstance;
	}

	public void init(Context context) {
		// A missing or unreadable file is only logged; every key then reads as "".
		try (InputStream aIn = context.getAssets().open(FILE_NAME)) {
			mProperties.load(aIn);
		} catch (IOException e) {
			L.d("PropertiesData: " + e.getMessage());
		}
	}

	public String getString(String key) {
		// An absent key gives "", never null, so callers append or parse it without a null check.
		return mProperties.getProperty(key, "");
	}
}
