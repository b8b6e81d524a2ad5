/*
 * Drives PriceEditView inside a plain activity, with a second EditText beside it so that focus can
 * leave the price field. Typing, focus loss and programmatic setting are each followed by
 * advancing the main looper. The values collected by the listener are then checked together with
 * the text and the toast.
 */
package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The price field: typed prices are reported clamped to the limits; leaving the field rewrites an
 * out-of-range price with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceEditViewTest
{
    @Test
    public void typedPricesAreClampedToTheLimits()
    {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PriceEditView lPrice = new PriceEditView(lActivity);
        // Takes focus away from the price field; the rewrite to the limit happens only when focus
        // leaves.
        EditText lOther = new EditText(lActivity);
        LinearLayout lLayout = new LinearLayout(lActivity);
        lLayout.addView(lPrice);
        lLayout.addView(lOther);
        lActivity.setContentView(lLayout);
        lPrice.setProductName("可乐箱");
        lPrice.setMinPrice(40);
        lPrice.setMaxPrice(50);
        lPrice.setEnablePriceLimit(true);
        List<Double> lReported = new ArrayList<>();
        // Every reported price is appended, so the list checks both the values and how many
        // reports there were.
        lPrice.setOnPriceChangeListener(lReported::add);

        // Reported while typing, before setPriceTextNoNotify has ever run; the text stays as typed.
        lPrice.setText("60");
        // The report arrives once the looper is advanced: 60 is above the maximum of 50, so it is
        // reported as 50.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(50d), lReported);
        assertEquals("60", lPrice.getText().toString());
        lPrice.requestFocus();
        lOther.requestFocus();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Leaving the field rewrites the text to the limit with two decimals, and the toast names
        // the product and the limit.
        assertEquals("50.00", lPrice.getText().toString());
        assertEquals("可乐箱 价格不能高于最高限价 50.00,已改为最高限价", ShadowToast.getTextOfLatestToast());

        lPrice.setText("30");
        lPrice.requestFocus();
        lOther.requestFocus();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("40.00", lPrice.getText().toString());
        assertEquals("可乐箱 价格不能低于最低限价 40.00,已改为最低限价", ShadowToast.getTextOfLatestToast());
        // The rewrite to 50.00 added no report; the list gains only 40 for the typed 30.
        assertEquals(Arrays.asList(50d, 40d), lReported);

        // Set by the program: zero shows empty and nothing is reported; without limits any price is.
        lPrice.setPriceTextNoNotify(0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Zero is shown as an empty field, not as "0.00".
        assertEquals("", lPrice.getText().toString());
        lPrice.setEnablePriceLimit(false);
        lPrice.setText("60");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // With limits off, 60 is reported unchanged.
        assertEquals(Arrays.asList(50d, 40d, 60d), lReported);
    }
}
