/*
 * Shows one payment-channel button for each billing the platform holds, stacked down the
 * "mosdk_id_payment_channel" layout, and buys a product when one is tapped. The constructor reads
 * the calling activity, the product array and the purchase parameters from the args map and keeps
 * them in fields, because each button's click handler needs them later. A tap selects that billing
 * on the platform and buys the first product whose type equals the billing type. If a product was
 * bought the hosting activity is dismissed; otherwise an error message is shown and the list stays
 * open.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PaymentListForm extends MOForm implements MOConstants {
	/**
	 * The activity passed in under "arg.context", which is not the form's own context; purchases
	 * are started with it.
	 */
	Activity 	mContext;	
	MOProduct[] mProducts;
	HashMap<String, String> mParams;
	
	/**
	 * Lets the anonymous click listeners call the form's onClose.
	 */
	PaymentListForm self = this;
	
	public PaymentListForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
		super(aActivity);
		
		Context aContext	= getContext();
		
		this.setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_form_paymentlist"));
		
        // All three args are cast without checks, and "arg.product" and "arg.params" must be
        // present, because the log call below calls toString on both.
        mContext	= (Activity) aArgs.get("arg.context");		
        mProducts	= (MOProduct[]) aArgs.get("arg.product");
        mParams 	= (HashMap<String, String>) aArgs.get("arg.params");
        
      	MOLog.info("mProducts==================================",mProducts.toString(),mParams.toString());
      	
        MOPlatform aPlatform = MOPlatform.instance();
        HashMap<MOBillingType, MOBilling> aBillings = aPlatform.getBillings();
        
        ImageButton aClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
        aClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {		
				onClose();
			}
        });
        
        String aPackage = aContext.getPackageName();
        
        MOLog.info("PaymentListForm.<init>: package - "+aPackage);
        
        RelativeLayout aChannel = (RelativeLayout) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_payment_channel"));
        
        // The buttons follow the HashMap's iteration order, so their on-screen order is not fixed;
        // idx gives each button its own vertical slot.
        Iterator<Map.Entry<MOBillingType, MOBilling>> iter = aBillings.entrySet().iterator();
        MOBillingType key;
        int idx = 0;
        ImageButton aPayment;
        
        while (iter.hasNext()) {
        	Map.Entry<MOBillingType, MOBilling> entry = iter.next();
        	key = entry.getKey();
        	MOLog.info("key==================================" + key + ":" + key.getMOBillingType());  	
	        aPayment = createPayment(aActivity, key, idx);
	        aChannel.addView(aPayment);
	        
	        idx++;	 	        
        }
	}
	
	private ImageButton createPayment(final MOActivity aActivity, final MOBillingType key, int idx) {
		// Each button sits 70dp below the previous one: idx 0 gives 10dp and idx 2 gives 150dp. At
		// a display density of 2.0, 150dp becomes 300px.
		float 	topMarginDp = 10 + (70 * idx);
		float 	topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
														topMarginDp,
														aActivity.getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mlp.topMargin = (int) topMargin;
		mlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		ImageButton aPayment = new ImageButton(aActivity);
		aPayment.setBackgroundColor(MOUtil.getColor(aActivity, "mosdk_platform_color_0"));
		// The drawable name is "mosdk_payment_" plus the billing type string, so each billing type
		// needs a drawable with that name.
		aPayment.setBackgroundResource(MOUtil.getDrawableIdentifier(aActivity, "mosdk_payment_"+key.getMOBillingType()));
		aPayment.setLayoutParams(mlp);
		aPayment.setOnClickListener(new View.OnClickListener(){
			public void onClick(View aView) {
				MOPlatform aPlatform = MOPlatform.instance();
		        // If the platform has no billing for this key, the tap only logs.
		        MOBilling  aCurBilling =  aPlatform.getBilling(key); 
		        if(aCurBilling != null){
		        	aPlatform.setBilling(aCurBilling);
		        	boolean aHavProduct = false;
		        	MOProduct aProduct;
		        	int aCount = mProducts.length;
		        	// The loop buys only the first product whose type matches, then stops.
		        	for (int aIndex = 0; aIndex < aCount; aIndex++) {
		                aProduct = mProducts[aIndex];
		        		if(key.getMOBillingType().equals(aProduct.getType())){
		        			aPlatform.buyProduct(mContext, aProduct, mParams);
		        			aHavProduct = true;
		        			break;
		        		}
		        	}
		        	
		        	// When no product matches, the form stays open with an error; after a purchase
		        	// it closes.
		        	if (!aHavProduct) {
						MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
					} else {
						self.onClose();
					}
		        }
		        MOLog.info("key==================================" + key + ":" + key.getMOBillingType());
			}
		});
		return aPayment;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		MOLog.info("LoginForm.onStop");
	}
	
	@Override
	public void onBackPressed() {
		self.onClose();
	}
	
	/**
	 * Closing dismisses the whole hosting activity, not just this form.
	 */
	private void onClose() {
		MOActivity aActivity = getActivity();
	      	
		aActivity.dismiss();
	}
	
	
}
