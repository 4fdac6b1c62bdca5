/*
 * Runs the game's start-up resource updater under Robolectric and checks, case by case, which
 * update steps it logs, what it downloads and stores, and what the user sees. Each test lays out
 * local files with put, serves update files by writing them into the temporary folder with serve,
 * or points URLs at a loopback server from plainServer, and then calls start or runUpdater. Steps
 * are read from the L.TAG log, tips come from a text watcher on the activity's tip view, and
 * dialogs come from Robolectric's shadows. After each test, serveDefaultWww resets the served
 * folder and stops the loopback servers.
 */
package proj.unions.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltanix.mosdk.TestSdk;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proj.unions.general.L;
import proj.unions.general.SuperTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The resource updater as MainActivity runs it, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {
    /**
     * Prefix of every URL that versionInfo writes; tests swap its "apk/" part or its cdnUrl part
     * for a loopback server's URL with String.replace.
     */
    private static final String SERVER = "http://update.game.example/";

    /**
     * Root under which serve writes the files the updater fetches; each test gets a fresh folder.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    /**
     * Every text the updater's tip view shows, in order, filled by the watcher that start
     * installs.
     */
    private final List<String> tips = new ArrayList<String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private Activity activity;

    @After
    public void serveDefaultWww() {
        System.clearProperty("www.dir");
        for (HttpServer server : servers)
            server.stop(0);
    }

    @Test
    public void withEverythingCurrentTheUpdaterChecksAndStartsTheEngine() throws IOException, InterruptedException {
        String files = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        // Leftover files from an earlier update; any bytes do, since the test only checks that the
        // updater deletes them.
        put(new File(files + "game/res/cut.txt.zip"), new byte[1]);
        put(new File(files + "game/versions_tp.txt"), new byte[1]);
        runUpdater();
        assertEquals(Arrays.asList("Res_Begin", "Res_DealOldRes", "Res_CheckNetwork", "Res_CheckAPKVersion",
                "Res_CheckGameResVersion", "Res_DownloadGameLib", "Res_DownloadGameRes", "Res_End"), steps());
        assertTrue(tips.contains("Finish downloading the resources..."));
        assertFalse(new File(files + "game/res/cut.txt.zip").exists());
        assertFalse(new File(files + "game/versions_tp.txt").exists());
        // The shipped version is stored.
        assertEquals("1", SuperTools.getInstance().readLocalFile("clientVersion_res"));
    }

    @Test
    public void newerLibAndResourcesAreDownloadedUnpackedAndStored() throws IOException, InterruptedException {
        String versions = "/res/start.txt,5223624562cdb9a2f65a916d1836a7f2\n/res/more.txt,addec426932e71323700afa1911f8f1c\n";
        // The server reports apk 1, lib 2 and res 2, so the apk is current while the lib and the
        // resources are newer.
        serve("version.json", versionInfo(1, 2, 2));
        serve("lib/libgame.so", "engine 2");
        serve("zip_pkm/versions.txt", versions);
        serve("zip_pkm/res/more.txt", "more");
        // Of the two listed files only more.txt is fetched (the tip reads 1/1). It arrives as
        // res/more.txt.zip, is unpacked, and its zip is deleted; the list is saved under the
        // download path.
        runUpdater();
        SuperTools tools = SuperTools.getInstance();
        assertEquals("engine 2", read(tools.getSystemPath() + "libgame.so"));
        assertEquals("more", read(tools.getAPKPath() + "res/more.txt"));
        assertFalse(new File(tools.getAPKPath() + "res/start.txt").exists());
        assertFalse(new File(tools.getAPKPath() + "res/more.txt.zip").exists());
        assertEquals(versions, read(tools.getDownloadResPath() + "versions.txt"));
        assertEquals("2", tools.readLocalFile("clientVersion_lib"));
        assertEquals("2", tools.readLocalFile("clientVersion_res"));
        assertTrue(tips.contains("Updating resource files:2 Files:more.txt.zip (1/1)"));
    }

    @Test
    public void aNewerApkIsDownloadedWithProgressAndHandedToTheInstaller() throws IOException, InterruptedException {
        // 20000 bytes of 7, so a short or misplaced write shows up in the byte comparison.
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        // Apk version 2 is newer, so the updater downloads apk/2.apk instead of going on to the
        // resource check, as the last assertion confirms.
        serve("version.json", versionInfo(2, 1, 1));
        put(new File(www.getRoot(), "apk/2.apk"), apk);
        runUpdater();
        String path = SuperTools.getInstance().getInstallAPKPath() + "2.apk";
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(path).toPath())));
        assertTrue(tips.stream().anyMatch(t -> t.startsWith("当前更新APK版本:2 已下载")));
        // The download ends with a view intent of the package-archive type on the saved file,
        // which is how the test sees the hand-off to the installer.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(path, intent.getData().getPath());
        assertFalse(steps().contains("Res_CheckGameResVersion"));
    }

    @Test
    public void aPartApkIsCompletedWhenTheServerSendsItWhole() throws IOException, InterruptedException {
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        // Only apkUrl is rewritten to the loopback server, which sends all 20000 bytes with status
        // 200 whatever Range asks for.
        serve("version.json", versionInfo(2, 1, 1).replace(SERVER + "apk/", plainServer(apk, apk.length)));
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apk/2.apk");
        // A 5000-byte part is already on disk; the assertion below shows that the whole-body reply
        // replaces it, where appending would have given 25000 bytes.
        put(part, Arrays.copyOf(apk, 5000));
        runUpdater();
        assertTrue(Arrays.equals(apk, Files.readAllBytes(part.toPath())));

        // The connection drops before the whole file has come: the user is told, nothing is installed.
        put(part, Arrays.copyOf(apk, 5000));
        // This time the declared length is 20000 but only 12000 bytes come before the close, so
        // the read falls short.
        serve("version.json", versionInfo(2, 1, 1).replace(SERVER + "apk/", plainServer(apk, 12000)));
        // start, not runUpdater: the engine is not expected to start here, so the test waits up to
        // 10 s for the error dialog instead.
        start();
        assertTrue(TestSdk.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).startsWith("Network reading and writing error.")), 10000));
    }

    @Test
    public void aFailedResourceDownloadKeepsTheVersionAndTheListForTheNextStart() throws IOException, InterruptedException {
        File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/versions.txt");
        String versions = "/res/start.txt,5223624562cdb9a2f65a916d1836a7f2\n";
        put(list, versions.getBytes(StandardCharsets.UTF_8));
        // The server lists a file that it does not have.
        serve("version.json", versionInfo(1, 1, 2));
        serve("zip_pkm/versions.txt", "/res/more.txt,addec426932e71323700afa1911f8f1c\n");
        // The missing file fails the resource update, yet runUpdater still sees the engine start,
        // so this failure does not stop the game.
        runUpdater();
        assertEquals("1", SuperTools.getInstance().readLocalFile("clientVersion_res"));
        assertEquals(versions, read(list.getPath()));

        // The connection drops while the list comes.
        serve("version.json", versionInfo(1, 1, 2).replace("\"cdnUrl\":\"" + SERVER, "\"cdnUrl\":\"" + plainServer(new byte[4000], 100)));
        runUpdater();
        assertEquals("1", SuperTools.getInstance().readLocalFile("clientVersion_res"));
        assertEquals(versions, read(list.getPath()));
    }

    @Test
    public void withoutNetworkTheUserIsToldAndTheUpdaterStops() throws InterruptedException {
        // A null active network is how the network check is made to find no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertTrue(TestSdk.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).startsWith("No network connection.")), 10000));
        // A short 300 ms wait that must time out, showing the engine does not start after the
        // no-network dialog.
        assertFalse(TestSdk.await(() -> Cocos2dxHelper.getActivity() == activity, 300));
        // The log stops at the network check, so no version is ever fetched.
        assertEquals(Arrays.asList("Res_Begin", "Res_DealOldRes", "Res_CheckNetwork"), steps());
    }

    private void start() throws InterruptedException {
        activity = TestSdk.startGame(false).get();
        // The tip view is taken as the first child of the content view's first child, so
        // reordering the activity's layout would break this cast.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) layout.getChildAt(0)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                // Every text change is recorded, so tips holds each message shown, not only the
                // last one.
                tips.add(s.toString());
            }
        });
    }

    private void runUpdater() throws InterruptedException {
        start();
        // The engine's activity being registered with Cocos2dxHelper is taken as the sign that the
        // updater finished; 10 s is the limit.
        assertTrue(TestSdk.await(() -> Cocos2dxHelper.getActivity() == activity, 10000));
    }

    private List<String> steps() {
        List<String> steps = new ArrayList<String>();
        // Only messages that start with "=======Res_" count; replace drops every '=', so
        // "=======Res_Begin" becomes "Res_Begin".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(L.TAG))
            if (item.msg.startsWith("=======Res_"))
                steps.add(item.msg.replace("=", ""));
        return steps;
    }

    /**
     * For versionInfo(2, 1, 1) the reply is
     * {"newestVersion":2,...,"newestVersion_lib":1,...,"newestVersion_res":1,"cdnUrl":SERVER};
     * apkUrl names apk/2.apk whatever apk is.
     */
    private static String versionInfo(int apk, int lib, int res) {
        return "{\"newestVersion\":" + apk + ",\"apkUrl\":\"" + SERVER + "apk/2.apk\",\"newestVersion_lib\":" + lib
                + ",\"soUrl\":\"" + SERVER + "lib/libgame.so.zip\",\"newestVersion_res\":" + res
                + ",\"cdnUrl\":\"" + SERVER + "\"}";
    }

    /** A server on this machine that answers every request with the length of body and its first sent bytes, ignoring Range; its URL. */
    private String plainServer(byte[] body, int sent) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL; the
        // loopback address keeps the server on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Declaring the full length but writing only sent bytes makes the client see a dropped
            // connection whenever sent is less than body.length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, sent);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void serve(String path, String text) throws IOException {
        put(new File(www.getRoot(), path), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("www.dir", www.getRoot().getPath());
    }

    private static void put(File file, byte[] data) throws IOException {
        // Creates any missing parent folders; Files.write then replaces earlier content, which the
        // part-apk test relies on to reset its 5000-byte file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static String message(Dialog dialog) {
        // Any dialog that is not an AlertDialog gives "", so the startsWith checks simply fail
        // instead of throwing.
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
    }
}
