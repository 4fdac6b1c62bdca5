/*
 * One Activity class hosts every SDK screen. start puts a case string in the intent. onCreate
 * offers the activity to each registered StateListener in turn, and the first to accept becomes
 * mOwner and receives every later lifecycle call; if none accepts, the activity finishes. The
 * screens are MOForm dialogs. state builds one by reflection and makes it current, and a push
 * hides the old form onto mStack for back to restore. A single static progress dialog is shared by
 * all instances.
 */
package com.caltanix.mosdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.caltanix.mosdk.MOLog;

import java.util.HashMap;
import java.util.Vector;

/**
 * The SDK's screen host. It is started for a "case"; the first StateListener that accepts the case
 * owns the activity and fills it with forms. One form shows at a time; a pushed form keeps the
 * previous ones on a back stack.
 */
public class MOActivity extends Activity {
    public interface StateListener {
        boolean onCreate(MOActivity aActivity, Bundle aSavedInstanceState);

        void onDestroy(MOActivity aActivity);

        void onPause(MOActivity aActivity);

        void onResume(MOActivity aActivity);

        void onConfigurationChanged(MOActivity aActivity, Configuration aConfig);

        boolean onActivityResult(MOActivity aActivity, int aRequestCode, int aResultCode, Intent aData);

        boolean onNewIntent(MOActivity aActivity, Intent aIntent);
    }

    public static final String EXTRA_CASE = "case";

    /**
     * Static and shared by every instance, so a listener must be added before the activity it
     * should own is created.
     */
    private static final Vector<StateListener> gListeners = new Vector<StateListener>();
    /**
     * At most one spinner exists across all MOActivity instances; showLoading replaces any earlier
     * one.
     */
    private static ProgressDialog gLoading;

    private StateListener mOwner;
    private MOForm mForm;
    private final Vector<MOForm> mStack = new Vector<MOForm>();

    public static void start(Context aContext, String aCase) {
        Intent aIntent = new Intent(aContext, MOActivity.class);
        aIntent.putExtra(EXTRA_CASE, aCase);
        // Android needs NEW_TASK to start an activity from a context that is not an Activity.
        if (!(aContext instanceof Activity))
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(aIntent);
    }

    public static void addListener(StateListener aListener) {
        // Null and duplicates are ignored, so each listener is offered a new activity at most
        // once.
        if (aListener != null && !gListeners.contains(aListener))
            gListeners.addElement(aListener);
    }

    public static void removeListener(StateListener aListener) {
        gListeners.removeElement(aListener);
    }

    public static void hideLoading() {
        ProgressDialog aLoading = gLoading;
        // The field is cleared before the dismiss, so a second call finds nothing and does
        // nothing.
        gLoading = null;
        if (aLoading != null)
            aLoading.dismiss();
    }

    public void showLoading(String aMessage) {
        hideLoading();
        ProgressDialog aLoading = new ProgressDialog(this);
        aLoading.setMessage(aMessage);
        // It cannot be cancelled, so only hideLoading removes it.
        aLoading.setCancelable(false);
        // The owner is recorded so that onDestroy can tell whether the spinner is its own.
        aLoading.setOwnerActivity(this);
        aLoading.show();
        gLoading = aLoading;
    }

    public String getCase() {
        // Null when the activity was started without the case extra.
        return getIntent().getStringExtra(EXTRA_CASE);
    }

    public void state(Class<? extends MOForm> aClass) {
        state(aClass, new HashMap<String, Object>(), false);
    }

    public void state(Class<? extends MOForm> aClass, HashMap<String, Object> aArgs) {
        state(aClass, aArgs, false);
    }

    public void state(Class<? extends MOForm> aClass, boolean aPush) {
        state(aClass, new HashMap<String, Object>(), aPush);
    }

    /**
     * Replaces the current form with a new one built from aArgs; with aPush the current form is
     * hidden and kept, so that back returns to it.
     */
    public void state(Class<? extends MOForm> aClass, HashMap<String, Object> aArgs, boolean aPush) {
        MOForm aOld = mForm;
        // Cleared before the new form is built: if the constructor fails, mForm stays null while
        // the old form is already dismissed or stacked.
        mForm = null;
        if (aOld != null) {
            if (aPush) {
                aOld.hide();
                mStack.addElement(aOld);
            } else {
                aOld.dismiss();
            }
        }
        try {
            // getConstructor finds only a public (MOActivity, HashMap) constructor. Any other form
            // class fails with NoSuchMethodException, and that becomes the IllegalStateException
            // below.
            MOForm aForm = aClass.getConstructor(MOActivity.class, HashMap.class)
                    .newInstance(this, aArgs == null ? new HashMap<String, Object>() : aArgs);
            mForm = aForm;
            aForm.show();
        } catch (ReflectiveOperationException aError) {
            // For a constructor that threw, getCause is that exception; for a missing constructor
            // it is null.
            MOLog.error("MOActivity.state: " + aClass.getName() + " - " + aError.getCause());
            throw new IllegalStateException(aError);
        }
    }

    public MOForm getForm() {
        return mForm;
    }

    public boolean canBack() {
        return !mStack.isEmpty();
    }

    public void back() {
        // On an empty stack back does nothing, and the current form stays.
        if (mStack.isEmpty())
            return;
        if (mForm != null)
            mForm.dismiss();
        // Last in, first out. Example: with A showing, push B, then push C; the stack is [A, B]
        // and C is current. back dismisses C and shows B, leaving [A].
        mForm = mStack.remove(mStack.size() - 1);
        mForm.show();
    }

    /**
     * Only the stacked forms go; the current form is left showing.
     */
    public void clear() {
        for (MOForm aForm : mStack)
            aForm.dismiss();
        mStack.clear();
    }

    public void dismiss() {
        clear();
        if (mForm != null) {
            mForm.dismiss();
            mForm = null;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // A copy is iterated, so a listener may add or remove listeners inside its onCreate
        // without breaking the loop.
        for (StateListener aListener : new Vector<StateListener>(gListeners)) {
            if (aListener.onCreate(this, aSavedInstanceState)) {
                mOwner = aListener;
                return;
            }
        }
        MOLog.info("MOActivity.onCreate: no owner for " + getCase());
        // mOwner stays null, so every later lifecycle call skips the owner.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The owner hears of the destroy before the forms are dismissed, while it can still reach
        // them.
        if (mOwner != null)
            mOwner.onDestroy(this);
        // The spinner is shared: one that a newer MOActivity shows stays up.
        if (gLoading != null && gLoading.getOwnerActivity() == this)
            hideLoading();
        // The stacked forms are dismissed first, then the current one. mForm is not reset here,
        // unlike in dismiss().
        clear();
        if (mForm != null)
            mForm.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mOwner != null)
            mOwner.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOwner != null)
            mOwner.onResume(this);
    }

    @Override
    public void onConfigurationChanged(Configuration aConfig) {
        super.onConfigurationChanged(aConfig);
        if (mOwner != null)
            mOwner.onConfigurationChanged(this, aConfig);
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // The owner's return value is not used; the result is passed on either way.
        if (mOwner != null)
            mOwner.onActivityResult(this, aRequestCode, aResultCode, aData);
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);
        if (mOwner != null)
            mOwner.onNewIntent(this, aIntent);
    }
}
