/*
 * Shows a full-screen web page listing payment methods, with a URL built from the launching
 * intent's extras. A JavaScript bridge lets the page report first the product the user chose and
 * then the payment result. A successful result with a stored product is turned into an
 * "event.platform.billing.end" event carrying channel, order, product and context, which is
 * triggered through MOPlatform. A close button finishes the activity.
 */
package com.caltanix.mosdk.webpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.R;

public class WebViewActivity extends Activity implements MOConstants {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mosdk_webpay_activity_web_view);

        //获取传递过来的值
        Intent intent = this.getIntent();
        // The launching intent must carry extras; if getExtras returns null, the following
        // getString calls throw.
        Bundle bundle = intent.getExtras( );
        String moappid = bundle.getString("moappid");
        String lan = bundle.getString("language");
        String gameRole = bundle.getString("gameRole");
        String gameServer = bundle.getString("gameServer");
        String channel = bundle.getString("channel");
        // Each extra is joined into the query by string concatenation, so a missing extra shows up
        // as the text null.
        String urlString = "https://pay.gameshop.example/store/app/getPayMethods.do?" +
                "app=" + moappid + "&locale=" + lan +
                "&gamerole=" + gameRole + "&gameserver=" + gameServer +
                "&channel=" + channel;

        Button closeBtn = (Button) WebViewActivity.this.findViewById(R.id.mosdk_webpay_id_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });

        WebView webView = (WebView) WebViewActivity.this.findViewById(R.id.mosdk_webpay_id_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The page calls these methods through a global JavaScript object named androidwebview,
        // for example androidwebview.selectedProduct(...).
        webView.addJavascriptInterface(new JS_attached_class(this),"androidwebview");

        // Setting any WebViewClient keeps page navigation inside this WebView instead of handing
        // links to another app.
        webView.setWebViewClient(new WebViewClient() {

        });

        // The URL built above is replaced entirely by a fixed page when no app id was passed.
        if(moappid == null || moappid.isEmpty())
            urlString = "https://pay.gameshop.example/store/app/toBuy.do?app=APP_ID&locale=en&name=%E9%98%BF%E6%8B%89%E4%B8%81&serverid=100";
        MOLog.info("webView.loadUrl(urlString)  " + urlString);
        webView.loadUrl(urlString);

    }

    public class JS_attached_class{
        private Context ctx;
        public JS_attached_class(Activity mcontext){
            ctx = mcontext;
        }

        /**
         * Shared state between the two bridge calls: selectedProduct must run before
         * responseCallback, otherwise this is still null and the result is logged as an error.
         */
        private MOProduct selectProduct = null;

        @JavascriptInterface
        public void selectedProduct(String aId,String name, String channel, String local, String title, String des,String price,String curCode,String curSym,String priceAM){
            String channelString = getChannelSting(channel);
            String locailString = getLoacleString(local);
            // priceAM must be a decimal long; otherwise Long.valueOf throws NumberFormatException.
            long aPriceAM = Long.valueOf(priceAM);

            MOProduct product = new MOProduct(name,channelString,
                                        locailString,title,des,price,curCode,curSym,aPriceAM,aId);

            MOLog.info("mosdk: WebViewActivity->JS_attached_class -> selectedProduct = " + product.toString());

            selectProduct = product;

        }

        @JavascriptInterface
        public void responseCallback(int statusCode, String message , String productId,String channel ,String orderId  ){
            // Success needs status 0 and a non-empty productId; every other result is only logged.
            if(statusCode == 0 && productId != null && !productId.isEmpty()){
                MOLog.info("responseCallback" + statusCode + message + channel + orderId);
                MOPlatform.instance();
                MOProduct aProduct = selectProduct;
                if(aProduct==null){
                    MOLog.error("mosdk:webview responseCallback 非法商品 id = " + productId );
                }else {
                    // The event source is this bridge object, and the product comes from the last
                    // selectedProduct call.
                    MOEvent aEvent = new MOEvent(this, "event.platform.billing.end");
                    aEvent.put("arg.channel", channel);
                    aEvent.put("arg.order", orderId);
                    aEvent.put("arg.product", aProduct);
                    aEvent.put("arg.context", ctx);
                    MOPlatform.instance().trigger(aEvent);
                }
            }else{
                MOLog.info("mosdk:webView responseCallback code " + statusCode+" message:" + message );
            }
        }

    }

    /**
     * Maps a numeric channel code to a name, for example "3" gives "mycard"; a code outside "1" to
     * "9" returns null.
     */
    private String getChannelSting(String channel){
        String channelString = null;
        switch (channel) {
            case "1": //ios
                channelString = "ios";
                break;
            case "2": //gp
                channelString = "gp";
                break;
            case "3": //mycard
                channelString = "mycard";
                break;
            case "4": //test
                channelString = "test";
                break;
            case "5": //onestore
                channelString = "onestore";
                break;
            case "6": //mo
                channelString = "mo";
                break;
            case "7": //alipay
                channelString = "alipay";
                break;
            case "8": //mol
                channelString = "mol";
                break;
            case "9": //paypal
                channelString = "paypal";
                break;
            default:  //未知
                break;
        }
        return channelString;
    }

    /**
     * Maps a numeric locale code to a tag, for example "10" gives "ja-JP"; a code outside "1" to
     * "10" returns null.
     */
    private String getLoacleString(String local){
        String locailString = null;
        switch (local) {
            case "1": //en
                locailString = "en";
                break;
            case "2": //zh-Hans
                locailString = "zh-Hans";
                break;
            case "3": //zh-Hant
                locailString = "zh-Hant";
                break;
            case "4": //zh-CN
                locailString = "zh-CN";
                break;
            case "5": //zh-HK
                locailString = "zh-HK";
                break;
            case "6": //zh-MO
                locailString = "zh-MO";
                break;
            case "7": //zh-TW
                locailString = "zh-TW";
                break;
            case "8": //zh-SG
                locailString = "zh-SG";
                break;
            case "9": //ko-KR
                locailString = "ko-KR";
                break;
            case "10": //ja-JP
                locailString = "ja-JP";
                break;
            default:  //未知
                break;
        }
        return locailString;
    }
}
