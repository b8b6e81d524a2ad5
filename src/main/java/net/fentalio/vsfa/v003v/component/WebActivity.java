/*
 * Displays one web page with a plain text title above it, both taken from the starting intent's
 * extras.
 */
package net.fentalio.vsfa.v003v.component;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fentalio.vsfa.VSfaBaseActivity;

/**
 * A web page: loads the "url" extra, under the "title" extra.
 */
public class WebActivity extends VSfaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        TextView lTitle = new TextView(this);
        lTitle.setText(getIntent().getStringExtra("title"));
        lLayout.addView(lTitle);
        WebView lWebView = new WebView(this);
        lWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        lWebView.setWebViewClient(new WebViewClient());
        // The WebView is added after the title with MATCH_PARENT, so it fills the rest of the
        // screen.
        lLayout.addView(lWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(lLayout);
        lWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
