import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltanix.mosdk.TestSdk;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (see the README): the stand-in server, then MainActivity; runs the
 * main looper until the updater and the SDK's start are done and prints the screen and the log.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        // Nothing waits here; the wait below covers both the engine and the SDK, for up to 20 s.
        Activity activity = TestSdk.startGame(false).get();
        // The engine has started once Cocos2dxHelper holds this activity.
        TestSdk.await(() -> Cocos2dxHelper.getActivity() == activity && sdkDone(), 20000);
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView());
        // Only dialogs still showing, and only AlertDialogs, are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        System.out.println("== Log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.matches("mosdk|unions|cocos2d-x"))
                System.out.println(item.tag + ": " + item.msg);
    }

    private static boolean sdkDone() {
        // The SDK is done once it has logged the end of its init, whether it succeeded or failed.
        return ShadowLog.getLogsForTag("mosdk").stream().anyMatch(item -> item.msg.matches("MOPlatform.init(Success|Failure).*"));
    }

    private static void print(View view) {
        // Only text views shown on screen are printed; groups are walked recursively.
        if (view instanceof TextView && view.isShown())
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
