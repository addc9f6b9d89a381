/*
 * Activity that opens the share dialog for a plugin request, reading title, description, URL,
 * image path and type from intent extras. With SINGLE_ACTION it builds the dialog and shares
 * straight to the target given by the where extra; any other action shows the dialog. Both the
 * dialog's finish callback and any returned activity result close the activity.
 */
package com.baidu.music.common.plugin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.baidu.music.ui.goodvoice.share.VoiceShareWebDialog;
import com.baidu.music.ui.goodvoice.ui.BaseGoodVoiceActivity;

public class ShareActivity extends BaseGoodVoiceActivity{

	public static final String SINGLE_ACTION = "com.baidu.music.plugin.share.SHARE_SINGLE";
	public static final String GROUP_ACTION = "com.baidu.music.plugin.share.SHARE_GROUP";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Intent intent = this.getIntent();
		
		VoiceShareWebDialog mShareWebsiteDialog =  new  VoiceShareWebDialog(); 
		String title = intent.getStringExtra("title");
		String des = intent.getStringExtra("des");
		String url = intent.getStringExtra("url");
		String imagepath = intent.getStringExtra("imagepath");
		String type = intent.getStringExtra("type");
		mShareWebsiteDialog.setData(title, des, url, type, imagepath);
		mShareWebsiteDialog.setFinishCallback(new VoiceShareWebDialog.FinishCallback() {
			@Override
			public void gotoFinish() {
				ShareActivity.this.finish();
			}
		});
		final String action = intent.getAction(); 
		if(SINGLE_ACTION.equals(action)){
			// where defaults to 0 when the intent carries no such extra.
			final int where = intent.getIntExtra("where", 0);
			mShareWebsiteDialog.getAlertDialogInstance(this);
			mShareWebsiteDialog.doShare(where);			
		}
		else{
			// This path keeps the built dialog and shows it, with empty cancel and dismiss
			// listeners attached.
			Dialog dialog = mShareWebsiteDialog.getAlertDialogInstance(this);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
				}
			});
			
			dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the activity whenever a started activity returns, whatever the request or result
		// code.
		finish();
	}

	
}
