/*
 * Shows the about screen with the app version, the player-core version and a tappable agreement
 * link, and closes when the title bar is tapped.
 */
package com.baidu.music.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.util.audiocore.AudioPlayer;
import com.ixderex.mp3.oemc.android.R;

public class AboutActivity extends BaseMusicActicity  {

    TextView mTitleView;
    private TextView mAppInfo;
    private TextView mPlayerInfo;
    private TextView mProtocalUrl;
    private ViewGroup mBackLayout;

    Button btn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_about_layout);
        setupTitleViews();
        
        String versionName = EnvironmentUtilities
                .getVersionName(getApplicationContext());
        // Any version name other than the hard-coded release string gets a beta suffix appended.
        if (!"4.3.0".equals(versionName)) {
            versionName += "beta版";
        }

        mAppInfo = (TextView) findViewById(R.id.app_info);
        mAppInfo.setText("悦听手机版 V"+versionName);
        
        mPlayerInfo = (TextView) findViewById(R.id.player_info);
        // append keeps whatever label text the layout already holds and adds the version after it.
        mPlayerInfo.append("播放核心版本：  V"+AudioPlayer.getVersion());
        mProtocalUrl = (TextView) findViewById(R.id.protocal_url);
        mProtocalUrl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The agreement page is opened with ACTION_VIEW in whichever app handles the link.
                Uri uri = Uri.parse("http://music.example/help/agreement.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
    
    private void setupTitleViews() {
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.software_about_title);
        mBackLayout =(ViewGroup) findViewById(R.id.title_bar);
        // The whole title bar, not just an icon, acts as the back control.
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               finish();
                
            }
        });
    }


}
