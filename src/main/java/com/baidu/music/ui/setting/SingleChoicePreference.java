/*
 * Adds an explicit confirm and cancel pair to a list preference's single-choice dialog. A tapped
 * row is only recorded in mClickedEntryIndex, and onDialogClosed commits the matching entry value
 * when the dialog closes positively.
 */
package com.baidu.music.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ixderex.mp3.oemc.android.R;

public class SingleChoicePreference extends ListPreference {

	public SingleChoicePreference(Context context) {
		this(context, null);
	}

	public SingleChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置内容
	 */
	public void setEntries(int[] entries) {
		// An empty array returns early and leaves the current entries in place.
		if (entries.length == 0)
			return;

		CharSequence[] chars = new CharSequence[entries.length];
		Resources res = getContext().getResources();
		for (int i = 0; i < entries.length; i++) {
			// Each resource id is resolved with getString, so entry order follows the array.
			chars[i] = res.getString(entries[i]);
		}
		setEntries(chars);
	}

	/** 下标 */
	private int mClickedEntryIndex;

	/**
	 * 设置选中
	 */
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		String value = getValue();

		// 这里查找value对应的下标
		int index = findIndexOfValue(value);
		// findIndexOfValue returns -1 when the value is absent. Then no row is preselected, and
		// nothing is committed unless a row is tapped.
		mClickedEntryIndex = index;
		builder.setSingleChoiceItems(getEntries(), index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping a row only records it; the dialog stays open until a button is pressed.
				mClickedEntryIndex = which;
			}
		});

		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Routes through the preference's own onClick with the positive button id, so
				// onDialogClosed receives positiveResult as true.
				SingleChoicePreference.this.onClick(dialog, DialogInterface.BUTTON1);
			}
		});
	}

	/**
	 * 对话框关闭时
	 */
        protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] chars = getEntryValues();

		// Example: with values a, b, c and current value b, the index starts at 1. Tapping row 2
		// and confirming passes c to the change listener, and if the listener returns false the
		// value stays b.
		if (positiveResult && mClickedEntryIndex >= 0 && chars != null) {
			String value = chars[mClickedEntryIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
}
