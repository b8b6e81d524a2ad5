/*
 * Runs one customer visit as a row of step tabs over one content area. onCreate reads the
 * template's steps and keeps only those with a known fragment. It builds a tab for each kept step.
 * When a vehicle warehouse exists, it loads that stock and takes off the visit's saved sale before
 * showing the first step. selectStep swaps step fragments by tag, finishing with the old step
 * before the new one shows. Pauses, scans and back presses go to whichever step is shown, and
 * per-visit state managers sit in a static map shared by every instance.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;

/**
 * The work steps of one customer visit: the steps of the visit's work template (MS138_WorkStep,
 * in sequence), one tab each. Leaving a step saves it into its state manager; scanned codes go to
 * the selected step.
 */
public class WorkStepManagerActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener
{
    /**
     * Intent extras read by onCreate and newStepFragment; getStartIntent is the one place that
     * fills all four.
     */
    public static final String EXTRA_CUSTOMER_ID = "CustomerID";
    public static final String EXTRA_CUSTOMER_NAME = "CustomerName";
    public static final String EXTRA_VISIT_RECORD_ID = "VisitRecordID";
    public static final String EXTRA_WORK_TEMPLATE_ID = "WorkTemplateID";
    /** Step keys of MS138_WorkStep and the fragments that do them. */
    private static final Map<String, Class<? extends WorkBaseFragment<?>>> STEP_FRAGMENTS = new HashMap<>();
    /** Visit record ID to the state managers of its steps. */
    private static final Map<String, Map<Class<?>, Object>> sStateManagers = new HashMap<>();

    static {
        // Only step keys listed here get a tab; any other StepKey from the template is skipped in
        // onCreate.
        STEP_FRAGMENTS.put("Sell", SellFragment_MPU.class);
        STEP_FRAGMENTS.put("Fee", FeeFragment.class);
    }

    /**
     * Step rows kept by onCreate, in query order; an index into this list is also the tab's child
     * position and the suffix of the fragment tag in selectStep.
     */
    private final List<Map<String, String>> mSteps = new ArrayList<>();
    /**
     * The step being shown, or null until the first selectStep; every method that forwards to it
     * checks for null.
     */
    private WorkBaseFragment<?> mSelected;

    public static Intent getStartIntent(Context context, String customerId, String customerName, String visitRecordId, String workTemplateId)
    {
        return new Intent(context, WorkStepManagerActivity.class)
                .putExtra(EXTRA_CUSTOMER_ID, customerId)
                .putExtra(EXTRA_CUSTOMER_NAME, customerName)
                .putExtra(EXTRA_VISIT_RECORD_ID, visitRecordId)
                .putExtra(EXTRA_WORK_TEMPLATE_ID, workTemplateId);
    }

    /**
     * The visit's state manager of that class, made on first use with its (String visitRecordId)
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getStateManager(String visitRecordId, Class<T> managerClass)
    {
        // Two-level lookup: the map for a visit is made on the first request for that visit, then
        // the manager is made on the first request for that class. Being synchronized, two callers
        // cannot build two managers for the same visit and class, and once stored the same
        // instance comes back on every later call.
        Map<Class<?>, Object> lManagers = sStateManagers.get(visitRecordId);
        if (lManagers == null) {
            lManagers = new HashMap<>();
            sStateManagers.put(visitRecordId, lManagers);
        }
        Object lManager = lManagers.get(managerClass);
        if (lManager == null) {
            try {
                // The class needs a public constructor taking the visit record ID; a missing or
                // throwing constructor ends in an IllegalStateException named after the class, and
                // nothing is stored, so a later call tries again.
                lManager = managerClass.getConstructor(String.class).newInstance(visitRecordId);
            } catch (Exception e) {
                throw new IllegalStateException(managerClass.getName(), e);
            }
            lManagers.put(managerClass, lManager);
        }
        return (T) lManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_step_manager);
        // Stays set for the whole visit and is cleared in onDestroy only when the activity is
        // finishing.
        VSfaConfig.setVisitingCustomerID(getIntent().getStringExtra(EXTRA_CUSTOMER_ID));
        getTextView(R.id.txvTitle).setText(getIntent().getStringExtra(EXTRA_CUSTOMER_NAME));
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        // The scan button and the camera QR path both end in onBarCodeScanned; a null camera
        // result becomes an empty string, which that method then drops.
        ScanHelper.initScanButton(this, findViewById(R.id.btnScanCode), this,
                v -> QrScanHelper.startForResult(this, (requestCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)))));
        LinearLayout lTabs = findViewById(R.id.layoutSteps);
        // lIndex counts only kept steps: with rows Sell, Photo, Fee, Photo is skipped and the Fee
        // tab gets index 1, matching its place in mSteps and among the tabs.
        for (Map<String, String> lStep : DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(R.string.sql_get_work_steps, getIntent().getStringExtra(EXTRA_WORK_TEMPLATE_ID)))) {
            if (!STEP_FRAGMENTS.containsKey(lStep.get("StepKey"))) {
                continue;
            }
            final int lIndex = mSteps.size();
            mSteps.add(lStep);
            TextView lTab = (TextView) getLayoutInflater().inflate(R.layout.work_step_tab, lTabs, false);
            lTab.setText(lStep.get("StepTitle"));
            lTab.setOnClickListener(v -> selectStep(lIndex));
            lTabs.addView(lTab);
        }
        // With no usable steps only the empty notice shows and no fragment is ever made, so
        // mSelected stays null.
        findViewById(R.id.txvEmpty).setVisibility(mSteps.isEmpty() ? View.VISIBLE : View.GONE);
        if (mSteps.isEmpty()) return;
        String lVehicleId = DBHelper.getStringByArgs(R.string.sql_get_vehicle_warehouse_id);
        if (lVehicleId == null) {
            // after onCreate, once the steps can make their views
            lTabs.post(() -> selectStep(0));
            return;
        }
        // The first step is selected only inside the callback, after initStock, so no step shows
        // before the stock map is built.
        InterfaceGetWarehouseStock.getInstance().clearCache();
        InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(this, lVehicleId, () -> {
            initStock();
            selectStep(0);
        });
    }

    /**
     * The steps sell from the vehicle's stock, less what the visit's saved sale already took.
     */
    private void initStock()
    {
        // Starts a stock view under the name WorkStep, then lays the vehicle warehouse counts over
        // it, keyed by SKU, stock status and unit product ID run together.
        StockOperationPresentation_MPU.initSingleInstance("WorkStep");
        Map<String, Integer> lStock = StockOperationPresentation_MPU.getInstance().getSKUStatusUPidAndCountMap();
        lStock.putAll(InterfaceGetWarehouseStock.getInstance().getSKUStatusUPidAndCountMap());
        for (OrderDetailProductEntity_MPU lDetail : getStateManager(getIntent().getStringExtra(EXTRA_VISIT_RECORD_ID), SellManager_MPU.class).getSaleDataAndDetail()) {
            for (OrderUseTypeDetailProduct_MPU lUseType : lDetail.getSubItems() == null ? new ArrayList<OrderUseTypeDetailProduct_MPU>() : lDetail.getSubItems()) {
                for (ProductUnit lUnit : lUseType.getUnits()) {
                    // Example: SKU A1, status 01 and unit P9 give key A101P9; with 10 in stock and
                    // 3 on the saved sale the count becomes 7, and a key not in stock becomes -3.
                    // A detail with null sub-items takes nothing off.
                    String lKey = lDetail.getSKU() + lDetail.getStockStatus() + lUnit.getProductID();
                    lStock.put(lKey, (lStock.containsKey(lKey) ? lStock.get(lKey) : 0) - lUnit.getProductCountAsInt());
                }
            }
        }
    }

    public boolean isTheWorkStepSelected(Fragment fragment)
    {
        // Identity test against the shown fragment; a null fragment never counts as selected.
        return fragment != null && fragment == mSelected;
    }

    /**
     * Saves and leaves the selected step, then shows the step at index (made on first use) and
     * tells it it is selected.
     */
    public void selectStep(int index)
    {
        // The tag ties a step index to its fragment, so each step is made once and after that only
        // shown or hidden.
        String lTag = "WorkStep" + index;
        if (mSelected != null) {
            // Selecting the step already shown does nothing, so it is not saved or told it was
            // left.
            if (lTag.equals(mSelected.getTag())) return;
            mSelected.onSave();
            mSelected.onPageUnSelected();
            // The old step is saved, told it was left, and hidden before the new one is shown;
            // commitNow applies each change at once, so this order holds.
            getSupportFragmentManager().beginTransaction().hide(mSelected).commitNow();
        }
        WorkBaseFragment<?> lFragment = (WorkBaseFragment<?>) getSupportFragmentManager().findFragmentByTag(lTag);
        if (lFragment == null) {
            lFragment = newStepFragment(mSteps.get(index));
            getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, lFragment, lTag).commitNow();
        } else {
            getSupportFragmentManager().beginTransaction().show(lFragment).commitNow();
        }
        LinearLayout lTabs = findViewById(R.id.layoutSteps);
        for (int i = 0; i < lTabs.getChildCount(); i++) {
            lTabs.getChildAt(i).setSelected(i == index);
        }
        // mSelected is set before onPageSelected, so isTheWorkStepSelected already answers true
        // for the new step inside that call.
        mSelected = lFragment;
        mSelected.onPageSelected();
    }

    private WorkBaseFragment<?> newStepFragment(Map<String, String> step)
    {
        WorkBaseFragment<?> lFragment;
        try {
            // Made by reflection, so every step fragment class needs a public no-argument
            // constructor; a failure is rethrown named after the StepKey.
            lFragment = STEP_FRAGMENTS.get(step.get("StepKey")).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(step.get("StepKey"), e);
        }
        Bundle lArgs = new Bundle();
        // Every step gets the same visit extras plus its own row's TID, title and group ID.
        lArgs.putString(WorkBaseFragment.ARG_CUSTOMER_ID, getIntent().getStringExtra(EXTRA_CUSTOMER_ID));
        lArgs.putString(WorkBaseFragment.ARG_CUSTOMER_NAME, getIntent().getStringExtra(EXTRA_CUSTOMER_NAME));
        lArgs.putString(WorkBaseFragment.ARG_VISIT_RECORD_ID, getIntent().getStringExtra(EXTRA_VISIT_RECORD_ID));
        lArgs.putString(WorkBaseFragment.ARG_WORK_TEMPLATE_ID, getIntent().getStringExtra(EXTRA_WORK_TEMPLATE_ID));
        lArgs.putString(WorkBaseFragment.ARG_WORK_STEP_ID, step.get("TID"));
        lArgs.putString(WorkBaseFragment.ARG_WORK_STEP_TITLE, step.get("StepTitle"));
        lArgs.putString(WorkBaseFragment.ARG_WORK_STEP_GROUP_ID, step.get("StepGroupID"));
        lFragment.setArguments(lArgs);
        return lFragment;
    }

    @Override
    public void onBarCodeScanned(String barCode)
    {
        // Only steps that take scans receive them, and blank codes are dropped.
        if (mSelected instanceof WorkBaseScanFragment && !TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
            ((WorkBaseScanFragment<?>) mSelected).onBarCodeScanned(barCode);
        }
    }

    @Override
    protected void onDestroy()
    {
        // When the activity is not finishing it is being recreated, so the visiting customer stays
        // set for the new instance.
        if (isFinishing()) {
            VSfaConfig.setVisitingCustomerID(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Skipped before the step has made its view, since then there is nothing on screen to
        // save.
        if (mSelected != null && mSelected.getView() != null) {
            mSelected.onSave();
        }
    }

    @Override
    public void onBackPressed()
    {
        // A step that returns true from onBack has handled the key, and the activity stays open.
        if (mSelected != null && mSelected.onBack()) {
            return;
        }
        super.onBackPressed();
    }
}
