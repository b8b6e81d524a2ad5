/*
 * Reuses the customer picker and changes only the result it sets.
 */
package net.fentalio.vsfa.v031v.worktemplate.type03;

import android.content.Intent;

import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.jml.close.CloseCustomerActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

/**
 * Picks one of the account's customers; the result (code CloseCustomerActivity.RESULT_CODE)
 * carries its CustomerId and CustomerName.
 */
public class WorkBySelectCustomerActivity extends CustomerListSelectModeActivity
{
    @Override
    protected void onCustomerSelected(CustomerEntity customer)
    {
        // The extras are CustomerId and CustomerName, not the TID-keyed columns, so
        // getCustomerEntityFromIntentData returns null for this result; the parent's click handler
        // finishes the screen after this call.
        setResult(CloseCustomerActivity.RESULT_CODE, new Intent()
                .putExtra("CustomerId", customer.getTID())
                .putExtra("CustomerName", customer.getCustomerName()));
    }
}
