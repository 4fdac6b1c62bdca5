/*
 * Drives the Facebook SNS view under Robolectric the way a logged-in player would use it. open()
 * starts the SDK with the facebook Plugin and starts StandInServer. It then adds and selects an
 * account through the caltanix Plugin, asks the share for the SNS view, builds the MOActivity from
 * the intent that call records, and keeps the activity and its form in mView and mForm. Each test
 * calls open() first. It then taps tab headers and bottom buttons by child index, answers started
 * activities with receiveResult, and polls the form's actData until the server's rewards show.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOShareType;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOWebLoaderActivity;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnsViewFormTest {
    /**
     * Both are set by open() and stay null until a test calls it.
     */
    private MOActivity mView;
    private SnsViewForm mForm;

    /** The SNS view for a logged-in player, opened as the game does; its activity data has come. */
    private void open(String aUserId) throws InterruptedException {
        // The started game activity, used below as the caller of addUser and showSnsView.
        Activity aGame = TestSdk.startSdk(Plugin.class.getName()).get();
        StandInServer.start();
        com.caltanix.mosdk.caltanix.Plugin aAccounts = com.caltanix.mosdk.caltanix.Plugin.instance();
        MOUser aUser = aAccounts.addUser(aGame, aUserId, "alice", "t1", false, false, true);
        aAccounts.setUser(aUserId);
        MOPlatform.instance().getShare(MOShareType.Facebook).showSnsView(aGame, aUser, new MOGameUser("r7", "s2", "en"), null);
        // showSnsView records its start on the application; building the activity from that intent
        // and running setup() creates the form the test reads.
        mView = Robolectric.buildActivity(MOActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        mForm = (SnsViewForm) mView.getForm();
        // Waits for the like status button; await yields false if it never appears, and the assert
        // then fails before any tab is read.
        assertTrue(TestSdk.await(() -> mForm.findViewById(R.id.mosdk_facebook_like_detail_status) != null));
    }

    /**
     * Clicks the child at position aChild of the group aId; getChildAt counts every child of the
     * group, so the header tabs used below sit at 2, 4 and 6.
     */
    private void click(int aId, int aChild) {
        ((ViewGroup) mForm.findViewById(aId)).getChildAt(aChild).performClick();
    }

    /**
     * Each call takes one recorded start off the application's queue, so calls must follow the
     * order in which the form starts activities.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theLikeAndInviteTabsShowTheServersCountsAndReportLikesAndInvites() throws InterruptedException {
        open("u-like");
        // The page has 99 fans: its first reward, at 100, is not reached.
        Button aStatus = mForm.findViewById(R.id.mosdk_facebook_like_detail_status);
        assertEquals("Not yet", aStatus.getText().toString());
        assertEquals(R.drawable.mosdk_facebook_icon_unreach, shadowOf(aStatus.getBackground()).getCreatedFromResId());
        assertEquals("100 fans", ((TextView) mForm.findViewById(R.id.mosdk_facebook_like_detail_title)).getText().toString());

        // The first bottom button is expected to open the page in MOWebLoaderActivity, with the
        // address in the urlforload extra.
        click(R.id.mosdk_facebook_bottom_content, 0);
        Intent aPage = nextStarted();
        assertEquals(MOWebLoaderActivity.class.getName(), aPage.getComponent().getClassName());
        assertEquals("http://sns.vendor.example/page/lzcen", aPage.getStringExtra("urlforload"));
        // The like makes the 100th fan: the server gives the first reward.
        assertTrue(TestSdk.await(() -> mForm.actData.get("1").getUreward().equals(Collections.singletonList(1))));

        // Header child 4 is the invite tab: nobody has been invited yet, so progress reads 0 of 10
        // and the target asks for one friend.
        click(R.id.mosdk_facebook_header, 4);
        assertEquals("0 / 10", ((TextView) mForm.findViewById(R.id.mosdk_facebook_progressBar_text)).getText().toString());
        assertEquals("Invite 1 friends", ((TextView) mForm.findViewById(R.id.mosdk_facebook_invite_detail_target)).getText().toString());
        mForm.findViewById(R.id.mosdk_facebook_invite_detail_button).performClick();
        // The invite dialog is started for a result from the activity itself, so it is taken from
        // mView's shadow rather than the application's queue.
        ShadowActivity.IntentForResult aAsked = shadowOf(mView).getNextStartedActivityForResult();
        assertEquals("apprequests", aAsked.intent.getStringExtra("action"));
        assertEquals("Join me in lzcen!", aAsked.intent.getStringExtra("message"));
        // Answering RESULT_OK with two friend ids in the to extra should bring the thank-you toast
        // and reward 1 under actData key 3.
        shadowOf(mView).receiveResult(aAsked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("to", new ArrayList<String>(Arrays.asList("f1", "f2"))));
        assertTrue(TestSdk.await(() -> "Done, thank you!".equals(ShadowToast.getTextOfLatestToast())
                && mForm.actData.get("3").getUreward().equals(Collections.singletonList(1))));
    }

    @Test
    public void theShareTabShowsTheAdAndReportsSharesAndModel1GivesItsRewardOnce() throws InterruptedException {
        open("u-share");
        // Header child 2 opens the share tab with its ad.
        click(R.id.mosdk_facebook_header, 2);
        ImageButton aAd = mForm.findViewById(R.id.mosdk_id_ad);
        // The loading animation goes once the image, checked against the ad's digest, is shown.
        assertTrue(TestSdk.await(() -> mForm.findViewById(R.id.mosdk_id_img).getVisibility() == View.INVISIBLE));
        assertEquals("lzcen: the new season is here", aAd.getContentDescription());
        // Tapping the ad opens its link as the data of a view intent.
        aAd.performClick();
        assertEquals("http://ads.vendor.example/aas/go/fbshare", nextStarted().getDataString());

        click(R.id.mosdk_facebook_bottom_content, 0);
        // The share dialog is started for a result with the ad's picture in its picture extra; an
        // OK result with no extras counts as a share.
        ShadowActivity.IntentForResult aAsked = shadowOf(mView).getNextStartedActivityForResult();
        assertEquals("http://ads.vendor.example/aas/img/fbshare.png", aAsked.intent.getStringExtra("picture"));
        shadowOf(mView).receiveResult(aAsked.intent, Activity.RESULT_OK, new Intent());
        assertTrue(TestSdk.await(() -> "Done, thank you!".equals(ShadowToast.getTextOfLatestToast())));

        // Header child 6 shows the tab held at contentTab index 3; that tab's first child is the
        // image button, which waits for its drawable to load.
        click(R.id.mosdk_facebook_header, 6);
        ImageButton aImage = (ImageButton) mForm.contentTab.get(3).getChildAt(0);
        assertTrue(TestSdk.await(() -> aImage.getDrawable() != null));
        // Two rounds of the same tap: each opens the model1 page and waits for the latest dialog
        // to close before the next round. The test expects the second round to end with the error
        // toast, since the reward is given once.
        for (int i = 0; i < 2; i++) {
            click(R.id.mosdk_facebook_bottom_content, 0);
            assertEquals("http://sns.vendor.example/page/model1", nextStarted().getStringExtra("urlforload"));
            assertTrue(TestSdk.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        }
        assertTrue(TestSdk.await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
