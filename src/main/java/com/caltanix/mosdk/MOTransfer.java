/*
 * Picks files in app storage from a bit mask of flags, and runs downloads and ad-info lookups on
 * worker threads whose results come back through platform slots. The static helpers chain: getFile
 * decides whether external storage may be used, getInternalStorage and getExternalStorage choose
 * between files and cache directories, and the get*File and get*Cache helpers build the File.
 * download and adInfo start one thread per URL or name, tracked in dls and als. Each thread posts
 * itself under "arg.return" to its slot, and slotHandled reads it back and calls the listener.
 * init must register the slots before results arrive, and destroy unregisters them.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.caltanix.mosdk.sc.MOAdInfo;
import com.caltanix.mosdk.sc.MOClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MOTransfer implements MOConstants, MOSlotListener {

    /**
     * Flags are OR-ed into one mode; for example MODE_INTERNAL | MODE_FILE | MODE_CACHE is 0xD.
     * The two *_FIRST flags change only search order, and MODE_WRITABLE changes only which
     * external storage state check getFile uses.
     */
    public static final int MODE_INTERNAL = 0x1;
    public static final int MODE_EXTERNAL = 0x2;
    public static final int MODE_FILE = 0x4;
    public static final int MODE_CACHE = 0x8;
    public static final int MODE_EXTERNAL_FIRST = 0x10;
    public static final int MODE_FILE_FIRST = 0x20;
    public static final int MODE_WRITABLE = 0x40;

    public static boolean isInternalEnabled(int mode) {
        return (mode & MODE_INTERNAL) != 0;
    }

    public static boolean isExternalEnabled(int mode) {
        return (mode & MODE_EXTERNAL) != 0;
    }

    public static boolean isFileEnabled(int mode) {
        return (mode & MODE_FILE) != 0;
    }

    public static boolean isCacheEnabled(int mode) {
        return (mode & MODE_CACHE) != 0;
    }

    public static boolean isExternalFirst(int mode) {
        return (mode & MODE_EXTERNAL_FIRST) != 0;
    }

    public static boolean isFileFirst(int mode) {
        return (mode & MODE_FILE_FIRST) != 0;
    }

    public static boolean isWritable(int mode) {
        return (mode & MODE_WRITABLE) != 0;
    }

    /**
     * Package-private, so instances are created only from within this package.
     */
    MOTransfer() {
    }

    /**
     * Only MEDIA_MOUNTED counts here; a read-only mount fails this check but passes
     * isExternalStorageReadable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null context, a null or empty name, or a null directory; new File only
     * builds a path and does not create anything. The three helpers below apply the same checks.
     */
    public static File getInternalFile(Context context, String filename) {
        File file = null;

        if (context != null &&
                filename != null && !filename.isEmpty()) {
            File path = context.getFilesDir();
            if (path != null) {
                file = new File(path, filename);
            }
        }

        return file;
    }

    public static File getInternalCache(Context context, String filename) {
        File file = null;

        if (context != null &&
                filename != null && !filename.isEmpty()) {
            File path = context.getCacheDir();
            if (path != null) {
                file = new File(path, filename);
            }
        }

        return file;
    }

    public static File getExternalFile(Context context, String type, String filename) {
        File file = null;

        if (context != null &&
                filename != null && !filename.isEmpty()) {
            // A null type becomes "" before getExternalFilesDir is called.
            type = (type == null) ? "" : type;
            File path = context.getExternalFilesDir(type);
            if (path != null) {
                file = new File(path, filename);
            }
        }

        return file;
    }

    public static File getExternalCache(Context context, String filename) {
        File file = null;

        if (context != null &&
                filename != null && !filename.isEmpty()) {
            File path = context.getExternalCacheDir();
            if (path != null) {
                file = new File(path, filename);
            }
        }

        return file;
    }

    /**
     * Returns null unless MODE_INTERNAL is set. With MODE_FILE_FIRST it tries the files directory
     * and then the cache, otherwise the cache first, each only if its own flag is set; for example
     * 0x1 | 0x8 = 0x9 yields a cache file.
     */
    public static File getInternalStorage(Context context, int mode, String filename) {
        File file = null;

        if (context != null && isInternalEnabled(mode) &&
                filename != null && !filename.isEmpty()) {
            if (isFileFirst(mode)) {
                if (isFileEnabled(mode)) {
                    file = getInternalFile(context, filename);
                }
                if (file == null &&
                        isCacheEnabled(mode)) {
                    file = getInternalCache(context, filename);
                }
            } else {
                if (isCacheEnabled(mode)) {
                    file = getInternalCache(context, filename);
                }
                if (file == null &&
                        isFileEnabled(mode)) {
                    file = getInternalFile(context, filename);
                }
            }
        }

        return file;
    }

    /**
     * Same ordering rules as getInternalStorage, gated by MODE_EXTERNAL instead; type is used only
     * for the files-directory lookup.
     */
    public static File getExternalStorage(Context context, int mode, String type, String filename) {
        File file = null;

        if (context != null && isExternalEnabled(mode) &&
                filename != null && !filename.isEmpty()) {
            if (isFileFirst(mode)) {
                if (isFileEnabled(mode)) {
                    file = getExternalFile(context, type, filename);
                }
                if (file == null &&
                        isCacheEnabled(mode)) {
                    file = getExternalCache(context, filename);
                }
            } else {
                if (isCacheEnabled(mode)) {
                    file = getExternalCache(context, filename);
                }
                if (file == null &&
                        isFileEnabled(mode)) {
                    file = getExternalFile(context, type, filename);
                }
            }
        }

        return file;
    }

    /**
     * Example: mode 0x56 sets EXTERNAL, FILE, EXTERNAL_FIRST and WRITABLE. On mounted storage this
     * returns a file in the external files directory; on read-only storage enabled becomes false,
     * so only getInternalStorage is tried, and it returns null because MODE_INTERNAL is unset.
     */
    public static File getFile(Context context, int mode, String type, String filename) {
        File file = null;

        if (context != null &&
                filename != null && !filename.isEmpty()) {
            boolean enabled = isExternalEnabled(mode);
            if (enabled) {
                if (isWritable(mode)) {
                    enabled = isExternalStorageWritable();
                } else {
                    enabled = isExternalStorageReadable();
                }
            }
            if (enabled) {
                // Whichever side is tried first, the other is used only when the first returns
                // null.
                if (isExternalFirst(mode)) {
                    file = getExternalStorage(context, mode, type, filename);
                    if (file == null) {
                        file = getInternalStorage(context, mode, filename);
                    }
                } else {
                    file = getInternalStorage(context, mode, filename);
                    if (file == null) {
                        file = getExternalStorage(context, mode, type, filename);
                    }
                }
            } else {
                file = getInternalStorage(context, mode, filename);
            }
        }

        return file;
    }

    /**
     * Registers this object for all three slots so slotHandled receives worker results; destroy
     * removes them in reverse order.
     */
    public void init(MOPlatform platform) {
        platform.slotRegister(SLOT_DOWNLOAD, this);
        platform.slotRegister(SLOT_UPLOAD, this);
        platform.slotRegister(SLOT_AD, this);
    }

    public void destroy(MOPlatform platform) {
        platform.slotUnregister(SLOT_AD);
        platform.slotUnregister(SLOT_UPLOAD);
        platform.slotUnregister(SLOT_DOWNLOAD);
    }

    /**
     * aArgs is the map a worker thread posted, holding the thread itself under "arg.return". The
     * listener receives that thread's fields, so file may be null and digest empty after a failed
     * download. SLOT_UPLOAD has no case here.
     */
    public void slotHandled(String aId, Map<String, Object> aArgs) {
        switch (aId) {
        case SLOT_AD:
            AThread aT = (AThread) aArgs.get("arg.return");
            if (aT != null) {
                AdListener l = aT.listener;
                if (l != null) {
                    l.adInfo(aT.activity, aT.info);
                }
            }
            break;
        case SLOT_DOWNLOAD:
            DThread dT = (DThread) aArgs.get("arg.return");
            if (dT != null) {
                DownloadListener l = dT.listener;
                if (l != null) {
                    String fname = "";
                    File file = dT.file;
                    if (file != null) {
                        fname = file.getAbsolutePath();
                    }
                    MOLog.info("Transfer.downloaded: " + dT.url + " " + fname + " " + dT.digest);
                    l.downloaded(dT.context, dT.url, dT.file, dT.digest);
                }
            }
            break;
        }
    }

    /**
     * Copies the whole stream into the file while computing its MD5 digest, and returns the digest
     * as hex or null on any failure. The buffer is 1024 bytes. The input stream is never
     * closed here; the output stream is closed on every path.
     */
    public static String saveTo(InputStream in, File file) {
        String hex = null;

        if (in != null && file != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                FileOutputStream out = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int n;
                try {
                    while (-1 != (n = in.read(b))) {
                        out.write(b, 0, n);
                        md.update(b, 0, n);
                    }
                } finally {
                    // Closing in finally releases the file even when a read or write throws; that
                    // exception then reaches the catches below and hex stays null.
                    out.close();
                }
                byte[] bytes = md.digest();
                hex = MOUtil.toHexString(bytes);
            } catch (IllegalArgumentException e) {
                MOLog.info("Digest: " + e);
            } catch (NoSuchAlgorithmException e) {
                MOLog.info("Digest: " + e);
            } catch (FileNotFoundException e) {
                MOLog.info("File: " + e);
            } catch (IOException e) {
                MOLog.info("File: " + e);
            }
        }

        return hex;
    }

    /**
     * Keeps the directory of file and replaces only the last path part, so "/data/x/dl_3" with
     * name "ab12" becomes "/data/x/ab12". Returns null when renameTo fails.
     */
    public static File rename(File file, String name) {
        File rezult = null;

        if (file != null &&
                name != null && !name.isEmpty()) {
            String filename = file.getAbsolutePath();
            StringBuilder builder = new StringBuilder();
            builder.append(filename, 0, filename.lastIndexOf('/') + 1);
            builder.append(name);
            rezult = new File(builder.toString());
            if (!file.renameTo(rezult)) {
                rezult = null;
            }
        }

        return rezult;
    }

    /**
     * Numbers each new download to give temporary names dl_0, dl_1 and so on; it is only
     * incremented inside the dls lock.
     */
    private int dlc;

    /**
     * Running downloads keyed by URL; every access synchronizes on the map itself.
     */
    private HashMap<String, DThread> dls = new HashMap<String, DThread>();

    private HashMap<String, UThread> uls = new HashMap<String, UThread>();

    /**
     * A URL already in dls is skipped silently, so this listener is never called for the repeated
     * request. Invalid arguments only log which of the three checks failed.
     */
    public void download(Context context, String url, int mode, DownloadListener listener) {
        if (context != null &&
                url != null && !url.isEmpty() &&
                listener != null) {
            synchronized (dls) {
                if (!dls.containsKey(url)) {
                    DThread t = new DThread();
                    t.index = dlc++;
                    t.mode = mode;
                    t.context = context;
                    t.url = url;
                    t.listener = listener;
                    dls.put(url, t);
                    t.start();
                }
            }
        } else {
            MOLog.error("Transfer.download: "
                    + (context == null) + " "
                    + (url == null || url.isEmpty()) + " "
                    + (listener == null));
        }
    }

    /**
     * Removes the entry so the URL can be requested again, then interrupts the thread; run itself
     * never checks the interrupt flag, so the removed thread can still post its result.
     */
    public void downloadCancel(String url) {
        if (url != null && !url.isEmpty()) {
            synchronized (dls) {
                DThread t = dls.remove(url);
                if (t != null) {
                    t.interrupt();
                }
            }
        }
    }

    /**
     * Running ad lookups keyed by name, guarded by synchronizing on the map just like dls.
     */
    private HashMap<String, AThread> als = new HashMap<String, AThread>();

    /**
     * Requests are deduplicated by name in the same way as downloads.
     */
    public void adInfo(Activity activity, String name, int modifiers, int width, int height, AdListener listener) {
        if (activity != null &&
                name != null && !name.isEmpty() &&
                listener != null) {
            MOLog.info("Transfer.adInfo: n"+name+" m"+modifiers+" w"+width+" h"+height);
            synchronized (als) {
                if (!als.containsKey(name)) {
                    AThread t = new AThread();
                    t.activity = activity;
                    t.name = name;
                    t.modifiers = modifiers;
                    t.width = width;
                    t.height = height;
                    t.listener = listener;
                    als.put(name, t);
                    t.start();
                }
            }
        } else {
            MOLog.error("Transfer.adInfo: "
                    + (activity == null) + " "
                    + (name == null || name.isEmpty()) + " "
                    + (listener == null));
        }
    }

    /**
     * Works like downloadCancel, but for ad lookups keyed by name.
     */
    public void adInfoCancel(String name) {
        if (name != null && !name.isEmpty()) {
            synchronized (als) {
                AThread t = als.remove(name);
                if (t != null) {
                    t.interrupt();
                }
            }
        }
    }

    public void upload() {

    }

    private class UThread extends Thread {
        UThread() {

        }

        public void run() {

        }
    }

    public interface UploadListener {
        void downloaded(Context context, String url, File file);
    }

    /**
     * Carries the request in and the result out: slotHandled reads url, file, digest and listener
     * from this object after run has finished.
     */
    private class DThread extends Thread {
        int index;
        int mode;
        Context context;
        String url = "";
        File file;
        String digest = "";
        DownloadListener listener;

        DThread() {

        }

        /**
         * Its own entry (not a newer one for the same URL) is removed from dls before the slot
         * message is posted, so the listener may start the same download again. A malformed URL
         * skips both steps, leaving the URL in dls so later downloads of it are ignored.
         */
        public void run() {
            MOPlatform platform = MOPlatform.instance();
            MOTransfer that = MOTransfer.this;
            try {
                String url = this.url;
                URL _url = new URL(url);
                InputStream in = MOUtil.http_request_is(_url, "GET", "");
                if (in != null) {
                    String type = "";
                    // dlc makes the temporary name unique within this instance; the file is
                    // renamed once the digest is known.
                    String fname = "dl_" + index;
                    File file = getFile(context, mode, type, fname);
                    if (file != null) {
                        String digest = saveTo(in, file);
                        // If the digest is invalid, file stays null and digest stays empty; if the
                        // rename fails, file becomes null while digest keeps the hash.
                        if (MOUtil.validMD5(digest)) {
                            // the downloaded file is named after its MD5 digest
                            this.file = rename(file, digest);
                            this.digest = digest;
                        }
                    }
                }
                synchronized (that.dls) {
                    // The two-argument remove drops the entry only if it still maps to this
                    // thread, so a newer download of the same URL started after a cancel keeps its
                    // entry.
                    that.dls.remove(url, this);
                }
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("arg.return", this);
                platform.slotMessage(SLOT_DOWNLOAD, args);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public interface DownloadListener {
        void downloaded(Context context, String url, File file, String digest);
    }

    private class AThread extends Thread {
        Activity activity;
        String name = "";
        int modifiers;
        int width;
        int height;
        MOAdInfo info;
        AdListener listener;

        AThread() {

        }

        /**
         * Removes its own entry before posting, so the listener may request the same name again;
         * nothing here catches exceptions from the lookup.
         */
        public void run() {
            MOPlatform platform = MOPlatform.instance();
            MOTransfer that = MOTransfer.this;

            info = MOClient.adInfo(activity, name, modifiers, width, height);
            synchronized (that.als) {
                that.als.remove(name, this);
            }
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("arg.return", this);
            platform.slotMessage(SLOT_AD, args);
        }
    }

    public interface AdListener {
        void adInfo(Activity activity, MOAdInfo info);
    }

    /**
     * Slot names shared by init, destroy, slotHandled and the worker threads' slotMessage calls.
     */
    private static final String SLOT_DOWNLOAD = "slot.platform.download";
    private static final String SLOT_UPLOAD = "slot.platform.upload";
    private static final String SLOT_AD = "slot.platform.ad";
}
