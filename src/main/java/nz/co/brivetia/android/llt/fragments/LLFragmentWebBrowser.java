/*
 * Shows a web page inside the app in an embedded WebView. The title and URL come from the public
 * fields mTitle and mUrl, which must be set before the view is created. onCreateView sets up the
 * WebView first: JavaScript, wide viewport, zoom, and a user agent that carries the app's version.
 * Only then does it load the page, so the first request already uses these settings.
 * MyWebViewClient keeps every link inside this WebView and calls showLoading and hideLoading as
 * pages start and finish. When the twitter_oauth redirect arrives, it closes the fragment and
 * leaves that URL on the activity.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.seltavia.android.net.ApiRequest;

public class LLFragmentWebBrowser extends LLBaseFragment {
    private static final String TAG = LLFragmentWebBrowser.class.getSimpleName();

    public String mTitle;
    public String mUrl;

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.setTitle(mTitle);
        mActivity.setToolbarButton(null, 0);

        mActivity.disableMenuSliding();

        View view = inflater.inflate(getLayoutId("fragment_web_browser"), container, false);

        // web browser
        mWebView = (WebView) view.findViewById(getViewId("web_browser"));

        mWebView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        // Gives the WebView focus on a press or a release so form fields in the page can take
        // keyboard input. Returning false leaves the event unconsumed, so the WebView still
        // scrolls, zooms and clicks normally.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        // Falls back to N/A when the package lookup fails, so a user agent is still built. For
        // versionName 2.1 and versionCode 40, the version part reads "2.1 build 40".
        String versionInfo = "N/A";
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            versionInfo = pInfo.versionName + " build " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String userAgent = "Brivetia Mobile App (android, " + versionInfo + ")";

        Log.e(TAG, "userAgent:"+ userAgent);
        webSettings.setUserAgentString(userAgent);

        // start browsing
        startBrowsing();

        return view;
    }

    /**
     * Needs mWebView and mUrl to be set already, so it is only called at the end of onCreateView.
     */
    private void startBrowsing() {
        Log.d(TAG, "Loading " + mUrl);
        if (ApiRequest.sDebugEnabled) {
            Toast.makeText(mActivity, "[Internal WebBrower] navigate to:\n"+ mUrl, Toast.LENGTH_LONG).show();
        }

        mWebView.loadUrl(mUrl);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches the app's own URL scheme, which is used as the OAuth callback. Any other URL
            // is loaded into this same WebView instead of being handed to an outside browser.
            if (url.startsWith("nz.co.brivetia.android://twitter_oauth")) {
                // twitter auth redirect: hand the url to the activity and close the browser
                Log.i(TAG, "twitter auth:"+ url);
                mActivity.mTwitterReverseAuthTokenUrl = url;
                // Popping the back stack closes this browser screen, and the redirect URL itself
                // is never loaded into the WebView.
                getActivity().getSupportFragmentManager().popBackStack();
            }
            else {
                view.loadUrl(url);
            }
            // Returning true in both branches tells WebView that this client has handled the
            // navigation itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
        }

    } // MyWebViewClient



} // LLFragmentWebBrowser
