/*
 * Builds its screen in code: a row with clear and save buttons above a PadView that takes the
 * remaining height. PadView gathers every finger stroke into one Path and marks itself signed once
 * a stroke moves or ends. Save draws that Path again on a white bitmap the size of the pad, writes
 * it as a PNG and returns the file path. The pad is the only state the activity holds.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature pad: the user signs with a finger; "save" writes the signature as a PNG in the image
 * folder and returns RESULT_OK with its path (HandwritingImageAbsolutePath); "clear" starts again.
 * Saving an empty pad is refused.
 */
public class HandwritingActivity extends VSfaBaseActivity
{
    public static final String EXTRA_KEY_STR_HANDWRITING_IMAGE_ABSOLUTE_PATH = "HandwritingImageAbsolutePath";

    /**
     * Assigned in onCreate before the button listeners that use it can fire.
     */
    private PadView mPadView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.p1524);
        LinearLayout lRoot = new LinearLayout(this);
        lRoot.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lButtons = new LinearLayout(this);
        Button lBtnClear = new Button(this);
        lBtnClear.setId(R.id.btnClear);
        lBtnClear.setText(R.string.label_clear);
        // The lambda reads mPadView at click time, after it is assigned below.
        lBtnClear.setOnClickListener(v -> mPadView.clear());
        Button lBtnSave = new Button(this);
        lBtnSave.setId(R.id.btnSave);
        lBtnSave.setText(R.string.label_save);
        lBtnSave.setOnClickListener(v -> onSave());
        lButtons.addView(lBtnClear);
        lButtons.addView(lBtnSave);
        mPadView = new PadView(this);
        mPadView.setId(R.id.signaturePad);
        lRoot.addView(lButtons);
        // Height 0 with weight 1 gives the pad all the space left under the buttons.
        lRoot.addView(mPadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(lRoot);
    }

    private void onSave()
    {
        // A single tap counts as signed, since ACTION_UP alone sets the flag.
        if (!mPadView.mIsSigned) {
            ToastEx.showLong(R.string.p1524);
            return;
        }
        // max(1, ...) keeps createBitmap from throwing when the pad has not been laid out yet and
        // has width or height 0.
        Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, mPadView.getWidth()), Math.max(1, mPadView.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas lCanvas = new Canvas(lBitmap);
        // ARGB_8888 starts transparent, so the background is filled white first or the PNG would
        // keep the transparency.
        lCanvas.drawColor(Color.WHITE);
        // Drawn again from the Path with the same Paint rather than copied from the view, so the
        // file matches the strokes.
        lCanvas.drawPath(mPadView.mPath, mPadView.mPaint);
        // A trailing .jpg in the user photo path becomes .png; a path not ending in .jpg is used
        // unchanged.
        File lFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath().replaceAll("\\.jpg$", ".png"));
        // The result of mkdirs is ignored; if the folder is missing, opening the stream below
        // throws an IOException, which is shown as a toast.
        lFile.getParentFile().mkdirs();
        // try-with-resources closes the stream even if compress fails.
        try (FileOutputStream lOut = new FileOutputStream(lFile)) {
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        } catch (IOException e) {
            ToastEx.showLong(String.valueOf(e.getMessage()));
            return;
        } finally {
            // The bitmap is recycled on both outcomes, once compress has read it.
            lBitmap.recycle();
        }
        // An absolute path, so the caller can open the file without knowing the image folder.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_STR_HANDWRITING_IMAGE_ABSOLUTE_PATH, lFile.getAbsolutePath()));
        finish();
    }

    private static class PadView extends View
    {
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean mIsSigned;

        PadView(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(6f);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // DOWN starts a new sub-path at the finger, so separate strokes are not joined by a
            // line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                // UP adds the last point as well; other actions, such as CANCEL, only trigger a
                // redraw.
                mPath.lineTo(event.getX(), event.getY());
                mIsSigned = true;
            }
            // Every event redraws, and onDraw paints from the same Path.
            invalidate();
            return true;
        }

        void clear()
        {
            // Empties every stroke and clears the flag, so save refuses again until the next
            // stroke.
            mPath.reset();
            mIsSigned = false;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // View paints the white background itself; onDraw adds only the strokes.
            canvas.drawPath(mPath, mPaint);
        }
    }
}
