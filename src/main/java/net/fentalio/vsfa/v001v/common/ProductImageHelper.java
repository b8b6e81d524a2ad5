/*
 * Maps a product ID to its picture file, ID.jpg in the product_images folder of the app's internal
 * files directory, and shows that picture in an ImageView when the file exists.
 */
package net.fentalio.vsfa.v001v.common;

import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import net.fentalio.vsfa.VSfaApplication;

/**
 * Product pictures, kept on the device as product_images/ID.jpg.
 */
public class ProductImageHelper
{
    public static String getImageUrlByProductId(String productId)
    {
        return new File(new File(VSfaApplication.getInstance().getFilesDir(), "product_images"), productId + ".jpg").getAbsolutePath();
    }

    public static void showProductImage(String sku, ImageView imageView)
    {
        File lFile = new File(getImageUrlByProductId(sku));
        // A null URI empties the view, so a reused view does not keep the previous product's
        // picture.
        imageView.setImageURI(lFile.exists() ? Uri.fromFile(lFile) : null);
    }
}
