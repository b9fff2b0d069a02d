/*
 * Shows JavaScript alert() messages from the page as a native dialog that cannot be cancelled and
 * has a single positive button, and passes title and progress callbacks on to the default
 * WebChromeClient behavior.
 */
package cn.aldevia.xwebkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class XWebChromeClient extends WebChromeClient {
    private Context mContext;
    private WebView view;

    public XWebChromeClient(WebView view) {
        this.view = view;
        this.mContext = view.getContext();
    }

    /**
     * The JsResult is confirmed right after show(), without waiting for the button, because show()
     * does not block. Returning true tells WebView the alert was handled, so it shows no dialog of
     * its own.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setMessage(message).setPositiveButton("\u786e\u5b9a", null);

        // Swallow key events so the alert cannot be dismissed with the back key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        builder.setCancelable(false);
        builder.create().show();
        result.confirm();
        return true;
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

}
