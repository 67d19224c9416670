/*
 * Shows a payment web page in a WebView and gives its scripts a bridge object named mirotro.
 * Through it a page can read the purchase parameters, product, extra data and user info, store
 * key/value pairs, and report the purchase result to MirotroPayLogic. The start URL comes from the
 * intent extra "url". load() stores it in mPageUrl, onPageStarted updates it on each navigation,
 * and most bridge calls first check that page against the start URL through isTrustedPage. Payment
 * app schemes are handed to other apps, load errors switch to a bundled error page whose reload
 * call retries the failed address, and a progress bar tracks loading.
 */
package com.mirotro.sdk.pay.mirotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mirotro.sdk.android.MirotroPayV2.MirotroPayLogic;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import java.util.HashMap;
import java.util.Map;

public class MirotroPayActivity extends Activity {

    static String TAG = "[MirotroPayActivity]";
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Holds the address that last failed in onReceivedError. reloadErrorUrl retries it, or reopens
     * the start URL when nothing usable is stored.
     */
    private String mErrorUrl = "";

    // 当前页面地址：只有与打开的页面同源的页面和本地页面可以使用 mirotro 接口
    private volatile String mPageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the view ids below are looked up by name at runtime. getIdentifier
        // returns 0 for an unknown name, and setContentView then throws.
        setContentView(getResources().getIdentifier("activity_mirotro_pay_v2_buy", "layout", getPackageName()));

        initWebView();
        // initWebView must run first, because load() uses mWebView, and the bridge and clients
        // must be in place before the first page starts loading.
        load();
    }

    void initWebView() {
        mWebView = findViewById(getResources().getIdentifier("XinyuePayV2web", "id", getPackageName()));
        mProgressBar = findViewById(getResources().getIdentifier("XinyuePayV2ProgressBar", "id", getPackageName()));
        WebSettings webSettings = mWebView.getSettings();
        // 是否支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //设置适应Html5的一些方法
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setDomStorageEnabled(true);

        // Caching is off, so every load fetches the page from the network again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page scripts can call the methods on this object as window.mirotro. WebView runs them on
        // its own background thread, not the UI thread, which is why mPageUrl is volatile and
        // reload posts its work to the UI thread.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getBuyParam() {
                // When isTrustedPage fails, the data getters return null to the script and the
                // setters do nothing.
                if (!isTrustedPage()) {
                    return null;
                }
                // Returns the whole current purchase parameter object as JSON. getProduct and
                // getPayExt below return parts of the same object.
                return MirotroPayLogic.getInstance().getCurrentParam().toJsonString();
            }

            @JavascriptInterface
            public String getProduct() {
                if (!isTrustedPage()) {
                    return null;
                }
                String info = MirotroPayLogic.getInstance().getCurrentParam().mirotroProduct.toJsonString();
                Log.d(TAG, "getProduct: info = " + info);
                return info;
            }

            @JavascriptInterface
            public String getPayExt() {
                if (!isTrustedPage()) {
                    return null;
                }
                String info = MirotroPayLogic.getInstance().getCurrentParam().ext;
                Log.d(TAG, "getPayExt: info = " + info);
                return info;
            }

            @JavascriptInterface
            public String getUserInfo() {
                if (!isTrustedPage()) {
                    return null;
                }
                String info = UserManager.getInstance().getUserInfo().toInfo();
                Log.d(TAG, "getUserInfo: info = " + info);
                return info;
            }

            @JavascriptInterface
            public void setValueWithKey(String key, String value) {
                if (!isTrustedPage()) {
                    return;
                }
                MirotroPayLogic.getInstance().setValueWithKey(key, value);
            }

            @JavascriptInterface
            public String getValueFromKey(String key) {
                if (!isTrustedPage()) {
                    return null;
                }
                return MirotroPayLogic.getInstance().getValueFromKey(key);
            }

            @JavascriptInterface
            public void close() {
                Log.d(TAG, "close: ()");
                finish();
            }

            @JavascriptInterface
            public void reload() {
                // The bundled error page uses this to retry. The work is posted to the UI thread
                // because the WebView cannot be driven from the bridge thread.
                reloadErrorUrl();
            }

            @JavascriptInterface
            public void buyResult(int result, String msg, String orderID, String ext) {
                if (!isTrustedPage()) {
                    return;
                }
                Log.d(TAG, "buyResult: code = " + result);
                Log.d(TAG, "buyResult: message = " + msg);
                Log.d(TAG, "buyResult: orderId = " + orderID);
                Log.d(TAG, "buyResult: ext = " + ext);

                // Passes the page's result code, message, order id and extra data to
                // MirotroPayLogic unchanged.
                MirotroPayLogic.getInstance().doBuyResult(result, msg, orderID, ext);
            }

        }, "mirotro");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: [1] url = " + url);
                // Records each page before it loads, so bridge calls are checked against the page
                // now shown, including the local error page.
                mPageUrl = url;

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An empty URL is left to the WebView's own handling.
                if (url.isEmpty()) {
                    return false;
                }

                // For the payment host, the load is redone with a Referer header. Returning true
                // makes the WebView drop its own load, which has no such header.
                if (url.contains("wx.tenpay.com")) {
                    // 微信支付页面需带 Referer 加载
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://www.pay-portal.example");
                    view.loadUrl(url, extraHeaders);
                    return true;
                }

                // App-scheme URLs are opened with ACTION_VIEW in whichever app is registered for
                // them. If no app can take the intent, startActivity throws, the catch returns
                // false, and the WebView tries the URL itself.
                try {
                    if (url.startsWith("weixin://")) {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    if (url.startsWith("alipay")) {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                } catch (Exception e) {
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer Android versions call this overload. Its default implementation passes the
                // URL string to the overload above, so both paths follow the same rules.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The failing address is saved before the error page replaces it, so that reload()
                // can retry it. This form of the callback reports failures of the main page.
                mErrorUrl = failingUrl;
                Log.d(TAG, "onReceivedError: failingUrl:" + failingUrl);
                mWebView.loadUrl("file:///android_asset/404page/404.html");
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int code = errorResponse.getStatusCode();
                String url = request.getUrl().toString();
                Log.d(TAG, "onReceivedHttpError: code:" + code);
                Log.d(TAG, "onReceivedHttpError: url:" + url);
                // Favicon failures are ignored, so a missing icon never replaces the page.
                if (url.contains("favicon.ico")) {
                    return;
                }
                // Only statuses above 400 from the payment portal host swap in the error page. A
                // 404 from that host does, while a 400, or a 404 from another host, does not.
                // mErrorUrl is not set here, so reload() retries the earlier failed address or the
                // start URL.
                if (code > 400 && url.contains("pay-portal.example")) {
                    mWebView.loadUrl("file:///android_asset/404page/404.html");
                }
            }
        });

        // 显示页面加载进度
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value shows it with that progress, so it
                // reappears for every new load.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
        Log.d(TAG, "initWebView: end");
    }

    private void load() {
        final String url = getIntent().getStringExtra("url");
        // mPageUrl is set before loading, so bridge calls made before onPageStarted are compared
        // with the start URL.
        mPageUrl = url;
        mWebView.loadUrl(url);
    }

    private boolean isTrustedPage() {
        Uri page = Uri.parse(mPageUrl);
        Uri opened = Uri.parse(getIntent().getStringExtra("url"));
        // Because && binds tighter than ||, a bundled asset page passes on its own. Any other page
        // needs the same scheme, host and port as the start URL. Uri.getPort returns -1 when no
        // port is written, so a URL without a port and the same URL with its default port written
        // out count as different.
        return mPageUrl.startsWith("file:///android_asset/")
                || page.getScheme() != null && page.getScheme().equals(opened.getScheme())
                && page.getHost() != null && page.getHost().equals(opened.getHost())
                && page.getPort() == opened.getPort();
    }

    private void reloadErrorUrl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the saved address is missing or five characters or shorter, load() reopens
                // the start URL instead.
                if (mErrorUrl != null && mErrorUrl.length() > 5) {
                    mWebView.loadUrl(mErrorUrl);
                } else {
                    load();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key this returns false without calling super.onKeyDown, so the default back
        // handling that starts there is skipped. All other keys go through the normal path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
