/*
 * Acts as an entry activity: onCreate initialises BdCore, submits a page-view statistic, records
 * the launch time and at once starts BrowserActivity. It then registers an inner receiver for
 * connectivity and date-change broadcasts. That receiver updates the network mode held in
 * BdNetStat and submits the statistic again when the date changes, and onDestroy unregisters it.
 * Each remaining launch method starts one other activity with an explicit intent.
 */
package com.baidu.searchbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.baidu.browser.BrowserActivity;
import com.baidu.browser.base.MainActivity;
import com.baidu.browser.core.BdCore;
import com.baidu.browser.core.net.BdNetStat;
import com.baidu.browser.core.util.BdLog;
import com.baidu.browser.explorer.test.BdExploreViewActivity;
import com.baidu.browser.version.BdPvStatistic;
import com.baidu.browser.webkit.test.BdWebViewActivity;
import com.baidu.browser.webpool.test.BdWebPoolViewActivity;

public class SearchBrowserActivity extends Activity {
    
    /**
     * Kept so onDestroy can unregister the same instance; null once unregistered.
     */
    private MyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BdCore.getInstance().onInit(this);
        // submitPv gets false here and true from the date-change branch of the receiver.
        BdPvStatistic.getInstance(SearchBrowserActivity.this).submitPv(false);
        //save lauch time
        BdPvStatistic.getInstance(this).saveLauchTime();
        
        launchBrowserActivity();
        
        //register receiver
        mReceiver = new MyReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        // Registered after BrowserActivity is started, so this activity keeps receiving these
        // broadcasts while that one is in front, until onDestroy.
        registerReceiver(mReceiver, mIntentFilter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The null check and reset make a repeated call harmless, since unregistering a receiver
        // that is no longer registered throws IllegalArgumentException.
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
    
    
    public void launchMainActivity(){
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);  
        startActivity(intent);
    }
    
    /**
     * 启动显示网页用的WebViewActivity
     */
    public void launchWebViewActivity(){
        Intent intent = new Intent();
        intent.setClass(this, BdWebViewActivity.class);  
        startActivity(intent);
    }
    
    /**
     * 启动显示网页用的WebPoolViewActivity
     */
    public void launchWebPoolViewActivity(){
        Intent intent = new Intent();
        intent.setClass(this, BdWebPoolViewActivity.class);  
        startActivity(intent);
    }
    
    
    /**
     * 启动测试ExploreView用的Activity
     */
    public void launchExploreViewActivity(){
        Intent intent = new Intent();
        intent.setClass(this, BdExploreViewActivity.class);  
        startActivity(intent);
    }
    
    
    /**
     * 启动BrowserActivity
     */
    public void launchBrowserActivity(){
        Intent intent = new Intent();
        intent.setClass(this, BrowserActivity.class);  
        startActivity(intent);
    }

    /**
     * Non-static so it can call the activity's getSystemService and hand the activity to
     * BdPvStatistic.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // With no active network the mode becomes "no_net". Otherwise it is the lowercased
            // type name (a type "WIFI" gives "wifi"), and the extra is the subtype and extra info
            // joined by "-", where a null extra info appears as "null".
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
                BdLog.v("activeNetInfo=" + activeNetInfo);
                
                if (activeNetInfo != null ) {
                    BdNetStat.getInstance().setNetmode(activeNetInfo.getTypeName().toLowerCase());
                    
                    String extra = activeNetInfo.getSubtypeName() + "-" + activeNetInfo.getExtraInfo();
                    BdNetStat.getInstance().setNetmodeExtra(extra);
                } else {
                    BdNetStat.getInstance().setNetmode("no_net");
                }
            }else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)){
                BdLog.i("time has changed");
                BdPvStatistic.getInstance(SearchBrowserActivity.this).submitPv(true);
            }
        }
        
    }
}
