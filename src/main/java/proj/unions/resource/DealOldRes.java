package proj.unions.resource;

import android.app.Activity;

import java.io.File;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;

/*
 * 处理之前的残留: an update cut short leaves downloaded zips, "_tp" files and the downloaded
 * resource list; they are deleted before the update starts again.
 */
public class DealOldRes implements Runnable, RMConstDefine {
	private OnMyCallBack mOnMyCallBack = null;

	public DealOldRes(Activity activity, OnMyCallBack callback) {
		mOnMyCallBack = callback;
	}

	@Override
	public void run() {
		SuperTools aTools = SuperTools.getInstance();
		// This file ends in ".txt", so the suffix rule below would miss it; it is deleted by name.
		SuperTools.deleteFile(aTools.getDownloadResPath() + VERSIONS_TP);
		deleteLeftovers(new File(aTools.getAPKPath()));
		deleteLeftovers(new File(aTools.getSystemPath()));
		deleteLeftovers(new File(aTools.getDownloadLibPath()));
		// Code 1 is reported even when some deletes fail.
		mOnMyCallBack.onReceive("yes", 1, null);
	}

	private void deleteLeftovers(File dir) {
		File[] aFiles = dir.listFiles();
		if (aFiles == null) {
			return;
		}
		for (File aFile : aFiles) {
			// Directories are searched, not deleted; only files ending in ".zip" or "_tp" are
			// removed.
			if (aFile.isDirectory()) {
				deleteLeftovers(aFile);
			} else if (aFile.getName().endsWith(".zip") || aFile.getName().endsWith("_tp")) {
				L.d("DealOldRes: " + aFile);
				aFile.delete();
			}
		}
	}
}
