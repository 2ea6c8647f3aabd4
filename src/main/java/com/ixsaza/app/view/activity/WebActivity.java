package com.ixsaza.app.view.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.WebInterface;
import com.ixsaza.app.model.constant.Preference;

/**
 * Shows an ad's web page ("url", titled "title"). When "need_sign_in" is 1 a signed-out user is sent
 * to sign in first, and a signed-in user's page opens through its "sign_in_url" followed by the
 * user's id. Pages reach the app through WebInterface as window.Android.
 */
public class WebActivity extends BaseActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        String signInUrl = intent.getStringExtra("sign_in_url");
        getSupportActionBar().setTitle(title);

        mWebView = (WebView) findViewById(R.id.web_wv);
        mProgressBar = (ProgressBar) findViewById(R.id.web_pb);
        if (intent.getIntExtra("need_sign_in", 0) == 1) {
            if (!Preference.isSignedIn(this)) {
                Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, SignInUpActivity.class));
                finish();
                return;
            }
            if (signInUrl != null && signInUrl.length() > 0) {
                url = signInUrl + Preference.getUserId(this);
            }
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebInterface(this), "Android");
        final String adHost = Uri.parse(String.valueOf(intent.getStringExtra("url"))).getHost();
        final String startHost = Uri.parse(String.valueOf(url)).getHost();
        // Links on the ad's own site open inside this screen; other sites open in a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (sameHost(host, adHost) || sameHost(host, startHost)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app can open this link; stay on the current page.
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, then leaves.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    private static boolean sameHost(String host, String trusted) {
        return host != null && host.equalsIgnoreCase(trusted);
    }
}
