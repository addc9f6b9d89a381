/*
 * Shows web search results for a keyword passed in the intent extras inside an embedded browser,
 * placed on the second page of a two-page pager whose first page is blank, so swiping back to it
 * closes the screen. The browser is always reached through Browser.getInstance(this). The toolbar
 * buttons, the back key and each lifecycle callback forward to that instance. On teardown the
 * browser's root view is detached from its parent and its container is emptied before the
 * browser's memory is freed.
 */
package com.baidu.music.ui.search;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.browser.Browser;
import com.baidu.browser.version.BdPvStatistic;
import com.baidu.browser.webpool.BdWebPoolView;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * handler search input from web user.
 */
public class WebSearchResultActivity extends BaseMusicActicity implements View.OnClickListener, Browser.BrowserListener {
    /**
     * The URL-encoded keyword is appended directly to this prefix, so the prefix has to end with
     * the query parameter's '='.
     */
    private static final String HEAD_REQUEST_URL = "http://m.baidu.com/s?from=1001153a&word=";
    private ViewPager mViewPager;
    /**
     * Page order matters: index 0 is the blank page that closes the activity when selected, and
     * index 1 is the result layout that opens first.
     */
    private List<View> mViews = new ArrayList<View>();
    /**
     * Holds the browser's root view. It is emptied in finish() and in onDestroy() so the view does
     * not stay attached to this layout.
     */
    private LinearLayout mBrowserContainer;
    private TextView mKeyWord;
    private ImageButton mBack;
    private ImageButton mFoward;
    private ImageButton mRefresh;
    private ImageButton mClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is only printed, so the activity may stay open with a partly
        // built screen.
        try {
            // Window features have to be requested before setContentView(), or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            mViewPager = new ViewPager(this);
            mViewPager.setBackgroundColor(0xffffff);
            setContentView(mViewPager);

            View mView = View.inflate(this, R.layout.layout_web_search_result, null);
            mBrowserContainer = (LinearLayout) mView.findViewById(R.id.web_view);
            mKeyWord = (TextView) mView.findViewById(R.id.title_word);
            mBack = (ImageButton) mView.findViewById(R.id.go_back);
            mFoward = (ImageButton) mView.findViewById(R.id.go_forword);
            mRefresh = (ImageButton) mView.findViewById(R.id.refresh);
            mClose = (ImageButton) mView.findViewById(R.id.close);
            mBack.setOnClickListener(this);
            mFoward.setOnClickListener(this);
            mRefresh.setOnClickListener(this);
            mClose.setOnClickListener(this);
            try {
                // If browser setup fails, the activity is asked to finish. finish() only schedules
                // the close, so the rest of onCreate still runs.
                Browser.getInstance(this).onCreate(savedInstanceState);
                Browser.getInstance(this).setmListener(this);
            } catch (Throwable mt) {
                finish();
            }
            // Without extras the keyword stays empty, and the search URL then ends with the bare
            // prefix.
            String word = "";
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                word = bundle.getString("word");
            }
            mKeyWord.setText(word);
            // url query
            word = HttpHelper.encodeURL(word);
            // A failure while loading or attaching the browser is only logged, which leaves the
            // result page with an empty container.
            try {
                Browser.getInstance(this).loadUrl(HEAD_REQUEST_URL + word);
                mBrowserContainer.addView(Browser.getInstance(this).getRootView());
            } catch (Throwable mt) {
                mt.printStackTrace();
            }
            mViews.add(View.inflate(this, R.layout.null_view, null));
            mViews.add(mView);
            ViewPagerAdapter mAdapter = new ViewPagerAdapter();
            mViewPager.setAdapter(mAdapter);
            // Opening on page 1 shows the results and leaves the blank page 0 to the left, so
            // swiping toward it closes the screen.
            mViewPager.setCurrentItem(1);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int position) {
                    if (position == 0) {
                        finish();
                    }
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageScrollStateChanged(int arg0) {
                }

            });

        } catch (Throwable mt) {
            mt.printStackTrace();
        }
    }

    // viewPager adapter
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * Fixed at 2 to match the two views added to mViews in onCreate.
         */
        public int getCount() {
            return 2;
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the page key.
            return arg0 == (arg1);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViews.get(position));
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViews.get(position), 0);
            return mViews.get(position);
        }
    }

    @Override
    public void onClick(View v) {
        // Back and forward act only when the browser history allows the move, so taps at either
        // end of the history do nothing.
        switch (v.getId()) {
            case R.id.refresh:
                Browser.getInstance(this).reload();
                break;
            case R.id.close:
                finish();
                break;
            case R.id.go_back:
                if (Browser.getInstance(this).canGoBack()) {
                    Browser.getInstance(this).goBack();
                }
                break;
            case R.id.go_forword:
                if (Browser.getInstance(this).canGoForward()) {
                    Browser.getInstance(this).goForward();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle callback calls super first and then forwards the same event to the shared
        // browser.
        Browser.getInstance(this).onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Browser.getInstance(this).onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Browser.getInstance(this).onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // must be here call.
        View view = Browser.getInstance(this).getRootView();
        // The root view is removed from whatever parent holds it, and nothing is done when the
        // browser has no root view.
        if (view != null) {
            ViewParent p = view.getParent();
            if (p != null && p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(view);
            }
        }

        // The container is emptied before freeMemory() is called. After that the launch count
        // statistic is saved.
        mBrowserContainer.removeAllViews();
        Browser.getInstance(this).freeMemory();
        BdPvStatistic.getInstance(this).saveLauchCount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through browser history first and closes the screen only when
        // there is nothing to go back to. It returns true in both cases, so the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Browser.getInstance(this).canGoBack()) {
                Browser.getInstance(this).goBack();
            } else {
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The browser's exit and go-home callbacks do nothing on this screen.
     */
    @Override
    public void onExit() {

    }

    @Override
    public void onGoHome() {

    }

    @Override
    public void finish() {
        // Every close path (close button, back key, swiping to page 0, failed browser setup) goes
        // through here, so the browser view is detached before the activity finishes.
        mBrowserContainer.removeAllViews();
        super.finish();
    }

    /**
     * Always returning false means every URL, including links followed from the results, loads
     * inside the embedded browser.
     */
    @Override
    public boolean shouldOverrideUrlLoading(BdWebPoolView view, String url) {
        // return false to let the web continue loading.
        // return true when it should stop loading.
        return false;
    }
}
