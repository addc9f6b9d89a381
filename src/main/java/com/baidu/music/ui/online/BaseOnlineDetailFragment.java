/*
 * Adds a package-visible BDPullListView field for subclasses to set, while onViewCreated only
 * delegates to BaseFragment.
 */
package com.baidu.music.ui.online;

import android.os.Bundle;
import android.view.View;

import com.baidu.music.common.widget.BDPullListView;
import com.baidu.music.ui.BaseFragment;

public class BaseOnlineDetailFragment extends BaseFragment{

	BDPullListView listview;

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}


}
