/*
 * Merges adapters for a spinner by sending each drop-down row to the piece that owns that
 * position; the add-view overrides do nothing.
 */
package com.baidu.music.common.widget.mergeadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class MergeSpinnerAdapter extends MergeAdapter {
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View result = null;
		for (ListAdapter piece : getPieces()) {
			int size = piece.getCount();
			// With pieces of 3 and 5 rows, position 4 skips the first piece and becomes row 1 of
			// the second. Each piece must be a SpinnerAdapter, and a position past the last piece
			// returns null.
			if (position < size) {
				result = ((SpinnerAdapter) piece).getDropDownView(position, convertView, parent);
				break;
			}
			position -= size;
		}
		return (result);
	}

	@Override
	public void addViews(List<View> views) {
	}

	@Override
	public void addViews(List<View> views, boolean enabled) {
	}

	@Override
	public void addView(View view) {
	}

	@Override
	public void addView(View view, boolean enabled) {
	}
}
