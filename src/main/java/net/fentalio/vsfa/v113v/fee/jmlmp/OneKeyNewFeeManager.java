/*
 * Reads a lessee switch from the main server's settings and, separately, refreshes the statuses of
 * agreements. One async request, sent without a dialog, returns the customer's agreements as a
 * JSON array text. That text is parsed into a TID-to-status map, which is then applied in place to
 * the given entities.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

/**
 * The online status of a customer's agreements (lessee setting IsEnableOneKeyNewFee): the server's
 * agreements of the customer give each listed agreement its current status.
 */
public class OneKeyNewFeeManager {
    public static boolean isEnable() {
        // Defaults to false when the setting cannot be read.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("IsEnableOneKeyNewFee", false);
    }

    /** Sets the server's status on the listed agreements, then runs onUpdated; nothing on failure. */
    public static void requestStatusOnlineAsync(Context context, List<MS174_FeeAgreementEntity> feeList, Runnable onUpdated) {
        // An empty list sends no request and never runs onUpdated; this return also guarantees
        // that get(0) below has an element.
        if (feeList.isEmpty()) return;
        // Only the first agreement's CustomerID is sent, so agreements of another customer in the
        // list change only if the reply holds their TIDs.
        new AsyncGetInterface<>(context, "JML.FeeAgreement.Download", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<FeeStatusResult>() {
            @Override
            public void onAsyncGetInterfaceCompleted(FeeStatusResult result) {
                // A null result, an error result or missing Data all end the update without
                // running onUpdated.
                if (result == null || result.isResultHadError() || result.Data == null) return;
                Map<String, String> tidAndStatusMap = new HashMap<>();
                try {
                    // MS174 arrives as a string and is parsed here; one bad element makes the
                    // whole parse fail, which is logged and drops every update.
                    for (MS174_FeeAgreementEntity online : JsonUtils.<MS174_FeeAgreementEntity>fromJSONArray(result.Data.MS174, MS174_FeeAgreementEntity.class)) {
                        tidAndStatusMap.put(online.getTID(), online.getFeeStatus());
                    }
                } catch (Exception e) {
                    LogEx.e("OneKeyNewFeeManager", e);
                    return;
                }
                for (MS174_FeeAgreementEntity fee : feeList) {
                    // Only agreements the server returned change: with list T1, T2 and a reply
                    // holding only T1, T2 keeps its old status; containsKey also lets a null
                    // status from the server overwrite.
                    if (tidAndStatusMap.containsKey(fee.getTID())) fee.setFeeStatus(tidAndStatusMap.get(fee.getTID()));
                }
                onUpdated.run();
            }
        }, FeeStatusResult.class)
                .setIsShowDialog(false)
                .addRequestParams("CustomerID", feeList.get(0).getCustomerID())
                .addRequestParams("APIVersion", 20201125)
                .execute();
    }

    private static class FeeStatusResult extends AsyncBaseEntity<FeeStatusData> {
    }

    private static class FeeStatusData {
        /**
         * The customer's agreements as a JSON array text.
         */
        public String MS174;
    }
}
