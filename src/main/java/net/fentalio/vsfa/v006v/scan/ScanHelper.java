/*
 * Routes barcodes from a hardware scanner to the screen that last called initScanButton, and turns
 * a code into product units. onBarCodeScannedAndChooseOnlyOne looks the code up in the database
 * and lets the caller's OnCheckSkuListener accept or refuse each unit. It then passes a single
 * unit straight to OnSkuChosenListener, or lets the user pick from several in a dialog. Failures
 * are reported through showAndVibrateAndSpeakTip.
 */
package net.fentalio.vsfa.v006v.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;

/**
 * Barcode input: a hardware scanner hands each code to onScanned, which passes it to the screen
 * that set up its scan button last; the button itself starts a camera scan.
 */
public class ScanHelper
{
    public interface OnBarCodeScannedListener
    {
        void onBarCodeScanned(String barCode);
    }

    public interface OnCheckSkuListener
    {
        /**
         * The entity to offer for the SKU and unit, or null when it can't be taken.
         */
        ProductSKUEntity onCheckSku(String sku, String productId);
    }

    public interface OnSkuChosenListener
    {
        /**
         * The pair holds the unit's ProductID as key and the SKU as value.
         */
        void onSkuChosen(KeyValueEntity productIdAndSku, ProductSKUEntity entity);
    }

    /**
     * Held weakly so a closed screen can be collected; there is only one listener, so each
     * initScanButton call replaces the previous one.
     */
    private static WeakReference<OnBarCodeScannedListener> sListener = new WeakReference<>(null);

    public static void initScanButton(Activity activity, ImageView button, OnBarCodeScannedListener listener, View.OnClickListener onClickListener)
    {
        sListener = new WeakReference<>(listener);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(onClickListener);
    }

    /**
     * A code from the scanner.
     */
    public static void onScanned(String barCode)
    {
        // When the listener was collected or never set, the code is dropped silently.
        OnBarCodeScannedListener lListener = sListener.get();
        if (lListener != null) {
            lListener.onBarCodeScanned(barCode);
        }
    }

    /**
     * Finds the product units of the code (barcode or product number). Those the check lets
     * through are offered: one is taken at once, several are chosen from. When the code is known
     * but no unit passes, the tip is shown.
     */
    public static void onBarCodeScannedAndChooseOnlyOne(Activity activity, String barCode, String tip, OnCheckSkuListener check, MessageUtils.OnItemDisplayListener<ProductSKUEntity> display, OnSkuChosenListener chosen)
    {
        // Each row pairs a ProductID as key with a SKU as value; barCode is trimmed before the
        // query, so it must not be null.
        List<KeyValueEntity> lUnits = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_product_by_barcode, barCode.trim()));
        if (lUnits.isEmpty()) {
            showAndVibrateAndSpeakTip(activity, "没有找到该条码的产品:" + barCode);
            return;
        }
        // Both lists are filled in step, so index i of one matches index i of the other; the
        // dialog callback relies on this.
        List<KeyValueEntity> lPassed = new ArrayList<>();
        List<ProductSKUEntity> lEntities = new ArrayList<>();
        for (KeyValueEntity lUnit : lUnits) {
            ProductSKUEntity lEntity = check.onCheckSku(lUnit.getValue(), lUnit.getKey());
            if (lEntity != null) {
                lPassed.add(lUnit);
                lEntities.add(lEntity);
            }
        }
        if (lPassed.isEmpty()) {
            showAndVibrateAndSpeakTip(activity, tip);
        } else if (lPassed.size() == 1) {
            // Exactly one passing unit skips the dialog.
            chosen.onSkuChosen(lPassed.get(0), lEntities.get(0));
        } else {
            // The dialog is titled with the code; a null pick does nothing, and indexOf maps a
            // picked entity back to its unit.
            MessageUtils.showSelectDialog(activity, barCode, lEntities, display, entity -> {
                if (entity != null) {
                    chosen.onSkuChosen(lPassed.get(lEntities.indexOf(entity)), entity);
                }
            });
        }
    }

    public static void showAndVibrateAndSpeakTip(Context context, String tip)
    {
        ToastEx.makeTextAndShowLong(tip);
        // Vibrates for 300 ms when the device offers a vibrator; the toast shows either way.
        Vibrator lVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (lVibrator != null) {
            lVibrator.vibrate(300);
        }
    }
}
