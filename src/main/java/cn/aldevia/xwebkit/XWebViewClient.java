/*
 * Routes link navigation in the view: URLs under the app's page folder load in place, and all
 * others open through an ACTION_VIEW intent. Page lifecycle events, resource loads and errors are
 * logged.
 */
package cn.aldevia.xwebkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldevia.tools.XLog;

/**
 * PAGE_FOLDER keeps BuildConfig.weburl up to and including its last '/'. For a page URL ending in
 * dir/index.html, this allows every URL that begins with that dir/ prefix.
 */
public class XWebViewClient extends WebViewClient {
    /** The app's own pages: only these load in the view, beside the xLinkBLE bridge; other links open in the browser. */
    private static final String PAGE_FOLDER = BuildConfig.weburl.substring(0, BuildConfig.weburl.lastIndexOf('/') + 1);
    private WebView view;
    private Context mContext;

    public XWebViewClient(WebView view) {
        super();
        this.view = view;
        this.mContext = view.getContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A plain prefix test, so subfolders and URLs with query strings under the folder also
        // match.
        if (url.startsWith(PAGE_FOLDER)) {
            view.loadUrl(url);
        } else {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Both branches return true, so WebView never follows a link by itself; in-folder pages
        // load through loadUrl instead.
        return true;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        XLog.debug("onPageStarted:" +url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        XLog.debug("onPageFinished:" +url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view,url);
        XLog.debug("onLoadResource:" +url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        XLog.debug("onReceivedError:errorCode:%s  description:%s  failingUrl:%s",errorCode,description,failingUrl);
    }
}
