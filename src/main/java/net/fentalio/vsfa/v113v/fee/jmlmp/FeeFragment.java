/*
 * Shows the fee tab of a work page. Fee agreements and assets for the current customer are read
 * from the local database into one list adapter. Tapping an agreement opens its view screen, and
 * the add button opens the add screen, both through FeeInitFactory. Agreement data is refreshed
 * online or locally, triggered by a swipe, by any RESULT_OK returning to the fragment, or by the
 * first page selection while the network is up. Every finished refresh, and every onResume,
 * reloads the list from the database through updateAfterRefresh.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class FeeFragment extends WorkBaseFragment<FeeWorkManager> {
    private BaseAdapterEx<Object> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Becomes true after the first refresh completes and is never reset here, so onPageSelected
     * refreshes at most once through this path.
     */
    private boolean isHadDownloaded = false;
    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        mAdapter = new FeeFragmentListAdapter(mFragment,false, getVisitRecordID(),getMS137_WorkTemplateEntity().getWorkTypeKey(),getCustomerID());
        getListView(android.R.id.list).setAdapter(mAdapter);
        // Only agreement rows open a screen, and taps on asset rows do nothing.
        getListView(android.R.id.list).setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if(item instanceof MS174_FeeAgreementEntity){
                FeeInitFactory.startViewActivity(mFragment, getMS137_WorkTemplateEntity().getWorkTypeKey(),((MS174_FeeAgreementEntity) item).getTID());
            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // With no network the spinner is stopped at once. When there is no context, the
            // network check is skipped and the refresh proceeds.
            if(getContext() != null && !NetUtils.checkNetworkIsAvailable(getContext())){
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            refreshFeeAgreementInfo("RefreshLayout");
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list),mSwipeRefreshLayout);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK refreshes the data, whatever the request code, so returning from the add
        // or view screens reloads the list.
        if(resultCode == Activity.RESULT_OK) {
            refreshFeeAgreementInfo("ActivityResult");
        }
    }

    private void refreshFeeAgreementInfo(final String comment) {
        // Customers for whom isBelowCurrentUser is false are refreshed online by customer id, and
        // the others locally. Both callbacks set isHadDownloaded and reload with a tagged source,
        // for example "PageSelected" becomes "PageSelectedrefresh.online".
        if(!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())){
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(),mSwipeRefreshLayout, getCustomerID(), new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh(comment + "refresh.online");
                }
            });
        }else{
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(),mSwipeRefreshLayout, new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh(comment + "refresh.local");
                }
            });
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.work_fee,container,false);

        initView_ListView();
        View btnAdd = view.findViewById(R.id.btnAdd);
        // The button is hidden when isEnabledAddFee returns false. The base version always allows
        // adding, and subclasses may override it.
        btnAdd.setVisibility(!isEnabledAddFee()?View.GONE:View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeeInitFactory.startAddActivity(mFragment, getMS137_WorkTemplateEntity().getWorkTypeKey(),getCustomerID(),getCustomerName());
            }
        });

        return view;
    }


    protected boolean isEnabledAddFee() {
        return true;
    }

    /**
     * Nothing is saved from this tab, because the list only displays stored records.
     */
    @Override
    public void onSave() {
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Only an online first selection refreshes. A selection while offline does nothing, and a
        // later selection tries again.
        if(!isHadDownloaded && getContext() != null && NetUtils.checkNetworkIsAvailable(getContext())) {
            refreshFeeAgreementInfo("PageSelected");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAfterRefresh("onResume");
    }

    /**
     * Skips the reload and logs the reason collected in sb when the fragment is in an invalid
     * state. Otherwise it rebuilds the adapter's items with agreements first, followed by assets.
     */
    private void updateAfterRefresh(String comment){
        DebugInfoBuilder sb = new DebugInfoBuilder();
        if(isInvalidState(sb)){
            LogEx.w(getClass().getSimpleName(),"updateAfterRefresh","from=",comment,"InvalidState已忽略执行",sb);
            return;
        }
        LogEx.i(getClass().getSimpleName(),"updateAfterRefresh","from=",comment);
        List<MS174_FeeAgreementEntity> feeList = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getList4jmlmp(getCustomerID());
        List<Object> feeAndAssetList = new ArrayList<>();
        feeAndAssetList.addAll(feeList);
        List<MS184_AssetEntity> assetList = new MS184_AssetEntity.DAO(VSfaApplication.getInstance()).getList4jmlmp(getCustomerID());
        feeAndAssetList.addAll(assetList);
        mAdapter.setOriginalItems(feeAndAssetList);
        mAdapter.refresh();
        // When OneKeyNewFeeManager is enabled, the online status of the listed agreements is
        // requested and the adapter refreshes again when the request finishes. Assets are not part
        // of this request.
        if(OneKeyNewFeeManager.isEnable()){
            OneKeyNewFeeManager.requestStatusOnlineAsync(requireContext(), feeList, new Runnable() {
                @Override
                public void run() {
                    mAdapter.refresh();
                }
            });
        }
    }
}
