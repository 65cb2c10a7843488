/*
 * Hosts one WebView that opens the portal login page, lets the menu and the back key move through
 * its history, and checks for an app update at start-up. findView configures the WebView and must
 * run before initialize, which loads the first page and starts a VersionBiz request whose parsed
 * result comes back through onResponse. The web client shows the progress bar during each page
 * load and wipes history once the student page has loaded. onKeyDown and a timer share isExit to
 * close the activity only on a second back press.
 */
package com.velnoro.ysgq.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnoro.ysgq.R;
import com.velnoro.ysgq.biz.VersionBiz;
import com.quanenix.lib.activity.BaseAppCompatActivity;
import com.quanenix.lib.http.listener.OnHttpParseListener;
import com.quanenix.lib.utils.UpdateManager;

public class MainActivity extends BaseAppCompatActivity implements OnHttpParseListener {
    /**
     * Suffix that onPageFinished matches to decide when to clear form data, history and find
     * matches.
     */
    private static final String URL = "https://www.studyportal.example/student.html";
    /**
     * First page, loaded by initialize.
     */
    private static final String URL_FIRST = "https://www.studyportal.example/studentLogin.html";
    private WebView mWebView;
    private ProgressBar mProgressBar;

    private VersionBiz mVersionBiz;

    /**
     * Shows the progress bar when any page load starts and hides it when that load finishes.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Matches by suffix against the lowercased URL. Clearing history here leaves canGoBack
            // false, so after the student page loads the back key leads to the exit prompt rather
            // than back to the login page.
            if (url.toLowerCase().endsWith(URL)) {
                mWebView.clearFormData();
                mWebView.clearHistory();
                mWebView.clearMatches();
            }
            mProgressBar.setVisibility(View.GONE);
        }
    };
    /**
     * True during the 3 second window after a back press with no history left; a second press in
     * that window closes the activity.
     */
    private boolean isExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void findView() {
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        //设置Application caches缓存目录  
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
    }

    @Override
    public void initialize() {
        // Needs mWebView from findView. The version check runs with the loading broadcast turned
        // off by getVersion, and its result arrives in onResponse because this activity is set as
        // the listener.
        mVersionBiz = new VersionBiz();
        mVersionBiz.setLoadingActivity(MainActivity.class);
        mVersionBiz.setListener(this);
        mVersionBiz.getVersion();
        mWebView.loadUrl(URL_FIRST);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean isSuccess = false;
        int id = item.getItemId();
        // Each handled item returns true even when back or forward has nowhere to go; unknown
        // items are passed to the base handler.
        switch (id) {
            case R.id.action_back:
                isSuccess = true;
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                break;
            case R.id.action_forward:
                isSuccess = true;
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;
            case R.id.action_refresh:
                isSuccess = true;
                mWebView.reload();
                break;
            case R.id.action_exit:
                isSuccess = true;
                finish();
                break;
            default:
                isSuccess = super.onOptionsItemSelected(item);
                break;
        }
        return isSuccess;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuccess = false;
        // Only the back key is consumed and returns true; any other key returns false without
        // calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                isSuccess = true;
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    if (!isExit) {
                        Toast.makeText(this, R.string.sys_exit, Toast.LENGTH_SHORT).show();
                        isExit = true;
                        // Resets isExit after 3000 ms, and the ticks every 1000 ms do nothing.
                        // Example: a back press at 0 s shows the toast, one at 2 s finishes the
                        // activity, but one at 4 s shows the toast again.
                        new CountDownTimer(3000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                isExit = false;
                            }
                        }.start();
                    } else {
                        finish();
                    }
                }
            default:
                break;
        }
        return isSuccess;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the true argument also removes cached files on disk, not
        // only those in memory.
        mWebView.clearCache(true);
    }

    @Override
    public void onResponse(Object response, int responseCode, int requestCode) {
        // The listener receives a plain Object, so only UpdateManager.Version responses are
        // handled, and the dialog appears only when checkNeedUpdate returns true.
        if (response instanceof  UpdateManager.Version){
            UpdateManager.Version version = (UpdateManager.Version) response;
            UpdateManager manager = new UpdateManager<>(this,version);
            if (manager.checkNeedUpdate()){
                manager.showRemindDialog(false);
            }
        }
    }

    @Override
    public void onFailure(String msg, int responseCode, int requestCode) {

    }
}
