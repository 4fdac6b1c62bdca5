/*
 * Fills a list with one image button per payment-type tag from a string array and turns a tap on a
 * button into a call on the matching listener method. The same tag string picks the button
 * background through getResourceId and drives the click dispatch through the view tag set in
 * getView. A tap first dismisses the dialog given at construction, if there is one, and then
 * reports the choice. The listener, data and context can be replaced later through the setters.
 */
package com.caltanix.mosdk.webpay;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.R;

public class SelectPaySytleListViewAdapter extends BaseAdapter implements View.OnClickListener, MOConstants{
	
	private Context context;
	private String[] data ;

	private Dialog dialog ;
	
	private SelectPaySytleListViewAdapterListener adapterListener;
	
	
	public SelectPaySytleListViewAdapter(Context context,String[] data,SelectPaySytleListViewAdapterListener adapterListener,Dialog dialog) {
		this.context = context;
		this.data = data;
		this.adapterListener = adapterListener;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list instead of throwing.
		return data == null ? 0 : data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(context == null)
			context = parent.getContext();
		if(convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mosdk_webpay_select_pay_style_listview_cell, null);
		String btnTyple = data[position];   //btnType
		ImageButton v = (ImageButton) convertView.findViewById(R.id.mosdk_webpay_select_pay_style_listview_cell_btn);
		context.getResources();
		v.setBackgroundResource(getResourceId(btnTyple));
		// The tag carries the type string to onClick; for example, data {"gp","paypal"} at
		// position 1 tags the button "paypal".
		v.setTag(btnTyple);
		MOLog.info("mosdk:SelectPaySytleListViewAdapter.getView : " + btnTyple);
		v.setOnClickListener(this);
		return convertView;
	}
	

	public void setContext(Context context) {
		this.context = context;
	}

	public void setData(String[] data) {
		this.data = data;
	}

	public void setAdapterListener(
			SelectPaySytleListViewAdapterListener adapterListener) {
		this.adapterListener = adapterListener;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before any callback runs, even when no listener is set.
		if(dialog != null)
			dialog.dismiss();
		if(adapterListener == null)
			MOLog.info("mosdk:select pay style adapterListener 为空");
		else{
			String tag = (String) v.getTag();
			switch (tag) {
			case "gp":
				adapterListener.select_GP_pay();
				break;
				
			case "mol":
				adapterListener.select_mol_pay();
				break;
				
			case "paypal":
				adapterListener.select_paypal_pay();
				break;
				
			case "mycard":
				adapterListener.select_mycard_pay();
				break;
				
			case "gpextra":
				adapterListener.select_gpextra_pay();
				break;
				
			case "paymentwall":
				adapterListener.select_paymentWall_pay();
				break;
				
			case "others":
				adapterListener.select_others_pay();
				break;
				
			// Any tag outside the seven known strings goes to select_unkown_pay.
			default:  //未知
				adapterListener.select_unkown_pay();
				break;
			}
		}
	}
	
	/**
	 * 根据string获取资源id
	 */
	private int getResourceId(String type){
		int id;
		switch (type) {
		case "gp":
			id =  R.drawable.mosdk_webpay_select_pay_style_gp_btn_bg;
			break;
			
		case "mol":
			id =  R.drawable.mosdk_webpay_select_pay_style_mol_btn_bg;
			break;
			
		case "paypal":
			id =  R.drawable.mosdk_webpay_select_pay_style_paypal_btn_bg;
			break;
			
		case "mycard":
			id =  R.drawable.mosdk_webpay_select_pay_style_mycard_btn_bg;
			break;
			
		// "gpextra" and unknown types reuse the "gp" background, so their buttons look the same.
		case "gpextra":
			id =  R.drawable.mosdk_webpay_select_pay_style_gp_btn_bg;
			break;
			
		case "paymentwall":
			id =  R.drawable.mosdk_webpay_select_pay_style_paymentwall_btn_bg;
			break;
			
		case "others":
			id =  R.drawable.mosdk_webpay_select_pay_style_others_btn_bg;
			break;
			
		default:  //未知
			id =  R.drawable.mosdk_webpay_select_pay_style_gp_btn_bg;
			break;
		}
		return id;
	}
	
	/**
	 * Has one callback per known type tag and one for unrecognized tags; onClick calls exactly one
	 * of them per tap when a listener is set.
	 */
	public interface SelectPaySytleListViewAdapterListener {
		public void select_GP_pay();
		public void select_mol_pay();
		public void select_paypal_pay();
		public void select_mycard_pay();
		public void select_gpextra_pay();
		public void select_paymentWall_pay();
		public void select_others_pay();
		public void select_unkown_pay();
	}
}
