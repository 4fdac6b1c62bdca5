/*
 * Shows a dialog of social activity tabs: like, share, invite and a configurable model1 page. The
 * tab list comes from the platform value mosdk_activity_type and defaults to all four. show() runs
 * initUI, which builds one header button per type and opens tab 0. changeTab first fetches the
 * activity data into actData while that map is empty, and the response calls changeTab again. Each
 * tab builder then creates its ScrollView once, caches it in contentTab, and rebuilds the shared
 * footer on every visit. Share and invite results come back through the listener callbacks, which
 * report to the server and show messages; onStop cancels the share tab's pending ad lookup and
 * image download.
 */
package com.caltanix.mosdk.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.caltanix.mosdk.MOBaseHttpInterface;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOImageDownloader;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOTransfer;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.MOWebLoaderActivity;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.sc.MOAdInfo;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog form that also acts as the listener for share and invite results, for ad info and for
 * file downloads. The constructor registers it with the Share object, so results from mShare.share
 * and mShare.invite are delivered to the on* callbacks below.
 */
public class SnsViewForm extends MOForm
        implements MOFacebookListener, MOConstants,
        MOTransfer.AdListener,
        MOTransfer.DownloadListener {

    public static final String TAG = "SnsView";

    /**
     * Keys of the argument map passed to the constructor. The ARG_ASHARE entry must hold a
     * non-null Share, because the constructor calls setFacebookSnsListener on it right away.
     */
    public static final String ARG_AGAMEUSER = "arg.sns.gameuser";
    public static final String ARG_AUSER = "arg.sns.user";
    public static final String ARG_ASHARE = "arg.sns.share";
    /**
     * The same name is passed to transfer.adInfo in createShare and to adInfoCancel in onStop, so
     * the cancel matches the request.
     */
    public static final String AD_NAME = "fbshare";
    MOUser mUser;                                    // 存储用户信息
    MOGameUser mGameUser;                               // 存储游戏用户信息
    /**
     * Server activity data keyed by id strings: "1" is read as the like data and "3" as the invite
     * data. An empty map means nothing has been loaded yet, and changeTab then issues a request. A
     * successful response replaces the whole map.
     */
    HashMap<String, FacebookActivityData> actData;
    private MOActivity mActivity;
    private Context mContext;
    private Share mShare;
    /**
     * Used to turn the dip sizes of the dynamic views into pixels.
     */
    private DisplayMetrics metrics;
    private View mSnsView;
    /**
     * Image file for the ad button, set either from the cache hit in adInfo or from a download
     * whose digest matched; flushImage decodes it.
     */
    private File file;
    /**
     * Latest ad info, null until the first non-null adInfo callback. onStop reads it to cancel
     * that ad's image download.
     */
    private MOAdInfo info;
    /**
     * Animated placeholder from the share layout; flushImage hides it once the ad bitmap is set.
     */
    private ImageView ivIcon;

    /**
     * Only stores the arguments and registers the share listener. No views are built here; the UI
     * is created later by initUI from show(). mUser and mGameUser must be set before the first tab
     * opens, because every request reads the user's ID and name.
     */
    public SnsViewForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
        super(aActivity, MOUtil.getStyleIdentifier(aActivity, "CustomDialog"));
        this.actData = new HashMap<>();
        metrics = aActivity.getResources().getDisplayMetrics();


        mActivity = aActivity;
        mContext = getContext();
        mShare = (Share) aArgs.get(ARG_ASHARE);
        mUser = (MOUser) aArgs.get(ARG_AUSER);
        mGameUser = (MOGameUser) aArgs.get(ARG_AGAMEUSER);
        mShare.setFacebookSnsListener(this);
    }

    /**
     * Runs whenever the dialog stops, whether or not the share tab was ever opened, so the cancel
     * by name is always issued. The image download is cancelled only when ad info has arrived,
     * because its URL comes from info.
     */
    @Override
    public void onStop() {
        super.onStop();

        MOPlatform platform = MOPlatform.instance();
        MOTransfer transfer = platform.getTransfer();
        transfer.adInfoCancel(AD_NAME);
        if (null != info)
            transfer.downloadCancel(info.getImage());
    }

    /**
     * Like count from the "1" entry, read when the like tab is first built and compared with each
     * reward threshold in changeLikeNum. mInviteNum and mInviteMax come from the "3" entry and
     * drive the invite progress bar and its text.
     */
    private int mLikeCount;
    private int mInviteNum;
    private int mInviteMax;

    private boolean mIsObjectLiked;

    /**
     * Created on the first showArrow call and reused afterwards; hideArrow and showArrow only
     * toggle its visibility.
     */
    private ImageView scrollArrowImg;
    /**
     * The open description overlay, or null when none is shown; closeDes removes it and resets
     * this to null.
     */
    private RelativeLayout mDesView;

    /**
     * These strings must match the entries of mosdk_activity_type exactly. getIndex uses them to
     * find a tab's position, and getTitle and changeTab compare against the same literals. The
     * fourth type is spelled "model1".
     */
    private String activity_like_type_str = "like";
    private String activity_share_type_str = "share";
    private String activity_invite_type_str = "invite";
    private String activity_mode1_type_str = "model1";
    /**
     * Maps a tab type to its header text from platform values. For model1, an empty or missing
     * value falls back to "model1". An unknown type only logs a message and returns null, which
     * the caller still passes to the button's setText.
     */
    private String getTitle(String table_type) {
        MOPlatform platform = MOPlatform.instance();
        String result = null;
        if (activity_like_type_str.equals(table_type)) {
            result = platform.getValue("mosdk_facebook_t_like");
        } else if (activity_share_type_str.equals(table_type)) {
            result = platform.getValue("mosdk_facebook_t_share");
        } else if (activity_invite_type_str.equals(table_type)) {
            result = platform.getValue("mosdk_facebook_t_invite");
        }else if (activity_mode1_type_str.equals(table_type)){
            result = platform.getValue("mosdk_model_model1_title");
            if(result==null||result.isEmpty()){
                result = "model1";
            }
        } else {
            MOLog.info("mosdk：mosdk_activity_type 配置错误");
        }
        MOLog.info("result = " + result);
        return result;
    }

    private RelativeLayout fbMain;
    private RelativeLayout fbMainContent;
    private ImageView fbClose;

    /**
     * contentLayout holds every tab's ScrollView, which is built once and then shown or hidden.
     * footerLayout is emptied and refilled on every tab switch.
     */
    private RelativeLayout contentLayout;
    private RelativeLayout footerLayout;

    /**
     * These lists are parallel and indexed by tab position. fbTab holds the header buttons.
     * fbTabIcon holds drawable name prefixes, to which changeTab appends "normal" or "click".
     * contentTab holds each tab's ScrollView, or null until the tab is first built. tableTypes is
     * the split configuration string.
     */
    List<Button> fbTab = new ArrayList<Button>();
    List<String> fbTabIcon = new ArrayList<String>();
    String[] tableTypes = null;
    List<ScrollView> contentTab = new ArrayList<ScrollView>();
    /**
     * likeDataTab and likeNumTab hold, at the same index, each like-reward row view and its
     * threshold string; changeLikeNum walks both together.
     */
    List<RelativeLayout> likeDataTab = new ArrayList<RelativeLayout>();
    List<String> likeNumTab = new ArrayList<String>();

    /**
     * Despite the name, this holds the raw type strings, one per tab position, and changeTab
     * dispatches on them rather than on display titles.
     */
    List<String> tableTitles = new ArrayList<String>();
    /**
     * Value read back from MOFacebookCache after a tab builder writes its own number (1, 2 or 4),
     * then passed into the next checkRed call.
     */
    private int redVal;

    /**
     * Linear search over the configured types. When the type is absent it returns 0, so the lookup
     * silently lands on the first tab's slot. Example: with the configuration "share,invite",
     * getIndex("like") returns 0, the share tab's index.
     */
    private int getIndex(String table_type) {
        int result = 0;
        for (int i = 0; i < tableTypes.length; i++) {

            String type = tableTypes[i];
            if (type.equals(table_type)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Builds the header from the configuration: one button per type, each placed right of the
     * previous one, plus a hidden "new" badge per button. It then wires the close icon and stores
     * the content and footer containers before selecting tab 0, because the tab builders need
     * those containers.
     */
    @SuppressLint("ResourceAsColor")
    public void initUI() {
        MOLog.info("SnsView.==================initUI");
        MOPlatform platform = MOPlatform.instance();
        int layoutResID = MOUtil.getLayoutIdentifier(mContext,
                "mosdk_facebook_form");

        setContentView(layoutResID);

        fbMain = (RelativeLayout) findViewById(MOUtil.getIdentifier(mActivity,
                "mosdk_facebook_main"));

        fbMainContent = (RelativeLayout) findViewById(MOUtil.getIdentifier(mActivity,
                "mosdk_facebook_maincontent"));


        // An unset or empty value enables all four tabs in this order.
        String activity_type = platform.getValue("mosdk_activity_type");
        if (activity_type == null || activity_type.isEmpty()) {
            activity_type = "like,share,invite,model1";
        }

        MOLog.info("activity_type = " + activity_type);


        // The split does no trimming, so "like, share" yields " share", which matches no type;
        // getTitle and changeTab would only log it as a configuration error.
        String[] types = activity_type.split(",");
        tableTypes = types;
        int count = types.length;
        int i = 0;
        String table_title = null;
        if (!tableTitles.isEmpty()) {
            tableTitles.clear();
        }
        RelativeLayout tableRelativeLayout = (RelativeLayout) findViewById(MOUtil.getIdentifier(mActivity,
                "mosdk_facebook_header"));

        // The 318 dip header width is split evenly between the tabs. Example: 4 tabs give 79.5 dip
        // each, and 3 tabs give 106 dip each.
        float w = (float) (318.0 / count);
        for (i = 0; i < count; i++) {

            String type = types[i];
            tableTitles.add(i, type);
            table_title = getTitle(type);

            Button button = new Button(mActivity);
            button.setShadowLayer(3, 0, 0, MOUtil.getColor(mActivity, "mosdk_fb_table_shadow_color"));
            // A final copy of the loop index, so each click listener switches to its own tab
            // position.
            final int idx = i;

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeTab(idx);
                }

            });

            button.setTextColor(mActivity.getResources().getColor(R.color.mosdk_facebook_table_title_color));
            button.setText(table_title);
            button.setBackgroundResource(R.drawable.mosdk_facebook_button_like_normal);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MOUtil.dip2px(mActivity, w), RelativeLayout.LayoutParams.MATCH_PARENT);

            // Icons are chosen by position, not by type: the first tab uses the like prefix, the
            // last the invite prefix, and every middle tab the share prefix. With the default
            // order, model1 gets the invite icon and invite gets the share icon.
            if (i == 0) {
                fbTabIcon.add(i, "mosdk_facebook_button_like_");
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (i == (count - 1)) {
                fbTabIcon.add(i, "mosdk_facebook_button_invite_");
                // RIGHT_OF needs the previous button's id. That button received its id at the end
                // of the previous pass, so the chain holds.
                params.addRule(RelativeLayout.RIGHT_OF, fbTab.get(i - 1).getId());
            } else {
                fbTabIcon.add(i, "mosdk_facebook_button_share_");
                params.addRule(RelativeLayout.RIGHT_OF, fbTab.get(i - 1).getId());
            }
            tableRelativeLayout.addView(button, params);
            // The id is set after addView. The badge below aligns to it, and the next button's
            // RIGHT_OF rule reads it.
            button.setId(getViewCustomId());
            fbTab.add(i, button);

            // The badge starts INVISIBLE, sits at the button's top-end corner, and is stored in
            // fbRed at the tab's index. The share, invite and model1 builders set it invisible
            // when their tab is opened.
            ImageView imageView = new ImageView(mActivity);
            imageView.setImageResource(R.drawable.mosdk_facebook_button_new);
            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_END, button.getId());
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP,button.getId());
            imageView.setVisibility(View.INVISIBLE);
            tableRelativeLayout.addView(imageView, imageViewLayoutParams);

            // A null placeholder per tab, so that the later contentTab.set(index, ...) has a slot
            // to replace and null can mark a tab that is not built yet.
            contentTab.add(i, null);
            fbRed.add(i, imageView);
        }
        fbClose = (ImageView) findViewById(MOUtil.getIdentifier(mActivity,
                "mosdk_facebook_close"));

        fbClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                close();
            }

        });

        RelativeLayout content = (RelativeLayout) findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_content"));

        RelativeLayout fbBottomContent = (RelativeLayout) findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_bottom_content"));

        contentLayout = content;
        footerLayout = fbBottomContent;

        // swallow clicks on the main panel
        fbMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }

        });

        // On first show actData is empty, so this sends the data request, and tab 0 is drawn only
        // after the response arrives.
        changeTab(0);
    }

    /**
     * View.generateViewId exists on the platform from API level 17. Above that level it is used
     * here; otherwise MOUtil's own generator supplies the id.
     */
    private int getViewCustomId() {

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            return MOUtil.generateViewId();
        }
    }

    @Override
    public void adInfo(Activity activity, MOAdInfo ai) {
        if (ai == null) {
            MOLog.info("SnsV.ai: null");
            return;
        } else {
            info = ai;
            ImageButton btn = adButton;
            if (btn != null) {
                btn.setBackgroundColor(ai.getBackgroundColor());
                btn.setContentDescription(ai.getDesc());
            }

        }

        int lookupMode = 63;
        File f = MOTransfer.getFile(activity, lookupMode, "", ai.getDigest());

        if (f != null && f.exists() && !f.isDirectory()) {
            //检测缓存
            file = f;
            flushImage();
        } else {
            //下载资源
            MOPlatform platform = MOPlatform.instance();
            MOTransfer transfer = platform.getTransfer();
            int downloadMode = 127;
            transfer.download(activity, ai.getImage(), downloadMode, this);
        }
    }

    @Override
    public void downloaded(Context context, String path, File file, String md5) {
        if (file != null) {
            MOAdInfo info = this.info;
            String dig = info.getDigest();
            //检测完整性
            MOLog.info("FBShare.downloaded: " + dig);
            if (md5 != null && !md5.equals(dig)) {
                MOLog.info("FBShare.rm: " + md5);
                file.delete();
            } else {
                this.file = file;
                flushImage();
            }
        }
    }

    /**
     * Needs both the file and adButton, which createShare sets before it requests the ad. If
     * decoding returns null, the button stays unchanged and the placeholder keeps animating.
     */
    private void flushImage() {
        File f = this.file;
        if (f != null) {
            ImageButton btn = adButton;
            if (btn != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap != null) {
                    btn.setImageBitmap(bitmap);
                    ivIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private ImageButton adButton;

    /**
     * Click handler of the ad button. It does nothing beyond logging until ad info has arrived,
     * and it opens the link only when it is non-empty.
     */
    public void onAdPressed() {
        MOAdInfo info = this.info;
        if (info == null) {
            MOLog.info("SnsV: Invalid the Ad Info!");
        } else {
            String url = info.getLink();
            if (url != null && !url.isEmpty()) {
                MOUtil.openURL(this.getActivity(), url);
            }
        }
    }


    //请求操作数据
    private void requestActivityData(final int index) {
        // On success the response replaces actData, fblikeOpen is read from entry "1", and
        // changeTab runs again for the same tab, this time with data, so it renders. An error only
        // logs. actData then stays empty, and the next tab click sends another request; each click
        // before a response also sends one.
        FacebookActivityHttp aActivityHttp = new FacebookActivityHttp(mActivity);

        aActivityHttp.setEventLister(new MOBaseHttpInterface() {

            @Override
            public void onRequestFinish(int aRet, Object aObj) {
                MOLog.info("onRequestFinish  - args.==================" + aObj.toString());
                actData = (HashMap<String, FacebookActivityData>) aObj;
                FacebookActivityData likeList = actData.get("1");
                fblikeOpen = likeList.getFblikeOpen();
                changeTab(index);
            }

            @Override
            public void onRequestError(MOError errorcode) {
                MOLog.info("onRequestError  - args.==================");
            }
        });
        aActivityHttp.request(mUser.getID(), mUser.getName(), mGameUser);

    }

    @SuppressWarnings("unchecked")
    private void changeTab(int idx) {
        for (int i = 0; i < fbTab.size(); i++) {
            if (i != idx) {
                fbTab.get(i).setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, fbTabIcon.get(i).concat("normal")));
            } else {
                fbTab.get(i).setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, fbTabIcon.get(i).concat("click")));
            }
        }
        // Data is fetched only once per dialog instance. After the first success, switching tabs
        // uses the cached actData and never refreshes it from the server.
        if (this.actData.size() == 0) {
            requestActivityData(idx);
        } else {
            String typeString = tableTitles.get(idx);
            MOLog.info("String typeString = tableTitles.get(idx) = " + typeString);
            if ("like".equals(typeString)) {
                createLike();
            } else if ("share".equals(typeString)) {
                createShare();
            } else if ("invite".equals(typeString)) {
                createInvite();
            }else if("model1".equals(typeString)){
                creatModel1();
            } else {
                MOLog.info("mosdk：mosdk_activity_type 配置错误");
            }
        }

    }

    /**
     * Hides every built tab except the given one. Unbuilt tabs are null and are skipped. The
     * selected tab is made visible by its own builder.
     */
    private void hideContent(int index) {


        int count = contentTab.size();
        int i = 0;
        for (i = 0; i < count; i++) {
            if (i != index) {
                ScrollView content = contentTab.get(i);
                if (content != null) {
                    MOLog.info("hideContent=======================" + i);
                    content.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * The like and invite tabs call this; share and model1 call hideArrow. The arrow is added once
     * to fbMainContent, 137 dip from the left and 200 dip from the top.
     */
    private void showArrow() {


        if (scrollArrowImg == null) {
            RelativeLayout.LayoutParams fbScrollImgParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            fbScrollImgParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
            fbScrollImgParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 137, metrics);


            scrollArrowImg = new ImageView(mActivity);

            scrollArrowImg.setImageResource(MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_button_arrow"));

            scrollArrowImg.setLayoutParams(fbScrollImgParams);

            fbMainContent.addView(scrollArrowImg);
        } else {
            scrollArrowImg.setVisibility(View.VISIBLE);
        }

    }


    private void hideArrow() {
        if (scrollArrowImg != null) {
            scrollArrowImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any open overlay is closed first, so at most one description is shown. The new overlay is
     * 320 by 252 dip inside fbMainContent. Both the close icon and a click on the overlay
     * background remove it.
     */
    private void showDes(String des) {
        closeDes();

        int desWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, metrics);
        int desHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 252, metrics);
        RelativeLayout.LayoutParams desViewParams = new RelativeLayout.LayoutParams(desWidth, desHeight);

        mDesView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_des"), null);

        mDesView.setLayoutParams(desViewParams);

        TextView contentText = (TextView) mDesView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_des_content"));
        contentText.setText(des);

        ImageView desClose = (ImageView) mDesView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_des_close"));

        desClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDes();

            }
        });
        mDesView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDes();
            }

        });
        // clicks on the text itself do not close the description
        contentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        fbMainContent.addView(mDesView);

    }

    /**
     * Safe to call when nothing is open. Clearing the field lets showDes and later calls tell that
     * no overlay is present.
     */
    private void closeDes() {
        if (mDesView != null) {
            fbMainContent.removeView(mDesView);
            mDesView = null;
        }
    }


    /**
     * Returns the small label that goes in the footer, 240 dip from the left and 8 dip from the
     * top, showing mosdk_facebook_t_act_desc. A click opens showDes with a text chosen by type.
     * Any type other than like, share or model1 falls to the invite text, and model1 uses a
     * built-in text when unset.
     */
    private TextView createExplanation(String type) {
        MOPlatform platform = MOPlatform.instance();
        String str = platform.getValue("mosdk_facebook_t_act_desc");


        String platform_path = platform.getValue("mosdk_fb_activity_desc_" + type);

        String desc = "";

        switch (type) {
            case "like":
                desc = platform.getValue("mosdk_facebook_txt_act_desc_like");
                break;
            case "share":
                desc = platform.getValue("mosdk_facebook_txt_act_desc_share");
                break;
            case "model1":
                desc = platform.getValue("mosdk_model_model1_describe");
                if(desc == null ||desc.isEmpty()){
                    desc = "medel1描述文字";
                }
                break;
            default:
                desc = platform.getValue("mosdk_facebook_txt_act_desc_invite");
                break;
        }

        int contentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, metrics);
        int contentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, metrics);
        RelativeLayout.LayoutParams desParams = new RelativeLayout.LayoutParams(
                contentWidth, contentHeight);
        desParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        desParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, metrics);

        // The listener can only capture a final local, so the chosen text is copied here.
        final String finalDesc = desc;

        TextView desTxt = new TextView(mActivity);
        desTxt.setText(str);
        desTxt.setTextColor(Color.WHITE);
        desTxt.setTextSize(12);
        desTxt.setGravity(Gravity.CENTER);
        desTxt.setShadowLayer(3, 0.1f, 0.1f, Color.BLACK);
        desTxt.setLayoutParams(desParams);
        desTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDes(finalDesc);
            }
        });
        return desTxt;
    }

    private int fblikeOpen;

    /**
     * When MOFacebookCache.checkRed reports false for value 1 against redVal, it writes 1 to the
     * cache and rereads it into redVal; share and invite do the same with 2 and 4. The reward rows
     * are built on the first visit only. The footer is rebuilt every time with the like button,
     * the refreshed row statuses and the explanation label.
     */
    private void createLike() {
        MOPlatform platform = MOPlatform.instance();
        //获取本地缓存中的标志位
        if (!MOFacebookCache.checkRed(mActivity, redVal, 1)) {
            MOFacebookCache.setCache(mActivity, "caltanix_facebook_red", 1);
            redVal = MOFacebookCache.getCache(mActivity, "caltanix_facebook_red");
        }

        int index = getIndex(activity_like_type_str);
        hideContent(index);
        footerLayout.removeAllViews();

        showArrow();
        // A non-null entry means the rows were built on an earlier visit, so they are only shown
        // again.
        ScrollView likeContent = contentTab.get(index);
        if (likeContent != null) {
            likeContent.setVisibility(View.VISIBLE);
        } else {
            //赞的数据的列表
            FacebookActivityData likeList = actData.get("1");
            // The "1" entry supplies the current count and a reward list. Each reward map gives
            // title and content keys, which are looked up as "mosdk_" + key, and a num threshold.
            // The title value is a format string that receives num.
            mLikeCount = likeList.getNum();
            List<HashMap<String, String>> rewardList = likeList.getReward();
            MOLog.info("HashMap=======================" + likeList.toString() + ":" + rewardList);
            ScrollView likeContent1 = new ScrollView(mActivity);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            likeContent1.setLayoutParams(params);

            RelativeLayout likeLayer = new RelativeLayout(mActivity);
            ViewGroup.LayoutParams likeLayerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            likeLayer.setLayoutParams(likeLayerParams);

            if (likeList != null) {
                for (int i = 0; i < rewardList.size(); i++) {
                    HashMap<String, String> rewardDetail = rewardList.get(i);
                    String title = rewardDetail.get("title");
                    String content = rewardDetail.get("content");
                    String num = rewardDetail.get("num");
                    RelativeLayout likeView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_like"), null);

                    TextView titleText = (TextView) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_title"));
                    TextView rewardText = (TextView) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_content"));
                    String title_content, rewardcontent;
                    title_content = platform.getValue("mosdk_" + title);
                    rewardcontent = platform.getValue("mosdk_" + content);
                    titleText.setText(String.format(title_content, num));
                    rewardText.setText(rewardcontent);


                    likeDataTab.add(i, likeView);
                    likeNumTab.add(i, num);
                    // Rows are stacked 53 dip apart by top margin, and the first row takes no
                    // margin. Example: i = 2 gives a 106 dip margin.
                    if (i > 0) {
                        float topMarginDip = 53 * i;
                        float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginDip, metrics);

                        MOLog.info("topMargin=======================" + topMarginDip + ":" + topMargin);
                        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mlp.topMargin = (int) topMargin;
                        likeLayer.addView(likeView, mlp);
                        MOLog.info("topMargin=======================end");
                    } else {
                        likeLayer.addView(likeView);
                    }
                }
            }
            likeContent1.addView(likeLayer);
            contentTab.set(index, likeContent1);
            contentLayout.addView(likeContent1);
            MOLog.info("likeContent=======================end");
        }

        final Plugin plugin = Plugin.instance();

        String title = platform.getValue("mosdk_facebook_t_like_btn");

        // A built-in label is used when the platform value is unset or empty.
        if (title == null || title.isEmpty()) {
            title = "赞";
        }

        RelativeLayout.LayoutParams fbLikeButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        fbLikeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // setMargins takes pixels, so this top offset is 25 px, not 25 dip, unlike the other
        // margins here.
        fbLikeButtonParams.setMargins(0, 25, 0, 0);

        Button fbLike = new Button(mActivity);
        fbLike.setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_button_share"));
        fbLike.setText(title);

        fbLike.setTextSize(12);
        fbLike.setTextColor(Color.WHITE);
        fbLike.setPadding(1, 1, 1, 1);
        fbLike.setLayoutParams(fbLikeButtonParams);
        fbLike.setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_button_share"));
        fbLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openWebWithUrl(plugin.getAppLink());
                FacebookOnlikeHttp aOnlikeHttp = new FacebookOnlikeHttp(mActivity);

                aOnlikeHttp.setEventLister(new MOBaseHttpInterface() {

                    @Override
                    public void onRequestFinish(int aRet, Object aObj) {
                        MOLog.info("onRequestFinish  - args.==================" + aObj.toString());
                        List<Integer> ureward = (List<Integer>) aObj;
                        FacebookActivityData likeList = actData.get("1");
                        likeList.setUreward(ureward);
                    }

                    @Override
                    public void onRequestError(MOError errorcode) {
                    }
                });
                aOnlikeHttp.request(mUser.getID(), mUser.getName(), mGameUser, mLikeCount);
            }

        });

        footerLayout.addView(fbLike);
        // Runs after the like button is added, so the statuses and any pending report reflect the
        // data as it stands on each visit.
        changeLikeNum();
        footerLayout.addView(createExplanation("like"));
        MOLog.info("fbBottomContent=======================end");
    }

    /**
     * Opens MOWebLoaderActivity with the url in the "urlforload" extra, started from the hosting
     * activity.
     */
    private void openWebWithUrl(String url) {
        Intent intent = new Intent(mActivity.getApplicationContext(), MOWebLoaderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("urlforload", url);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    /**
     * Compares mLikeCount with each row's threshold and styles the status button as reached or
     * unreached. If any reached row's 1-based index is missing from ureward, it sends one report
     * request whose response replaces ureward. Example: count 12, thresholds "10" and "20", and
     * ureward [] mark row 1 reached with index 1 unclaimed, so a request is sent.
     */
    private void changeLikeNum() {
        MOPlatform platform = MOPlatform.instance();
        FacebookActivityData likeList = actData.get("1");
        List<Integer> urewardList = likeList.getUreward();
        boolean bFlag = false;
        String textUnReach = platform.getValue("mosdk_facebook_t_like_unreach");
        String textReached = platform.getValue("mosdk_facebook_t_like_reached");
        int idUnreach = MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_icon_unreach");
        int idReached = MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_icon_reach");
        int crUnreach = MOUtil.getColor(mActivity, "mosdk_fb_like_color_text");
        int crReached = MOUtil.getColor(mActivity, "mosdk_fb_like_color_text_yes");

        for (int i = 0; i < likeNumTab.size(); i++) {
            RelativeLayout likeView = likeDataTab.get(i);
            if (likeView != null) {
                Button btnStatus = (Button) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_status"));
                // The threshold string must be an integer; parseInt throws NumberFormatException
                // otherwise.
                int num = Integer.parseInt(likeNumTab.get(i));
                if (mLikeCount >= num) {
                    btnStatus.setBackgroundResource(idReached);
                    btnStatus.setText(textReached);
                    btnStatus.setTextColor(crReached);
                    if (!urewardList.contains(i + 1)) {
                        bFlag = true;
                    }
                } else {
                    btnStatus.setBackgroundResource(idUnreach);
                    btnStatus.setText(textUnReach);
                    btnStatus.setTextColor(crUnreach);
                }
            }
        }
        /**
         * 向服务器请求方面的数据*/
        if (bFlag) {
            FacebookOnlikeHttp aOnlikeHttp = new FacebookOnlikeHttp(mActivity);
            aOnlikeHttp.setEventLister(new MOBaseHttpInterface() {

                @Override
                public void onRequestFinish(int aRet, Object aObj) {
                    MOLog.info("onRequestFinish  - args.==================" + aObj.toString());
                    List<Integer> ureward = (List<Integer>) aObj;
                    FacebookActivityData likeList = actData.get("1");
                    likeList.setUreward(ureward);
                }

                @Override
                public void onRequestError(MOError errorcode) {
                }
            });
            aOnlikeHttp.request(mUser.getID(), mUser.getName(), mGameUser, mLikeCount);
        }

    }

    /**
     * The "new" badge of each tab, at the same index as fbTab; it is filled in initUI.
     */
    List<ImageView> fbRed = new ArrayList<ImageView>();

    @SuppressLint("DefaultLocale")
    private void createShare() {
        MOPlatform platform = MOPlatform.instance();
        MOTransfer transfer = platform.getTransfer();
        MOActivity activity = this.getActivity();
        DisplayMetrics metrics = this.metrics;
        RelativeLayout footer = footerLayout;

        if (!MOFacebookCache.checkRed(activity, redVal, 2)) {
            MOFacebookCache.setCache(activity, "caltanix_facebook_red", 2);
            redVal = MOFacebookCache.getCache(activity, "caltanix_facebook_red");
        }
        final int index = getIndex(activity_share_type_str);
        fbRed.get(index).setVisibility(View.INVISIBLE);
        hideContent(index);
        footer.removeAllViews();

        hideArrow();
        ScrollView shareContent = contentTab.get(index);
        if (shareContent != null) {
            shareContent.setVisibility(View.VISIBLE);
        } else {
            ScrollView shareContent1 = new ScrollView(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            shareContent1.setLayoutParams(params);

            int lid = MOUtil.getLayoutIdentifier(activity, "mosdk_facebook_form_share");

            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(lid, null);

            shareContent1.addView(layout);


            ImageView iv = layout.findViewById(MOUtil.getIdentifier(activity, "mosdk_id_img"));

            ivIcon = iv;

            // The mosdk_id_img view's background must be an AnimationDrawable, or this cast throws
            // ClassCastException.
            AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
            animationDrawable.start();

            ImageButton ad = layout.findViewById(MOUtil.getIdentifier(activity, "mosdk_id_ad"));

            ad.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            onAdPressed();
                        }
                    }
            );

            // The layout is not attached yet, so it is measured by hand to learn the width and
            // height to request.
            MOUtil.measure(layout);

            int w = layout.getMeasuredWidth();
            int h = layout.getMeasuredHeight();

            MOLog.info("int w = layout.getMeasuredWidth()" + w);
            MOLog.info("int h = layout.getMeasuredHeight() " + h);

            // Set before the ad request so that a cache hit delivered to adInfo already finds the
            // button to style and fill.
            adButton = ad;

            transfer.adInfo(activity, AD_NAME, 0, w, h, this);

            contentTab.set(index, shareContent1);
            contentLayout.addView(shareContent1);
        }

        RelativeLayout.LayoutParams fbShareButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        fbShareButtonParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
        fbShareButtonParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117, metrics);

        String title = platform.getValue("mosdk_facebook_t_share_btn");

        Button fbShareButton = new Button(activity);
        fbShareButton.setBackgroundResource(MOUtil.getDrawableIdentifier(activity, "mosdk_facebook_button_share"));
        fbShareButton.setText(title);

        fbShareButton.setTextSize(12);
        fbShareButton.setTextColor(Color.WHITE);
        fbShareButton.setPadding(1, 1, 1, 1);
        fbShareButton.setLayoutParams(fbShareButtonParams);

        fbShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Plugin plugin = Plugin.instance();
                Bundle info = new Bundle();
                info.putString("action", "update");
                info.putString("title", plugin.getShartTitle());
                info.putString("desc", plugin.getShartMessage());
                info.putString("img", plugin.getShartImage());
                info.putString("url", plugin.getShartURL());
                mShare.share(activity, info);
            }

        });
        footer.addView(fbShareButton);


        footer.addView(createExplanation("share"));
    }

    /**
     * Sends the configured invite message through the Share object; the result comes back through
     * the onInvite callbacks.
     */
    private void doInvite() {
        Plugin plugin = Plugin.instance();
        Bundle info = new Bundle();
        info.putString("invite_msg", plugin.getInviteMessage());
        mShare.invite(mActivity, info);
    }

    /**
     * Same pattern as createLike, but with entry "3" and cache value 4, and it clears the tab's
     * badge. Every reward row gets its own invite button that calls doInvite. The footer shows a
     * description, a progress bar with its count text, and the explanation label.
     */
    private void createInvite() {
        MOPlatform platform = MOPlatform.instance();

        if (!MOFacebookCache.checkRed(mActivity, redVal, 4)) {
            MOFacebookCache.setCache(mActivity, "caltanix_facebook_red", 4);
            redVal = MOFacebookCache.getCache(mActivity, "caltanix_facebook_red");
        }

        int index = getIndex(activity_invite_type_str);
        fbRed.get(index).setVisibility(View.INVISIBLE);
        hideContent(index);
        footerLayout.removeAllViews();
        showArrow();
        ScrollView inviteContent = contentTab.get(index);
        if (inviteContent != null) {
            inviteContent.setVisibility(View.VISIBLE);
        } else {
            FacebookActivityData inviteList = actData.get("3");
            List<HashMap<String, String>> rewardList = inviteList.getReward();
            mInviteNum = inviteList.getNum();
            mInviteMax = inviteList.getMax();
            MOLog.info("HashMap=======================" + inviteList.toString() + ":" + rewardList + ":" + mInviteMax);

            ScrollView inviteContent1 = new ScrollView(mActivity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            inviteContent1.setLayoutParams(params);

            RelativeLayout inviteLayer = new RelativeLayout(mActivity);
            ViewGroup.LayoutParams inviteLayerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            inviteLayer.setLayoutParams(inviteLayerParams);

            List<RelativeLayout> dataTab = new ArrayList<RelativeLayout>();
            if (inviteList != null) {
                for (int i = 0; i < rewardList.size(); i++) {
                    HashMap<String, String> rewardDetail = rewardList.get(i);
                    String s = rewardDetail.get("title");
                    String content = rewardDetail.get("content");
                    String num = rewardDetail.get("num");
                    RelativeLayout inviteView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_invite"), null);

                    TextView titleText = (TextView) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_target"));
                    TextView rewardText = (TextView) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_content"));

                    Button inviteButton = (Button) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_button"));
                    inviteButton.setText(platform.getValue("mosdk_facebook_t_invite_btn"));
                    inviteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            doInvite();
                        }
                    });

                    // The target string is a format that receives the row's num threshold, for
                    // example a template with one %s and "5" inserted.
                    String n = platform.getValue("mosdk_facebook_t_invite_num");
                    String targetText, rewardcontent;
                    targetText = n;
                    rewardcontent = platform.getValue("mosdk_" + content);
                    titleText.setText(String.format(targetText, num));
                    rewardText.setText(rewardcontent);

                    dataTab.add(i, inviteView);
                    if (i > 0) {
                        // Invite rows are stacked 47 dip apart. Example: i = 3 gives a 141 dip top
                        // margin.
                        float topMarginDip = 47 * i;
                        float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginDip, metrics);
                        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mlp.topMargin = (int) topMargin;
                        inviteLayer.addView(inviteView, mlp);
                    } else {
                        inviteLayer.addView(inviteView);
                    }
                }
            }
            inviteContent1.addView(inviteLayer);
            contentTab.set(index, inviteContent1);
            contentLayout.addView(inviteContent1);
        }
        String desc = platform.getValue("mosdk_facebook_txt_invite_desc");
        String pb = platform.getValue("mosdk_facebook_txt_invite_pb");

        TextView fbMore = new TextView(mActivity);
        fbMore.setText(desc);
        fbMore.setTextColor(Color.WHITE);
        fbMore.setTextSize(10);

        RelativeLayout.LayoutParams fbMoreParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        fbMoreParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        fbMoreParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        fbMore.setLayoutParams(fbMoreParams);

        RelativeLayout.LayoutParams fbBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        fbBarParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        fbBarParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        RelativeLayout inviteBarLayer = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_invite_progress"), null);
        inviteBarLayer.setLayoutParams(fbBarParams);

        ProgressBar inviteBar = (ProgressBar) inviteBarLayer.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_progressBar"));
        // Rounded up: 3 invites of 7 give 43. A mInviteMax of 0 gives no division error.
        int nowProgress = (int) Math.ceil(mInviteNum * 100.0 / mInviteMax);
        inviteBar.setIndeterminate(false);
        inviteBar.setProgress(nowProgress);

        TextView inviteTxt = (TextView) inviteBarLayer.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_progressBar_text"));

        // The configured text is formatted with mInviteNum and then mInviteMax, so it must take
        // two integer arguments in that order. Example: 3 and 7 with "%d/%d" show "3/7".
        inviteTxt.setText(String.format(pb, mInviteNum, mInviteMax));

        // Log output only; nothing on screen depends on these lines.
        MOLog.info("HashMap=1======================" + MOUtil.getLocalizedString(mActivity, "mosdk_fb_invite_invite_text") + ":" + mInviteNum + ":" + mInviteMax);
        MOLog.info("HashMap=2======================" + String.format(MOUtil.getLocalizedString(mActivity, "mosdk_fb_invite_invite_text"), mInviteNum, mInviteMax));
        footerLayout.addView(fbMore);
        footerLayout.addView(inviteBarLayer);
        footerLayout.addView(createExplanation("invite"));
    }

    /**
     * Clears the badge and hides the arrow. On the first visit it builds a full-size image button
     * whose picture is downloaded from the configured image URL, or from a built-in address when
     * that is unset. The footer gets the model1 button and the explanation label.
     */
    private void creatModel1() {
        final MOPlatform platform = MOPlatform.instance();
        final MOActivity activity = this.getActivity();
        DisplayMetrics metrics = this.metrics;
        RelativeLayout footer = footerLayout;

        final int index = getIndex(activity_mode1_type_str);
        fbRed.get(index).setVisibility(View.INVISIBLE);
        hideContent(index);
        footer.removeAllViews();

        hideArrow();
        ScrollView shareContent = contentTab.get(index);
        if (shareContent != null) {
            shareContent.setVisibility(View.VISIBLE);
        } else {
            ScrollView shareContent1 = new ScrollView(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            shareContent1.setLayoutParams(params);

            final ImageButton imageButton = new ImageButton(activity);
            MOImageDownloader imageDownloader = new MOImageDownloader(activity);
            imageDownloader.setEventListener(new MOImageDownloader.imageDownloaderEventListener() {
                @Override
                public void imageDownloaderComplete(int status, Bitmap bitmap) {
                    // Only status 0 sets the bitmap; any other status leaves the button empty.
                    if (status == 0) {
                        imageButton.setImageBitmap(bitmap);
                    }
                }
            });
            String imageUrl = platform.getValue("mosdk_model_model1_image");
            if(imageUrl==null||imageUrl.isEmpty()){
                imageUrl = "http://img5.duitang.com/uploads/item/201411/26/20141126144404_dc5Qk.png";
            }
            imageDownloader.downloadImage(imageUrl);

            RelativeLayout.LayoutParams imageButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            shareContent1.addView(imageButton, imageButtonLayout);

            contentTab.set(index, shareContent1);
            contentLayout.addView(shareContent1);
        }

        RelativeLayout.LayoutParams fbShareButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        fbShareButtonParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
        fbShareButtonParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117, metrics);

        String title = platform.getValue("mosdk_model_model1_buttonword");
        if (title==null||title.isEmpty()){
            title = "model1";
        }
        Button fbShareButton = new Button(activity);
        fbShareButton.setBackgroundResource(MOUtil.getDrawableIdentifier(activity, "mosdk_facebook_button_share"));
        fbShareButton.setText(title);

        fbShareButton.setTextSize(12);
        fbShareButton.setTextColor(Color.WHITE);
        fbShareButton.setPadding(1, 1, 1, 1);
        fbShareButton.setLayoutParams(fbShareButtonParams);

        fbShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Collects the app name, activity id, package name, platform user ID and the game
                // user's id and server for the reward request. The request and the opening of the
                // configured link happen together, and the page opens without waiting for the
                // reply, which is only logged.
                String moAppID = platform.getValue("mosdk_app_name");
                String activityId = platform.getValue("mosdk_model_model1_activityId");
                String packagename = mActivity.getPackageName();
                String userId = platform.getUser().getID();
                String gameRole =mGameUser.getUserId();
                String gameserver = mGameUser.getServerId();

                MOActivityRewardHttp activityRewardHttp = new MOActivityRewardHttp(mActivity);
                activityRewardHttp.setEventLister(new MOBaseHttpInterface() {

                    @Override
                    public void onRequestFinish(int aRet, Object aObj) {
                        MOLog.info("onRequestFinish");
                    }

                    @Override
                    public void onRequestError(MOError errorcode) {
                        MOLog.info("onRequestError" + errorcode);
                    }
                });

                activityRewardHttp.request(moAppID,activityId,packagename,userId,gameRole,gameserver);
                String activityLink = platform.getValue("mosdk_model_model1_link");
                openWebWithUrl(activityLink);
            }


        });
        footer.addView(fbShareButton);


        footer.addView(createExplanation(activity_mode1_type_str));
    }

    @Override
    public void onShareSuccess() {
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_success");

        FacebookOnshareHttp aOnshareHttp = new FacebookOnshareHttp(mActivity);
        aOnshareHttp.setEventLister(new MOBaseHttpInterface() {

            @Override
            public void onRequestFinish(int aRet, Object aObj) {
                MOLog.info("onRequestFinish  - args.==================");
                MOUtil.infoMessage(mActivity, str);
            }

            @Override
            public void onRequestError(MOError errorcode) {
            }
        });
        aOnshareHttp.request(mUser.getID(), mUser.getName(), mGameUser);

    }

    @Override
    public void onShareError() {
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_error");
        MOUtil.infoMessage(mActivity, String.format(str, ""));
    }

    @Override
    public void onShareCancel() {
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_cancel");
        MOUtil.infoMessage(mActivity, str);
    }

    @Override
    public void onInviteSuccess(List<String> to) {
        MOLog.info("onInviteSuccess  - args.==================");
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_success");
        MOUtil.infoMessage(mActivity, str);
        FacebookOninviteHttp aOninviteHttp = new FacebookOninviteHttp(mActivity);

        aOninviteHttp.setEventLister(new MOBaseHttpInterface() {

            @Override
            public void onRequestFinish(int aRet, Object aObj) {
                MOLog.info("onRequestFinish  - args.==================" + aObj.toString());
                List<Integer> ureward = (List<Integer>) aObj;
                FacebookActivityData likeList = actData.get("3");
                likeList.setUreward(ureward);
            }

            @Override
            public void onRequestError(MOError errorcode) {
            }
        });
        aOninviteHttp.request(mUser.getID(), mUser.getName(), mGameUser, to);

    }

    @Override
    public void onInviteError(FacebookException error) {
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_error");
        MOUtil.infoMessage(mActivity, String.format(str, error.toString()));
    }

    @Override
    public void onInviteCancel() {
        String str = MOPlatform.instance().getValue("mosdk_facebook_txt_cancel");
        MOUtil.infoMessage(mActivity, str);
    }

    @Override
    public void show() {

        super.show();
        initUI();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Close the dialog.
     */
    public void close() {
        MOActivity activity = getActivity();
        activity.dismiss();
    }
}
