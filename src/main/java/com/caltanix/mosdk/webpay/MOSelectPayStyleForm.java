/*
 * Shows a dialog that lists third-party payment options for the user to pick from. The constructor
 * stores the activity, plugin and title. onCreate then fills in the title and builds the list from
 * a comma-separated platform setting. The plugin and the dialog itself are passed on to the list
 * adapter. The dialog cannot be cancelled with the back key; only its close button dismisses it.
 */
package com.caltanix.mosdk.webpay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.R;

public class MOSelectPayStyleForm extends Dialog {
	
	private String formTitle;
	private Activity activity;
	private Plugin plugin;
	
    public MOSelectPayStyleForm(Activity aActivity,Plugin plugin,String formTitle){
        super(aActivity);
        // Window features must be requested before content is set, and setContentView only runs
        // later in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        Window wnd= this.getWindow();
        View view=wnd.getDecorView();
        view.setPadding(0, 0, 0, 0);
        this.activity = aActivity;
        this.plugin = plugin;
        this.formTitle = formTitle;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.mosdk_webpay_select_pay_style_form);
        
        TextView textView = (TextView)this.findViewById(R.id.mosdk_webpay_select_pay_style_form_title);
        textView.setText(this.formTitle);
        
        ImageButton colseBTN = (ImageButton)this.findViewById(R.id.mosdk_webpay_select_pay_style_form_colse_btn);
        colseBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MOSelectPayStyleForm.this.dismiss();
			}
		});
        
        // Splitting on commas turns a value like "a,b" into two list rows, while an empty value
        // still gives one empty row.
        String[] styles = MOPlatform.instance().getValue("mosdk_gppackage_thirdpay_options").split("\\,");
        SelectPaySytleListViewAdapter adapter = new SelectPaySytleListViewAdapter(this.activity.getApplicationContext(),styles,plugin,this);
        ListView listView =(ListView) this.findViewById(R.id.mosdk_webpay_select_pay_style_form_content_listview);
        listView.setAdapter(adapter);
    }
    
     @Override
     protected void onStop(){
    	 super.onStop();
     }
     
     /**
      * The title is read only in onCreate, so a call after the dialog has been created does not
      * change the visible text.
      */
     public void setFormTitle(String formTitle) {
 		this.formTitle = formTitle;
 	}
     
}
