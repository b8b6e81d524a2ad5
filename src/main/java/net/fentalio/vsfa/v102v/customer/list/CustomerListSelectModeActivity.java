/*
 * Lists the user's customers by name and returns the one tapped. The launcher starts it for a
 * result, and onCreate fills the list from the DAO. A tap calls onCustomerSelected and then
 * finishes. getCustomerEntityFromIntentData rebuilds an entity from the extras that the default
 * result writes.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * Picks one of the user's customers; the result carries the customer's columns as extras.
 */
public class CustomerListSelectModeActivity extends VSfaBaseActivity
{
    /**
     * Both the result writer and getCustomerEntityFromIntentData walk this list, so a column added
     * here travels both ways.
     */
    private static final String[] COLUMNS = {"TID", "CustomerName", "PriceCustomerGroupID", "ProductCustomerGroupID"};

    public static void start(Activity activity, AvoidOnActivityResultListener listener)
    {
        ((BaseActivity) activity).startActivityForResult(new Intent(activity, CustomerListSelectModeActivity.class), listener);
    }

    public static CustomerEntity getCustomerEntityFromIntentData(Intent data)
    {
        // TID marks a real pick; without it no entity is built, so a result from a subclass that
        // writes other extras yields null, not an empty customer.
        if (data == null || data.getStringExtra("TID") == null) {
            return null;
        }
        CustomerEntity lEntity = new CustomerEntity();
        for (String lColumn : COLUMNS) {
            lEntity.setValue(lColumn, data.getStringExtra(lColumn));
        }
        return lEntity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_select_list);
        getTextView(R.id.txvTitle).setText(getTitle());
        List<CustomerEntity> lCustomers = new CustomerEntity.CustomerDao(this).getMyCustomerList();
        List<String> lNames = new ArrayList<>();
        for (CustomerEntity lCustomer : lCustomers) {
            lNames.add(lCustomer.getCustomerName());
        }
        ListView lListView = findViewById(android.R.id.list);
        lListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lNames));
        // The names were added in the customers' order, so the row position indexes lCustomers
        // directly.
        lListView.setOnItemClickListener((parent, view, position, id) -> {
            // Subclasses only set their result here; the screen is closed by this handler, so an
            // override of onCustomerSelected need not call finish.
            onCustomerSelected(lCustomers.get(position));
            finish();
        });
    }

    /**
     * Sets the result of the customer picked: RESULT_OK with the customer's columns as extras.
     */
    protected void onCustomerSelected(CustomerEntity customer)
    {
        Intent lData = new Intent();
        for (String lColumn : COLUMNS) {
            lData.putExtra(lColumn, customer.getValue(lColumn));
        }
        // RESULT_OK is what the nearby picker's launcher checks before reading the extras.
        setResult(RESULT_OK, lData);
    }
}
