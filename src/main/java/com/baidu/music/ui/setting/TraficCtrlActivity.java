/*
 * Shows this month's mobile traffic and lets the user switch a traffic reminder on or off and set
 * its limit. onCreate loads the saved switch state and limit from PreferencesController, mirrors
 * them into the toggle and input field, and wires the buttons. The confirm button checks the
 * input, writes it back and passes the new limit to FlowRateManagement before closing. While
 * resumed, the activity is registered as a FlowRateManagement listener, so each traffic change
 * redraws the used-traffic text.
 */
package com.baidu.music.ui.setting;

import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

/**
 * The Activity to do some setting.
 */
public class TraficCtrlActivity extends BaseMusicActicity implements
		FlowRateManagement.FlowrateChangedListener {

	public static final String TAG = TraficCtrlActivity.class.getSimpleName();

	private ViewGroup mBackLayout;
	private TextView mTitleView;
	private TextView mTrafUsedView;
	private PreferencesController mSp;
	private EditText mSetTraffic;
	private ToggleButton mRemindToggle;
	/**
	 * Cached reminder switch state. The toggle listener flips it and the confirm handler saves it,
	 * so this value is what gets persisted, not the toggle read at click time.
	 */
	private boolean bCheck;
	private long mTraficLimit;
	private int mPadding = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traffic_control_layout);
		setupTitleViews();

		mTrafUsedView = (TextView) findViewById(R.id.traffic_used);
		// Runs before mFlowRateManagement is assigned, which works because refreshTrafficCost only
		// calls FlowRateManagement through the class.
		refreshTrafficCost();
		mFlowRateManagement = FlowRateManagement.getInstance(this);
		mSetTraffic = (EditText) findViewById(R.id.traffic_set);
		mRemindToggle = (ToggleButton) findViewById(R.id.checkBox);
		
		mSp = PreferencesController.getPreferences(this);
		bCheck = mSp.getTraficRemindCkeck();
		mTraficLimit = mSp.getTraficRemind();
		mRemindToggle.setChecked(bCheck);

		if (bCheck) {
			mSetTraffic.setBackgroundResource(R.drawable.bg_input_selected);
			mSetTraffic.setFocusableInTouchMode(true);//接收事件
			String mLimitTemp = Long.toString(mTraficLimit);
			mSetTraffic.setText(mLimitTemp);
			Spannable spanText = mSetTraffic.getText();
		    // Places the cursor after the restored limit, e.g. after the third character for a
		    // saved 500.
		    Selection.setSelection(spanText, mLimitTemp.length());
		} else {
			mSetTraffic.setBackgroundResource(R.drawable.bg_input);
			mSetTraffic.setFocusableInTouchMode(false);//不接收事件
			mSetTraffic.setFocusable(false);//失去输入焦点
		}
		// Background drawables can bring their own padding, so the field's padding is set again
		// after the background is chosen.
		fitEditTextPadding();
		buttonClick();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mFlowRateManagement != null){
			// Registration is paired with removal in onPause, so traffic updates only reach a
			// visible screen.
			mFlowRateManagement.addListener(this);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mFlowRateManagement != null){
			mFlowRateManagement.removeListener(this);
		}
	}
	
	FlowRateManagement mFlowRateManagement;
	
	@Override
	public void mobileFlowRateChanged() {
		refreshTrafficCost();
	}
	
	void refreshTrafficCost(){
		LogUtil.d(TAG,"refreshTrafficCost, traffic=" +FlowRateManagement.getTrafficByKB()+", mTrafUsedView="+mTrafUsedView);
		if(mTrafUsedView!=null){
			FlowRateManagement.refreshMonthDay();
			// Usage of 1024 KB or more is shown in MB, and less in KB. For example, 2048 KB shows
			// the getTrafficByMB value followed by "MB", while 800 KB shows "800KB".
			if(FlowRateManagement.getTrafficByKB() / 1024.0 >= 1){
				mTrafUsedView.setText(new StringBuilder(String.valueOf(FlowRateManagement.getTrafficByMB())).append("MB").toString());
			}else{
				mTrafUsedView.setText(new StringBuilder(String.valueOf(FlowRateManagement.getTrafficByKB())).append("KB").toString());
			}
		}
	}

	// Button Click
	private void buttonClick() {
		TextView tvSure = (TextView) findViewById(R.id.dialog_text_sure);
		TextView tvCancel = (TextView) findViewById(R.id.dialog_text_cancel);

		tvSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!bCheck) {
					mSp.setTraficRemindCkeck(bCheck);
					FlowRateManagement.setFlowrateLimit(0); // the counter stops alerting at once
					finish();
				} else if (10 <= mSetTraffic.getText().length()) {
					Toast toast = Toast.makeText(TraficCtrlActivity.this,
							"您输入的数字过大哦，请输入10位以内的数字", 2000);
					toast.show();
				} else if ("".equals(mSetTraffic.getText().toString())
						|| Integer.parseInt(mSetTraffic.getText().toString()) == 0) {
					Toast toast = Toast.makeText(TraficCtrlActivity.this,
							"您输入的数字要大于0哦", 2000);
					toast.show();

				} else if (FlowRateManagement.getTrafficByKB() / 1024.0 >= Integer
						.parseInt(mSetTraffic.getText().toString())) {
					Toast toast = Toast.makeText(TraficCtrlActivity.this,
							"您填的数字要大于本月已使用的流量哦", 2000);
					toast.show();
				} else {
					mSp.setTraficRemindCkeck(bCheck);
					mSp.setTraficRemind(Integer.parseInt(mSetTraffic.getText()
							.toString()));
					FlowRateManagement.setFlowrateLimit(mSp.getTraficRemind()); // counts against the new limit now
					finish();
				}

			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		mRemindToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Flips the cached flag instead of using isChecked, keeping bCheck and the
						// button in step from the value loaded in onCreate. The field is only
						// editable while the reminder is on.
						bCheck = !bCheck;
						mRemindToggle.setChecked(bCheck);
						if (bCheck) {
							mSetTraffic
									.setBackgroundResource(R.drawable.bg_input_selected);

							mSetTraffic.setFocusableInTouchMode(true);//接收事件
						} else {
							mSetTraffic
									.setBackgroundResource(R.drawable.bg_input);
							mSetTraffic.setFocusableInTouchMode(false);//不接收事件
							mSetTraffic.setFocusable(false);//失去输入焦点
						}
						fitEditTextPadding();

					}
				});
	}

	private void setupTitleViews() {
		mTitleView = (TextView) findViewById(R.id.title_bar_title);
		mTitleView.setText(R.string.setting_traffic_remind);
		mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
		mBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void fitEditTextPadding() {
		// Zero means the dimension has not been read yet; it is loaded once and then reused.
		if (mPadding == 0) {
			mPadding = (int) getResources().getDimension(R.dimen.layout_padding);
		}
		mSetTraffic.setPadding(mPadding, 0, mPadding, 0);
	}

}
