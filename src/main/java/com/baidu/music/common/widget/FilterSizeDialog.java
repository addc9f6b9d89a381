/*
 * Dialog wrapping a FilterSizePicker, with a title and a message line that shows the chosen value.
 * Callers set it up with setRange, setCurrent and setFilterMessage before it is first shown.
 * onCreate then copies the range, limit, current value and suffix into the picker. While the
 * dialog is open, each picker change updates mCurrentValue and, when a suffix is set, rebuilds the
 * message. getCurrentValue returns the last value.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

public class FilterSizeDialog extends BDBaseAlertDialog {
	private FrameLayout mContentContainer;
	private TextView mTitle;
	private FilterSizePicker mSizePicker;
	private TextView mFilterMessage;
	private LinearLayout mFilterSize;
	private String mSuffix;
	private int mMessageId;
	/**
	 * -1 marks an unset value. setRange replaces it with start, and setFilterMessage with a suffix
	 * does nothing while it is still negative.
	 */
	private int mCurrentValue = -1;
	private CharSequence mMessageText;
	private LayoutInflater mInflater;
	protected int mStart;
	protected int mCurrent;
	protected int mEnd;
	/**
	 * -1 means no limit, which makes onCreate use the picker's two-argument setRange.
	 */
	protected int mNumLimit = -1;
	public FilterSizeDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout);
		mContentContainer = (FrameLayout) findViewById(R.id.dialog_content_container);
		mTitle = (TextView) findViewById(R.id.dialog_title); 
		mTitle.setText(R.string.setting_size_filter);
		mInflater = LayoutInflater.from(getContext());
		mFilterSize = (LinearLayout) mInflater.inflate(R.layout.filter_size_dialog, null, false);
		mContentContainer.addView(mFilterSize);
		mFilterMessage = (TextView) mFilterSize.findViewById(R.id.filter_message);
		mSizePicker = (FilterSizePicker) mFilterSize.findViewById(R.id.filter_size);
		if (mSizePicker != null) {
			mSizePicker.setOnChangeListener(new FilterSizePicker.OnChangedListener() {

				public void onChanged(FilterSizePicker spinner, int oldVal, int newVal) {
					mCurrentValue = newVal;
					if (mSuffix != null) {
						// The message resource gets the value and the suffix as a single format
						// argument; a value of 20 with suffix "s" passes "20s".
						mMessageText = FilterSizeDialog.this.getContext().getString(mMessageId,
								new StringBuilder(String.valueOf(mCurrentValue)).append(mSuffix).toString());
						if (mFilterMessage != null) {
							mFilterMessage.setText(mMessageText);
						}
					}
				}
			});
			if (mNumLimit < 0){
				mSizePicker.setRange(mStart, mEnd);
			}else{
				mSizePicker.setRange(mStart, mEnd, mNumLimit);
			}
			mSizePicker.setCurrent(mCurrentValue);
			if (mSuffix != null) {
				mSizePicker.setSuffix(mSuffix);
			}
		}
		if (mFilterMessage != null) {
			mFilterMessage.setText(mMessageText);
		}
	}
	
	public int getCurrentValue() {
		return mCurrentValue;
	}
	
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		if (mCurrentValue == -1) {
			mCurrentValue = start;
		}
	}
	
	/** 设置范围及限制值 */
	public void setRange(int start, int end, int numlimit) {
		mStart = start;
		mEnd = end;
		mNumLimit = numlimit;
		if (mCurrentValue == -1) {
			mCurrentValue = start;
		}
	}
	
	/**
	 * Call this after setRange or setCurrent, because the message is formatted only when
	 * mCurrentValue is at least 0. Before onCreate, mSizePicker and mFilterMessage are still null,
	 * so only the fields change.
	 */
	public void setFilterMessage(int messageId, String suffix) {
		if (mCurrentValue >= 0) {
			if (suffix != null) {
				if (mSizePicker != null) {
					mSizePicker.setSuffix(suffix);
				}
				mSuffix = suffix;
				mMessageId = messageId;
				mMessageText = getContext().getString(mMessageId, new StringBuilder(String.valueOf(mCurrentValue)).append(mSuffix).toString());
			}
			if (mFilterMessage != null) {
				mFilterMessage.setText(mMessageText);
			}
		}
	}
	
	/**
	 * These overloads only store the text. It reaches the screen in onCreate, and a later picker
	 * change replaces it only if a suffix was set.
	 */
	public void setFilterMessage(int messageId) {
		mMessageText = getContext().getString(messageId);
	}
	
	public void setFilterMessage(CharSequence message) {
		mMessageText = message;
	}
	
	public void setCurrent(int current) {
		mCurrentValue = current;
	}
	
}
