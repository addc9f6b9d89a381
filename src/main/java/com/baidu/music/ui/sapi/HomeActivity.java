/*
 * Shows the current account state and links to login, registration and username filling. onResume
 * re-reads the account from BDAccountManager on each return: logged in, it caches display name,
 * username, tokens and uid and shows them with the logout button and fill-username entry; logged
 * out, it clears the cache and offers login and registration. The bduss is fetched asynchronously
 * and written into its text view from the token callback, possibly after setLoginViews has filled
 * the other fields. The click handlers set up in initFeatures read the cached fields, so they see
 * the values from the last onResume.
 */
package com.baidu.music.ui.sapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.ITokenCallback;
import com.ixderex.mp3.oemc.android.R;

public class HomeActivity extends TitleActivity {
    private LinearLayout accountInfoContainer;
    private TextView displayNameTextView;
    private TextView usernameTextView;
    private TextView bdussTextView;
    private TextView pTokenTextView;
    private TextView sTokenTextView;
    private TextView uidTextView;
    private LinearLayout loginLi;
    private LinearLayout regLi;
    private LinearLayout fillUnameLi;
    private Button logoutBtn;

    /**
     * Cached account values refreshed in onResume; mBduss is only set once the token callback
     * runs.
     */
    private String mDisplayname = null;
    private String mUsername = null;
    private String mBduss = null;
    private String mPtoken = null;
    private String mStoken = null;
    private String mUid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sapi_home);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (BDAccountManager.getInstance().isLogin()) {

            mDisplayname = BDAccountManager.getInstance().getUserData("displayname");
            mUsername = BDAccountManager.getInstance().getUserData("username");
            mPtoken = BDAccountManager.getInstance().getUserData("ptoken");
            mStoken = BDAccountManager.getInstance().getUserData("stoken");
            // setLoginViews does not touch bdussTextView; it is filled here when the token
            // arrives, which may be after setLoginViews.
            BDAccountManager.getInstance().getAuthTokenAsync(new ITokenCallback() {
                @Override
                public void onResult(String bduss) {
                    mBduss = bduss;
                    bdussTextView.setText(mBduss);
                }
            }, this);
            mUid = BDAccountManager.getInstance().getUserData("uid");
            setLoginViews();
        } else {
            mDisplayname = null;
            mUsername = null;
            mBduss = null;
            mPtoken = null;
            mUid = null;
            mStoken = null;
            setLogoutViews();
        }
    }

    /**
     * Logs out in the library and switches to the logged-out layout at once, without waiting for
     * onResume.
     */
    private void logout() {
        BDAccountManager.getInstance().logout();

        setLogoutViews();
    }

    /**
     * 初始化界面
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        // initAccount and initFeatures must run before onResume, which uses the views they look
        // up.
        initTitle();
        initAccount();
        initFeatures();
    }

    private void initTitle() {
        setBtnVisibility(View.INVISIBLE, View.INVISIBLE);
        setTitleText(getString(R.string.sapi_app_name));
    }

    private void initAccount() {
        accountInfoContainer = (LinearLayout) findViewById(R.id.sapi_account_info_li);
        displayNameTextView = (TextView) findViewById(R.id.sapi_account_displayname);
        usernameTextView = (TextView) findViewById(R.id.sapi_account_username);
        bdussTextView = (TextView) findViewById(R.id.sapi_account_bduss);
        uidTextView = (TextView) findViewById(R.id.sapi_account_uid);
        pTokenTextView = (TextView) findViewById(R.id.sapi_account_ptoken);
        sTokenTextView = (TextView) findViewById(R.id.sapi_account_stoken);
    }

    private void initFeatures() {
        loginLi = (LinearLayout) findViewById(R.id.sapi_normal_login_li);
        regLi = (LinearLayout) findViewById(R.id.sapi_normal_reg_li);
        fillUnameLi = (LinearLayout) findViewById(R.id.sapi_normal_filluname_li);
        logoutBtn = (Button) findViewById(R.id.sapi_logout_btn);

        loginLi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token result is ignored here; the account views refresh in onResume when
                // this page comes back to the front.
                BDAccountManager.getInstance().getAuthTokenAsync(new ITokenCallback() {
                    @Override
                    public void onResult(String bduss) {}
                }, HomeActivity.this, LoginActivity.class);
            }
        });

        regLi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent it = new Intent(HomeActivity.this, RegistActivity.class);
                startActivity(it);
            }
        });

        fillUnameLi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The entry is only shown when logged in, but the state is checked again at click
                // time.
                if (BDAccountManager.getInstance().isLogin()) {
                        Intent it = new Intent(HomeActivity.this, FillUnameActivity.class);
                        Bundle b = new Bundle();
                        // These keys equal the values of FillUnameActivity's KEY_BDUSS,
                        // KEY_PTOKEN, KEY_STOKEN and KEY_DISPALYNAME.
                        b.putString("bduss", mBduss);
                        b.putString("ptoken", mPtoken);
                        b.putString("stoken", mStoken);
                        b.putString("display_name", mDisplayname);
                        it.putExtras(b);
                        startActivity(it);
                } else {
                    // Shows a short notice asking the user to log in first.
                    Toast.makeText(HomeActivity.this, "需要先登录才能进行用户名补填", Toast.LENGTH_SHORT).show();
                }
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Logged-in layout: account details and logout are shown, login and register hidden;
     * bdussTextView is left to the token callback.
     */
    private void setLoginViews() {
        accountInfoContainer.setVisibility(View.VISIBLE);
        logoutBtn.setVisibility(View.VISIBLE);

        displayNameTextView.setText(mDisplayname);
        usernameTextView.setText(mUsername);
        pTokenTextView.setText(mPtoken);
        sTokenTextView.setText(mStoken);
        uidTextView.setText(mUid);
        loginLi.setVisibility(View.GONE);
        regLi.setVisibility(View.GONE);
        fillUnameLi.setVisibility(View.VISIBLE);
    }

    /**
     * Logged-out layout: every detail text is blanked, bduss included, and only login and register
     * are offered.
     */
    private void setLogoutViews() {
        accountInfoContainer.setVisibility(View.GONE);
        logoutBtn.setVisibility(View.GONE);

        displayNameTextView.setText("");
        usernameTextView.setText("");
        bdussTextView.setText("");
        pTokenTextView.setText("");
        sTokenTextView.setText("");
        uidTextView.setText("");
        loginLi.setVisibility(View.VISIBLE);
        regLi.setVisibility(View.VISIBLE);
        fillUnameLi.setVisibility(View.GONE);
    }

}
