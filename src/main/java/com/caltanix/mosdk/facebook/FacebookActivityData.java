package com.caltanix.mosdk.facebook;

import java.util.HashMap;
import java.util.List;

/**
 * One Facebook activity of the player, from the login host: the count it runs on (the page's likes
 * or the friends invited), the most that counts, the reward rows ("title", "content", "num") and the
 * 1-based ids of the rewards already given.
 */
public class FacebookActivityData {
    private final int mFblikeOpen;
    private final int mNum;
    private final int mMax;
    private final List<HashMap<String, String>> mReward;
    /**
     * Only this field can change: setUreward replaces the list of given reward ids. The other
     * values are fixed when the object is built.
     */
    private List<Integer> mUreward;

    /**
     * The lists are kept as passed, not copied, so later changes to them show here.
     */
    public FacebookActivityData(int aFblikeOpen, int aNum, int aMax, List<HashMap<String, String>> aReward,
                                List<Integer> aUreward) {
        mFblikeOpen = aFblikeOpen;
        mNum = aNum;
        mMax = aMax;
        mReward = aReward;
        mUreward = aUreward;
    }

    public int getFblikeOpen() {
        return mFblikeOpen;
    }

    public int getNum() {
        return mNum;
    }

    public int getMax() {
        return mMax;
    }

    public List<HashMap<String, String>> getReward() {
        return mReward;
    }

    public List<Integer> getUreward() {
        return mUreward;
    }

    public void setUreward(List<Integer> aUreward) {
        mUreward = aUreward;
    }

    @Override
    public String toString() {
        return "{open=" + mFblikeOpen + ", num=" + mNum + ", max=" + mMax + ", reward=" + mReward + ", ureward=" + mUreward + "}";
    }
}
