package cn.aldevia.xwebkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldevia.tools.XLog;

public class XWebViewClient extends WebViewClient {
    private WebView view;
    private Context mContext;

    public XWebViewClient(WebView view) {
        super();
        this.view = view;
        this.mContext = view.getContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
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
    public void onLoadResource(WebView webView, String s) {
        super.onLoadResource(webView,s);
        XLog.debug("onLoadResource:" +s);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        XLog.debug("onReceivedError:errorCode:%s  description:%s  failingUrl:%s",errorCode,description,failingUrl);
    }
}
