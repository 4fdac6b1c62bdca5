package proj.unions.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.caltanix.mosdk.MOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The game shell's tools: the current activity and screen size, the updater's directories
 * (under the app's files dir), the phone's network, model and ids, the APK's version, a small
 * persistent key/value store and the error dialog.
 */
public class SuperTools {
	private static SuperTools mInstance = null;

	private Activity mCurActivity = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private String mFilesPath = null;

	public static synchronized SuperTools getInstance() {
		if (mInstance == null) {
			mInstance = new SuperTools();
		}
		return mInstance;
	}

	/**
	 * This must run before any other instance method; until then mFilesPath is null, and the paths
	 * read as "nullgame/" and the like.
	 */
	public void init(Activity activity) {
		mCurActivity = activity;
		DisplayMetrics aMetrics = activity.getResources().getDisplayMetrics();
		mWidth = aMetrics.widthPixels;
		mHeight = aMetrics.heightPixels;
		// The trailing separator lets the path getters join names with a plain +.
		mFilesPath = activity.getFilesDir().getAbsolutePath() + File.separator;
		// The updater's four directories are created here; an existing one is left as it is, and
		// failures are not reported.
		for (String aPath : new String[]{getAPKPath(), getInstallAPKPath(), getDownloadLibPath(), getSystemPath()}) {
			new File(aPath).mkdirs();
		}
	}

	public Activity getCurActivity() {
		return mCurActivity;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/** The game's resources (the updated ones; the rest are in the APK's assets). */
	public String getAPKPath() {
		return mFilesPath + "game" + File.separator;
	}

	public String getDownloadResPath() {
		// This is the same directory as getAPKPath, so it needs no mkdirs of its own.
		return getAPKPath();
	}

	public String getInstallAPKPath() {
		return mFilesPath + "apk" + File.separator;
	}

	public String getDownloadLibPath() {
		return mFilesPath + "download" + File.separator;
	}

	/** Where the engine's library is unpacked. */
	public String getSystemPath() {
		return mFilesPath + "lib" + File.separator;
	}

	public boolean getPhoneIsConnected() {
		NetworkInfo aInfo = getNetworkInfo();
		return aInfo != null && aInfo.isConnected();
	}

	/** The active network's type (ConnectivityManager.TYPE_*), -1 if none. */
	public int getPhoneNetworkType() {
		NetworkInfo aInfo = getNetworkInfo();
		// A disconnected but active network still gives its type; only no active network gives -1.
		return aInfo == null ? -1 : aInfo.getType();
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager aManager = (ConnectivityManager) mCurActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return aManager == null ? null : aManager.getActiveNetworkInfo();
	}

	public String getModel() {
		return Build.MODEL;
	}

	/** The device's id (the SDK's: the IMEI itself needs a permission the game does not ask for). */
	public String getIMEI() {
		return MOUtil.getDeviceID(mCurActivity);
	}

	public int getVersionCode() {
		PackageInfo aInfo = getPackageInfo();
		// Without package info the version is 0, so any server version above 0 counts as newer in
		// CheckAPKVersion.
		return aInfo == null ? 0 : aInfo.versionCode;
	}

	public String getVersionName() {
		PackageInfo aInfo = getPackageInfo();
		return aInfo == null ? "" : aInfo.versionName;
	}

	private PackageInfo getPackageInfo() {
		try {
			return mCurActivity.getPackageManager().getPackageInfo(mCurActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The value stored under key, "" if none. */
	public String readLocalFile(String key) {
		// read and write share the "local_data" preferences file; commit writes at once and its
		// result is ignored.
		return mCurActivity.getSharedPreferences("local_data", Context.MODE_PRIVATE).getString(key, "");
	}

	public void writeLocalFile(String key, String value) {
		mCurActivity.getSharedPreferences("local_data", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The body of a GET of url, null if it can't be had. */
	public String readURL(String url) {
		try {
			URL aURL = new URL(url);
			// A URL with no port gives -1, so the protocol's default is used; for example, https
			// with no port gives port 443, and the file part keeps the path with its query.
			return MOUtil.http_request("GET", "https".equals(aURL.getProtocol()), aURL.getHost(),
					aURL.getPort() < 0 ? aURL.getDefaultPort() : aURL.getPort(), aURL.getFile(), null, null);
		} catch (MalformedURLException e) {
			L.d("readURL " + url + ": " + e);
			return null;
		}
	}

	/** Shows an error dialog on the UI thread; may be called from any thread. */
	public void showErrorDialog(final String title, final String message) {
		L.d(title + ": " + message);
		// The activity is read now, so the dialog belongs to the activity that was current at the
		// call.
		final Activity aActivity = mCurActivity;
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(aActivity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void deleteFile(File file) {
		// listFiles is null for a plain file, so it is deleted at once; a directory is emptied
		// first because only an empty one can be deleted. Delete results are ignored.
		File[] aFiles = file.listFiles();
		if (aFiles != null) {
			for (File aFile : aFiles) {
				deleteFile(aFile);
			}
		}
		file.delete();
	}

	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	/** Closes each stream, file or client that is not null; a failure is printed and the rest are still closed. */
	public static void close(Closeable... closeables) {
		for (Closeable aCloseable : closeables) {
			if (aCloseable != null) {
				try {
					aCloseable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
