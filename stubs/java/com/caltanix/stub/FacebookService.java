// Stands in for the game's Facebook activity service, its activity reward service and its ad service: a plain stand-in.
package com.caltanix.stub;

import com.caltanix.mosdk.MOUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Facebook handlers of {@link StandInServer}, kept in memory for the server's life.
 *
 * <p>The activity service (mosdk_login_host) answers POST forms with non-empty "appid" and "userid" in
 * MOBaseHttp's protocol, {"ret":0,"error":"","data":{...}} or {"ret":1,"error":message}:
 * /facebook/activity gives the player's activities, "1" like (num: the page's fans), "2" share
 * (num: the player's shares) and "3" invite (num: friends invited, max: the most that count), each
 * with its reward rows and the 1-based ids of the rewards given ("ureward"); /facebook/onlike makes
 * the player a fan and /facebook/oninvite adds the friends in "inviteto" (comma-separated), each then
 * giving the rewards now reached, data {"list":[ids given]}; /facebook/onshare counts a share.
 *
 * <p>The reward service (/lzc/activity/getParam.do) gives an activity's reward once per app,
 * activity, user, server and role: {"state":0,"message":"ok"}, else a non-zero state and a message.
 *
 * <p>The ad service (/aas/info) answers the ad named "name" as {"r":0,"d":"","ad":{"image","digest",
 * "link","desc","bg"}}, or {"r":1,"d":"no ad"}; its image and page are files of {@link StaticFiles}
 * (aas/img/name.png, aas/go/name).
 */
public class FacebookService {
    private static final int PAGE_FANS = 99;
    private static final int INVITE_MAX = 10;
    private static final int[] LIKE_AT = {100, 500, 1000};
    private static final int[] INVITE_AT = {1, 5, 10};

    private static class Player {
        final Set<Integer> mLikeRewards = new TreeSet<>();
        final Set<Integer> mInviteRewards = new TreeSet<>();
        final Set<String> mInvited = new HashSet<>();
        int mShares;
    }

    private final Set<String> mFans = new HashSet<>();
    private final Map<String, Player> mPlayers = new HashMap<>();
    private final Set<String> mRewarded = new HashSet<>();

    public void register(StandInServer aServer) {
        aServer.addContext("/facebook/", this::activity);
        aServer.addContext("/lzc/activity/getParam.do", this::reward);
        aServer.addContext("/aas/info", this::ad);
    }

    private synchronized void activity(HttpExchange aExchange) throws IOException {
        Map<String, String> aForm = StandInServer.readForm(aExchange);
        String aApp = aForm.getOrDefault("appid", "");
        String aUser = aForm.getOrDefault("userid", "");
        if (aApp.isEmpty() || aUser.isEmpty()) {
            StandInServer.replyJSON(aExchange, "ret", 1, "error", "invalid app or user");
            return;
        }
        Player aPlayer = mPlayers.computeIfAbsent(aApp + "/" + aUser, aKey -> new Player());
        String aData;
        switch (aExchange.getRequestURI().getPath()) {
            case "/facebook/activity":
                aData = "{\"1\":" + entry(1, fans(aApp), 0, LIKE_AT, "facebook_t_like_reward", "facebook_like_r", aPlayer.mLikeRewards)
                        + ",\"2\":" + entry(0, aPlayer.mShares, 0, new int[0], "", "", new TreeSet<>())
                        + ",\"3\":" + entry(0, aPlayer.mInvited.size(), INVITE_MAX, INVITE_AT, "facebook_t_invite_num",
                        "facebook_invite_r", aPlayer.mInviteRewards) + "}";
                break;
            case "/facebook/onlike":
                mFans.add(aApp + "/" + aUser);
                aData = list(give(LIKE_AT, fans(aApp), aPlayer.mLikeRewards));
                break;
            case "/facebook/oninvite":
                for (String aId : aForm.getOrDefault("inviteto", "").split(","))
                    if (!aId.isEmpty())
                        aPlayer.mInvited.add(aId);
                aData = list(give(INVITE_AT, aPlayer.mInvited.size(), aPlayer.mInviteRewards));
                break;
            case "/facebook/onshare":
                aData = "{\"num\":" + ++aPlayer.mShares + "}";
                break;
            default:
                StandInServer.reply(aExchange, 404, "text/plain", new byte[0]);
                return;
        }
        StandInServer.reply(aExchange, 200, "application/json; charset=utf-8",
                ("{\"ret\":0,\"error\":\"\",\"data\":" + aData + "}").getBytes(StandardCharsets.UTF_8));
    }

    private int fans(String aApp) {
        int aFans = PAGE_FANS;
        for (String aFan : mFans)
            if (aFan.startsWith(aApp + "/"))
                aFans++;
        return aFans;
    }

    private static Set<Integer> give(int[] aAt, int aCount, Set<Integer> aGiven) {
        for (int i = 0; i < aAt.length; i++)
            if (aCount >= aAt[i])
                aGiven.add(i + 1);
        return aGiven;
    }

    private static String list(Set<Integer> aIds) {
        return "{\"list\":" + aIds.toString().replace(" ", "") + "}";
    }

    private static String entry(int aOpen, int aNum, int aMax, int[] aAt, String aTitle, String aContent, Set<Integer> aGiven) {
        StringBuilder aSb = new StringBuilder("{\"fblikeopen\":" + aOpen + ",\"num\":" + aNum + ",\"max\":" + aMax + ",\"reward\":[");
        for (int i = 0; i < aAt.length; i++)
            aSb.append(i > 0 ? "," : "").append(StandInServer.json("title", aTitle, "content", aContent + (i + 1), "num", String.valueOf(aAt[i])));
        return aSb.append("],\"ureward\":").append(aGiven.toString().replace(" ", "")).append('}').toString();
    }

    private synchronized void reward(HttpExchange aExchange) throws IOException {
        Map<String, String> aForm = StandInServer.readForm(aExchange);
        List<String> aFields = new ArrayList<>();
        for (String aName : new String[]{"app", "activityId", "uid", "gameserver", "gamerole"})
            aFields.add(aForm.getOrDefault(aName, ""));
        String aKey = String.join("/", aFields);
        if (aFields.contains(""))
            StandInServer.replyJSON(aExchange, "state", 2, "message", "invalid arguments");
        else if (!mRewarded.add(aKey))
            StandInServer.replyJSON(aExchange, "state", 1, "message", "reward already given");
        else
            StandInServer.replyJSON(aExchange, "state", 0, "message", "ok");
    }

    private void ad(HttpExchange aExchange) throws IOException {
        Map<String, String> aForm = StandInServer.readForm(aExchange);
        Path aImage = StaticFiles.root().toPath().resolve("aas/img/" + aForm.getOrDefault("name", "") + ".png");
        if (aForm.getOrDefault("name", "").matches("\\w+") && Files.isRegularFile(aImage)) {
            String aBase = "http://" + aExchange.getRequestHeaders().getFirst("Host");
            StandInServer.reply(aExchange, 200, "application/json; charset=utf-8", ("{\"r\":0,\"d\":\"\",\"ad\":" + StandInServer.json(
                    "image", aBase + "/aas/img/" + aImage.getFileName(), "digest", md5(Files.readAllBytes(aImage)),
                    "link", aBase + "/aas/go/" + aForm.get("name"), "desc", "lzcen: the new season is here", "bg", "#FF263238")
                    + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.replyJSON(aExchange, "r", 1, "d", "no ad");
        }
    }

    private static String md5(byte[] aData) {
        try {
            return MOUtil.toHexString(MessageDigest.getInstance("MD5").digest(aData));
        } catch (NoSuchAlgorithmException aError) {
            throw new IllegalStateException(aError);
        }
    }
}
