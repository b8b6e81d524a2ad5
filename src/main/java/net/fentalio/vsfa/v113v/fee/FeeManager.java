/*
 * Downloads one store's fee agreements, placement applications and their detail rows from the
 * server. It soft-deletes that store's cached rows and saves the new ones inside one database
 * transaction, and keeps the store's block list as raw JSON in a CustomerBlockInfoTempState.
 * refreshFeeAgreementInfoLocal instead starts a background "CustomerVisit" sync task and passes
 * its final status through a Handler before updating the UI. CustomerBlockInfo is deserialized
 * from the cached JSON and looks up its fee items, fee tags and PinXiangID from local tables on
 * first use. Both refresh methods turn the SwipeRefreshLayout spinner on first and off when the
 * result arrives, and they call onSuccess only on success.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.JML164_FeeAgreementDtlExtEntity;

public class FeeManager {
    /**
     * Log tag shared by the clean-up and parsing logs of the online refresh.
     */
    private static final String TAG = "在线下载费用数据";

    /**
     * The generic base supplies Data, Message and isResultHadError, which the completion callback
     * reads.
     */
    private static class SearchFeeAgreementResponse extends AsyncBaseEntity<SearchFeeAgreementData> {

    }

    /**
     * Each field carries one table's rows as a JSON array string, which parseJsonObject turns into
     * entities; CusBlock is not parsed but stored as-is in CustomerBlockInfoTempState.
     */
    private static class SearchFeeAgreementData {
        //费用主表协议(MS174)
        String MS174;
        //费用协议明细表(TS68)
        String TS68;
        //费用兑付明细表(TS69)
        String TS69;
        //费用兑现明细表(TS70)
        String TS70;
        //费用协议附件表(TS71)
        String TS71;
        //费用兑现记录申请表(TS74)
        String TS74;

        //投放申请主表(MS311)
        String MS311;
        //投放申请与费用关联表(TS132)
        String TS132;
        //投放申请图片表(TS133)
        String TS133;
        //费用和片区关联表(RS140)
        String RS140;

        //客单价分档主表(MS468)
        String MS468;
        //拼箱产品表(RS204)
        String RS204;

        //附加费用明细(TS266)
        String TS266;
        //JML164_FeeAgreementDtlExt
        String JML164;
        //客户拥有的片区信息
        String CusBlock;
    }

    /**
     * 在线刷新费用、协议、投放数据<br/>
     *
     * @param context          上下文
     * @param swipeRefreshLayout 下拉刷新控件
     * @param customerId       门店ID
     * @param onSuccess        下载成功后业务处理函数
     */
    public static void refreshFeeAgreementInfoOnline(Context context, SwipeRefreshLayout swipeRefreshLayout, String customerId,
                                                     Runnable onSuccess) {
        // Switched off again at the start of onAsyncGetInterfaceCompleted, whatever the outcome.
        swipeRefreshLayout.setRefreshing(true);

        //正常获取
        new AsyncGetInterface<>(context, "JML.FeeAgreement.Download",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SearchFeeAgreementResponse>() {
                    /**
                     * 将该门店在本地缓存的所有协议及相关数据标记为已删除
                     */
					private void clearOldData() {
                        // Every exception is logged and swallowed here, so a failed soft delete
                        // never propagates out of clearOldData and the parse that follows it still
                        // runs.
                        try {
                            // Only agreements not yet marked deleted for this customer are
                            // collected; their TIDs select the rows of the agreement-keyed child
                            // tables below.
                            List<String> feeAgreementIdList = DBHelper.getStringList(DBHelper.getCursorByArgs(
                                    "select TID from MS174_FeeAgreement where IsDelete=0 and CustomerID=?1",
                                    new String[]{customerId}));
                            // With no live agreement, nothing is marked, including the MS311 and
                            // TS133 rows, which are selected by customer rather than by agreement
                            // ID.
                            if (feeAgreementIdList.isEmpty()) {
                                LogEx.i(TAG, "清理本地缓存的协议数据", "APP数据库没有这个门店的相关费用数据,无需清理!");
                                return;
                            }

                            // Joined with "','" and wrapped as IN('...'), the IDs become a quoted
                            // list; for IDs A and B the clause reads IN('A','B').
                            String feeAgreementIdList_ArgsValue = android.text.TextUtils.join("','", feeAgreementIdList);
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS68", "已删除数据行=", DBHelper.execSQLByArgs("update TS68_FeeAgreementDtl set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS69", "已删除数据行=", DBHelper.execSQLByArgs("update TS69_FeePaymentDtl set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS70", "已删除数据行=", DBHelper.execSQLByArgs("update TS70_FeeExChangeDtl set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS71", "已删除数据行=", DBHelper.execSQLByArgs("update TS71_FeeAgreementPic set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS74", "已删除数据行=", DBHelper.execSQLByArgs("update TS74_FeeExChangeRecord set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));

                            LogEx.w(TAG, "清理本地缓存的协议数据", "JML164", "已删除数据行=", DBHelper.execSQLByArgs("update JML164_FeeAgreementDtlExt set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));

                            // Placement applications are selected by CustomerID, not by the
                            // agreement list.
                            LogEx.w(TAG, "清理本地缓存的协议数据", "MS311", "已删除数据行=", DBHelper.execSQLByArgs("update MS311_FeePlayApply set IsDelete = 1 where CustomerID=?1",
                                    customerId));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS132", "已删除数据行=", DBHelper.execSQLByArgs("update TS132_FeePlayApplyFeeID set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            // Pictures are reached through the customer's MS311 rows; the subquery
                            // has no IsDelete filter, so it also covers applications marked just
                            // above.
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS133", "已删除数据行=", DBHelper.execSQLByArgs("update TS133_FeePlayApplyPic set IsDelete = 1 where FeePlayApplyID IN (select TID from MS311_FeePlayApply where CustomerID=?1)",
                                    customerId));
                            LogEx.w(TAG, "清理本地缓存的协议数据", "RS140", "已删除数据行=", DBHelper.execSQLByArgs("update RS140_FeeBlock set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));

                            //附加费用明细(TS266)
                            LogEx.w(TAG, "清理本地缓存的协议数据", "TS266", "已删除数据行=", DBHelper.execSQLByArgs("update TS266_FeeAgreementDtl set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            //客单价分档主表(MS468)
                            LogEx.w(TAG, "清理本地缓存的协议数据", "MS468", "已删除数据行=", DBHelper.execSQLByArgs("update MS468_FeeAgreementDtl_PXAudit set IsDelete = 1 where FeeAgreementID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                            // The master rows are marked last; the child updates use the ID list
                            // captured at the start, so this order does not change which child
                            // rows match.
                            LogEx.w(TAG, "清理本地缓存的协议数据", "MS174", "已删除数据行=", DBHelper.execSQLByArgs("update MS174_FeeAgreement set IsDelete = 1 where TID IN('"
                                    + feeAgreementIdList_ArgsValue + "')"));
                        } catch (Exception ex) {
                            LogEx.e(TAG, "清理本地缓存的协议数据", "出现未知异常", ex);
                        }
                    }

                    // Runs for every outcome, including null data and error results.
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable SearchFeeAgreementResponse data) {
                        // Runs on every completion, including null data and error results; only
                        // a result without error says "更新完毕".
                        swipeRefreshLayout.setRefreshing(false);
                        // Null data: the spinner is already off, no message is shown, the cache is
                        // untouched and onSuccess is not called.
                        if (data == null) return;

                        // A server-side error is shown in a dialog and leaves the local cache
                        // unchanged.
                        if (data.isResultHadError()) {
                            MessageUtils.showOkMessageBox(context,
                                    TextUtils.getString(R.string.label_message), data.Message);
                            return;
                        }
                        // The toast appears before parsing, so a later parse failure shows this
                        // toast followed by the error toast.
                        ToastEx.makeTextAndShowLong("更新完毕");
                        try {
                            // Requires MS174 to be present and not the literal text "null";
                            // otherwise nothing is cleared or saved and onSuccess is not called.
                            if (data.Data != null && data.Data.MS174 != null && !"null".equals(data.Data.MS174)) {
                                // clearOldData runs before parseJsonObject so the soft deletes hit
                                // the rows cached before this download and not the ones just
                                // saved, and both run in one transaction block.
                                DBHelper.runInTransaction(transaction -> {
                                            clearOldData();
                                            parseJsonObject(data.Data);
                                            return null;
                                        }
                                );
                                // Called only after the transaction block returns; an exception it
                                // throws is caught below and reported as a parse error.
                                onSuccess.run();
                            }
                        } catch (Exception ex) {
                            // Ends the chain for any failure in the transaction, in JSON parsing
                            // or in onSuccess.
                            LogEx.e("搜索费用接口异常", ex);
                            ToastEx.makeTextAndShowLong("数据解析出错:" + ex.getMessage());
                        }
                    }

                    // Parses every table string into entities and saves them with the matching
                    // DAO; any parse or save exception propagates to the transaction lambda and on
                    // to the catch in the completion callback.
                    private void parseJsonObject(SearchFeeAgreementData data) throws Exception {
                        //费用主表协议(MS174)
                        MS174_FeeAgreementEntity.DAO dao174 = new MS174_FeeAgreementEntity.DAO(context);
                        dao174.save(JsonUtils.<MS174_FeeAgreementEntity>fromJSONArray(data.MS174, MS174_FeeAgreementEntity.class));
                        //费用协议明细表(TS68)
                        TS68_FeeAgreementDtlEntity.DAO dao68 = new TS68_FeeAgreementDtlEntity.DAO(context);
                        dao68.save(JsonUtils.<TS68_FeeAgreementDtlEntity>fromJSONArray(data.TS68, TS68_FeeAgreementDtlEntity.class));
                        //费用兑付明细表(TS69)
                        TS69_FeePaymentDtlEntity.DAO dao69 = new TS69_FeePaymentDtlEntity.DAO(context);
                        dao69.save(JsonUtils.<TS69_FeePaymentDtlEntity>fromJSONArray(data.TS69, TS69_FeePaymentDtlEntity.class));
                        //费用兑现明细表(TS70)
                        TS70_FeeExChangeDtlEntity.DAO dao70 = new TS70_FeeExChangeDtlEntity.DAO(context);
                        dao70.save(JsonUtils.<TS70_FeeExChangeDtlEntity>fromJSONArray(data.TS70, TS70_FeeExChangeDtlEntity.class));
                        //费用协议附件表(TS71)
                        TS71_FeeAgreementPicEntity.Dao dao71 = new TS71_FeeAgreementPicEntity.Dao(context);
                        dao71.save(JsonUtils.<TS71_FeeAgreementPicEntity>fromJSONArray(data.TS71, TS71_FeeAgreementPicEntity.class));
                        //费用兑现记录申请表(TS74)
                        TS74_FeeExChangeRecordEntity.Dao dao74 = new TS74_FeeExChangeRecordEntity.Dao(context);
                        dao74.save(JsonUtils.<TS74_FeeExChangeRecordEntity>fromJSONArray(data.TS74, TS74_FeeExChangeRecordEntity.class));

                        //投放申请主表(MS311)
                        MS311_FeePlayApplyEntity.DAO dao311 = new MS311_FeePlayApplyEntity.DAO(context);
                        dao311.save(JsonUtils.<MS311_FeePlayApplyEntity>fromJSONArray(data.MS311, MS311_FeePlayApplyEntity.class));
                        //投放申请与费用关联表(TS132)
                        TS132_FeePlayApplyFeeIDEntity.DAO dao132 = new TS132_FeePlayApplyFeeIDEntity.DAO(context);
                        dao132.save(JsonUtils.<TS132_FeePlayApplyFeeIDEntity>fromJSONArray(data.TS132, TS132_FeePlayApplyFeeIDEntity.class));
                        //投放申请图片表(TS133)
                        TS133_FeePlayApplyPicEntity.DAO dao133 = new TS133_FeePlayApplyPicEntity.DAO(context);
                        dao133.save(JsonUtils.<TS133_FeePlayApplyPicEntity>fromJSONArray(data.TS133, TS133_FeePlayApplyPicEntity.class));
                        //费用和片区关联表(RS140)
                        RS140_FeeBlockEntity.DAO dao140 = new RS140_FeeBlockEntity.DAO(context);
                        dao140.save(JsonUtils.<RS140_FeeBlockEntity>fromJSONArray(data.RS140, RS140_FeeBlockEntity.class));

                        //客单价分档主表(MS468)
                        MS468_FeeAgreementDtl_PXAuditEntity.DAO dao468 = new MS468_FeeAgreementDtl_PXAuditEntity.DAO(context);
                        dao468.save(JsonUtils.<MS468_FeeAgreementDtl_PXAuditEntity>fromJSONArray(data.MS468, MS468_FeeAgreementDtl_PXAuditEntity.class));
                        //拼箱产品表(RS204)
                        RS204_PinXiang_ProductEntity.DAO dao204 = new RS204_PinXiang_ProductEntity.DAO(context);
                        // RS204 rows are not soft-deleted in clearOldData, so these saves are
                        // written alongside whatever RS204 rows are already cached.
                        dao204.save(JsonUtils.<RS204_PinXiang_ProductEntity>fromJSONArray(data.RS204, RS204_PinXiang_ProductEntity.class));

                        //附加费用明细(TS266)
                        TS266_FeeAgreementDtlEntity.DAO dao266 = new TS266_FeeAgreementDtlEntity.DAO(context);
                        dao266.save(JsonUtils.<TS266_FeeAgreementDtlEntity>fromJSONArray(data.TS266, TS266_FeeAgreementDtlEntity.class));

                        //费用明细扩展表
                        JML164_FeeAgreementDtlExtEntity.DAO dao_jml164 = new JML164_FeeAgreementDtlExtEntity.DAO(context);
                        dao_jml164.save(JsonUtils.<JML164_FeeAgreementDtlExtEntity>fromJSONArray(data.JML164, JML164_FeeAgreementDtlExtEntity.class));

                    //客户拥有的片区数据缓存
                    CustomerBlockInfoTempState customerBlockInfoTempState = new CustomerBlockInfoTempState();
                    // A blank CusBlock removes the cached block list instead of storing an empty
                    // value (see save).
                    customerBlockInfoTempState.save(data.CusBlock);
                    }
                }, SearchFeeAgreementResponse.class)
                .setIsShowDialog(false)
                .addRequestParams("CustomerID", customerId)
                .addRequestParams("APIVersion", 20201125)
                //是否需要经销商+片区名称
                .addRequestParams("IsNeedDealerName", 1)
                .execute();
    }

    /**
     * 通过后台同步任务下载门店拜访相关数据并刷新<br/>
     *
     * @param context          上下文
     * @param swipeRefreshLayout 下拉刷新控件
     * @param onSuccess        下载成功后业务处理函数
     */
    public static void refreshFeeAgreementInfoLocal(Context context, SwipeRefreshLayout swipeRefreshLayout, Runnable onSuccess) {
        // The try covers only starting the task; results of the running task come back through the
        // progress listener.
        try {
            swipeRefreshLayout.setRefreshing(true);
            // Created with the calling thread's looper, so the spinner, the toasts and onSuccess
            // run on that thread, whatever thread calls notifyProcess.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // 102 is the only what value the listener below posts.
                    if (msg.what == 102) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Only status "2" counts as success; "3" or any other value, including a
                        // null obj that valueOfNoNull turns into text, shows the failure toast.
                        if (!"2".equals(TextUtils.valueOfNoNull(msg.obj))) {
                            ToastEx.makeTextAndShowLong("更新失败");
                        } else {
                            onSuccess.run();
                            ToastEx.makeTextAndShowLong("更新完毕");
                        }
                    }
                    // Returning false lets the Handler also call its own handleMessage, which does
                    // nothing here.
                    return false;
                }
            });
            // A fresh random UUID names each task, so every refresh starts a separate download
            // task.
            SyncTaskManager.createDownloadDataTask(context, RandomUtils.getRrandomUUID(),
                    "CustomerVisit", SyncTaskProcessModes.ASync, new IProgressListener() {

                        @Override
                        public void notifyProcess(String s, int current, int total, @Nullable SyncTaskInfo syncTaskInfo) {
                            // Updates without task info are ignored and never stop the spinner.
                            if (syncTaskInfo == null) {
                                return;
                            }
                            // Status "1" is ignored.
                            if ("1".equals(syncTaskInfo.getStatus())) {
                                return;
                            }
                            // Only statuses "2" and "3" are forwarded; for any other status the
                            // spinner stays on until one of these two arrives.
                            if ("2".equals(syncTaskInfo.getStatus()) || "3".equals(syncTaskInfo.getStatus())) {
                                Message msg = handler.obtainMessage();
                                msg.what = 102;
                                msg.obj = syncTaskInfo.getStatus();
                                handler.sendMessage(msg);
                            }

                        }
                    });
        } catch (Exception ex) {
            // A failure while starting the task stops the spinner at once.
            swipeRefreshLayout.setRefreshing(false);
            ToastEx.makeTextAndShowLong("更新失败!");
        }

    }

    /**
     * 该门店"客户拥有的片区"相关Entity的扩展
     */
    public static class CustomerBlockInfo {
        /**
         * 片区ID
         */
        public String BlockID;
        /**
         * 片区名称
         */
        public String BlockName;

        /**
         * 经销商ID
         */
        public String DealerID;
        /**
         * 经销商名称
         */
        public String DealerName;

        /**
         * 联系人
         */
        public String PersonName;
        /**
         * 该门店在该片区使用的费用项目IDs[逗号分隔]
         */
        public String FeeItemIDs;
        /**
         * 拼箱Fields
         */
        public String PinXiangID;
        /**
         * Unlike PinXiangID, the name has no database lookup and holds only what the JSON
         * supplied.
         */
        public String PinXiangName;
        /**
         * 该门店在该片区使用的费用标签Keys[逗号分隔]
         */
        private String FeeTagKeys;
        /**
         * {@link #FeeItemIDs}列表
         */
        private List<MS175_FeeItemEntity> mFeeItemList;
        /**
         * {@link #FeeTagKeys}关联的KeyValueEntity
         */
        private List<KeyValueEntity> mFeeTagKeyValueEntityList;

        /**
         * Gson uses this no-arg constructor when it builds the cached block list.
         */
        public CustomerBlockInfo() {

        }

        /**
         * A missing dealer gives DealerID "" and DealerName "其它", so a block always has a dealer
         * name to show.
         */
        public CustomerBlockInfo(@NonNull KeyValueEntity blockKeyValue, @Nullable KeyValueEntity dealerKeyValue) {
            BlockID = blockKeyValue.getKey();
            BlockName = blockKeyValue.getValue();
            if (dealerKeyValue == null) {
                DealerID = "";
                DealerName = "其它";
                LogEx.w("CustomerBlockInfo", "找不到该片区对应的经销商信息", "BlockID=", BlockID, "BlockName=", BlockName);
            } else {
                DealerID = dealerKeyValue.getKey();
                DealerName = dealerKeyValue.getValue();
            }
        }

        @NonNull
        public String getBlockID() {
            // Returns "" for a null ID, so callers such as getCustomerBlockInfoByBlockId can call
            // equals without a null check.
            return TextUtils.valueOfNoNull(BlockID);
        }

        public void setBlockID(String blockID) {
            BlockID = blockID;
        }

        @NonNull
        public String getBlockName() {
            return TextUtils.valueOfNoNull(BlockName);
        }

        /**
         * Unlike setBlockID, this setter turns null into "".
         */
        public void setBlockName(String blockName) {
            BlockName = TextUtils.valueOfNoNull(blockName);
        }

        /**
         * Not normalized: it can return null, unlike the other getters.
         */
        public String getDealerID() {
            return DealerID;
        }

        public void setDealerID(String dealerID) {
            DealerID = dealerID;
        }

        @NonNull
        public String getDealerName() {
            return TextUtils.valueOfNoNull(DealerName);
        }

        public void setDealerName(String dealerName) {
            DealerName = TextUtils.valueOfNoNull(dealerName);
        }

        @NonNull
        public List<String> getFeeItemIdList() {
            // A blank value gives a new empty list; otherwise the value is split on commas, e.g.
            // "A,B" becomes ["A","B"]. Arrays.asList returns a fixed-size list, so callers cannot
            // add to it.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(FeeItemIDs)) {
                return new ArrayList<>();
            }
            return  Arrays.asList(TextUtils.fastSplit(',',FeeItemIDs));
        }

        @NonNull
        public List<MS175_FeeItemEntity> getFeeItemList() {
            // The list is built once and cached; a later change to FeeItemIDs is not reflected.
            if(mFeeItemList != null) {
                return mFeeItemList;
            }
            List<String> feeItemIdList = getFeeItemIdList();
            if(feeItemIdList.isEmpty()) {
                return mFeeItemList = new ArrayList<>();
            }
            List<MS175_FeeItemEntity> feeItemList = new ArrayList<>();
            // Loads every MS175 item and keeps those whose TID is in the ID list, so the order
            // follows the DAO list and not FeeItemIDs.
            for (MS175_FeeItemEntity entry : new MS175_FeeItemEntity.DAO(VSfaApplication.getInstance()).getList()) {
                if (feeItemIdList.contains(entry.getTID())) {
                    feeItemList.add(entry);
                }
            }
            mFeeItemList = feeItemList;
            return feeItemList;
        }

        @NonNull
        public List<String> getFeeTagKeyList() {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(FeeTagKeys)) {
                return new ArrayList<>();
            }
            return  Arrays.asList(TextUtils.fastSplit(',',FeeTagKeys));
        }

        @NonNull
        public List<KeyValueEntity> getFeeTagKeyValueEntityList() {
            // Built once and cached like mFeeItemList: tag entries under key group "C267" are kept
            // when their key appears in FeeTagKeys.
            if (mFeeTagKeyValueEntityList == null) {
                mFeeTagKeyValueEntityList = new ArrayList<>();
                List<String> feeTagKeyList = getFeeTagKeyList();
                if (!feeTagKeyList.isEmpty()) {
                    for (KeyValueEntity entry : SCM04_LesseeKey.getKeyValueEntityList("C267")) {
                        if (feeTagKeyList.contains(entry.getKey())) {
                            mFeeTagKeyValueEntityList.add(entry);
                        }
                    }
                }
            }
            return mFeeTagKeyValueEntityList;
        }

        @NonNull
        public String getPersonName() {
            return TextUtils.valueOfNoNull(PersonName);
        }

        public void setPersonName(@Nullable String PersonName) {
            this.PersonName = TextUtils.valueOfNoNull(PersonName);
        }

        /**
         * 拼箱ID 可能为空
         */
        @NonNull
        public String getPinXiangID() {
            // A set value is returned unchanged; otherwise the block's PinXiangID is read from its
            // live MS320 row and stored. An empty result is stored as "", so the next call runs
            // the query again.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(PinXiangID)) {
                return PinXiangID;
            }
            return PinXiangID = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("select PinXiangID\n" +
                            "from MS320_Block\n" +
                            "where IsDelete = 0\n" +
                            "  AND TID = ?1\n" +
                            "LIMIT 1;",
                    new String[]{getBlockID()}));
        }
        /**
         * 拼箱名称 可能为空
         */
        @NonNull
        public String getPinXiangName() {
            // Returns only the deserialized value, or "".
            return TextUtils.valueOfNoNull(PinXiangName);
        }
    }

    /**
     * Keeps one JSON slot, "JSON", in a state store named "CustomerBlockInfoTempState", so each
     * online download replaces the block list of the store downloaded before it.
     */
    public static class CustomerBlockInfoTempState extends BaseState {
        public CustomerBlockInfoTempState() {
            super("CustomerBlockInfoTempState");
        }

        /**
         * 根据BlockID查找
         */
        @Nullable
        public CustomerBlockInfo getCustomerBlockInfoByBlockId(String blockId) {
            // Parses the whole cached JSON on every call and scans it linearly; the first block
            // whose ID equals blockId wins, and a null blockId matches none.
            List<CustomerBlockInfo> list = getCustomerBlockInfoList();
            for (CustomerBlockInfo item : list) {
                if (item.getBlockID().equals(blockId)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * 获取缓存的Json,并转成List
         */
        @NonNull
        public List<CustomerBlockInfo> getCustomerBlockInfoList() {
            // A missing key passes null to JsonUtils, with a new empty list given as the fallback
            // result.
            String strValue = getString("JSON", null);
            return JsonUtils.fromJson(strValue, new TypeToken<ArrayList<CustomerBlockInfo>>() {
            }.getType(), new ArrayList<CustomerBlockInfo>());
        }

        /**
         * Blank input removes the key instead of storing it; commit writes the change in both
         * cases.
         */
        public void save(@Nullable String jsonValue) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonValue)) {
                remove("JSON");
            } else {
                putString("JSON", jsonValue);
            }
            commit();
        }
    }

}
