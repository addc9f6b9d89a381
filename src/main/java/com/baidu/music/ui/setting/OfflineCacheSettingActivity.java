/*
 * Lets the user pick which offline caches to delete, the cloud favorite cache and the lyric and
 * image files, then deletes them in the background. Tapping a row flips its flag and check mark.
 * The confirm button either finishes at once when nothing is picked or shows a confirmation
 * dialog. Confirming shows a loading dialog and runs ClearTask, which reads the two flags and
 * deletes the picked caches. It then hides the loading dialog, shows a toast and finishes.
 */
package com.baidu.music.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public class OfflineCacheSettingActivity extends BaseMusicActicity {
    /** 标题栏 */
    private TextView mTitleView;
    private ViewGroup mBackLayout;
    private Context mContext;
    /** 清除云收藏缓存是否选中 */
    private boolean mCloudRemoveCheck;
    /** 清除歌词图片缓存是否选中 */
    private boolean mLyricImageRemoveCheck;

    private CheckedTextView mCloudCheckBox;
    private CheckedTextView mLyricImageCheckBox;
    private RelativeLayout mCloudCheckBoxLayout;
    private RelativeLayout mLyricImageCheckBoxLayout;

    private TextView mCloudSizeText;
    private TextView mLyricImageSizeText;

    private Dialog mConfirmDialog;
    private LoadingDialog mLoadingDialog;

    public OfflineCacheSettingActivity() {
        mCloudRemoveCheck = false;
        mLyricImageRemoveCheck = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_offline_cache_setting);

        setupTitleViews();
        setCheckView();
        setConfirmClickView();
        setCacheDataView();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    }
    
    @Override
    public void onResume() {
        super.onResume();

    }
    
    @Override
    protected void onPause() {
        super.onPause();

    }
    
    @Override
    protected void onDestroy() {
        
        // Closes a showing loading dialog before the activity goes away, for example when it is
        // destroyed while ClearTask runs.
        unShowDialogLoading();
        
        super.onDestroy();
    }

    private void setCacheDataView() {
        mCloudSizeText = (TextView)findViewById(R.id.cache_cloud_size);
        mLyricImageSizeText = (TextView)findViewById(R.id.cache_lyric_image_size);
    }

    private void setCheckView() {
        mCloudCheckBox = (CheckedTextView)findViewById(R.id.remove_cache_cloud_fav);
        mLyricImageCheckBox = (CheckedTextView)findViewById(R.id.remove_cache_lyric_image);
        
        mCloudCheckBoxLayout = (RelativeLayout)findViewById(R.id.cache_cloud_fav_remove_layout);
        mLyricImageCheckBoxLayout = (RelativeLayout)findViewById(R.id.cache_lyric_image_remove_layout);
        
        // The whole row is the touch target; the check box only mirrors the flag.
        mCloudCheckBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCloudRemoveCheck = !mCloudRemoveCheck;
                mCloudCheckBox.setChecked(mCloudRemoveCheck);
            }
        });
        
        mLyricImageCheckBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mLyricImageRemoveCheck = !mLyricImageRemoveCheck;
                mLyricImageCheckBox.setChecked(mLyricImageRemoveCheck);
            }
        });
    }

    private void setConfirmClickView() {

        TextView tvSure = (TextView) findViewById(R.id.dialog_text_sure);
        TextView tvCancel = (TextView)findViewById(R.id.dialog_text_cancel);
        tvSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing picked, confirm acts like cancel and no dialog is shown.
                if (!mCloudRemoveCheck && !mLyricImageRemoveCheck) {
                    finish();
                    return;
                }

                // Kept in a field so both button handlers can dismiss it.
                mConfirmDialog = DialogUtils.getMessageDialog(mContext,
                        mContext.getString(R.string.offline_cache_clear_confirm),
                        mContext.getString(R.string.offline_cache_description),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mConfirmDialog != null) {
                                    mConfirmDialog.dismiss();
                                }
                                
                                // Shown before the task starts so it is visible during deletion.
                                showDialogLoading();
                                
                                new ClearTask().execute();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mConfirmDialog != null) {
                                    mConfirmDialog.dismiss();
                                }
                            }
                        });
                mConfirmDialog.show();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置标题栏跟标题
     */
    private void setupTitleViews() {
        mTitleView = (TextView) this.findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.setting_offline_remove);
        mBackLayout = (ViewGroup) this.findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfflineCacheSettingActivity.this.finish();
            }
        });
    }
    
    private void showDialogLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, "清理中，请稍候...");
        }
        
        // The key listener is set on each show; Back on key down hides only the loading dialog,
        // while ClearTask keeps running and still finishes the activity when done.
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    unShowDialogLoading();
                    return true;
                }

                return false;
            }
        });

        mLoadingDialog.show();
    }
    
    private void unShowDialogLoading() {
        // Does nothing when the dialog was never created or is not showing, so onDestroy and
        // onPostExecute can both call it.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.cancel();
        }
    }
    
    /**
     * Called only from ClearTask.doInBackground, so the file deletion stays off the UI thread.
     */
    private void clearImageAndLyric() {
        clearImageFiles();
        clearLyricFiles();
    }
    
    
    private void clearImageFiles() {
        FileUtils.delAllFileWithoutDir(EnvironmentUtilities.getImageMusicPath());
    }
    
    private void clearLyricFiles() {
        FileUtils.delAllFileWithoutDir(EnvironmentUtilities.getTingLyricPath());
    }
    
    /**
     * Background deletion task whose Boolean result picks the toast text.
     */
    class ClearTask extends AsyncTask<Integer, Integer, Boolean> {
        
        @Override
        protected Boolean doInBackground(Integer... params) {
            OfflineCachingController occ = OfflineCachingController.getInstance(getApplicationContext());
            // Each flag is checked separately, so both caches are cleared when both rows were
            // picked.
            if (mCloudRemoveCheck) {
                occ.clearAllCache(null);
            }
            if (mLyricImageRemoveCheck) {
                clearImageAndLyric();
            }
            
            // Returns true once the picked steps have run, so the completion toast is shown.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread: it hides the loading dialog, shows the toast, then closes the
            // screen whatever the result.
            unShowDialogLoading();
            
            if (result) {
                Toast.makeText(getApplicationContext(), "缓存清理完成", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "缓存清理失败", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
        
    }
}
