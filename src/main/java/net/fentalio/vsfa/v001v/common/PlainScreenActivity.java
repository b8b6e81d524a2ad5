/*
 * Shows a screen of plain text: the activity title, then each intent extra as "key: value" on its
 * own line, in a padded TextView that is the whole content view.
 */
package net.fentalio.vsfa.v001v.common;

import android.os.Bundle;
import android.widget.TextView;

import net.fentalio.vsfa.VSfaBaseActivity;

/**
 * A screen that the app opens but whose content is not part of this build: it shows its title
 * (the manifest label) and what it was handed.
 */
public class PlainScreenActivity extends VSfaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StringBuilder lText = new StringBuilder(getTitle());
        Bundle lExtras = getIntent().getExtras();
        // With no extras only the title shows; the keys come in the bundle's own order, and no
        // sorting is applied.
        if (lExtras != null) {
            for (String lKey : lExtras.keySet()) {
                lText.append('\n').append(lKey).append(": ").append(lExtras.get(lKey));
            }
        }
        TextView lView = new TextView(this);
        // setPadding takes pixels, so the margin is 24 px whatever the screen density.
        lView.setPadding(24, 24, 24, 24);
        lView.setText(lText);
        setContentView(lView);
    }
}
