/*
 * Shows a deprecated screen listing six fixed app recommendations, and tapping one opens that
 * package's store page. initViews fills mAppList with ApplicationModel entries, and the adapter
 * renders each entry's icon and title. The click handler passes the entry's mAddress as a package
 * name to openAppInMarket, which tries the market: scheme first and falls back to a web store URL.
 */
package com.baidu.music.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SoftwareActivity extends BaseMusicActicity {
	ListView mListView;
	enum Type {
		MARKET, URL
	}

	/**
	 * mAddress carries the package name that the click handler sends to the store.
	 */
	class ApplicationModel {
		public Drawable mIcon;
		public String mTrackName;
		public String mAddress;
		public Type mType;
		
		public ApplicationModel(Drawable icon, String title,
				String address, Type type) {
			mIcon = icon;
			mTrackName = title;
			mAddress = address;
			mType = type;
		}
		
		/**
		 * Leaves every field null; initViews fills them by direct assignment, and most entries get
		 * no icon.
		 */
		public ApplicationModel() {
			
		}
	}

	class ViewHolder {
		public ImageView mIcon;
		public TextView mLine1Text;
	}
	
	class OnlineHomepageListAdapter extends ArrayAdapter<ApplicationModel> {

		private Context mContext;
		int mLayoutID;
		LayoutInflater inflater;
		private List<ApplicationModel> mApps;

		public OnlineHomepageListAdapter(Context context, int resource,
				int textViewResourceId, List<ApplicationModel> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			mLayoutID = resource;
			mApps = objects;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			ApplicationModel item = mApps.get(position);
			if (view == null) {
				// Inflated without a parent; the holder saves the two child views so recycled rows
				// skip findViewById.
				view = inflater.inflate(mLayoutID, null);
				holder = new ViewHolder();
				holder.mIcon = (ImageView)view.findViewById(R.id.tp_home_item_icon);
				holder.mLine1Text = (TextView)view.findViewById(R.id.tp_home_item_title);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			// Entries without an icon pass null here, which clears the image, so a recycled row
			// never keeps the previous row's icon.
			holder.mIcon.setImageDrawable(item.mIcon);
			holder.mLine1Text.setText(item.mTrackName);
			return view;
		}
	}
	
	ArrayList<ApplicationModel> mAppList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.software);
		initViews();
	}

	private void initViews() {
		ImageButton mBackButton = (ImageButton) findViewById(R.id.title_bar_left);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SoftwareActivity.this.finish();
			}
		});
		
		TextView mTitleView = (TextView) findViewById(R.id.title_bar_title);
		mTitleView.setText("软件推荐");
		mListView = (ListView) findViewById(R.id.applist);
		mAppList = new ArrayList<ApplicationModel>();
		// Only the third and sixth entries are given icons.
		ApplicationModel app = new ApplicationModel();
		app.mTrackName = "百度文库";
		app.mAddress = "com.baidu.wenku";
		mAppList.add(app);
		
		ApplicationModel app1 = new ApplicationModel();
		app1.mTrackName = "百度百科";
		app1.mAddress = "com.baidu.baike";
		mAppList.add(app1);
		
		ApplicationModel app2 = new ApplicationModel();
		app2.mTrackName = "百度视频";
		app2.mAddress = "com.baidu.video";
		app2.mIcon = getResources().getDrawable(R.drawable.video);
		mAppList.add(app2);
		
		ApplicationModel app3 = new ApplicationModel();
		app3.mTrackName = "百度知道";
		app3.mAddress = "com.baidu.iknow";
		mAppList.add(app3);
		
		ApplicationModel app4 = new ApplicationModel();
		app4.mTrackName = "百度身边";
		app4.mAddress = "com.baidu.shenbian";
		mAppList.add(app4);
		
		ApplicationModel app5 = new ApplicationModel();
		app5.mTrackName = "百度旅游";
		app5.mAddress = "com.baidu.travel";
		app5.mIcon = getResources().getDrawable(R.drawable.travel);
		mAppList.add(app5);

		// The adapter wraps mAppList itself, so a click position indexes the same list the rows
		// were drawn from.
		BaseAdapter adapter = new OnlineHomepageListAdapter(SoftwareActivity.this,
				R.layout.setting_software, 0, mAppList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked row position.
				openAppInMarket(mAppList.get(arg2).mAddress, SoftwareActivity.this);
			}
		});
	}

	public void openAppInMarket(String packageName, Context context) {
		// A null context or a null or empty package name returns without starting anything.
		if (null == context || null == packageName
				|| packageName.length() == 0) {
			return;
		}
		String marketAppUrl = "market://details?id=" + packageName;
		String marketHttpUrl = "http://market.android.com/details?id="
				+ packageName;
		boolean isStartMarketApp = true;
		// startActivity throws when no installed app handles the market: scheme. That sets the
		// flag to false and the browser URL is tried instead, and a failure of the fallback is
		// swallowed with no message.
		try {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(marketAppUrl));
			context.startActivity(intent);
		} catch (Exception e) {
			isStartMarketApp = false;
		}
		if (!isStartMarketApp) {
			try {
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(marketHttpUrl));
				context.startActivity(intent);
			} catch (Exception e) {
			}
		}

	}
}
