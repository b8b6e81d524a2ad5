/*
 * Downloads the vehicle's delivery data from the server and replaces the local copies in one
 * database transaction, then reports the outcome through OnDownloadListener. Callers either show
 * the dialog directly or go through checkIs车存变更. When the work template and the lessee settings
 * ask for it, that path first fetches the vehicle warehouse's last change time and downloads only
 * when it differs from the stored value. show() checks the preconditions in isCanDownload and
 * invokeAsync starts the request. onAsyncGetInterfaceCompleted handles the reply, and saveData2DB
 * writes the tables and then stores the task ID, change time and download state.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.TS106_VehicleOutPartnerDetailEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.DeliveryVehicleStockEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.RS09_Customer_CustomerGroupEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.RS49_DeliveryTask_DeliveryOrderEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS64_DeliveryNoteDetailEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 下载配送
 */
public class DownDeliveryDialog extends BaseDialog implements
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<DownDeliveryDialog.AsyncDeliveryResponse> {

    private static final String TAG = "DownDeliveryDialog";
    /**
     * Told the outcome of each download attempt; it may be null, so each call site checks it
     * before calling.
     */
    private final OnDownloadListener mOnDownloadListener;

    public DownDeliveryDialog(Context context, OnDownloadListener listener) {
        super(context);
        mOnDownloadListener = listener;
        // Neither the back key nor an outside touch can close the dialog, so only the download
        // flow decides when it ends.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    ///如果需要就先检查车存变更再执行onNext,不需要则直接执行onNext.run()
    public static void checkIs车存变更(Context context, MS137_WorkTemplateEntity workTemplateEntity,Runnable onNext) {
        // Both the template's IsCheXiao flag and the lessee switches must hold; otherwise onNext
        // runs at once on the calling thread, with no network call.
        if(workTemplateEntity.getConfigObjectAsObject().IsCheXiao() && isEnableCheckVehicleWarehouseChangeTime()){
            requestVehicleWarehouseLastChangeTime(context,onNext);
        }else{
            onNext.run();
        }
    }

    /**
     * Checks run in a fixed order: network, then a customer still being visited, then un-uploaded
     * data. The first check that fails logs, optionally toasts and returns false, so at most one
     * toast appears per call.
     */
    public static boolean isCanDownload(boolean isRequireToastIfFaild) {
        Context context = VSfaApplication.getInstance().getApplicationContext();
        if (!NetUtils.checkNetworkIsAvailable(context)) {
            LogEx.w(TAG, "无法正常下载配送数据","无可用网络");
            if(isRequireToastIfFaild) {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            }
            return false;
        }
        if (VSfaConfig.isHadVisitingCustomer()) {
            LogEx.w(TAG, "无法正常下载配送数据","存在配送中的门店");
            if(isRequireToastIfFaild) {
                ToastEx.makeTextAndShowLong(R.string.info_DistributionInStoresCantDownload);
            }
            return false;
        }
        if (VSfaConfig.hasUnUploadedDataTask()) {
            LogEx.w(TAG,  "无法正常下载配送数据","存在未成功同步上传的数据");
            if(isRequireToastIfFaild) {
                ToastEx.makeTextAndShowShort(R.string.info_UnableDownloadContainingNotUploadedSuccessfully);
            }
            return false;
        }
        return true;
    }
    public static boolean isEnableCheckVehicleWarehouseChangeTime(){
        // All three switches must be on; the last one is looked up by key through the
        // second-server-then-main-server lookup.
        return CM01_LesseeCM.isEnableV5()
                && CM01_LesseeCM.isEnableV5_NewDelivery()
                && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableCheckVehicleWarehouseChangeTime");
    }

    public static void requestVehicleWarehouseLastChangeTime(final Context context, final Runnable onNext){
        // When a download is not possible, the change-time check is skipped without a toast and
        // onNext runs, so the caller goes on with the current local data instead of being blocked.
        if(!DownDeliveryDialog.isCanDownload(false)){//网络异常或存在配送中的门店或存在未成功同步上传的数据
            LogEx.i(TAG,"前置条件不满足,不能刷新车存");
            onNext.run();
            return;
        }
        // The request runs behind a progress dialog and its reply is parsed as
        // AsyncDeliveryResponse, which is why Data is cast to DownDeliveryResponseParams below.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                .setActionName("VehicleCall.Warehouse.GetLastChangeTime")
                .setOnError(error->{
                    // On a request error, only this message box is shown here.
                    MessageUtils.showErrorMessageBox(context, "", error.getMessage(),false);
                })
                .setOnSuccess(response -> {
                    if(response.Data != null && ((DownDeliveryResponseParams)response.Data).LastChangeTime != null){
                        final String localVehicleWarehouseLastChangeTime = VSfaConfig.getVehicleWarehouseLastChangeTime();
                        // Plain string comparison against the time saved after the last successful
                        // download; if nothing is stored yet (null), equals returns false and a
                        // download follows.
                        if(((DownDeliveryResponseParams)response.Data).LastChangeTime.equals(localVehicleWarehouseLastChangeTime)){
                            LogEx.i(TAG,"检测到车仓最后修改时间完全一致,无需刷新车存",response.Data);
                            onNext.run();
                        }else{
                            LogEx.d(TAG,"检测到车仓最后修改时间不一样了,尝试刷新车存","最新=",response.Data,"本地=",localVehicleWarehouseLastChangeTime);
                            // A mismatch starts a full download: success continues to onNext, and
                            // failure offers retry or continue through the question dialog.
                            final DownDeliveryDialog dialog = new DownDeliveryDialog(context, new OnDownloadListener() {
                                @Override
                                public void onDownloadSuccess() {
                                    onNext.run();
                                }

                                @Override
                                public void onDownloadFaild() {
                                    requestVehicleWarehouseLastChangeTime_showQ(context,"下载最新配送数据失败!",onNext);
                                }
                            });
                            // The overridden show() starts the download instead of only displaying
                            // a window.
                            dialog.show();
                        }
                    }else{
                        // A missing Data or change time is treated as a failed check, not as
                        // unchanged, so the user is asked what to do.
                        LogEx.w(TAG, "刷新车存修改时间接口返回值Data居然=Null有误", response.OriginalResponseString);
                        requestVehicleWarehouseLastChangeTime_showQ(context,"无法正常获取车存最后修改时间",onNext);
                    }

                })
                .requestAsyncWithDialog(context, (Class)AsyncDeliveryResponse.class);
    }

    /**
     * Offers three choices. Cancel closes the box and leaves onNext unrun. Retry repeats the whole
     * check, including isCanDownload. Continue runs onNext with the current local data.
     */
    private static void requestVehicleWarehouseLastChangeTime_showQ(Context context, String msg,Runnable onNext) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(msg)
                .setNeutralButton(R.string.label_cancel,null)//取消,不做任何操作
                .setNegativeButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener() {//再试试
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        requestVehicleWarehouseLastChangeTime(context, onNext);
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.label_continue), new OnNoRepeatDialogClickListener() {//继续拜访
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        onNext.run();
                    }
                })
                .create());
    }

    /**
     * Set in invokeAsync, then read in the completion callback and in saveData2DB for the progress
     * dialog and for logging the request URL and body, so invokeAsync must run before either.
     */
    private AsyncGetInterface<AsyncDeliveryResponse> mSyncInterface;

    private void invokeAsync() {
        // The endpoint follows the same V5 new-delivery switch that saveData2DB_InTransaction uses
        // to pick the delivery tables, so the reply's fields match the tables being written.
        mSyncInterface = new AsyncGetInterface<AsyncDeliveryResponse>(getContext(),
                CM01_LesseeCM.isEnableV5_NewDelivery()?"VehicleCall.VSFAData.DownloadV5":"VehicleCall.VSFAData.Download", this, AsyncDeliveryResponse.class);
        // Keeps the progress dialog open after the reply so the callback below can dismiss it once
        // handling, including saving, is done.
        mSyncInterface.setIsNeedSelfDismiss(false);
        mSyncInterface.execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncDeliveryResponse response) {
        Dialog progressDialog = mSyncInterface.getProgressDialog();
        // A null response is treated as a network failure: show a toast, close the progress dialog
        // and this one, and report failure.
        if (response == null) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.w(TAG, "响应状态:", "网络异常");
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            dismiss();
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadFaild();
            }
            return;
        }
        // A server-side error or a missing Data shows the server message in a non-cancelable
        // alert; the listener hears of the failure only when the user confirms.
        if (response.isResultHadError() || response.Data == null) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.i(TAG, "响应内容:", response.Message);
            LogEx.w(TAG, "响应状态:", "下载失败");
            new AlertDialog.Builder(getContext())
                    .setMessage(response.Message)
                    .setCancelable(false)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mOnDownloadListener != null) {
                                mOnDownloadListener.onDownloadFaild();
                            }
                        }
                    })
                    .create()
                    .show();
        } else {
            // Saving completes before the progress dialog is dismissed below, so it stays up while
            // the tables are rewritten.
            saveData2DB(response.Data);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        dismiss();
    }

    private void saveData2DB(DownDeliveryResponseParams data) {
        try {
            //保存结果到数据库
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws Exception {
                    saveData2DB_InTransaction(data);
                }
            });
            // Written only after the transaction returns, so the change-time check in
            // requestVehicleWarehouseLastChangeTime compares against a download that was actually
            // saved.
            VSfaConfig.setDeliveryTaskID(data.DeliveryTaskID);
            VSfaConfig.setVehicleWarehouseLastChangeTime(data.LastChangeTime);
            VSfaConfig.setDeliveryDataDownloadState("OK");
            ToastEx.makeTextAndShowShort(R.string.info_DownloadDistributionDataSuccessfully);
            LogEx.i(TAG, "响应状态:", "下载并保存数据成功");
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadSuccess();
            }

        } catch (JSONException jsonEx) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.e(TAG, "响应状态:", "获取提货单异常", jsonEx);
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadFaild();
            }
            ToastEx.makeTextAndShowLong(getContext().getString(R.string.info_DataParsingError) + jsonEx.getMessage());
        } catch (Exception ex) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.e(TAG, "响应状态:", "下载数据出现未知异常", ex);
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadFaild();
            }
            ToastEx.makeTextAndShowLong(R.string.info_DownloadAbnormalUnknownData);
        }
    }

    /**
     * Tables cleared here end up holding only the new payload, and a null, empty or
     * whitespace-only payload leaves them empty. Customers and RsCustomerGroups are saved without
     * a prior delete, so what happens to their existing rows depends on those DAOs' saveJSONArray.
     */
    private void saveData2DB_InTransaction(DownDeliveryResponseParams data) throws Exception {

        saveData2DB_InTransaction_clearTable("MS09_Vehicle");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.Vehicle)) {
            LogEx.d(TAG, "MS09_Vehicle", "新增行数=", 1);
            // Vehicle is a single JSON object rather than an array, so at most one row is
            // inserted.
            new MS09_VehicleEntity.DAO(getContext()).save(JsonUtils.fromJSONObject(new JSONObject(data.Vehicle), MS09_VehicleEntity.class));
        }

        saveData2DB_InTransaction_clearTable("MS33_Stock");//先清空
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.VehicleStocks)) {
            new DeliveryVehicleStockEntity.DeliveryVehicleStockEntityDao(getContext())
                    .saveJSONArray(data.VehicleStocks);
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.Customers)) {
            new CustomerEntity.CustomerDao(getContext()).saveJSONArray(data.Customers);
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.RsCustomerGroups)) {
            new RS09_Customer_CustomerGroupEntity.DAO(getContext()).saveJSONArray(data.RsCustomerGroups);
        }

        saveData2DB_InTransaction_clearTable("TS106_VehicleOutPartnerDetail");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.VehicleOutPartners)) {
            new TS106_VehicleOutPartnerDetailEntity.DAO(getContext()).saveJSONArray(data.VehicleOutPartners);
        }

        // Must agree with the endpoint chosen in invokeAsync: V5 replies fill the DeliveryNotes
        // fields, and the older endpoint fills the DeliveryOrders fields.
        if(CM01_LesseeCM.isEnableV5_NewDelivery()){
            saveData2DB_InTransaction_Delivery_V5(data);
        }else{
            saveData2DB_InTransaction_Delivery(data);
        }

    }

    /**
     * Only the RS49 link table is cleared first; MS92, TS34 and MS93 rows are saved on top of
     * whatever those tables already hold.
     */
    private void saveData2DB_InTransaction_Delivery(DownDeliveryResponseParams data) throws Exception {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrders)) {
            new MS92_DeliveryOrderEntity.DAO(getContext()).saveJSONArray(data.DeliveryOrders);
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrderDetails)) {
            new TS34_DeliveryOrderDetailEntity.DAO(getContext()).saveJSONArray(data.DeliveryOrderDetails);
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrdersStatus)) {
            new MS93_DeliveryOrderStatusEntity.Dao(getContext()).saveJSONArray(data.DeliveryOrdersStatus);
        }
        saveData2DB_InTransaction_clearTable("RS49_DeliveryTask_DeliveryOrder");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryTaskDeliveryOrders)) {
            new RS49_DeliveryTask_DeliveryOrderEntity.DAO(getContext()).saveJSONArray(data.DeliveryTaskDeliveryOrders);
        }
    }

    /**
     * Both note tables are cleared first, so after saving they hold only the notes from this
     * reply.
     */
    private void saveData2DB_InTransaction_Delivery_V5(DownDeliveryResponseParams data) throws Exception {
        saveData2DB_InTransaction_clearTable("MS166_DeliveryNote");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryNotes)) {
            new MS166_DeliveryNoteEntity.DAO(getContext()).saveJSONArray(data.DeliveryNotes);
        }
        saveData2DB_InTransaction_clearTable("TS64_DeliveryNoteDetail");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryNoteDetails)) {
            new TS64_DeliveryNoteDetailEntity.DAO(getContext()).saveJSONArray(data.DeliveryNoteDetails);
        }
    }
    private void saveData2DB_InTransaction_clearTable(String tableName) {
        // tableName is concatenated straight into the SQL, so only the fixed table names used in
        // this class should be passed.
        int deleteCount = DBHelper.execSQL("delete from " + tableName);
        LogEx.d(TAG, tableName, "删除数量=", deleteCount);
    }


    @Override
    public void show() {
        // Recorded before the precondition check, so refused attempts also update it;
        // elapsedRealtime counts since boot and does not follow wall-clock changes.
        sLastRefreshTimestamp = SystemClock.elapsedRealtime();
        // Passes true so a refusal shows a toast, unlike the silent check in
        // requestVehicleWarehouseLastChangeTime.
        if(DownDeliveryDialog.isCanDownload(true)){
            invokeAsync();
        }else {
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadFaild();
            }
        }
    }

    /**
     * onDownloadFaild is called on refusal in show(), on a null response, on a server error once
     * confirmed, and when saving throws.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloadFaild();
    }

    /**
     * Typed subclass so the async helpers can parse the reply; Data holds the payload fields
     * below, while Message and the error flag come from AsyncBaseEntity.
     */
    public static class AsyncDeliveryResponse extends AsyncBaseEntity<DownDeliveryResponseParams> {
    }

    public static long sLastRefreshTimestamp;

    /**
     * Each payload field is a raw JSON string that is parsed only when saved; a null, empty or
     * whitespace-only value means nothing is inserted for that table. LastChangeTime is compared
     * as a plain string and is never parsed as a date.
     */
    public static class DownDeliveryResponseParams {
        public String DeliveryTaskID;
        public String LastChangeTime;
        public String Vehicle;
        public String VehicleStocks;


        public String Customers;

        public String RsCustomerGroups;

        public String DeliveryOrders;
        public String DeliveryOrderDetails;
        public String DeliveryOrdersStatus;
        public String DeliveryTaskDeliveryOrders;

        public String VehicleOutPartners;

        public String DeliveryNotes;
        public String DeliveryNoteDetails;
    }

}
