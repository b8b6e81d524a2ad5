package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import net.fentalio.vsfa.VSfaBaseActivity;

/**
 * Shows one picture full screen.
 */
public class ShowBigPicActivity extends VSfaBaseActivity
{
    private static final String EXTRA_URL = "url";

    public static void showImage(Context context, String url)
    {
        context.startActivity(new Intent(context, ShowBigPicActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImageView lImageView = new ImageView(this);
        lImageView.setImageURI(Uri.parse(String.valueOf(getIntent().getStringExtra(EXTRA_URL))));
        setContentView(lImageView);
    }
}
