package net.fentalio.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils
{
    public static Bitmap getBitmap(String filePath)
    {
        return filePath != null && new java.io.File(filePath).isFile() ? BitmapFactory.decodeFile(filePath) : null;
    }

    public static void recycleQuietly(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
