package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;
import android.webkit.WebView;

import net.fentalio.vsfa.VSfaBaseActivity;

/**
 * The re-order web page given by the extra "url". The page hands back no suggestion here, so the
 * screen closes without a result.
 */
public class VehicleOrderSuggestWebActivity extends VSfaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView lWebView = new WebView(this);
        setContentView(lWebView);
        lWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
