/*
 * Loads pictures so that their longer side stays within a limit, shows them in views and writes
 * them out as JPEG. Every load goes through getBitmap(filePath, maxSize), which first reads only
 * the size, then decodes with a power-of-two sample and finally scales exactly. Bitmaps made along
 * the way are recycled with recycleQuietly; the one handed back belongs to the caller.
 */
package net.fentalio.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.fentalio.framework.exception.LogEx;

public class ImageUtils
{
    /**
     * The longer side of a picture shown in a view, in pixels.
     */
    private static final int MAX_SHOWN_SIZE = 1024;

    public static Bitmap getBitmap(String filePath)
    {
        return getBitmap(filePath, 0);
    }

    /**
     * The picture with its longer side at most maxSize pixels (no limit when maxSize <= 0); null
     * when the file is missing or no picture.
     */
    public static Bitmap getBitmap(String filePath, int maxSize)
    {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        BitmapFactory.Options lOptions = new BitmapFactory.Options();
        // This first pass reads only the size; a file that is no picture leaves it non-positive,
        // so the loop below doesn't run and the second decode gives null.
        lOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, lOptions);
        int lLonger = Math.max(lOptions.outWidth, lOptions.outHeight);
        lOptions.inJustDecodeBounds = false;
        lOptions.inSampleSize = 1;
        // The sample stops doubling before the decoded side would fall under maxSize, so the last
        // step only shrinks: a 4000-pixel side with maxSize 1024 gets sample 2 (4000/4 = 1000 is
        // too small), decodes at 2000 and is scaled by 0.512 to 1024.
        while (maxSize > 0 && lLonger / (lOptions.inSampleSize * 2) >= maxSize) {
            lOptions.inSampleSize *= 2;
        }
        Bitmap lBitmap = BitmapFactory.decodeFile(filePath, lOptions);
        if (lBitmap == null || maxSize <= 0 || Math.max(lBitmap.getWidth(), lBitmap.getHeight()) <= maxSize) {
            return lBitmap;
        }
        float lScale = (float) maxSize / Math.max(lBitmap.getWidth(), lBitmap.getHeight());
        Bitmap lScaled = Bitmap.createScaledBitmap(lBitmap, Math.round(lBitmap.getWidth() * lScale), Math.round(lBitmap.getHeight() * lScale), true);
        // createScaledBitmap can hand back the source itself, which must then stay alive.
        if (lScaled != lBitmap) {
            recycleQuietly(lBitmap);
        }
        return lScaled;
    }

    /**
     * Shows the picture of the file; a missing file leaves the view empty.
     */
    public static void setImageViewBitmap(ImageView imageView, String filePath)
    {
        Bitmap lBitmap = getBitmap(filePath, MAX_SHOWN_SIZE);
        if (lBitmap == null) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageBitmap(lBitmap);
        }
    }

    /**
     * The picture as JPEG bytes, its longer side at most maxSize pixels; null when there is none.
     */
    public static byte[] readAllBytes(String filePath, int maxSize, int quality)
    {
        Bitmap lBitmap = getBitmap(filePath, maxSize);
        if (lBitmap == null) {
            return null;
        }
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        lBitmap.compress(Bitmap.CompressFormat.JPEG, quality, lOut);
        // The bitmap came from getBitmap and is not needed once its bytes are compressed.
        recycleQuietly(lBitmap);
        return lOut.toByteArray();
    }

    /**
     * Writes the bitmap as a JPEG file and returns its path; null when it cannot be written.
     */
    public static String saveBitmapToSd(Bitmap bitmap, int quality, String filePath)
    {
        File lFile = new File(filePath);
        lFile.getParentFile().mkdirs();
        // The return completes only after the stream closes, so a failure to write or close yields
        // null instead of a path; the given bitmap is left for the caller to recycle.
        try (FileOutputStream lOut = new FileOutputStream(lFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, lOut);
            return lFile.getAbsolutePath();
        } catch (IOException e) {
            LogEx.e("ImageUtils", "saveBitmapToSd", filePath, e);
            return null;
        }
    }

    public static void recycleQuietly(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
