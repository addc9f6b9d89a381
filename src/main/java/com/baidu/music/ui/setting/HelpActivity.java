/*
 * Runs a four-page welcome guide in which each page is an inflated CellLayout holding one welcome
 * image. The pages are added to a Workspace, which reports page changes back through
 * IWorkspaceListener. Those callbacks keep the DocIndicator in step and show the start button only
 * on the last page. Pressing that button or Back opens the main UI with the launch extras and
 * finishes this activity.
 */
package com.baidu.music.ui.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.widget.CellLayout;
import com.baidu.music.common.widget.DocIndicator;
import com.baidu.music.common.widget.Workspace;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIController;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class HelpActivity extends BaseMusicActicity implements View.OnClickListener,
        Workspace.IWorkspaceListener {
    protected static final String TAG = "HelpActivity";

    private Workspace mWorkspace = null;
    private DocIndicator mDocIndicator = null;
    private TextView mStartButton;

    private ArrayList<CellLayout> cellList = new ArrayList<CellLayout>();
    /**
     * Page count used to detect the last page; it must match the number of cells added in
     * initCells.
     */
    private static int cellNum = 4;

    // 动画
    private Animation mAnimationLeftOut;
    private Animation mAnimationRightIn;

    // 是否已进入主页面
    private boolean mExited = false;
    private Bundle mExtraBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launch extras are kept and passed on unchanged to the main UI in doStartActivity.
        mExtraBundle = getIntent().getExtras();

        // Both feature requests must come before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help);
        setupViews();

        mAnimationLeftOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_left_help);
        mAnimationRightIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_right_help);

        mAnimationLeftOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // When the slide-out animation ends, the workspace moves one screen forward.
            @Override
            public void onAnimationEnd(Animation animation) {
                mWorkspace.setCurrentScreen(mWorkspace.getCurrentScreen() + 1);
            }
        });

    }
    
    @Override
    protected void onResume() {
    	LogUtil.d(TAG, "onResume");
        super.onResume();
        // Resuming this screen ends the launch timing recorded by LogController.
        LogController.createInstance(getApplicationContext()).endRecordLaunch();
    }

    protected void setupViews() {
        mWorkspace = (Workspace) findViewById(R.id.help_workspace);
        mDocIndicator = (DocIndicator) findViewById(R.id.help_indicator);
        mStartButton = (TextView) findViewById(R.id.start);
        mStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入主页面
                mExited = true;
                doStartActivity();
            }
        });

        mWorkspace.setWorkspaceListener(this);
        initCells();
        // Seeds the indicator from the workspace's child count and current screen once the pages
        // are added.
        updateIndicatorFromWorkspace();
    }

    private void initCells() {
        // The add order is the page order; with cellNum 4, the fourth image is the page that shows
        // the start button.
        mWorkspace.addView(createCellLayout(R.drawable.welcome_1));
        mWorkspace.addView(createCellLayout(R.drawable.welcome_2));
        mWorkspace.addView(createCellLayout(R.drawable.welcome_3));
        mWorkspace.addView(createCellLayout(R.drawable.welcome_4));
    }

    private void updateIndicatorFromWorkspace() {
        mDocIndicator.setTotal(mWorkspace.getChildCount());
        mDocIndicator.setCurrent(mWorkspace.getCurrentScreen());
    }

    /**
     * 创建单元组件
     * 
     * @param imgId 图片资源id
     * @return 单元组件
     */
    private CellLayout createCellLayout(int imgId) {
        // Inflated without a parent; the caller adds it to the workspace.
        CellLayout cell = (CellLayout) getLayoutInflater().inflate(
                R.layout.help_item, null);

        ImageView img = (ImageView) cell.findViewById(R.id.help_item_img);
        img.setImageResource(imgId);

        cellList.add(cell);
        return cell;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void showStartButton() {
        mStartButton.setVisibility(View.VISIBLE);
    }

    private void hideStartButton() {
        mStartButton.setVisibility(View.GONE);
    }
    
    private void doStartActivity(){
        UIController.showNewUIMain(HelpActivity.this, mExtraBundle);
        // Flag set before finishing so other code can tell the main activity has been started.
        MusicUtils.mMainActivityExist = true;
        finish();
    }

    @Override
    public void onUpdateTotalNum(int total) {
        if (mDocIndicator != null) {
            mDocIndicator.setTotal(total);
        }
    }

    @Override
    public void onUpdateCurrent(int current) {
        if (mDocIndicator != null) {
            mDocIndicator.setCurrent(current);
        }

        // With cellNum 4 the button appears at index 3, the last page, and is hidden on indices 0
        // to 2.
        if (current >= cellNum - 1) {
            showStartButton();
        } else {
            hideStartButton();
        }
    }

    /**
     * Back does not leave here; like the start button it opens the main UI and consumes the key,
     * while other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 进入主页面
            mExited = true;
            doStartActivity();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
