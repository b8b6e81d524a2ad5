/*
 * Shows the page in a full-screen WebView and exposes a JavaScript bridge named VSfaApp whose one
 * method ends the screen with the suggestion as its result.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.fentalio.vsfa.VSfaBaseActivity;

/**
 * The server's re-order page (extra "url"). The suggestion the user takes there comes back as the
 * result, its JSON in the extra "SuggestedInfo" (see VehicleOrderSuggestManager): the page calls
 * VSfaApp.setSuggestedInfo(json).
 */
public class VehicleOrderSuggestWebActivity extends VSfaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView lWebView = new WebView(this);
        setContentView(lWebView);
        // The page's script, and with it the bridge call, runs only with JavaScript on.
        lWebView.getSettings().setJavaScriptEnabled(true);
        lWebView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void setSuggestedInfo(String json)
            {
                // Bridge methods are called off the UI thread, so setting the result and finishing
                // are posted to it.
                runOnUiThread(() -> {
                    setResult(RESULT_OK, new Intent().putExtra("SuggestedInfo", json));
                    finish();
                });
            }
        }, "VSfaApp");
        // The page address comes from the "url" extra the caller supplies.
        lWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
