/*
 * Fills one row layout for a mixed list of agreements and assets. getView reuses the given view
 * and then fills its name and info lines by the item's runtime type. Agreements show their number,
 * the display name of their status, and their start and end dates reformatted to yyyy-MM-dd; every
 * other item is treated as an asset.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v113v.fee.FeeStatusJML;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

/**
 * The rows of the fee step: an agreement (number, status, period) or an asset (name, code).
 */
public class FeeFragmentListAdapter extends BaseAdapterEx<Object> {
    public FeeFragmentListAdapter(BaseFragment fragment, boolean readOnly, String visitRecordID, String workTypeKey, String customerID) {
        // The adapter starts with an empty list, and rows reach it later through the base adapter.
        super(fragment.getContext(), new ArrayList<>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView must come from this same layout, because txvName and txvInfo are
        // looked up inside it.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.work_fee_listitem, parent, false);
        Object item = getItem(position);
        TextView txvName = view.findViewById(R.id.txvName);
        TextView txvInfo = view.findViewById(R.id.txvInfo);
        // Any item that is not an MS174 agreement is cast to MS184, so another type in the list
        // throws ClassCastException.
        if (item instanceof MS174_FeeAgreementEntity) {
            MS174_FeeAgreementEntity fee = (MS174_FeeAgreementEntity) item;
            txvName.setText(fee.getFeeNumber() + "  " + FeeStatusJML.getFeeStatusDisplayName(fee.getFeeStatus()));
            txvInfo.setText(VSfaInnerClock.getNewPatternFromDBDateTime(fee.getStartDate(), "yyyy-MM-dd") + " ~ " + VSfaInnerClock.getNewPatternFromDBDateTime(fee.getEndDate(), "yyyy-MM-dd"));
        } else {
            MS184_AssetEntity asset = (MS184_AssetEntity) item;
            // The asset name is turned non-null with the label in front of it, while the asset
            // number is shown as it is.
            txvName.setText(TextUtils.getString(R.string.label_fee_asset) + "  " + TextUtils.valueOfNoNull(asset.getAssetName()));
            txvInfo.setText(asset.getAssetNumber());
        }
        return view;
    }
}
