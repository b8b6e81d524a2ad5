package net.fentalio.vsfa.v031v.worktemplate.type03;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.jml.close.CloseCustomerActivity;

/**
 * Picks one of the account's customers; the result (code CloseCustomerActivity.RESULT_CODE)
 * carries its CustomerId and CustomerName.
 */
public class WorkBySelectCustomerActivity extends VSfaBaseActivity
{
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
        lListView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(CloseCustomerActivity.RESULT_CODE, new Intent()
                    .putExtra("CustomerId", lCustomers.get(position).getTID())
                    .putExtra("CustomerName", lCustomers.get(position).getCustomerName()));
            finish();
        });
    }
}
