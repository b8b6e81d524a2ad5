/*
 * A dialog under a fixed title that lists two links given by the server, one per line, as
 * selectable text.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fentalio.framework.AvoidOnActivityResultStarter;

/**
 * Shows the fee write-off QR code link and mini-program link that the server gave.
 */
public class JinDuiHeXiaoDialog extends Dialog
{
    private final String mQrCodeUrl;
    private final String mMiniUrl;

    public JinDuiHeXiaoDialog(AvoidOnActivityResultStarter starter, String qrCodeUrl, String miniUrl)
    {
        // Only the starter's context is used. The dialog keeps no reference to the starter itself.
        super(starter.getContext());
        mQrCodeUrl = qrCodeUrl;
        mMiniUrl = miniUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("费用核销");
        LinearLayout lLayout = new LinearLayout(getContext());
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.addView(newTextView(mQrCodeUrl));
        lLayout.addView(newTextView(mMiniUrl));
        setContentView(lLayout);
    }

    private TextView newTextView(String text)
    {
        TextView lTextView = new TextView(getContext());
        lTextView.setText(text);
        // The text is selectable so the user can copy the link. It is not made clickable.
        lTextView.setTextIsSelectable(true);
        return lTextView;
    }
}
