/*
 * Drafts one fee agreement for a customer: the user picks a dealer, a date range, a single fee
 * item with its counts, optional PinXiang entries, asset codes, a DuiXian product with monthly
 * counts, a phone number and a signature. The chosen dealer decides which fee items and PinXiang
 * entries are offered. The selected fee item and its TS122 standard drive the monthly DuiXian
 * plan, which is recomputed from shared maps whenever a count, a PinXiang entry or a date changes.
 * Saving validates the form, builds the agreement and its detail rows, writes each through its
 * DAO, queues each for upload under the agreement TID and starts the upload services. The same
 * rows are also serialized into an InnerState when instance state is saved, and on restore the
 * dealer is resolved asynchronously before the rest of the form is refilled.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS122_FeeItemAmountEntity;
import net.fentalio.vsfa.v113v.fee.TS266_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS124_Block_AccountEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

/**
 * Most screen state lives in the selected-item lists and HashMapObservable maps declared further
 * down. Adapters read those collections directly, so any code that changes them must call the
 * matching refresh for the screen to show the change.
 */
public class FeeAddActivity extends VSfaBaseActivity{
// ###########################################################################################
    // ################### Activity Method START #####################################
    // ###########################################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView and the add check, because both read isLocalCustomer
        // and the work type 04 flag.
        initData();
        // initView has to finish before this check, because the local-mode branch writes into
        // txvBlock and reads the fee item list.
        initView();
        onCreate_checkIsCanAdd();
    }

    protected void initData(){
        // Work type 04 switches on the mode that getFeeItemList, restoreView_Block and the dealer
        // picker treat differently.
        isFromWorkTypeKey_04_检核 = "04".equals(getWorkTypeKey());
        // True when the customer sits below the current user; outside work type 04 such customers
        // cannot change dealer.
        isLocalCustomer = CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
    }

    private void initView(){
        setContentView(R.layout.work_fee_add_jml2);
        // Order matters here. initView_DateInput builds the plan before the plan adapter exists,
        // which refreshDuiXianPlan tolerates by checking for null. initView_ListView_PinXiang must
        // run before any onFeeItemSelected call, because that method toggles mLayoutPinXiangList.
        initView_TitleBar();
        //基础信息
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        // mSelectedDealerInfo is still null on a fresh start, so the block label stays empty until
        // a dealer is chosen, resolved in local mode or restored.
        initView_Block();

        //时间段
        initView_DateInput();

        //费用性质
        initView_ListView_FeiYongXingShi();

        //品项
        initView_ListView_PinXiang();

        //对现物品
        initView_ListView_DuiXianProduct();

        //对现计划
        initView_ListView_DuiXianPlan();

        //签名
        initView_Signature();

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A fresh InnerState gets the same class-based name that onSaveInstanceState used, and
        // each getter parses its value lazily, so nothing is read until restoreView asks for it.
        mInnerState = new InnerState(mContext);
        // restoreView runs only when an agreement entity comes back; a null here leaves the
        // freshly built form as it is.
        if(getMS174_FeeAgreementEntity() != null)
            restoreView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // mInnerState is created only here or on restore, so the activity getters return null
            // until one of the two has run.
            if (mInnerState == null) mInnerState = new InnerState(mContext);
            // Each call builds the agreement with a new random TID, and the detail rows built
            // below reference that new ID.
            MS174_FeeAgreementEntity ms174FeeKpiEntity = onSave_getMS174_FeeAgreementEntity();
            mInnerState.setMS174_FeeAgreementEntity(ms174FeeKpiEntity);

            TS68_FeeAgreementDtlEntity ts68 = onSave_getTS68_FeeAgreementDtlEntityList(ms174FeeKpiEntity);
            // The list always holds exactly one element. That element is null when no fee item is
            // selected or its count is not above zero, and restoreView_FeeItem skips null entries.
            mInnerState.setTS68_FeeAgreementDtlEntityList(Collections.singletonList(ts68));
            // The extension row is built only alongside a detail row, because it takes its fee
            // item ID from that row.
            if(ts68 != null) {
                JML164_FeeAgreementDtlExtEntity jml164 = onSave_getJML164_FeeAgreementDtlExtEntity(ms174FeeKpiEntity, ts68);
                mInnerState.setJML164_FeeAgreementDtlExtEntity(jml164);
            }

            mInnerState.setTS70_FeeExChangeDtlEntityList(onSave_getTS70_FeeExChangeDtlEntityList(ms174FeeKpiEntity));

            mInnerState.setMS184_AssetEntityList(onSave_getMS184_AssetEntityList(ms174FeeKpiEntity));

            mInnerState.setTS266_FeeAgreementDtlEntityList(onSave_getTS266_FeeAgreementDtlEntityList(ms174FeeKpiEntity));

            // commit follows every put above. A failure anywhere before it is logged and shown as
            // a long toast, so the state save itself does not throw.
            mInnerState.commit();
        }catch (Exception ex){
            LogEx.e(TAG, "onSaveInstanceState", ex);
            ToastEx.makeTextAndShowLong("临时保存时出现未知异常" + ex.getMessage());
        }
    }

    protected void onSave() {
        //避免在延迟保存的过程中出现Activity销毁的情况
        boolean finishing = isFinishing();
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        // A second confirm can arrive after finish has already been called; returning here keeps
        // that late tap from writing a second agreement.
        if(finishing || destroyed){
            LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", finishing,"destroyed=", destroyed);
            return;
        }

        try {
            // The agreement object is built first but written last, after every child row that
            // carries its TID.
            MS174_FeeAgreementEntity ms174FeeKpiEntity = onSave_getMS174_FeeAgreementEntity();
            // Both helpers write their rows immediately. Each one returns without writing when the
            // dealer ID or block ID is blank.
            onSave_TS69(ms174FeeKpiEntity);
            onSave_RS140_List(ms174FeeKpiEntity);
            TS68_FeeAgreementDtlEntity ts68 = onSave_getTS68_FeeAgreementDtlEntityList(ms174FeeKpiEntity);
            // No extension row is built without a detail row, the same rule onSaveInstanceState
            // follows.
            JML164_FeeAgreementDtlExtEntity jml164 = ts68 == null ? null : onSave_getJML164_FeeAgreementDtlExtEntity(ms174FeeKpiEntity, ts68);
            List<TS70_FeeExChangeDtlEntity> ts70List = onSave_getTS70_FeeExChangeDtlEntityList(ms174FeeKpiEntity);
            List<MS184_AssetEntity> ms184AssetList = onSave_getMS184_AssetEntityList(ms174FeeKpiEntity);

            new MS184_AssetEntity.DAO(mContext).save(ms184AssetList);
            // Every upload task is grouped under the agreement TID. List tables pass the key
            // column name and the list, while single rows pass their own TID.
            SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "MS184_Asset", "TID", ms184AssetList);

            // The exchange builder returns an empty list rather than null when no DuiXian product
            // is chosen, so this block then saves an empty list.
            if(ts70List != null) {
                new TS70_FeeExChangeDtlEntity.DAO(mContext).save(ts70List);
                SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "TS70_FeeExChangeDtl", "TID", ts70List);
            }

            if(ts68 != null) {
                new TS68_FeeAgreementDtlEntity.DAO(this).save(ts68);
                SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "TS68_FeeAgreementDtl", ts68.getTID());
            }

            if(jml164 != null) {
                new JML164_FeeAgreementDtlExtEntity.DAO(this).save(jml164);
                SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "JML164_FeeAgreementDtlExt", jml164.getTID());
            }

            // PinXiang rows are stored only when at least one selected entry has a count above
            // zero.
            List<TS266_FeeAgreementDtlEntity> ts266List = onSave_getTS266_FeeAgreementDtlEntityList(ms174FeeKpiEntity);
            if(ts266List != null && ts266List.size() > 0){
                new TS266_FeeAgreementDtlEntity.DAO(mContext).save(ts266List);
                SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "TS266_FeeAgreementDtl", "TID", ts266List);
            }
            onSave_TS71(ms174FeeKpiEntity);

            new MS174_FeeAgreementEntity.DAO(this).save(ms174FeeKpiEntity);
            SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "MS174_FeeAgreement", ms174FeeKpiEntity.getTID());

            // The signature image is queued by the folder-relative path stored on the agreement.
            SyncTaskManager.createUploadImage(ms174FeeKpiEntity.getTID(), ms174FeeKpiEntity.getCusBossSignature());

            // The upload services start only after every row and the image have been queued under
            // this agreement TID.
            SyncService.startUploadDataService(mContext, "FeeAgreement", ms174FeeKpiEntity.getTID());
            SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", ms174FeeKpiEntity.getTID());
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // RESULT_OK goes back to the fragment that launched this screen. The read-only view of
            // the new agreement is then opened by its TID.
            setResult(RESULT_OK);
            finish();
            FeeViewActivity.startActivity(getApplicationContext(), getWorkTypeKey(), ms174FeeKpiEntity.getTID());
        } catch (Exception ex) {
            LogEx.e(TAG, "onSave", ex);
            // On any failure the screen stays open and shows the exception message, so the user
            // can try again.
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving discards the draft, so the user is asked first; answering no only dismisses the
        // dialog.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                FeeAddActivity.this.finish();
            }
        });
    }
    // ###########################################################################################
    // ################### Activity Method END #######################################
    // ###########################################################################################

    // ###########################################################################################
    // ################### InnerMethod START ########################################
    // ###########################################################################################
    private void initView_TitleBar() {
        // R.string.z1111 is a format string that receives the customer name from the intent.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);

        //####### 设置标题为走马灯模式（只有在长文本时才有效） START #######
        getTextView(R.id.txvTitle).setSingleLine(true);
        // A marquee scrolls only while the text is single line and the view holds focus, which is
        // why the focus flags follow.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee without end.
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        //####### 设置标题为走马灯模式（只有在长文本时才有效） END #########################

        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that arrives after saving has already finished the activity.
                if(FeeAddActivity.this.isFinishing())
                    return;

                // Validation runs before the confirm dialog, so the user only ever confirms a form
                // that passed checkIsOk.
                if(checkIsOk())
                {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.label_save)
                            .setCancelable(true)
                            .setMessage(TextUtils.getString(R.string.f1039))
                            .setNegativeButton(R.string.answer_no, null)
                            .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    onSave();
                                }
                            })
                            .create().show();
                }

            }
        });
        // Only one title action is used on this screen.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    /**
     * The agreement number is a fresh serial from VSfaConfig. It is placed in edtFeeNumber and
     * must not be blank when saving.
     */
    private CharSequence getFeeNumber() {
        return VSfaConfig.getSerialNumber();
    }

    /**
     * Decides whether adding may go on. A local customer with an undeleted status 01 record is
     * handled offline: work type 04 accepts it as is, work type 02 goes to local mode, and any
     * other work type shows the h1169 error. Every other customer is checked online.
     */
    protected void onCreate_checkIsCanAdd() {
        if(isLocalCustomer && onCreate_checkIsCanAdd_offline_isNewCustomer()){
            if(isFromWorkTypeKey_04_检核){
                return;
            }
            String workTypeKey = getWorkTypeKey();
            if("02".equals(workTypeKey)){
                onCreate_checkIsCanAdd_offline_LocalMode();
                return;
            }
            LogEx.w(TAG, "无法继续", "仅线路拜访和铺货允许新增网点签约协议");
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1169), true);
            return;
        }
        // onCreate_checkIsCanAdd_offline is passed to the online check as its cancel callback, and
        // errors from the check are shown in a message box.
        onCreate_checkIsCanAdd_online(this::onCreate_checkIsCanAdd_offline);
    }

    /**
     * Offline route. A local customer uses the current account's block and dealer, while anyone
     * else needs at least one dealer in the merged map of own, nearby and all dealers.
     */
    protected void onCreate_checkIsCanAdd_offline() {
        if(isLocalCustomer){
            onCreate_checkIsCanAdd_offline_LocalMode();
            return;
        }
        requestDealerIdAndNameMapAsync(new Runnable1<Map<String, DealerInfo>>() {
            @Override
            public void run(Map<String, DealerInfo> entity) {
                // Only an empty or missing map is reported here. A non-empty map leaves the dealer
                // unchosen until the user taps the block label.
                if(entity == null || entity.isEmpty()){
                    LogEx.w(TAG, "无法继续", "该网点未分配片区或负责人，请分配上片区及负责人" , "getBlockListFromApi Empty");
                    MessageUtils.showErrorMessageBox(FeeAddActivity.this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1226), true);
                }
            }
        });
    }

    /**
     * Builds the dealer from the current account's block and that block's dealer, stopping with
     * h1200 or h1201 when either is missing. Once the PinXiang info arrives, it sets the block
     * label and reports an empty fee item list with h1219.
     */
    private void onCreate_checkIsCanAdd_offline_LocalMode() {
        KeyValueEntity block = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
        if(block == null) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1200), true);
            return;
        }

        KeyValueEntity dealerIdName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerIDAndName();
        if(dealerIdName == null){
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1201), true);
            return;
        }
        mSelectedDealerInfo = new DealerInfo(new FeeManager.CustomerBlockInfo(block, dealerIdName));
        mSelectedDealerInfo.requestPinXiangInfoAsync(mContext, "onCreateLocalMode", ()->{
            getTextView(R.id.txvBlock).setText(mSelectedDealerInfo.getDisplayName());
            // getFeeItemList reads the dealer's PinXiang ID and fee items, so it can only run
            // inside this callback, after requestPinXiangInfoAsync has filled them.
            if(getFeeItemList().isEmpty()){
                LogEx.w(TAG, "无法继续", "片区品项未绑定陈列项目", "getFeeItemList Empty");
                MessageUtils.showErrorMessageBox(FeeAddActivity.this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1219), true);
            }
        });
    }

    /**
     * Counts the customer's undeleted MS07 rows that have StatusKey 01 and this TID; any count
     * above zero counts as a new customer. The query runs again on every call, including the calls
     * from getFeeItemList and restoreView_Block.
     */
    private boolean onCreate_checkIsCanAdd_offline_isNewCustomer() {
        return DBHelper.getIntByArgs("select count(0)\n" +
                "from MS07_Customer\n" +
                "where IsDelete = 0\n" +
                "  and StatusKey = '01'\n" +//01-新增
                "  and tid = ?1",
                new String[]{
                        getCustomerId()
                }) > 0;
    }

    protected void onCreate_checkIsCanAdd_online(Runnable onCancel) {
        LogEx.d(TAG, "WebApi4FeeCheck", "isLocalCustomer=", isLocalCustomer, "isFromWorkTypeKey_04_检核=", isFromWorkTypeKey_04_检核);
        // The callback's exception may be null, in which case the message box shows the literal
        // text ex=null.
        WebApi4FeeCheck.execute(this, getCustomerId(), null, TAG, ex-> MessageUtils.showErrorMessageBox(FeeAddActivity.this, TextUtils.getString(R.string.h1086), ex == null ? "ex=null" : ex.getMessage(), true), onCancel);
    }
    // ###########################################################################################
    // ################### InnerMethod END ##########################################
    // ###########################################################################################

    // ###########################################################################################
    // ################### Extends START #############################################
    // ###########################################################################################
    public static void startActivityForResult(BaseFragment fragment, String workTypeKey, String customerID, String customerName, String customerPhone){
        // Uses request code 0; onSave sets RESULT_OK before finishing.
        Intent intent = new Intent(fragment.getContext(), FeeAddActivity.class);
        intent.putExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY, workTypeKey);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, customerID);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME, customerName);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE, customerPhone);
        fragment.startActivityForResult(intent, 0);
    }

    /**
     * Keys of the four extras written by startActivityForResult. The getters read them back from
     * the intent on every call.
     */
    public static final String INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY = "WorkTypeKey";
    /**
     * Returns null when the launcher set no work type. Every comparison puts the constant first in
     * equals, so a null is tolerated.
     */
    @Nullable
    protected String getWorkTypeKey() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY);
    }
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    protected String getCustomerId() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID);
    }

    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    protected String getCustomerName() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME);
    }
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE = "CustomerPhone";
    /**
     * Resolves the contact phone once and caches it: the intent extra first, then the customer
     * record, and otherwise an empty string. The cache test is against null, so an empty result is
     * cached too, and a customer without a phone is looked up only once.
     */
    @NonNull
    private String getContactorPhoneOrTel(){
        if(mContactorPhoneOrTel != null)
            return mContactorPhoneOrTel;

        mContactorPhoneOrTel = getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel))
            return mContactorPhoneOrTel;

        // Reached only when the intent extra is missing or blank.
        CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        if(customerEntity == null){
            mContactorPhoneOrTel = "";
            return mContactorPhoneOrTel;
        }

        mContactorPhoneOrTel = customerEntity.getContactorPhoneOrTel();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel))
            return mContactorPhoneOrTel;

        mContactorPhoneOrTel = "";
        return mContactorPhoneOrTel;
    }
    private static final String TAG = "FeeAddActivity";

    /**
     * Monthly DuiXian counts are stored and shown with two decimal places, truncated by
     * NumberFormatUtils_getRoundPoint.
     */
    protected final int mDuiXianProductCountDigits = 2;

    /**
     * Keeps the draft as JSON strings under fixed keys. Each getter parses its value once and then
     * returns the cached object. Each setter updates both the cached object and the stored string.
     */
    static class InnerState extends BaseState {
        protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
        public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity(){
            // A blank MS174 entity is passed as the default value for the parse.
            if(mMS174_FeeAgreementEntity == null)
                mMS174_FeeAgreementEntity = JsonUtils.fromJson(super.getString("mMS174_FeeAgreementEntity",null), new MS174_FeeAgreementEntity());
            return mMS174_FeeAgreementEntity;
        }
        public void setMS174_FeeAgreementEntity(MS174_FeeAgreementEntity value){
            mMS174_FeeAgreementEntity = value;
            super.putString("mMS174_FeeAgreementEntity", JsonUtils.toJson(mMS174_FeeAgreementEntity));
        }

        private List<TS68_FeeAgreementDtlEntity> mTS68_FeeAgreementDtlEntityList;
        public List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList(){
            if(mTS68_FeeAgreementDtlEntityList == null) {
                // The TypeToken keeps the generic list type through erasure, so Gson can build
                // TS68 elements; an empty list is passed as the default.
                mTS68_FeeAgreementDtlEntityList = JsonUtils.fromJson(super.getString("mTS68_FeeAgreementDtlEntityList", null)
                        , new TypeToken<ArrayList<TS68_FeeAgreementDtlEntity>>() {
                        }.getType()
                        , new ArrayList<TS68_FeeAgreementDtlEntity>());
            }
            return mTS68_FeeAgreementDtlEntityList;
        }
        public void setTS68_FeeAgreementDtlEntityList(List<TS68_FeeAgreementDtlEntity> value){
            mTS68_FeeAgreementDtlEntityList = value;
            super.putString("mTS68_FeeAgreementDtlEntityList", JsonUtils.toJson(mTS68_FeeAgreementDtlEntityList));
        }

        private List<TS70_FeeExChangeDtlEntity> mTS70_FeeExChangeDtlEntityList;
        public List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList(){
            if(mTS70_FeeExChangeDtlEntityList == null) {
                mTS70_FeeExChangeDtlEntityList = JsonUtils.fromJson(super.getString("mTS70_FeeExChangeDtlEntityList", null)
                        , new TypeToken<ArrayList<TS70_FeeExChangeDtlEntity>>() {
                        }.getType()
                        , new ArrayList<TS70_FeeExChangeDtlEntity>());
            }
            return mTS70_FeeExChangeDtlEntityList;
        }
        public void setTS70_FeeExChangeDtlEntityList(List<TS70_FeeExChangeDtlEntity> value){
            mTS70_FeeExChangeDtlEntityList = value;
            super.putString("mTS70_FeeExChangeDtlEntityList", JsonUtils.toJson(mTS70_FeeExChangeDtlEntityList));
        }

        private List<MS184_AssetEntity> mMS184_AssetEntityList;
        public List<MS184_AssetEntity> getMS184_AssetEntityList(){
            if(mMS184_AssetEntityList == null) {
                mMS184_AssetEntityList = JsonUtils.fromJson(super.getString("mMS184_AssetEntityList", null)
                        , new TypeToken<ArrayList<MS184_AssetEntity>>() {
                        }.getType()
                        , new ArrayList<MS184_AssetEntity>());
            }
            return mMS184_AssetEntityList;
        }
        public void setMS184_AssetEntityList(List<MS184_AssetEntity> value){
            mMS184_AssetEntityList = value;
            super.putString("mMS184_AssetEntityList", JsonUtils.toJson(mMS184_AssetEntityList));
        }

        private List<TS266_FeeAgreementDtlEntity> mTS266_FeeAgreementDtlEntityList;
        public List<TS266_FeeAgreementDtlEntity> getTS266_FeeAgreementDtlEntityList(){
            if(mTS266_FeeAgreementDtlEntityList == null) {
                // This key has no m prefix, unlike the others. The getter and the setter must keep
                // using the same string or the saved rows will not be found.
                mTS266_FeeAgreementDtlEntityList = JsonUtils.fromJson(super.getString("TS266_FeeAgreementDtlEntityList", null)
                        , new TypeToken<ArrayList<TS266_FeeAgreementDtlEntity>>() {
                        }.getType()
                        , new ArrayList<TS266_FeeAgreementDtlEntity>());
            }
            return mTS266_FeeAgreementDtlEntityList;
        }
        public void setTS266_FeeAgreementDtlEntityList(List<TS266_FeeAgreementDtlEntity> value){
            mTS266_FeeAgreementDtlEntityList = value;
            super.putString("TS266_FeeAgreementDtlEntityList", JsonUtils.toJson(mTS266_FeeAgreementDtlEntityList));
        }

        private JML164_FeeAgreementDtlExtEntity mJML164_FeeAgreementDtlExtEntity;
        public JML164_FeeAgreementDtlExtEntity getJML164_FeeAgreementDtlExtEntity(){
            if(mJML164_FeeAgreementDtlExtEntity == null) {
                // Unlike the list getters, no default is given here, and restoreView_FeeItem
                // checks the result for null.
                mJML164_FeeAgreementDtlExtEntity = super.getObjectFromJson("JML164_FeeAgreementDtlExtEntity", JML164_FeeAgreementDtlExtEntity.class);
            }
            return mJML164_FeeAgreementDtlExtEntity;
        }
        public void setJML164_FeeAgreementDtlExtEntity(JML164_FeeAgreementDtlExtEntity value){
            mJML164_FeeAgreementDtlExtEntity = value;
            super.putObjectAsJson("JML164_FeeAgreementDtlExtEntity", mJML164_FeeAgreementDtlExtEntity);
        }

        public InnerState(Context context) {
            // The store is named after the runtime class of the context passed in, which here is
            // the activity.
            super(context, context.getClass().getName());
        }
    }
    /**
     * Stays null until the first onSaveInstanceState or onRestoreInstanceState, so every getter
     * below returns null before then.
     */
    protected InnerState mInnerState;
    @Nullable
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if(mInnerState == null) return null;
        return mInnerState.getMS174_FeeAgreementEntity();
    }
    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getTS68_FeeAgreementDtlEntityList();
    }
    @Nullable
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getTS70_FeeExChangeDtlEntityList();
    }
    @Nullable
    protected List<MS184_AssetEntity> getMS184_AssetEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getMS184_AssetEntityList();
    }
    @Nullable
    protected List<TS266_FeeAgreementDtlEntity> getTS266_FeeAgreementDtlEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getTS266_FeeAgreementDtlEntityList();
    }
    @Nullable
    protected JML164_FeeAgreementDtlExtEntity getJML164_FeeAgreementDtlExtEntity() {
        if(mInnerState == null) return null;
        return mInnerState.getJML164_FeeAgreementDtlExtEntity();
    }

    //region 对现物品
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;
    /**
     * Loads the enabled DuiXian products once and wraps each one in a tree node. Later calls
     * return the same node instances, so the chooser, the selected list and restore all work with
     * shared nodes.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList() {
        if (mMS177_FeeProductEntityList == null) {
            List<MS177_FeeProductEntity> ms177FeeProductEntityList = getDuiXianProductItemListFromDB();
            if (ms177FeeProductEntityList != null && !ms177FeeProductEntityList.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<>(ms177FeeProductEntityList.size());
                for (MS177_FeeProductEntity productEntity : ms177FeeProductEntityList) {
                    mMS177_FeeProductEntityList.add(productEntity.newTreeNode());
                }
            } else {
                mMS177_FeeProductEntityList = new ArrayList<>();
            }
        }
        return mMS177_FeeProductEntityList;
    }

    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(this.getApplicationContext()).getEnabledList();
    }
    //endregion

    //region 品项
    @NonNull
    public List<KeyValueEntity> getPinXiangList(String pinXiangId){
        // Lists the PinXiang entries of a PinXiang ID. Each rs204 ProductBelongKey is joined to
        // its enabled, undeleted C402 tree key that has a parent, and the result is returned as
        // key and display value.
        return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("" +
                "select rs204.ProductBelongKey, scm05.[Value]\n" +
                "from rs204_pinxiang_product rs204\n" +
                "         inner join scm05_lesseetreekey scm05\n" +
                "                    on scm05.[Key] = rs204.ProductBelongKey\n" +
                "                        and scm05.IsDelete = 0\n" +
                "                        and scm05.IsEnabled = 1\n" +
                "                        and scm05.CodeCategory = 'C402'\n" +
                "                        and scm05.ParentID is not null\n" +
                "where rs204.IsDelete = 0\n" +
                "  and rs204.PinXiangID = ?1", new String[]{pinXiangId}));
    }
    //endregion

    //region 签名
    protected String mHandwritingImagePath;

    /**
     * Inflated lazily from a ViewStub by getAssetLayout; null means the asset section has never
     * been shown.
     */
    protected View mLayoutAsset;

    private void initView_Signature() {
        // Prefilled with the resolved contact phone. checkIsOk requires it to be a valid phone
        // number.
        getTextView(R.id.edtCustomerTel).setText(getContactorPhoneOrTel());

        getTextView(R.id.edtCustomerTel).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(@NonNull Editable s) {
                // Only warns while the user types; the check that blocks saving is in checkIsOk.
                if (!CheckUtils.isPhoneNumber(s.toString())) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1316));
                }
            }
        });

        getView(R.id.layoutSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, HandwritingActivity.class), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Cancelling the handwriting screen keeps any earlier signature.
                        if (resultCode == RESULT_OK && null != data) {
                            String imagePath = data.getStringExtra(HandwritingActivity.EXTRA_KEY_STR_HANDWRITING_IMAGE_ABSOLUTE_PATH);
                            // The absolute path is kept here, and
                            // onSave_getMS174_FeeAgreementEntity strips the image folder prefix
                            // before storing it.
                            mHandwritingImagePath = imagePath;
                            ImageUtils.setImageViewBitmap(getImageView(R.id.imgSignature), imagePath);
                        }
                    }
                });
            }
        });
    }
    //endregion

    //region 费用项
    public static boolean is费用协议冰柜陈列(@NonNull MS175_FeeItemEntity selectedFeeItem) {
        // True when the item's group key appears in the main-server list named by the first
        // argument; the second argument is passed through as given.
        return CM01_LesseeCM.getListOnlyFromMainServer("费用协议冰柜陈列额外采集项FeeItemGroupKeyList", "4d6722a9-7ec1-434f-a89a-3a71ae6c949f").contains(selectedFeeItem.getFeeItemGroupKey());
    }

    private static boolean is费用协议冰柜陈列_NeedInput陈列签约层数(@NonNull MS175_FeeItemEntity selectedFeeItem) {
        // The Ceng count is required unless the item's own TID appears in this exemption list.
        return !CM01_LesseeCM.getListOnlyFromMainServer("费用协议冰柜陈列_NoNeedInput陈列签约层数", "3430fd0e-b361-4667-8efc-a65a745145d6").contains(selectedFeeItem.getTID());
    }

    /**
     * Holds one entry per DuiXian month and is rebuilt by computeDuiXianList or
     * restoreView_DuiXianProduct. The plan adapter shows this list directly.
     */
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();

    /**
     * Index is the 1-based position in the plan. Date is the month as yyyy-MM, which also serves
     * as the key into the month count maps.
     */
    class DuiXianEntity {
        int Index;
        String Date;

        /**
         * Reads the month's standard count, defaulting to zero, and caps it at the TS122 standard
         * maximum when that maximum is above zero. For example, a standard of 20 with a maximum of
         * 15 gives 15, and with no maximum it gives 20.
         */
        public BigDecimal getMaxCount() {
            BigDecimal configStandardCount = Utils.obj2BigDecimal(mSelectedDuiXianMonthAndStandardCountValueMap.get(Date), 0D);
            MS175_FeeItemEntity ms175FeeItemEntity = getSelectedFeeItem();
            TS122_FeeItemAmountEntity ts122 = ms175FeeItemEntity == null ? null : ms175FeeItemEntity.getTS122();
            //超过每月最高可兑换数量时按最高数量
            if (ts122 != null && ts122.getStandardMaxCount() > 0
                    && configStandardCount.doubleValue() > ts122.getStandardMaxCount())
                return BigDecimal.valueOf(ts122.getStandardMaxCount());
            return configStandardCount;
        }
    }

    /**
     * Holds at most one node: onFeeItemSelected clears it before adding, and getSelectedFeeItem
     * reads element 0.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    @NonNull
    protected final List<KeyValueEntity> mSelectedPinXiangList = new ArrayList<>();
    /**
     * Entered count per yyyy-MM month. The displayed total and the saved TS70 counts are taken
     * from this map.
     */
    @NonNull
    protected final HashMapObservable<String, String> mSelectedDuiXianMonthAndCountValueMap = new HashMapObservable<>();
    /**
     * Count per PinXiang key, kept as strings. When the item needs PinXiang entries, the sum of
     * the selected ones becomes the fee item count.
     */
    @NonNull
    protected final HashMapObservable<String, String> mSelectedPinXiangKeyAndCountMap = new HashMapObservable<>();
    /**
     * Counts computed by refreshDuiXianPlan per month. They serve as the per-month cap and are
     * saved as StandardCount.
     */
    @NonNull
    protected final HashMapObservable<String, String> mSelectedDuiXianMonthAndStandardCountValueMap = new HashMapObservable<>();
    /**
     * Count text per fee item TID, as typed. refreshDuiXianPlan uses its first value as the
     * multiplier, and the map holds at most the selected item.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * PM count per fee item for is费用协议冰柜陈列 items; it is saved as JMLBX_PM.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndPMCountValueMap = new HashMapObservable<>();
    /**
     * Ceng count per fee item for is费用协议冰柜陈列 items; it is saved as JMLBX_Total.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCengCountValueMap = new HashMapObservable<>();
    /**
     * Chosen place description per fee item, as key and display value. Only the key is saved, in
     * PlaceInfo.
     */
    @NonNull
    protected final HashMapObservable<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    /**
     * Asset codes in entry order, upper-cased and unique; the asset list adapter shows this list
     * directly.
     */
    protected final List<String> mAssetCodeList = new ArrayList<>();

    /**
     * Cached fee item tree for the current dealer. It is set back to null when the dealer changes,
     * so getFeeItemList rebuilds it.
     */
    @Nullable
    protected List<TreeNode> mFeeItemEntityList;
    /**
     * Map from ID to entity derived from the tree and used by restore; it is reset together with
     * the tree.
     */
    private Map<String, MS175_FeeItemEntity> mFeeItemIdAndEntityMap;
    /**
     * Filled by TreeNode.buildTree, so the fee item dialog can preselect the node of the current
     * item.
     */
    protected final Map<String, TreeNode> mFeeItemIdAndTreeNodeMap = new HashMap<>();

    /**
     * Parent of the PinXiang list. It is shown only for items whose config needs PinXiang entries.
     */
    private View mLayoutPinXiangList;

    protected BaseAdapterEx3<KeyValueEntity> mAdapterPinXiang;
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;

    @Nullable
    protected BaseAdapterEx3<String> mAssetCodeListAdapter;

    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;

    /**
     * Null until a dealer is chosen, resolved in local mode or restored. Most checks and list
     * loads stop early while it is null.
     */
    protected @Nullable DealerInfo mSelectedDealerInfo;
    @Nullable
    protected MS175_FeeItemEntity getSelectedFeeItem() {
        // Takes the entity from the tag of the single selected node.
        if (mSelectedFeeItemList.isEmpty()) return null;
        return ((MS175_FeeItemEntity) mSelectedFeeItemList.get(0).getTag());
    }

    /**
     * Sums the counts of the selected PinXiang entries only; for example, entries with 3 and 2
     * give 5.
     */
    protected int getSelectedPinXiangTotalCount() {
        int totalCount = 0;
        for (KeyValueEntity keyValueEntity : mSelectedPinXiangList) {
            totalCount += Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(keyValueEntity.getKey()));
        }
        return totalCount;
    }
    //endregion

    protected int mMaxExchangeCount;
    protected boolean isFromWorkTypeKey_04_检核;
    protected boolean isLocalCustomer;

    // ###########################################################################################
    // ################### Extends END ##############################################
    // ###########################################################################################


    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(TextView textView){
        //为空或仅一行时居右，其它情况居左
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Right aligned while empty or on a single line, left aligned once the text wraps.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) || textView.getLineCount() == 1) {
                    textView.setGravity(Gravity.RIGHT);
                }else
                    textView.setGravity(Gravity.LEFT);
            }
        });
        // getLineCount gives a useful value only after layout, so the first alignment waits for
        // one layout pass and the listener then removes itself.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) || textView.getLineCount() == 1) {
                    textView.setGravity(Gravity.RIGHT);
                }else
                    textView.setGravity(Gravity.LEFT);
            }
        });
    }

    /**
     * Tapping the block label opens a single-choice list of dealers in map order: own blocks, then
     * nearby dealers, then all dealers.
     */
    private void initView_Block() {
        getTextView(R.id.txvBlock).setText(mSelectedDealerInfo == null ? null : mSelectedDealerInfo.getDisplayName());
        getTextView(R.id.txvBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside work type 04, a local customer stays with the dealer found in local mode
                // and cannot switch.
                if (isLocalCustomer && !isFromWorkTypeKey_04_检核) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1469));
                    return;
                }
                requestDealerIdAndNameMapAsync(dealerIdAndInfoMap -> {
                    // An empty or failed load leaves the dialog unopened and shows no message
                    // here.
                    if (dealerIdAndInfoMap == null || dealerIdAndInfoMap.isEmpty())
                        return;
                    MessageUtils.showSingleChoiceListDialog(mActivity,
                            TextUtils.getString(R.string.info_choose),
                            new ArrayList<>(dealerIdAndInfoMap.values()),
                            mSelectedDealerInfo,
                            DealerInfo::getDisplayName,
                            (item1, item2) -> item1.getDealerID().equals(item2.getDealerID()),
                            selectedDealerInfo -> {
                                if (selectedDealerInfo == null)
                                    return;
                                // A dealer without an ID cannot be saved, so it is refused here
                                // just as checkIsOk would refuse it.
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedDealerInfo.getDealerID())) {
                                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.p1617), false);
                                    return;
                                }
                                mSelectedDealerInfo = selectedDealerInfo;
                                getTextView(R.id.txvBlock).setText(selectedDealerInfo.getDisplayName());
                                //更换经销商后费用项需要重新获取
                                mFeeItemEntityList = null;
                                // Fee items depend on the dealer's PinXiang ID, so the cached
                                // tree, its maps and the current selection are dropped before the
                                // new dealer's info loads.
                                mFeeItemIdAndEntityMap = null;
                                mFeeItemIdAndTreeNodeMap.clear();
                                onFeeItemSelected(null);
                                // The label is set again once the PinXiang info arrives, because
                                // getDisplayName then includes the PinXiang name.
                                mSelectedDealerInfo.requestPinXiangInfoAsync(mContext, "OnSelect",
                                        () -> getTextView(R.id.txvBlock).setText(selectedDealerInfo.getDisplayName()));
                            });
                });
            }
        });
    }

    /**
     * Defaults the period to run from today to the day before the same day next month, then builds
     * the plan. A start on day 10, for example, ends on day 9 of the next month, which gives two
     * plan months.
     */
    private void initView_DateInput() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(v);
            }
        };

        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(onClickListener);

        // Adding one month and then taking away one day gives the default end date; Calendar
        // clamps the day when the next month is shorter.
        Calendar c = VSfaInnerClock.getCurrentCalendar();
        c.add(Calendar.MONTH,1);
        c.add(Calendar.DATE,-1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(onClickListener);

        // Runs before the plan adapter exists; refreshDuiXianPlan skips the adapter refresh while
        // the adapter is null.
        computeDuiXianCount();
    }
    /**
     * Serves both date fields. The tapped view receives the picked text and seeds the picker with
     * its current value.
     */
    private void showDateTimePicker(final View v) {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendar, String text) {
                ((TextView) v).setText(text);

                // A date past the selected item's maximum end date shows a toast and reopens the
                // picker. The field already holds the rejected text until another date is picked.
                MS175_FeeItemEntity ms175FeeItemEntity = getSelectedFeeItem();
                if (ms175FeeItemEntity != null) {
                    Calendar maxEndDate = ms175FeeItemEntity.getConfigObject().getMaxEndDate();
                    if (maxEndDate != null && calendar.after(maxEndDate)) {
                        ToastEx.show(String.format(TextUtils.getString(R.string.p1453), DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", maxEndDate)));
                        showDateTimePicker(v);
                        return;
                    }
                }

                // Any accepted date rebuilds the month plan.
                computeDuiXianCount();
            }
        })
                .setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(((TextView) v).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }


    /**
     * Converts a yyyy-MM-dd field into the DB format with a zero time, and throws ParseException
     * when the text does not parse.
     */
    protected String getDBDate(int id) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",DateTimeUtils.parse("yyyy-MM-dd",getTextView(id).getText()));
    }


    /**
     * Counts the months from start to end inclusive, then drops one when the start day is 25 or
     * later. A start on day 26 with an end two months later gives 3 months, then 2.
     */
    protected void computeDuiXianCount() {
        mMaxExchangeCount = 0;
        Calendar startDate = VSfaInnerClock.getCurrentCalendar();
        try {
            // The finally block still runs after this return, so blank dates leave the count at 0
            // and clear the plan.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate)) || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate)))
                return;
            startDate.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));
            Calendar endDate = VSfaInnerClock.getCurrentCalendar();
            endDate.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));

            // An end date before the start clears the end field and leaves zero months.
            if(!endDate.before(startDate)){
                int distance = (endDate.get(Calendar.YEAR)-startDate.get(Calendar.YEAR))*12+(endDate.get(Calendar.MONTH)-startDate.get(Calendar.MONTH)) + 1; // 起止月份之间的月数（含首尾）
                mMaxExchangeCount = distance;
                // Matches computeDuiXianList_getDuiXianDateByIndex, which moves the first DuiXian
                // month forward for such starts.
                if (startDate.get(Calendar.DAY_OF_MONTH) >= 25) mMaxExchangeCount --;
            }else{
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);
            }

        } catch (Exception e) {
            LogEx.e(TAG, e);
        }finally {
            // Always runs, even after a parse error, so the plan list always has mMaxExchangeCount
            // entries.
            computeDuiXianList(startDate);
        }

    }

    /**
     * Rebuilds the plan as months 1 to mMaxExchangeCount, then recomputes the counts, which
     * replaces any monthly counts entered earlier.
     */
    protected void computeDuiXianList(Calendar startDate) {
        mDuiXianPlanList.clear();
        for (int i = 1; i <= mMaxExchangeCount; i++){
            DuiXianEntity duiXianEntity = new DuiXianEntity();
            duiXianEntity.Index = i;
            duiXianEntity.Date = computeDuiXianList_getDuiXianDateByIndex(i, startDate);
            mDuiXianPlanList.add(duiXianEntity);
        }
        refreshDuiXianPlan();
    }

    /**
     * Returns the start month plus index minus one, or plus index when the start day is 25 or
     * later; for a day-26 start, index 1 yields the next month. If formatting fails, the result is
     * an empty string.
     */
    private String computeDuiXianList_getDuiXianDateByIndex(int index, Calendar startDate) {
        String dateTime = "";
        try {
            Calendar c = (Calendar) startDate.clone();
            if (startDate.get(Calendar.DAY_OF_MONTH) >= 25) {
                c.add(Calendar.MONTH, index); // 25日及以后开始，第一个兑现月为下个月
            } else {
                c.add(Calendar.MONTH, index - 1); // 25日之前开始，第一个兑现月为当月
            }

            dateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM", c);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
        return dateTime;
    }

    /**
     * Main-server switch that turns on the per-month maximum, both in validation and as an input
     * filter on the month fields.
     */
    private static boolean isEnableFeeLimitDuiXianProductMaxCount(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeeLimitDuiXianProductMaxCount");
    }
    /**
     * One watcher per month count field, retargeted on every bind. It writes the text under the
     * bound month and refreshes the total.
     */
    class InnerTextWatcher implements TextWatcher {
        private DuiXianEntity mDuiXianEntity;
        private Map<String, String> mIdAndValueMap;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mIdAndValueMap.put(mDuiXianEntity.Date, s.toString());
            refreshDuiXianTotalCount();
        }

        public void setDuiXianEntity(DuiXianEntity duiXianEntity) {
            this.mDuiXianEntity = duiXianEntity;
        }

        public void setIdAndValueMap(Map<String, String> idAndValueMap) {
            this.mIdAndValueMap = idAndValueMap;
        }
    }

    /**
     * When the limit switch is on, the first month whose entered count is above its maximum is
     * reported together with that maximum, and the check fails. For example, 12 entered against a
     * maximum of 10 shows 10.00.
     */
    private boolean checkDuiXianProductCountIsValid() {
        if (isEnableFeeLimitDuiXianProductMaxCount()) {
            for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                double maxCount = duiXianEntity.getMaxCount().doubleValue();
                String countStr = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
                double count = Utils.obj2double(countStr, 0);
                if (count > maxCount) {
                    ToastEx.show(duiXianEntity.Date
                            + getString(R.string.info_large_duixian_count)
                            + NumberFormatUtils_getRoundPoint(maxCount, mDuiXianProductCountDigits));
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Checks the form in screen order and stops at the first problem with a toast. Any exception
     * is shown in a message box and also fails the check.
     */
    private boolean checkIsOk(){
        try {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }
            if(mSelectedDealerInfo == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getDealerID())) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1617));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())){
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return false;
            }
            // Fee item rules come first because the month limits depend on the selected item's
            // standard.
            if (!CheckFeeItemIsValid()) return  false;
            if (!checkDuiXianProductCountIsValid()) return false;
            if (!CheckUtils.isPhoneNumber(getTextView(R.id.edtCustomerTel).getText().toString())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1316));
                return false;
            }
            // A signature is required; it is set only by the handwriting screen or by restore.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)){
                ToastEx.showLong(TextUtils.getString(R.string.p1524));
                return false;
            }

        }catch (Exception ex){
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108),  TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }

        return true;
    }

    /**
     * Validates the selected item against its TS122 standard. Unless the item is repeatable, no
     * agreement may already cover the same item in the period. The count must be above zero, at
     * least the minimum and a multiple of the factor, and the end date must not pass the maximum.
     * is费用协议冰柜陈列 items also need PM and Ceng counts. Finally, asset codes or PinXiang counts are
     * required when the item needs them.
     */
    private boolean CheckFeeItemIsValid() throws ParseException {
        boolean hasSelectedItem = false;
        boolean needAsset = false;
        boolean needSelectPinXiang = false;

        for (NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode : mSelectedFeeItemList) {
            MS175_FeeItemEntity ms175FeeItemEntity = ((MS175_FeeItemEntity) nLevelTreeNode.getTag());
            TS122_FeeItemAmountEntity ts122FeeItemAmountEntity = ms175FeeItemEntity.getTS122();
            if(ts122FeeItemAmountEntity == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1187));
                LogEx.w(TAG, "居然无对应协议标准，理论上不会出现这种情况才对", ms175FeeItemEntity.getTID(), ms175FeeItemEntity.getFeeItemName());
                return false;
            }

            // The duplicate lookup covers this customer, the period, the item and the dealer's
            // PinXiang ID.
            if(!ms175FeeItemEntity.getConfigObject().isRepeatable()/*非[可重复签约]*/
                    && isHadTheSameItemInValidDate(getCustomerId(), getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), ms175FeeItemEntity.getTID(), mSelectedDealerInfo.getPinXiangID())){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1005), ms175FeeItemEntity.getFeeItemName()));
                return false;
                }
            String feeItemId = ms175FeeItemEntity.getTID();
            // A blank or non-numeric count is read as 0 and refused.
            double count = Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0D);
            if (count <= 0D) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), ms175FeeItemEntity.getFeeItemName()));
                return false;
            }

            double minCount = Utils.obj2double(ts122FeeItemAmountEntity.getMinCount(), 0D);
            // A minimum of 0 means there is no minimum; a count of 2 against a minimum of 3 fails.
            if (minCount > 0D && count < minCount) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008), ms175FeeItemEntity.getFeeItemName(), NumberFormatUtils_getRoundPoint(ts122FeeItemAmountEntity.getMinCount(), ms175FeeItemEntity.getDigitsAsNumber())));
                return false;
            }

            BigDecimal factor = Utils.obj2BigDecimal(ms175FeeItemEntity.getFactor(), 0D);
            // BigDecimal remainder keeps the test exact: a count of 6 with factor 4 leaves 2 and
            // fails, while 8 leaves 0 and passes.
            if (factor.doubleValue() > 0D && BigDecimal.valueOf(count).remainder(factor).compareTo(BigDecimal.ZERO) != 0) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010), ms175FeeItemEntity.getFeeItemName(), ms175FeeItemEntity.getFactor()));
                return false;
            }

            Calendar maxEndDate = ms175FeeItemEntity.getConfigObject().getMaxEndDate();
            if (maxEndDate != null
                    && VSfaInnerClock.parseDBDateTimeAsCalendar(getDBDate(R.id.txvFeeEndDate)).after(maxEndDate)) {
                ToastEx.show(String.format(TextUtils.getString(R.string.p1453), DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", maxEndDate)));
                return false;
            }

            if(  is费用协议冰柜陈列(ms175FeeItemEntity)){
                if (Utils.obj2int(mFeeItemIdAndPMCountValueMap.get(feeItemId)) <= 0){
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), "单层排面数"));
                    return false;
                }
                //部分类型的项目无需签约层数
                if(is费用协议冰柜陈列_NeedInput陈列签约层数(ms175FeeItemEntity) && Utils.obj2int(mFeeItemIdAndCengCountValueMap.get(feeItemId)) <= 0){
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), "陈列签约层数"));
                    return false;
                }
            }

            // Only one item can be selected, so these flags end up reflecting that item.
            needAsset = ms175FeeItemEntity.isAsset();
            needSelectPinXiang = ms175FeeItemEntity.getConfigObject().isNeedSelectPinXiang();

            hasSelectedItem = true;
        }

        if (!hasSelectedItem) {
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return false;
        }

        if (needAsset && mAssetCodeList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1603));
            return false;
        }

        if (needSelectPinXiang) {
            if (mSelectedPinXiangList.isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1445));
                return false;
            }
            if (getSelectedPinXiangTotalCount() <= 0) {
                ToastEx.showLong(TextUtils.getString(R.string.p1446));
                return false;
            }
        }

        return true;
    }

    /**
     * Protected wrapper around the DAO lookup, which a subclass can override.
     */
    protected boolean isHadTheSameItemInValidDate(String customerID, String fromDate, String endDate, String feeItemID, String pinXiangID) {
        return  MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJMLYP(customerID, fromDate, endDate, feeItemID, pinXiangID);
    }

    /**
     * A dealer is needed first, because the item tree comes from the dealer. The tree dialog opens
     * at the currently selected node. A tapped item is checked online for this customer before it
     * replaces the selection.
     */
    private void onFeeSelectItemClick() {
        if (mSelectedDealerInfo == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1511));
            return;
        }

        new TreeDialog(mContext, TextUtils.getString(R.string.info_choose), getFeeItemList(), new TreeDialog.OnTreeNodeClickListener() {
            @Override
            public void onTreeNodeClick(TreeNode item) {
                if (item == null) return;
                final MS175_FeeItemEntity ms175FeeItemEntity = (MS175_FeeItemEntity) item.getTag();
                // A refused item keeps the previous selection; only the success callback calls
                // onFeeItemSelected.
                WebApi4FeeCheck.execute(mContext, getCustomerId(), ms175FeeItemEntity.getTID(), TAG, ex -> MessageUtils.showErrorMessageBox(mContext, getString(R.string.info_can_not_choose) + ms175FeeItemEntity.getFeeItemName(), ex == null ? "ex=null" : ex.getMessage(), false),
                        () -> onFeeItemSelected(ms175FeeItemEntity));
            }
        }).show(mSelectedFeeItemList.isEmpty() ? null : mFeeItemIdAndTreeNodeMap.get(TextUtils.valueOfNoNull(mSelectedFeeItemList.get(0).getID())));
    }

    /**
     * Returns the cached tree, or builds it. In work type 04 mode, for another user's customer or
     * a new one, the items come from the dealer's block info; otherwise they come from the DB by
     * PinXiang ID and dealer. Items that share a group key get a synthetic header whose TID is
     * that key, and buildTree nests them under it.
     */
    @NonNull
    protected List<TreeNode> getFeeItemList() {
        if(mSelectedDealerInfo == null) return new ArrayList<>();
        if (mFeeItemEntityList != null) return mFeeItemEntityList;

        List<MS175_FeeItemEntity> ms175FeeItemEntityList = null;

        //检核模式下(非本人客户或新增网点)使用经销商所属片区的费用项
        if(isFromWorkTypeKey_04_检核 && (!isLocalCustomer || onCreate_checkIsCanAdd_offline_isNewCustomer())){
            ms175FeeItemEntityList = mSelectedDealerInfo.getFeeItemList();
            // An empty list from the block info is cached as empty, with no fallback to the DB
            // query.
            if(ms175FeeItemEntityList.isEmpty())
                return mFeeItemEntityList = new ArrayList<>();
        }

        if (ms175FeeItemEntityList == null) {
            ms175FeeItemEntityList = new MS175_FeeItemEntity.DAO(this).getList4PinXiangIdAndDealerId(mSelectedDealerInfo.getPinXiangID(), mSelectedDealerInfo.getDealerID());
        }

        if(ms175FeeItemEntityList.isEmpty())
            return mFeeItemEntityList = new ArrayList<>();

        Map<String, MS175_FeeItemEntity> treeHeaderMap = new HashMap<>();
        for (MS175_FeeItemEntity ms175FeeItemEntity : ms175FeeItemEntityList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms175FeeItemEntity.getFeeItemGroupKey())) {
                if (!treeHeaderMap.containsKey(ms175FeeItemEntity.getFeeItemGroupKey())) {
                    MS175_FeeItemEntity treeHeader = new MS175_FeeItemEntity();
                    treeHeader.setFeeItemName(ms175FeeItemEntity.getFeeItemGroupName());
                    treeHeader.setTID(ms175FeeItemEntity.getFeeItemGroupKey());
                    treeHeaderMap.put(ms175FeeItemEntity.getFeeItemGroupKey(), treeHeader);
                }
            }
        }
        // The headers go into the list ahead of the items handed to buildTree.
        List<MS175_FeeItemEntity> dataList = new ArrayList<>(treeHeaderMap.values());
        dataList.addAll(ms175FeeItemEntityList);
        // buildTree refills the ID map, so it is cleared first to drop the nodes of a previous
        // dealer.
        mFeeItemIdAndTreeNodeMap.clear();
        return mFeeItemEntityList = TreeNode.buildTree(dataList, mFeeItemIdAndTreeNodeMap, new TreeNode.OnTreeNodeFieldDataExtractListener<MS175_FeeItemEntity>() {
            @Override
            @NonNull
            public String getID(@NonNull MS175_FeeItemEntity dataSource) {
                return dataSource.getTID();
            }

            @Override
            @NonNull
            public String getName(@NonNull MS175_FeeItemEntity dataSource) {
                return dataSource.getFeeItemName();
            }

            @Override
            @NonNull
            public String getParentId(@NonNull MS175_FeeItemEntity dataSource) {
                return dataSource.getFeeItemGroupKey();
            }
        });
    }

    /**
     * Replaces the selection. It clears the item, its count, remark and place maps, the month maps
     * and the DuiXian product. For a non-null item it selects it only when the standard is usable,
     * preselects its bound DuiXian products and shows the PinXiang list if the item needs one.
     * Passing null only clears.
     */
    protected void onFeeItemSelected(@Nullable MS175_FeeItemEntity feeItem) {
        mSelectedFeeItemList.clear();
        mFeeItemIdAndCountValueMap.clear();
        mFeeItemIdAndRemarkValueMap.clear();
        mFeeItemIdAndPositionInfoValueMap.clear();

        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        mSelectedDuiXianProductList.clear();

        // Hidden first, then shown again below only for items that need PinXiang entries.
        mLayoutPinXiangList.setVisibility(View.GONE);

        if (feeItem != null) {
            onFeeItemSelected_checkIsHadTs122(feeItem);

            List<String> bindingFeeProductIdList = feeItem.getConfigObject().getBindingFeeProductIdList();
            // Bound products are matched by ProductID against the tags of the cached DuiXian
            // product nodes.
            if(bindingFeeProductIdList.size() > 0) {
                for (NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode : getDuiXianProductItemList()) {
                    if (bindingFeeProductIdList.contains(((MS177_FeeProductEntity) nLevelTreeNode.getTag()).getProductID()))
                        mSelectedDuiXianProductList.add(nLevelTreeNode);
                }
            }

            if (feeItem.getConfigObject().isNeedSelectPinXiang()) {
                mLayoutPinXiangList.setVisibility(View.VISIBLE);
            }
        }

        // The adapters may still be null during early setup, so each one is refreshed only when it
        // exists.
        if(null != mAdapterFeiYongXingShi) mAdapterFeiYongXingShi.refresh();
        if(null != mAdapterDuiXianProduct) mAdapterDuiXianProduct.refresh();
        // By now the standard check has set the item count to 1, so the month plan is filled at
        // once.
        refreshDuiXianPlan();
    }

    /**
     * Loads the item's TS122 standard for this customer and stores it on the item. A missing
     * standard or a negative standard count leaves nothing selected, while a negative maximum is
     * only logged. Otherwise the item is selected with a count of 1 and the asset section is set
     * up.
     */
    protected void onFeeItemSelected_checkIsHadTs122(@NonNull MS175_FeeItemEntity feeItem) {
        TS122_FeeItemAmountEntity ts122_feeItemAmountEntity = new TS122_FeeItemAmountEntity.DAO(mContext).get4jmlypOnly(feeItem.getTID(), getCustomerId());
        feeItem.setTS122(ts122_feeItemAmountEntity);
        if(ts122_feeItemAmountEntity == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1314));
            LogEx.w(TAG, "无对应协议标准，无法选择", feeItem.getTID(), feeItem.getFeeItemName());
        }else if(ts122_feeItemAmountEntity.getStandardCount() < 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1321) + ts122_feeItemAmountEntity.getAmount());
            LogEx.w(TAG, "无效的每月标准兑现数量", ts122_feeItemAmountEntity.getAmount(), feeItem.getTID(), feeItem.getFeeItemName());
        }else{
            if(ts122_feeItemAmountEntity.getStandardMaxCount() < 0) {
                LogEx.w(TAG, "无效的每月最高可兑换数量", ts122_feeItemAmountEntity.getMaxAmount(), feeItem.getTID(), feeItem.getFeeItemName());
            }

            mSelectedFeeItemList.add(feeItem.getTreeNode());
            mFeeItemIdAndCountValueMap.put(feeItem.getTID(), "1");
            onFeeItemSelected_initAssetView(feeItem);
        }
    }

    /**
     * Inflates the ViewStub on first use and returns the same inflated layout afterwards.
     */
    private View getAssetLayout() {
        if(mLayoutAsset == null){
            mLayoutAsset = ((ViewStub)getView(R.id.layoutAsset)).inflate();
        }
        return mLayoutAsset;
    }

    /**
     * For items without assets the section is hidden, and it is not inflated if it was never
     * shown.
     */
    protected void onFeeItemSelected_initAssetView(MS175_FeeItemEntity feeItem) {
        if (!feeItem.isAsset()) {
            if(mLayoutAsset != null)
                getAssetLayout().setVisibility(View.GONE);
            return;
        }

        getAssetLayout().setVisibility(View.VISIBLE);
        EditTextEx edtCode = getAssetLayout().findViewById(R.id.edtCode);
        // The input length is capped at the item's asset number length.
        edtCode.setMaxLength(feeItem.getAssetNumberLength());
        TextView btnAdd = getAssetLayout().findViewById(R.id.btnAdd);
        TextView btnSure = getAssetLayout().findViewById(R.id.btnSure);
        View layoutInput = getAssetLayout().findViewById(R.id.layoutInput);

        ListView listView = getAssetLayout().findViewById(R.id.listView);
        listView.setAdapter(mAssetCodeListAdapter = new BaseAdapterEx3<String>(mContext, R.layout.work_fee_add_jml2_asset_item, mAssetCodeList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final String item) {
                // The row number comes from indexOf, which is exact because the codes are unique.
                holder.getTextView(R.id.txvLabel).setText(String.format("%s. %s", mAssetCodeList.indexOf(item) + 1, item));
                holder.getView(R.id.btnEditor).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old code is carried in the tag, so the confirm button knows it is
                        // editing an existing code rather than adding one.
                        edtCode.setTag(item);
                        edtCode.setText(item);
                        edtCode.setSelection(item.length());
                        btnSure.setText(R.string.label_edit);
                        layoutInput.setVisibility(View.VISIBLE);
                    }
                });

                holder.getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.label_delete)
                                .setMessage(item)
                                .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                                .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        ToastEx.show(item + TextUtils.getString(R.string.info_had_deleted));
                                        mAssetCodeList.remove(item);
                                        mAssetCodeListAdapter.refresh();
                                    }
                                }).show();
                    }
                });
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInput.setVisibility(View.VISIBLE);
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are upper-cased before the duplicate check, so abc and ABC count as the
                // same code.
                String code = edtCode.getText().toString().toUpperCase();

                if (TextUtils.isEmptyOrOnlyWhiteSpace(code)) {
                    ToastEx.show(TextUtils.getString(R.string.p1603));
                    return;
                }

                // A code is refused only when its length is neither 4 nor 5 and also exceeds the
                // item's asset number length. With a limit of 10, an 11-character code fails,
                // while codes of length 4 and 5 always pass this test.
                if (code.length() != 4 && code.length() != 5 && code.length() > feeItem.getAssetNumberLength()) {
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1605), feeItem.getAssetNumberLength()));
                    return;
                }

                String oldCode = (String) edtCode.getTag();
                // With no tag this is a new code, and a duplicate is refused.
                if (oldCode == null) {
                    if (mAssetCodeList.contains(code)) {
                        ToastEx.show(TextUtils.getString(R.string.p1604));
                        return;
                    }

                    mAssetCodeList.add(code);
                } else {
                    // Saving an edit unchanged just closes the input, while changing the code to
                    // another existing one is refused.
                    if (mAssetCodeList.contains(code)) {
                        if (code.equals(oldCode)) {
                            resetCodeEditView();
                            return;
                        }
                        ToastEx.show(TextUtils.getString(R.string.p1604));
                        return;
                    }
                    int index = mAssetCodeList.indexOf(oldCode);
                    // If the old code is no longer in the list, the edited code is appended
                    // instead.
                    if (index == -1) {
                        mAssetCodeList.add(code);
                    } else {
                        mAssetCodeList.remove(index);
                        mAssetCodeList.add(index, code);
                    }
                }

                mAssetCodeListAdapter.refresh();
                resetCodeEditView();
            }

            // Clears the tag too, so the next confirm counts as an add.
            private void resetCodeEditView() {
                layoutInput.setVisibility(View.GONE);
                btnSure.setText(R.string.label_add_new);
                edtCode.setText(null);
                edtCode.setTag(null);
            }
        });
    }



    /**
     * Shows one row per plan month, with an editable count, plus and minus buttons, and the
     * month's maximum.
     */
    protected void initView_ListView_DuiXianPlan() {
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);

        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_jml2_duixian_listitem, mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull DuiXianEntity item) {
                holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));
                initEditTextChangedListener(mSelectedDuiXianMonthAndCountValueMap, item, holder.getEditTextEx(R.id.edtCount));
                // Numbers with a decimal point are accepted; the number of places is set in
                // initEditTextChangedListener.
                holder.getEditText(R.id.edtCount).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                holder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx edtQuantity = (EditTextEx) holder.getView(R.id.edtCount);
                        BigDecimal quantity = Utils.obj2BigDecimal(edtQuantity, 0D);
                        quantity = quantity.subtract(BigDecimal.ONE);
                        // Minus stops at zero: 0.5 minus 1 would be -0.5, so the text stays
                        // unchanged.
                        if (quantity.doubleValue() >= 0D) {
                            edtQuantity.setText(NumberFormatUtils_getRoundPoint(quantity, mDuiXianProductCountDigits));
                        }
                    }
                });
                holder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx edtQuantity = (EditTextEx) holder.getView(R.id.edtCount);
                        BigDecimal quantity = Utils.obj2BigDecimal(edtQuantity, 0D);
                        quantity = quantity.add(BigDecimal.ONE);
                        // Plus has no cap of its own. When the limit switch is on, the
                        // MaxCountFilter on the field also applies to text set here.
                        edtQuantity.setText(NumberFormatUtils_getRoundPoint(quantity, mDuiXianProductCountDigits));
                    }
                });
                holder.getTextView(R.id.txvMaxAmount).setText(NumberFormatUtils_getRoundPoint(item.getMaxCount(), mDuiXianProductCountDigits));
            }

            // Rows are recycled, so the watcher kept in the tag is detached before the text is set
            // from the map and attached again afterwards. Without that, the refill would write
            // into the month of the row's previous item.
            private void initEditTextChangedListener(Map<String, String> idAndValueMap, @Nullable DuiXianEntity duiXianEntity, EditTextEx editTextCount) {
                InnerTextWatcher textWatcher = (InnerTextWatcher) editTextCount.getTag();
                if (textWatcher == null) {
                    textWatcher = new InnerTextWatcher();
                    editTextCount.setTag(textWatcher);
                } else {
                    editTextCount.removeTextChangedListener(textWatcher);
                }

                textWatcher.setDuiXianEntity(duiXianEntity);
                textWatcher.setIdAndValueMap(idAndValueMap);

                if(isEnableFeeLimitDuiXianProductMaxCount()) {
                    setOnlyOneMaxCountFilterToIt(editTextCount, duiXianEntity);
                }
                editTextCount.setDecimalPlaces(mDuiXianProductCountDigits);
                // Shows the stored month value truncated to two places; a missing value shows as
                // 0.00.
                editTextCount.setText(NumberFormatUtils_getRoundPoint(idAndValueMap.get(duiXianEntity.Date), mDuiXianProductCountDigits));
                editTextCount.addTextChangedListener(textWatcher);
            }



            // Keeps exactly one MaxCountFilter on the field. An existing one is pointed at the new
            // month and the method returns; otherwise a new one is appended after the current
            // filters.
            private void setOnlyOneMaxCountFilterToIt(EditText editText, DuiXianEntity duiXianEntity) {
                InputFilter[] filters = editText.getFilters();
                List<InputFilter> filterList = new ArrayList<>();
                if(filters != null && filters.length > 0){
                    for (InputFilter filter : filters) {
                        if(filter instanceof MaxCountFilter) {
                            ((MaxCountFilter)filter).setDuiXianEntity(duiXianEntity);
                            return;
                        }
                        else
                            filterList.add(filter);
                    }
                }

                filterList.add(new MaxCountFilter(duiXianEntity));
                editText.setFilters(filterList.toArray(new InputFilter[0]));
            }

            // Checks the text an edit would produce against the bound month's maximum.
            class MaxCountFilter implements InputFilter {
                private DuiXianEntity mDuiXianEntity;
                public MaxCountFilter(DuiXianEntity duiXianEntity){
                    this.mDuiXianEntity = duiXianEntity;
                }
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if(source == null) return null;
                    if(source.length() == 0) return null; // 删除操作不修改
                    // The candidate value is the old text with the edited range replaced; for
                    // example, 1 followed by a typed 2 gives 12.
                    double newNumber = Utils.obj2double(new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end).toString(), 0);
                    if (newNumber == 0) return null; // 输入 1035.65要首先输入1，此时值是1 < 10.5，如果不特判这里就会输入不了值

                    double maxCount = mDuiXianEntity.getMaxCount().doubleValue();
                    // Above the maximum, the edit is dropped when the field already holds text.
                    // Into an empty field, the maximum itself is inserted instead, so pasting 15
                    // against a maximum of 10 gives 10.00.
                    if (newNumber > maxCount) {
                        // 输入的数量不能大于最大数量
                        String maxCountStr = NumberFormatUtils_getRoundPoint(maxCount, mDuiXianProductCountDigits);
                        ToastEx.show(TextUtils.getString(R.string.p1212) + maxCountStr);
                        return TextUtils.isEmptyOrOnlyWhiteSpace(dest) ? maxCountStr : "";
                    }

                    return null;
                }

                public void setDuiXianEntity(DuiXianEntity duiXianEntity) {
                    this.mDuiXianEntity = duiXianEntity;
                }
            }
        });
    }

    /**
     * The main-server switch decides both whether the DuiXian product chooser is shown and whether
     * rows can be deleted; without it, the product comes only from the item's bindings.
     */
    private void initView_ListView_DuiXianProduct() {
        getView(R.id.txvSelectDuiXianProduct).setVisibility(CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? View.VISIBLE : View.GONE );

            getView(R.id.txvSelectDuiXianProduct).setOnClickListener(
                !CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? null :
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking replaces the selection, so at most one DuiXian product is selected, and
                // the save uses the first one.
                MessageUtils.showSingleChoiceListDialog(
                        mContext,
                        "添加兑现物品",
                        getDuiXianProductItemList(),
                        mSelectedDuiXianProductList.isEmpty()?null:mSelectedDuiXianProductList.get(0),
                        new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                                return item.getName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item2) {
                                return android.text.TextUtils.equals(item1.getID(),item2.getID());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable final NLevelRecyclerTreeView.NLevelTreeNode checkedItem) {
                                mSelectedDuiXianProductList.clear();
                                if(checkedItem != null)
                                    mSelectedDuiXianProductList.add(checkedItem);
                                mAdapterDuiXianProduct.refresh();
                            }
                        });
            }
        });

        RecyclerListView listView = (RecyclerListView) getView(R.id.lsvDuiXian);
        listView.setEmptyView(getView(R.id.ll_empty));
        // The adapter shows mSelectedDuiXianProductList directly, so any change needs a refresh.
        listView.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(mContext, R.layout.work_fee_add_jml2_duixian_product_listitem, mSelectedDuiXianProductList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                final MS177_FeeProductEntity ms177FeeProductEntity = (MS177_FeeProductEntity)item.getTag();

                holder.getTextView(R.id.txvName).setText(ms177FeeProductEntity.getProductName());
                holder.getView(R.id.imgDelete).setVisibility(CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? View.VISIBLE : View.GONE);
                holder.getView(R.id.imgDelete).setOnClickListener(
                        !CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? null :
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(ms177FeeProductEntity.getProductName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel,null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(final DialogInterface dialog, final int which) {
                                        mSelectedDuiXianProductList.remove(item);
                                        refresh();
                                    }
                                })
                                .create().show();
                    }
                });

                // The price uses the same getPrice format that is written into the TS70 rows.
                holder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(ms177FeeProductEntity.getPrice()));
            }
        });
    }



    /**
     * Recomputes every plan month as the typed item count times the standard count, capped at the
     * standard maximum. In the standard's special months, the ratio also applies when it is above
     * zero. With count 2, standard 10 and maximum 15, each month gets 15.00, and a special month
     * with ratio 0.5 gets 7.50. Month counts typed by hand are replaced on every call.
     */
    private void refreshDuiXianPlan() {
        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        MS175_FeeItemEntity ms175FeeItemEntity = getSelectedFeeItem();
        TS122_FeeItemAmountEntity ts122 = ms175FeeItemEntity == null ? null : ms175FeeItemEntity.getTS122();
        // Nothing is filled without a selected item, a standard, a non-negative standard count and
        // a typed count. In that case the maps stay empty and the total shows 0.00.
        if (!mFeeItemIdAndCountValueMap.isEmpty() && ms175FeeItemEntity != null && ts122 != null && ts122.getStandardCount() >= 0) {
            BigDecimal ratio = Utils.obj2BigDecimal(ms175FeeItemEntity.getConfigObject().getRatio(), 0D);
            boolean needRatio = ts122.getSpecialMonthList().size() > 0
                    && ratio.doubleValue() > 0D;
            // Takes the first value of the count map, which is the selected item's count because
            // the map holds at most that one entry.
            BigDecimal count = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.values().iterator().next(), 0D).multiply(BigDecimal.valueOf(ts122.getStandardCount()));
            if(ts122.getStandardMaxCount() > 0 && count.doubleValue() > ts122.getStandardMaxCount()){
                count = BigDecimal.valueOf(ts122.getStandardMaxCount());
            }
            for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                String monthCount = "";
                if(needRatio) {
                    //特殊月份按比例折算
                    List<Integer> specialMonthList = ts122.getSpecialMonthList();
                    boolean isSpecial = specialMonthList.contains(Utils.obj2int(duiXianEntity.Date.substring(duiXianEntity.Date.length() - 2), -1));//yyyy-MM格式,取最后2位为月份
                    if (isSpecial) {
                        monthCount = NumberFormatUtils_getRoundPoint(count.multiply(ratio), mDuiXianProductCountDigits);
                    } else {
                        monthCount = NumberFormatUtils_getRoundPoint(count, mDuiXianProductCountDigits);
                    }
                }else {
                    monthCount = NumberFormatUtils_getRoundPoint(count, mDuiXianProductCountDigits);
                }

                mSelectedDuiXianMonthAndCountValueMap.put(duiXianEntity.Date, monthCount);
                mSelectedDuiXianMonthAndStandardCountValueMap.put(duiXianEntity.Date, monthCount);
            }
            // The check here only shows a toast; its result is not used.
            checkDuiXianProductCountIsValid();
        }
        refreshDuiXianTotalCount();
        if(mAdapterDuiXianPlan != null) mAdapterDuiXianPlan.refresh();
    }

    /**
     * Puts the stored relative signature path back into mHandwritingImagePath and shows the
     * matching file from the image folder.
     */
    protected void showSignatureImage() {
        ImageView imageView = getImageView(R.id.imgSignature);
        mHandwritingImagePath = getMS174_FeeAgreementEntity().getCusBossSignature();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)) return;
        else
            ImageUtils.setImageViewBitmap(imageView, VSfaConfig.getImageSDFile(mHandwritingImagePath).getAbsolutePath());
    }

    /**
     * Writes one payment row that ties the agreement to the chosen dealer, with every amount left
     * null, and queues it for upload. Without a dealer ID, nothing is written.
     */
    private void onSave_TS69(MS174_FeeAgreementEntity ms174FeeKpiEntity) throws Exception {
        if(mSelectedDealerInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getDealerID())) {
            LogEx.w(TAG, "onSave_TS69", "未保存此表数据因为mSelectedCustomerBlockInfo 为空", JsonUtils.toJson(mSelectedDealerInfo));
            return;
        }
        TS69_FeePaymentDtlEntity ts69FeeKpiEntity = new TS69_FeePaymentDtlEntity();
        ts69FeeKpiEntity.setTID(RandomUtils.getRrandomUUID());
        ts69FeeKpiEntity.setIsDelete("0");
        ts69FeeKpiEntity.setFeeAgreementID(ms174FeeKpiEntity.getTID());
        ts69FeeKpiEntity.setDealerID(mSelectedDealerInfo == null ? null : mSelectedDealerInfo.getDealerID());
        ts69FeeKpiEntity.setDealerAmount(null);
        ts69FeeKpiEntity.setSelfAmount(null);
        ts69FeeKpiEntity.setSelfAmountAfter(null);
        ts69FeeKpiEntity.setFeePaymentConfigID(null);

        new TS69_FeePaymentDtlEntity.DAO(this).save(ts69FeeKpiEntity);
        SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "TS69_FeePaymentDtl", ts69FeeKpiEntity.getTID());
    }

    /** The agreement's photos; this form takes none. */
    protected void onSave_TS71(MS174_FeeAgreementEntity ms174FeeKpiEntity) throws Exception {
    }

    /**
     * Writes the block row, reusing the agreement TID as the row's own TID, and queues it for
     * upload. It is skipped when the dealer has no block ID, for example when the PinXiang info
     * never arrived.
     */
    private void onSave_RS140_List(MS174_FeeAgreementEntity ms174FeeKpiEntity) {
        if(mSelectedDealerInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getBlockID())) {
            LogEx.w(TAG, "onSave_RS140_List", "未保存此表数据因为mSelectedCustomerBlockInfo 为空");
            return;
        }
        RS140_FeeBlockEntity rs140FeeBlockEntity = new RS140_FeeBlockEntity();
            rs140FeeBlockEntity.setTID(ms174FeeKpiEntity.getTID());
            rs140FeeBlockEntity.setIsDelete("0");
            rs140FeeBlockEntity.setFeeAgreementID(ms174FeeKpiEntity.getTID());
            rs140FeeBlockEntity.setBlockID(mSelectedDealerInfo.getBlockID());
            rs140FeeBlockEntity.setPinXiangID(mSelectedDealerInfo.getPinXiangID());
            new RS140_FeeBlockEntity.DAO(this).save(rs140FeeBlockEntity);
            SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "RS140_FeeBlock", rs140FeeBlockEntity.getTID());
    }

    //按指定小数位数截断(不四舍五入)
    protected String NumberFormatUtils_getRoundPoint(Object number, int digitsCount){
        // ROUND_DOWN truncates toward zero: 7.569 with two digits gives 7.56, and -1.239 gives
        // -1.23. Null or non-numeric input gives 0 at the given number of places.
        return Utils.obj2BigDecimal(number, 0D).setScale(digitsCount, BigDecimal.ROUND_DOWN).toPlainString();
    }

    /**
     * Adds up the entered month counts and shows the total with two places.
     */
    protected void refreshDuiXianTotalCount() {
        BigDecimal totalCount = BigDecimal.ZERO;
        for (Map.Entry<String, String> entry : mSelectedDuiXianMonthAndCountValueMap.entrySet()) {
            totalCount = totalCount.add(Utils.obj2BigDecimal(entry.getValue(), 0D));
        }
        getTextView(R.id.txvProductCount).setText(NumberFormatUtils_getRoundPoint(totalCount,mDuiXianProductCountDigits));
    }

    // ###########################################################################################
    // ################### 陈列项方法 START #######################################
    // ###########################################################################################

    private void initView_ListView_FeiYongXingShi() {
        // The fee item list is a non-scrolling tree holding the selected item; choosing an item
        // goes through onFeeSelectItemClick.
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeSelectItemClick();
            }
        });
        getView(android.R.id.list).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView tree, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
                return true;
            }
        });
    }

    /**
     * Verification type from the yes/no group: 01 for yes, 02 for no. It stays null until the
     * group is touched or restore sets it, and it is copied onto the agreement when asset rows are
     * built.
     */
    private String mAssetPayType;
    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        // Adapter over mSelectedFeeItemList. It has a layout only for level-0 rows and throws for
        // anything else.
        return new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {

            @Override
            public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int itemLayoutId) {
                if (itemLayoutId == R.layout.work_fee_add_jml2_listitem) {
                    convertView_MS175_FeeItemEntity(holder, item);
                } else {
                    throw new RuntimeException();
                }
            }

            public void convertView_MS175_FeeItemEntity(BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
                final MS175_FeeItemEntity item = (MS175_FeeItemEntity) nLevelTreeNode.getTag();
                holder.getTextView(R.id.txvName).setText(item.getFeeItemName());

                convertView_MS175_FeeItemEntity_Delete(holder, item);

                holder.getTextView(R.id.txvRemark).setText(String.format("%s\u3000\u3000%s", item.getFeeItemNumber(), item.getRemark()));
                // The yes/no choice appears only for is费用协议冰柜陈列 items that also need assets.
                holder.getView(R.id.radioGroup).setVisibility(is费用协议冰柜陈列(item) && item.isAsset() ? View.VISIBLE : View.GONE);
                ((RadioGroup)holder.getView(R.id.radioGroup)).check( "01".equals(mAssetPayType) ? R.id.btnYes : R.id.btnNo);
                ((RadioGroup)holder.getView(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mAssetPayType = group.getCheckedRadioButtonId() == R.id.btnYes ? "01" : "02";
                    }
                });
                holder.getTextView(R.id.txvFeeItemLocationDesc).setText(mFeeItemIdAndPositionInfoValueMap.get(item.getTID()) != null ? mFeeItemIdAndPositionInfoValueMap.get(item.getTID()).getValue() : null);
                holder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convertView_MS175_FeeItemEntity_OnLocationDescClick(holder, item);
                    }
                });

                convertView_MS175_FeeItemEntity_Count(holder, item);

                // The remark field aligns right while short and left once it wraps.
                initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(holder.getEditText(R.id.edtFeeItemRemark));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndRemarkValueMap, holder.getEditText(R.id.edtFeeItemRemark));

                // The cash and product DuiXian sections inside the row are always hidden on this
                // screen.
                holder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                holder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);

                convertView_MS175_FeeItemEntity_冰柜陈列(holder, item);

            }

            // Sets the count field for the item's number of decimal places and truncates any
            // stored count to them; for example, 2.567 with 1 place becomes 2.5.
            private void convertView_MS175_FeeItemEntity_Count(BaseAdapterEx3.ViewHolder holder, MS175_FeeItemEntity item) {
                holder.getTextView(R.id.txvUnit).setText(String.format("(%s)", item.getUnit()));

                int digits = item.getDigitsAsNumber();
                ((EditTextEx) holder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                if (digits == 0) {
                    ((EditTextEx) holder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx) holder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    ((EditTextEx) holder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx) holder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID())))
                    mFeeItemIdAndCountValueMap.put(item.getTID(), NumberFormatUtils_getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()), digits));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndCountValueMap, (EditText) holder.getView(R.id.edtCount));

                holder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edtQuantity = (EditText) holder.getView(R.id.edtCount);
                        BigDecimal quantity = Utils.obj2BigDecimal(edtQuantity, 0D);
                        quantity = quantity.subtract(BigDecimal.ONE);
                        if (quantity.doubleValue() >= 0D) {
                            // Minus stops at zero here as well, just like the plan rows.
                            edtQuantity.setText(NumberFormatUtils_getRoundPoint(quantity, digits));
                        }
                    }
                });
                holder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edtQuantity = (EditText) holder.getView(R.id.edtCount);
                        BigDecimal quantity = Utils.obj2BigDecimal(edtQuantity, 0D);
                        quantity = quantity.add(BigDecimal.ONE);
                        edtQuantity.setText(NumberFormatUtils_getRoundPoint(quantity, digits));
                    }
                });

                //需要选择品项时数量由品项数量汇总而来, 不可手动修改
                if (item.getConfigObject().isNeedSelectPinXiang()) {
                    holder.getView(R.id.btnMinus).setVisibility(View.GONE);
                    holder.getView(R.id.btnPlus).setVisibility(View.GONE);
                    holder.getView(R.id.edtCount).setEnabled(false);
                    holder.getView(R.id.edtCount).setFocusable(false);
                    holder.getView(R.id.edtCount).setFocusableInTouchMode(false);
                } else {
                    holder.getView(R.id.btnMinus).setVisibility(View.VISIBLE);
                    holder.getView(R.id.btnPlus).setVisibility(View.VISIBLE);
                    holder.getView(R.id.edtCount).setEnabled(true);
                    holder.getView(R.id.edtCount).setFocusable(true);
                    holder.getView(R.id.edtCount).setFocusableInTouchMode(true);
                }
            }

            // On confirm, deleting clears the selection, its count, remark and place maps and the
            // month maps. It then recomputes the now-empty plan and hides the asset section.
            private void convertView_MS175_FeeItemEntity_Delete(BaseAdapterEx3.ViewHolder holder, final MS175_FeeItemEntity item) {
                holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(final DialogInterface dialog, final int which) {
                                        mSelectedFeeItemList.clear();
                                        mFeeItemIdAndCountValueMap.clear();
                                        mFeeItemIdAndRemarkValueMap.clear();
                                        mFeeItemIdAndPositionInfoValueMap.clear();
                                        mAdapterFeiYongXingShi.refresh();
                                        mSelectedDuiXianMonthAndCountValueMap.clear();
                                        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
                                        refreshDuiXianPlan();
                                        if (mLayoutAsset != null)
                                            getAssetLayout().setVisibility(View.GONE);
                                    }
                                })
                                .create().show();
                    }
                });
            }

            // Offers the item's configured place keys that also exist in the C254 key list, and
            // shows an error when either list is empty or no key matches. Choosing nothing removes
            // the stored choice for the item.
            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(BaseAdapterEx3.ViewHolder holder, MS175_FeeItemEntity item) {
                Map<String, String> keyValues = SCM04_LesseeKey.getKeyValues("C254");
                if (keyValues.size() == 0) {
                    MessageUtils.showErrorMessageBox(mContext, "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
                    return;
                }
                List<String> placeInfoConfig = item.getPlaceInfoConfig();
                if (placeInfoConfig.isEmpty()) {
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1116), false);
                    return;
                }
                List<KeyValueEntity> convertedPlaceInfoConfig = new ArrayList<>();
                for (String feeDescKey : placeInfoConfig) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(feeDescKey) && keyValues.containsKey(feeDescKey)) {
                        convertedPlaceInfoConfig.add(new KeyValueEntity(feeDescKey, keyValues.get(feeDescKey)));
                    }
                }
                if (convertedPlaceInfoConfig.isEmpty()) {
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1043), false);
                    return;
                }
                KeyValueEntity checkedFeeDesc = mFeeItemIdAndPositionInfoValueMap.get(item.getTID());
                MessageUtils.showSingleChoiceListDialog(mContext, "选择位置描述", convertedPlaceInfoConfig, checkedFeeDesc,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                if (selectedItem == null) {
                                    mFeeItemIdAndPositionInfoValueMap.remove(item.getTID());
                                    holder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                                } else {
                                    mFeeItemIdAndPositionInfoValueMap.put(item.getTID(), selectedItem);
                                    holder.getTextView(R.id.txvFeeItemLocationDesc).setText(selectedItem.getValue());
                                }
                            }
                        });
            }

            // is费用协议冰柜陈列 items show the PM count, and also the Ceng count unless the item is
            // exempt.
            private void convertView_MS175_FeeItemEntity_冰柜陈列(BaseAdapterEx3.ViewHolder holder, MS175_FeeItemEntity item) {
                if (is费用协议冰柜陈列(item)) {
                    holder.getView(R.id.layout_PaiMian).setVisibility(View.VISIBLE);
                    convertView_MS175_FeeItemEntity_冰柜陈列_initView(item, holder.getView(R.id.layout_PaiMian), mFeeItemIdAndPMCountValueMap);
                    //部分类型的项目无需签约层数
                    if(is费用协议冰柜陈列_NeedInput陈列签约层数(item)) {
                        holder.getView(R.id.layout_Ceng).setVisibility(View.VISIBLE);
                        convertView_MS175_FeeItemEntity_冰柜陈列_initView(item, holder.getView(R.id.layout_Ceng), mFeeItemIdAndCengCountValueMap);
                    }else{
                        holder.getView(R.id.layout_Ceng).setVisibility(View.GONE);
                    }
                } else {
                    holder.getView(R.id.layout_PaiMian).setVisibility(View.GONE);
                    holder.getView(R.id.layout_Ceng).setVisibility(View.GONE);
                }
            }

            // Both counts are whole numbers. A stored value is truncated to 0 places, so 3.7
            // becomes 3, and plus and minus step by one but never below zero.
            private void convertView_MS175_FeeItemEntity_冰柜陈列_initView(MS175_FeeItemEntity item, View view, HashMapObservable<String, String> idAndValueMap) {
                EditTextEx editText = view.findViewById(R.id.edtCount);
                editText.setDecimalPlaces(0);
                editText.setHint(R.string.info_kpi_input_type_hint_number);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(idAndValueMap.get(item.getTID()))) {
                    idAndValueMap.put(item.getTID(), NumberFormatUtils_getRoundPoint(idAndValueMap.get(item.getTID()), 0));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, idAndValueMap, editText);

                view.findViewById(R.id.btnMinus).setOnClickListener(clickedView -> {
                    BigDecimal quantity = Utils.obj2BigDecimal(editText, 0D);
                    quantity = quantity.subtract(BigDecimal.ONE);
                    if (quantity.doubleValue() >= 0D) {
                        editText.setText(NumberFormatUtils_getRoundPoint(quantity, 0));
                    }
                });

                view.findViewById(R.id.btnPlus).setOnClickListener(clickedView -> {
                    BigDecimal quantity = Utils.obj2BigDecimal(editText, 0D);
                    quantity = quantity.add(BigDecimal.ONE);
                    editText.setText(NumberFormatUtils_getRoundPoint(quantity, 0));
                });
            }

            @LayoutRes
            @Override
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                // Only top-level nodes have a layout; the selected list never holds child nodes.
                if (item.getLevel() == 0) {
                    return R.layout.work_fee_add_jml2_listitem;
                } else {
                    throw new RuntimeException();
                }
            }

            // Same recycling pattern as the plan rows: detach the watcher kept in the tag, set the
            // text for this item from the map, then attach it again.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity item, Map<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS175_FeeItemId textWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
                if (textWatcher == null) {
                    textWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editText.setTag(textWatcher);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                }
                textWatcher.setMS175_FeeItemEntity(item);
                textWatcher.setIdAndValueMap(idAndValueMap);

                editText.setText(idAndValueMap.get(item.getTID()));
                editText.addTextChangedListener(textWatcher);
            }

            // Writes edits under the bound item's TID and recomputes the month plan, so every
            // count change immediately resets the monthly counts.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private Map<String, String> mIdAndValueMap;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                    refreshDuiXianPlan();
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity ms175FeeItemEntity) {
                    this.mMS175_FeeItemEntity = ms175FeeItemEntity;
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    this.mIdAndValueMap = idAndValueMap;
                }
            }
        };
    }

    /**
     * Each PinXiang row carries a counter. Any count change, removal or new selection rewrites the
     * fee item count as their sum and recomputes the plan.
     */
    protected void initView_ListView_PinXiang() {
        ListView listView = (ListView) getView(R.id.lsvPinXiang);
        listView.setAdapter(mAdapterPinXiang = new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.work_fee_add_jml2_pinxiang_listitem, mSelectedPinXiangList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final KeyValueEntity item) {
                holder.getTextView(R.id.txvName).setText(item.getValue());
                holder.getView(R.id.imgDelete).setOnClickListener(clickedView -> {
                    // Removing an entry drops its count and the item count; the refresh below then
                    // writes back the new sum.
                    mSelectedPinXiangList.remove(item);
                    mSelectedPinXiangKeyAndCountMap.remove(item.getKey());
                    MS175_FeeItemEntity selectedFeeItem = getSelectedFeeItem();
                    if (selectedFeeItem != null)
                        mFeeItemIdAndCountValueMap.remove(selectedFeeItem.getTID());
                    refresh();
                    initView_ListView_PinXiang_refreshFeeItemTotalCount();
                    refreshDuiXianPlan();
                });
                ((CounterView) holder.getView(R.id.cvCount)).setOnCountChangeListener(null);
                ((CounterView) holder.getView(R.id.cvCount)).setCountNoNotify(Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(TextUtils.valueOfNoNull(item.getKey()))));
                ((CounterView) holder.getView(R.id.cvCount)).setOnCountChangeListener(
                        (oldCount, newCount) -> {
                            // The listener was detached before the count was set from the map, so
                            // only user changes reach this callback.
                            mSelectedPinXiangKeyAndCountMap.put(TextUtils.valueOfNoNull(item.getKey()), String.valueOf(newCount));
                            initView_ListView_PinXiang_refreshFeeItemTotalCount();
                            refreshDuiXianPlan();
                        });
            }
        });

        getView(R.id.btnAdd).setOnClickListener(clickedView -> {

            if(mSelectedDealerInfo == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                return;
            }

            // The list query runs twice: once here to test for emptiness, and once more for the
            // dialog.
            if(getPinXiangList(mSelectedDealerInfo.getPinXiangID()).isEmpty()){//没有可供选择的品项
                LogEx.w(TAG, "没有可供选择的品项", "PinXiangId=", mSelectedDealerInfo.getPinXiangID());
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1491));
                return;
            }

            MessageUtils.showMultiChoiceListDialog(mContext
                    , TextUtils.getString(R.string.info_choose)
                    , getPinXiangList(mSelectedDealerInfo.getPinXiangID())
                    , mSelectedPinXiangList
                    , (item1, item2) -> item1.getKey().equals(item2.getKey())
                    , (checkedItems) -> {
                        // The checked items replace the whole selection. Counts of entries dropped
                        // here stay in the count map, but totals only add up selected entries.
                        mSelectedPinXiangList.clear();
                        if (checkedItems != null) {
                            mSelectedPinXiangList.addAll(checkedItems);
                        }
                        mAdapterPinXiang.refresh();
                        initView_ListView_PinXiang_refreshFeeItemTotalCount();
                        refreshDuiXianPlan();
                    });
        });

        // The list's parent is the section that stays hidden until an item needs PinXiang entries;
        // onFeeItemSelected relies on this field being set.
        mLayoutPinXiangList = (View) listView.getParent();
        mLayoutPinXiangList.setVisibility(View.GONE);
    }

    /**
     * Writes the summed PinXiang count as the selected item's count and redraws the fee row;
     * without a selected item it does nothing.
     */
    private void initView_ListView_PinXiang_refreshFeeItemTotalCount(){
        if(getSelectedFeeItem() == null)
            return;

        mFeeItemIdAndCountValueMap.put(getSelectedFeeItem().getTID(), String.valueOf(getSelectedPinXiangTotalCount()));
        if(mAdapterFeiYongXingShi != null)
            mAdapterFeiYongXingShi.refresh();
    }
    // ###########################################################################################
    // ################### 陈列项方法 END #######################################
    // ###########################################################################################

    // ###########################################################################################
    // ################### 数据的转换 START #############################################
    // ###########################################################################################
    @Nullable
    private List<MS184_AssetEntity> onSave_getMS184_AssetEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        // Returns null unless the selected item needs assets. Otherwise it builds one asset row
        // per code, with status 02, linked to the customer and the agreement.
        MS175_FeeItemEntity feeItem = getSelectedFeeItem();
        if(feeItem == null || !feeItem.isAsset()) return null;

        List<MS184_AssetEntity> ms184AssetEntityList = new ArrayList<>();

        for (String assetCode : mAssetCodeList) {
            MS184_AssetEntity ms184AssetEntity = new MS184_AssetEntity();
            ms184AssetEntity.setTID(RandomUtils.getRrandomUUID());
            ms184AssetEntity.setIsDelete("0");

            ms184AssetEntity.setIsEnabled("1");
            ms184AssetEntity.setAssetNumber(assetCode);
            ms184AssetEntity.setAssetTypeID(feeItem.getTID());
            ms184AssetEntity.setAssetName(feeItem.getFeeItemName());
            ms184AssetEntity.setStatusKey("02");
            ms184AssetEntity.setBrandTypeKey(null);
            ms184AssetEntity.setDealerID(null);
            ms184AssetEntity.setCustomerID(ms174FeeAgreementEntity.getCustomerID());
            ms184AssetEntity.setFirstLaunchDate(null);
            ms184AssetEntity.setLaunchDate(null);
            ms184AssetEntity.setLaunchPersonID(null);
            ms184AssetEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            // The verification type is set inside the loop, so the agreement gets it only when at
            // least one asset code exists.
            ms174FeeAgreementEntity.setVerificationType(mAssetPayType);

            ms184AssetEntityList.add(ms184AssetEntity);
        }
        return ms184AssetEntityList;
    }

    @NonNull
    private List<TS70_FeeExChangeDtlEntity> onSave_getTS70_FeeExChangeDtlEntityList(MS174_FeeAgreementEntity ms174FeeKpiEntity) throws Exception {
        // Returns an empty list when no DuiXian product is chosen; otherwise it builds one row per
        // plan month for the first selected product.
        if(mSelectedDuiXianProductList.isEmpty())
            return new ArrayList<>();

        NLevelRecyclerTreeView.NLevelTreeNode ms177FeeProductItem = mSelectedDuiXianProductList.get(0);//一定是单选的
        // A null node yields no rows as well.
        if(ms177FeeProductItem == null) return new ArrayList<>();

        final List<TS70_FeeExChangeDtlEntity> ts70FeeExChangeDtlEntityList = new ArrayList<>();
        MS177_FeeProductEntity ms177FeeProductEntity = (MS177_FeeProductEntity) ms177FeeProductItem.getTag();
        for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
            TS70_FeeExChangeDtlEntity ts70 = new TS70_FeeExChangeDtlEntity();
            ts70.setTID(RandomUtils.getRrandomUUID());
            ts70.setIsDelete("0");
            ts70.setFeeItemID(getSelectedFeeItem() == null ? null : getSelectedFeeItem().getTID());
            ts70.setFeeAgreementID(ms174FeeKpiEntity.getTID());
            ts70.setFeeProductID(ms177FeeProductEntity.getTID());
            ts70.setProductName(ms177FeeProductEntity.getProductName());
            ts70.setPrice(NumberFormatUtils.getPrice(ms177FeeProductEntity.getPrice()));
            // The count is the entered month value truncated to two places. The amount is the
            // price times that count; for example, 3.50 and 4.00 multiply to 14, which getPrice
            // then formats.
            ts70.setCount(NumberFormatUtils_getRoundPoint((mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date)), mDuiXianProductCountDigits));
            ts70.setStandardCount(mSelectedDuiXianMonthAndStandardCountValueMap.get(duiXianEntity.Date));
            ts70.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(ts70.getPrice(), 0D).multiply(Utils.obj2BigDecimal(ts70.getCount(), 0D))));
            // yyyy-MM becomes yyyyMM, and restore splits it back.
            ts70.setMonthID(duiXianEntity.Date.replace("-",""));
            ts70FeeExChangeDtlEntityList.add(ts70);

        }
        return ts70FeeExChangeDtlEntityList;
    }

    @Nullable
    protected List<TS266_FeeAgreementDtlEntity> onSave_getTS266_FeeAgreementDtlEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        // Returns null without a selected item. Entries with a count of zero or below are left
        // out, so the list may be empty.
        if(getSelectedFeeItem() == null) return null;

        List<TS266_FeeAgreementDtlEntity> ts266List = new ArrayList<>();
        for (KeyValueEntity keyValueEntity : mSelectedPinXiangList) {
            int count = Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(keyValueEntity.getKey()));
            if(count <=0 ) continue;

            TS266_FeeAgreementDtlEntity ts266 = new TS266_FeeAgreementDtlEntity();
            ts266.setTID(RandomUtils.getRrandomUUID());
            ts266.setIsDelete("0");
            ts266.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ts266.setFeeItemID(getSelectedFeeItem().getTID());
            ts266.setProductBelongKey(keyValueEntity.getKey());
            ts266.setCount(String.valueOf(count));

            ts266List.add(ts266);
        }
        return ts266List;
    }

    /**
     * Returns null without a selected item, or when its count is not above zero. The row copies
     * the count text, the place key (or an empty string) and the remark.
     */
    private TS68_FeeAgreementDtlEntity onSave_getTS68_FeeAgreementDtlEntityList(MS174_FeeAgreementEntity ms174FeeKpiEntity) throws Exception {
        MS175_FeeItemEntity ms175FeeItemEntity = getSelectedFeeItem();
        if(ms175FeeItemEntity == null) return null;

        String feeItemId = ms175FeeItemEntity.getTID();

        if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0D) <= 0) return null;

        final TS68_FeeAgreementDtlEntity ts68FeeKpiEntity = new TS68_FeeAgreementDtlEntity();
            ts68FeeKpiEntity.setTID(RandomUtils.getRrandomUUID());
            ts68FeeKpiEntity.setIsDelete("0");
            ts68FeeKpiEntity.setFeeAgreementID(ms174FeeKpiEntity.getTID());
            ts68FeeKpiEntity.setFeeItemID(feeItemId);
            ts68FeeKpiEntity.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            ts68FeeKpiEntity.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(feeItemId) != null ? mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey() : "");
            ts68FeeKpiEntity.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
            ts68FeeKpiEntity.setAmount("0");
            ts68FeeKpiEntity.setUnitScore(null);
            ts68FeeKpiEntity.setTargetSocre(null);
            ts68FeeKpiEntity.setIsUnqualified(null);
            ts68FeeKpiEntity.setSingleAmount(null);
        return ts68FeeKpiEntity;
    }

    /**
     * Copies the PM and Ceng counts for the detail row's item; either one is null when nothing was
     * entered for that item.
     */
    private JML164_FeeAgreementDtlExtEntity onSave_getJML164_FeeAgreementDtlExtEntity(MS174_FeeAgreementEntity ms174FeeKpiEntity, TS68_FeeAgreementDtlEntity ts68) {
        final JML164_FeeAgreementDtlExtEntity entity = new JML164_FeeAgreementDtlExtEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setFeeAgreementID(ms174FeeKpiEntity.getTID());
            entity.setFeeItemID(ts68.getFeeItemID());
            entity.setJMLBX_PM(mFeeItemIdAndPMCountValueMap.get(ts68.getFeeItemID()));
            entity.setJMLBX_Total(mFeeItemIdAndCengCountValueMap.get(ts68.getFeeItemID()));
        return entity;
    }

    /**
     * Built fresh from the form on every call, with a new random TID; the maker fields come from
     * the last login entity.
     */
    protected MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174FeeKpiEntity = new MS174_FeeAgreementEntity();
            ms174FeeKpiEntity.setTID(RandomUtils.getRrandomUUID());
            ms174FeeKpiEntity.setIsDelete("0");
            ms174FeeKpiEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms174FeeKpiEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms174FeeKpiEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms174FeeKpiEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms174FeeKpiEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            ms174FeeKpiEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            ms174FeeKpiEntity.setCustomerID(getCustomerId());
            ms174FeeKpiEntity.setFeeType("01");
            // Status is 02 when the main-server switch is on, which is also its default, and 01
            // otherwise.
            ms174FeeKpiEntity.setFeeStatus(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeeAddNeedAudit02", true) ? "02" : "01");
            ms174FeeKpiEntity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
            ms174FeeKpiEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
            ms174FeeKpiEntity.setStartDate(getDBDate(R.id.txvFeeStartDate));
            ms174FeeKpiEntity.setEndDate(getDBDate(R.id.txvFeeEndDate));
            ms174FeeKpiEntity.setFirstExChangeDate(null);
            ms174FeeKpiEntity.setCusBossPhone(TextUtils.valueOfNoNull(getTextView(R.id.edtCustomerTel).getText()));
            ms174FeeKpiEntity.setCusBossSignature(mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), "")); //去掉前面的图片目录路径
            ms174FeeKpiEntity.setAmount(null);
            ms174FeeKpiEntity.setSingleAmount(null);
            ms174FeeKpiEntity.setActivityName(null);
            ms174FeeKpiEntity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
            ms174FeeKpiEntity.setPayType(null);
            ms174FeeKpiEntity.setPayPeriod(null);
            ms174FeeKpiEntity.setFeeExChangeCount(null);
            ms174FeeKpiEntity.setTargetSocre(null);
            ms174FeeKpiEntity.setFeeLevelID(null);
            ms174FeeKpiEntity.setFeePaymentConfigID(null);
            ms174FeeKpiEntity.setFactEndDate(null);
            ms174FeeKpiEntity.setFactTargetSocre(null);
        return ms174FeeKpiEntity;
    }


    /**
     * Text fields are restored at once, but the rest waits for the dealer's PinXiang info, because
     * fee item lookup needs the dealer. Inside the callback, order matters: dates build the plan,
     * the fee item resets it, PinXiang entries recompute it, and the saved DuiXian rows overwrite
     * it last.
     */
    protected void restoreView() {
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        restoreView_Block(()-> {
            restoreView_DateInput();
            restoreView_FeeItem();
            restoreView_PinXiang();
            restoreView_Asset();
            restoreView_DuiXianProduct();

            getTextView(R.id.edtCustomerTel).setText(getMS174_FeeAgreementEntity().getCusBossPhone());
            showSignatureImage();
        });
    }

    /**
     * Runs only for a restored item that needs assets; the codes are appended in their saved
     * order.
     */
    protected void restoreView_Asset() {
        MS175_FeeItemEntity ms175FeeItemEntity = getSelectedFeeItem();
        if(ms175FeeItemEntity == null) return;
        if(!ms175FeeItemEntity.isAsset()) return;
        List<MS184_AssetEntity> ms184AssetEntityList = getMS184_AssetEntityList();
        if(ms184AssetEntityList == null || ms184AssetEntityList.isEmpty()) return;
        for (MS184_AssetEntity ms184AssetEntity : ms184AssetEntityList) {
            mAssetPayType = getMS174_FeeAgreementEntity().getVerificationType();
            mAssetCodeList.add(ms184AssetEntity.getAssetNumber());
        }
        if(mAssetCodeListAdapter != null)
            mAssetCodeListAdapter.refresh();
    }

    /**
     * Rebuilds the selected PinXiang entries and their counts from the saved rows, naming each
     * through the C402 key list. It then rewrites the item count and the plan.
     */
    private void restoreView_PinXiang() {
        List<TS266_FeeAgreementDtlEntity> ts266List = getTS266_FeeAgreementDtlEntityList();
        if(ts266List == null || ts266List.isEmpty()) return;

        Map<String, String> pinXiangKeyAndValueMap = SCM05_LesseeTreeKey.getKeyValues("C402");
        for (TS266_FeeAgreementDtlEntity ts266FeeAgreementDtlEntity : ts266List) {
            if(ts266FeeAgreementDtlEntity == null) continue;

            mSelectedPinXiangKeyAndCountMap.put(ts266FeeAgreementDtlEntity.getProductBelongKey(), ts266FeeAgreementDtlEntity.getCount());
            mSelectedPinXiangList.add(new KeyValueEntity(ts266FeeAgreementDtlEntity.getProductBelongKey(), pinXiangKeyAndValueMap.get(ts266FeeAgreementDtlEntity.getProductBelongKey())));
        }
        if(mAdapterPinXiang != null)
            mAdapterPinXiang.refresh();

        initView_ListView_PinXiang_refreshFeeItemTotalCount();
        refreshDuiXianPlan();
    }

    /**
     * Rebuilds the dealer from the saved block row. In work type 04 mode, for another user's
     * customer or a new one, it looks up block info by block ID and falls back to the dealer on
     * the saved payment row. Otherwise it combines block and dealer directly. When no dealer
     * results, callBack never runs.
     */
    protected void restoreView_Block(Runnable callBack) {
        KeyValueEntity ms124BlockEntity = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(getMS174_FeeAgreementEntity().getTID());
        if(ms124BlockEntity != null){
            if(isFromWorkTypeKey_04_检核 && (!isLocalCustomer||onCreate_checkIsCanAdd_offline_isNewCustomer())){
                FeeManager.CustomerBlockInfo customerBlockInfo = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId(ms124BlockEntity.getKey());
                if(customerBlockInfo != null){
                    mSelectedDealerInfo = new DealerInfo(customerBlockInfo);
                }else{
                    KeyValueEntity dealerIdAndNameEntity = TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID());
                    if(dealerIdAndNameEntity != null) mSelectedDealerInfo = new DealerInfo(dealerIdAndNameEntity.getKey(), dealerIdAndNameEntity.getValue());
                }
            }else
                mSelectedDealerInfo = new DealerInfo(new FeeManager.CustomerBlockInfo(ms124BlockEntity, TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID())));
        }

        if(mSelectedDealerInfo != null){
            mSelectedDealerInfo.requestPinXiangInfoAsync(this, "restoreView", ()->{
                getTextView(R.id.txvBlock).setText(mSelectedDealerInfo.getDisplayName());
                callBack.run();
            });
        }
    }

    /**
     * Rebuilds the plan from the saved TS70 rows. Products are matched by TID against the enabled
     * DuiXian products. The saved months become the plan entries, sorted as yyyy-MM strings, which
     * puts them in time order.
     */
    protected void restoreView_DuiXianProduct() {
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();

        List<TS70_FeeExChangeDtlEntity> ts70List = getTS70_FeeExChangeDtlEntityList();
        // The getter returns an empty list by default, so with no saved rows the plan built from
        // the fee item stays in place.
        if(ts70List.isEmpty()) return;

        Map<String, NLevelRecyclerTreeView.NLevelTreeNode> ms177FeeProductEntityMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode ms177FeeProductItem: getDuiXianProductItemList()) {
            ms177FeeProductEntityMap.put(((MS177_FeeProductEntity) ms177FeeProductItem.getTag()).getTID(), ms177FeeProductItem);
        }
        for (TS70_FeeExChangeDtlEntity ts70 : ts70List) {
            NLevelRecyclerTreeView.NLevelTreeNode ms177FeeProductItem = ms177FeeProductEntityMap.get(ts70.getFeeProductID());
            if(ms177FeeProductItem == null ) continue;

            if(!mSelectedDuiXianProductList.contains(ms177FeeProductItem))
                mSelectedDuiXianProductList.add(ms177FeeProductItem);

            mSelectedDuiXianMonthAndCountValueMap.put(restoreData_DuiXianProduct_getDateByMonthID(ts70.getMonthID()), ts70.getCount());
            mSelectedDuiXianMonthAndStandardCountValueMap.put(restoreData_DuiXianProduct_getDateByMonthID(ts70.getMonthID()), ts70.getStandardCount());
        }
        mDuiXianPlanList.clear();
        List<String> monthList = new ArrayList<>(mSelectedDuiXianMonthAndCountValueMap.keySet());
        Collections.sort(monthList);
        for (int i = 0; i < monthList.size(); i++){
            DuiXianEntity entity = new DuiXianEntity();
            entity.Index = i + 1;
            entity.Date = monthList.get(i);
            mDuiXianPlanList.add(entity);
        }
        mMaxExchangeCount = mDuiXianPlanList.size();
        if(mAdapterDuiXianPlan != null) {mAdapterDuiXianPlan.refresh();};
        refreshDuiXianTotalCount();
    }

    /**
     * Splits yyyyMM into yyyy-MM and expects at least six characters.
     */
    private String restoreData_DuiXianProduct_getDateByMonthID(String monthID) {
        return monthID.substring(0,4) + "-" + monthID.substring(4, 6);
    }

    /**
     * Each saved detail row reselects its item through onFeeItemSelected, then puts back the saved
     * count, place and remark. PM and Ceng counts come from the extension row.
     */
    protected void restoreView_FeeItem() {
        for (TS68_FeeAgreementDtlEntity fee68Item : getTS68_FeeAgreementDtlEntityList()) {
            if (fee68Item == null) continue;
            MS175_FeeItemEntity ms175FeeItemEntity = restoreView_FeeItem_getFeeItemEntity(fee68Item.getFeeItemID(), fee68Item.getFeeItemName());
            if (ms175FeeItemEntity == null ) continue;
            onFeeItemSelected(ms175FeeItemEntity);

            mFeeItemIdAndCountValueMap.put(fee68Item.getFeeItemID(), fee68Item.getCount());
            // The place display name is looked up again from the saved key.
            mFeeItemIdAndPositionInfoValueMap.put(fee68Item.getFeeItemID(), new KeyValueEntity(fee68Item.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(fee68Item.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(fee68Item.getFeeItemID(), fee68Item.getRemark());
        }

        JML164_FeeAgreementDtlExtEntity jml164 = getJML164_FeeAgreementDtlExtEntity();
        if(jml164 != null) {
            mFeeItemIdAndPMCountValueMap.put(jml164.getFeeItemID(), jml164.getJMLBX_PM());
            mFeeItemIdAndCengCountValueMap.put(jml164.getFeeItemID(), jml164.getJMLBX_Total());
        }

        if(mAdapterFeiYongXingShi != null) {mAdapterFeiYongXingShi.refresh();};
    }

    @Nullable
    protected MS175_FeeItemEntity restoreView_FeeItem_getFeeItemEntity(String feeItemID, String feeItemName) {
        // Looks the item up by ID in the current dealer's item map.
        return getFeeItemIdAndEntityMap().get(feeItemID);
    }

    /**
     * The dates are refilled before computeDuiXianCount, so the plan months match the saved
     * period.
     */
    private void restoreView_DateInput() {
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        computeDuiXianCount();
    }

    /**
     * A dealer offered for the agreement, built from own block info, a nearby dealer, or a plain
     * ID and name. The dealer ID is fixed; the block, PinXiang and fee item fields are filled once
     * requestPinXiangInfoAsync succeeds.
     */
    public static class DealerInfo{
        private final Object mData;

        private final String mDealerID;
        private String mDealerName;
        private String mPinXiangName;
        private String mPinXiangID;
        private String mBlockID;
        private String mBlockName;
        private List<MS175_FeeItemEntity> mFeeItemList;

        @Nullable
        public Object getData(){
            return mData;
        }

        public DealerInfo(FeeManager.CustomerBlockInfo data) {
            mData = data;
            mDealerID = data.getDealerID();
            mDealerName = data.getDealerName();
        }

        public DealerInfo(DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo data) {
            mData = data;
            mDealerID = data.getDealerID();
            mDealerName = data.getDealerName();
        }

        public DealerInfo(String tid, String name) {
            mData = null;
            mDealerID = tid;
            mDealerName = name;
        }

        /**
         * Returns HTML-styled text: a grey source tag chosen by the kind of data, the PinXiang
         * name in brackets when known, then the dealer name.
         */
        public CharSequence getDisplayName() {
            StringBuilder sb = new StringBuilder();
            sb.append("<font color=\"#787878\">");
            if(mData instanceof FeeManager.CustomerBlockInfo)
                sb.append("[所属]");
            else if(mData instanceof DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo)
                sb.append("[附近]");
            else
                sb.append("[架构]");

            sb.append("</font>");

            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mPinXiangName))
                sb.append("<font color=\"#787878\">(")
                        .append(mPinXiangName)
                        .append(")</font>");
            sb.append("<font color=\"#323232\"> ")
                    .append(mDealerName)
                    .append("</font>");

            return Html.fromHtml(sb.toString());
        }

        public String getDealerID() {
            return mDealerID;
        }

        public CharSequence getDealerName() {
            return mDealerName;
        }

        public String getPinXiangID() {
            return mPinXiangID;
        }

        @Nullable
        public String getBlockID() {
            return mBlockID;
        }

        @NonNull
        public List<MS175_FeeItemEntity> getFeeItemList(){
            return mFeeItemList == null ? (mFeeItemList = new ArrayList<>()) :mFeeItemList;
        }

        /**
         * Fills the block and PinXiang fields. Own block info is used directly without a request.
         * Otherwise the server is asked for this dealer's blocks: none shows a message, one is
         * bound at once, and several open a chooser. onSelected runs through publishProgress after
         * the fields are set, and not at all when there are no blocks.
         */
        public void requestPinXiangInfoAsync(Context context, final String from, @UiThread final Runnable onSelected) {

            new ParallelAsyncTask4IoWithDialog<DealerInfo4Api>(context, TextUtils.getString(R.string.h1321)) {

                @Override
                protected DealerInfo4Api doInBackground_1_requestData() throws Exception {
                    // Returning null skips the request; the second step then reads mData instead
                    // of a response.
                    if (mData instanceof FeeManager.CustomerBlockInfo) {
                        LogEx.i(TAG, from, getDisplayName(), "优先展示门店所属片区的经销商");
                        return null;
                    }
                    LogEx.i(TAG, from, getDisplayName(), "在线请求接口拿更多数据", mDealerID);
                    return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<DealerInfo4Api>()
                            .setActionName("Block.CusBlock.QueryByDealerID")
                            .addRequestParams("TID", mDealerID)
                            .request(DealerInfo4Api.class);
                }

                @Override
                protected Boolean doInBackground_2_processResponseData(final DealerInfo4Api responseData) throws Exception {
                    if (mData instanceof FeeManager.CustomerBlockInfo) {
                        onSelected((FeeManager.CustomerBlockInfo) mData);
                        return true;
                    }
                    if (responseData == null || responseData.Data == null || responseData.Data.CusBlocks == null || responseData.Data.CusBlocks.isEmpty()) {
                        LogEx.w(TAG, from, "该经销商没有可供选择的片区品项,该经销商未分配产品组，请分配到产品组后签约");
                        showOkMessageBox(
                                null
                                ,"该经销商未分配产品组，请分配到产品组后签约"
                        );
                        return false;
                    } else if (responseData.Data.CusBlocks.size() == 1) {
                        LogEx.d(TAG, from, "该经销商当只有1个时直接绑定即可");
                        onSelected(responseData.Data.CusBlocks.get(0));
                        return true;
                    } else {
                        LogEx.d(TAG, from, "该经销商当有多个时需要选择", responseData.Data.CusBlocks.size());
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1585));
                        // The chooser is posted through publishProgress instead of being opened
                        // directly from this step.
                        publishProgress(()-> {
                            MessageUtils.showSingleChoiceListDialog(
                                    mContext,
                                    TextUtils.getString(R.string.p1585),
                                    responseData.Data.CusBlocks,
                                    null,
                                    dataSource -> Html.fromHtml(String.format("<font color=\"#323232\">[%3$s] %1$s</font><br/><br/><font color=\"#787878\">负责人: %2$s</font>", dataSource.getBlockName(), dataSource.getPersonName(), dataSource.getPinXiangName())),
                                    (item1, item2) -> item1.getDealerID().equals(item2.getDealerID()),
                                    this::onSelected);
                        });
                    }
                    return true;
                }

                // Copies the block fields from the chosen block info; a null choice changes
                // nothing.
                private void onSelected(FeeManager.CustomerBlockInfo blockInfo) {
                    if (blockInfo == null) {
                        LogEx.w(TAG, from, "blockInfo == null!");
                        return;
                    }
                    mDealerName = blockInfo.getDealerName();
                    mPinXiangID = blockInfo.getPinXiangID();
                    mPinXiangName = blockInfo.getPinXiangName();
                    mBlockID = blockInfo.getBlockID();
                    mBlockName = blockInfo.getBlockName();
                    mFeeItemList = blockInfo.getFeeItemList();

                    LogEx.i(TAG, this.mActionName, "可签订的费用项数量=", mFeeItemList.size());

                    publishProgress(onSelected);
                }
            }.execute();
        }
    }

    /**
     * Response envelope whose Data carries the dealer's block list.
     */
    private static class DealerInfo4Api extends AsyncBaseEntity<DealerInfo4ApiData> {
    }

    private static class DealerInfo4ApiData {
        public List<FeeManager.CustomerBlockInfo> CusBlocks;
    }

    /**
     * Merged dealer map, built on the first request and then reused for the rest of the activity's
     * life.
     */
    private Map<String, DealerInfo> mDealerIdAndInfoMap;

    /**
     * Calls onGet at once with the cached map. Otherwise it loads own block info, downloaded
     * nearby dealers and all dealers, merges and caches them, and then calls onGet. When the load
     * does not report success, onGet is not called.
     */
    private void requestDealerIdAndNameMapAsync(@NonNull Runnable1<Map<String, DealerInfo>> onGet) {
        if(mDealerIdAndInfoMap != null){ //已获取过就不再重新获取了
            onGet.run(mDealerIdAndInfoMap);
        }else{
            new ParallelAsyncTask4IoWithDialog<String>(this, TextUtils.getString(R.string.h1320)) {
                private List<FeeManager.CustomerBlockInfo> customerBlockInfoList;
                private List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> nearbyDealerInfoList;
                private Map<String,String> dealerIdAndNameMap;
                @Override
                protected String doInBackground_1_requestData() throws Exception {
                    customerBlockInfoList = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoList();
                    nearbyDealerInfoList = new DownloadedNearbyDealerInfoState().getDownloadedNearbyDealerInfoList();
                    dealerIdAndNameMap = CustomerEntity.CustomerDao.getAllDealerAsMap();
                    return null;
                }

                @Override
                protected Boolean doInBackground_2_processResponseData(String itemPack) throws Exception {
                    // The LinkedHashMap keeps insertion order: own blocks first, nearby dealers
                    // next, all others last. A dealer ID that is already present keeps its first
                    // entry, so the earlier source wins.
                    mDealerIdAndInfoMap = new LinkedHashMap<>();
                    requestDealerIdAndNameMapAsync_Convert2VM_OwnBlocks(mDealerIdAndInfoMap, customerBlockInfoList);
                    requestDealerIdAndNameMapAsync_Convert2VM_NearbyDealers(mDealerIdAndInfoMap, nearbyDealerInfoList);
                    requestDealerIdAndNameMapAsync_Convert2VM_AllDealers(mDealerIdAndInfoMap, dealerIdAndNameMap);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean responseData) {
                    super.onPostExecute(responseData);
                    if(responseData == null || !responseData)
                        return;

                    // p1475 formats the number of dealers found.
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1475), mDealerIdAndInfoMap.size()));
                    LogEx.i(TAG, "获取到总的可选择的经销商数量", mDealerIdAndInfoMap.size());
                    onGet.run(mDealerIdAndInfoMap);
                }
            }.execute();
        }
    }

    private void requestDealerIdAndNameMapAsync_Convert2VM_OwnBlocks(Map<String, DealerInfo> result, List<FeeManager.CustomerBlockInfo> blockEntityList) {
        if(blockEntityList == null || blockEntityList.isEmpty()) return;
        LogEx.i(TAG, "获取到的经销商数量", "所属=", blockEntityList.size());
        for (FeeManager.CustomerBlockInfo item : blockEntityList) {
            if(result.containsKey(item.getDealerID())) continue;
            result.put(item.getDealerID(), new DealerInfo(item));
        }
    }

    private void requestDealerIdAndNameMapAsync_Convert2VM_NearbyDealers(Map<String, DealerInfo> result, List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> nearbyDealerInfoList) {

        if(nearbyDealerInfoList == null || nearbyDealerInfoList.isEmpty()) return;
        LogEx.i(TAG, "获取到的经销商数量", "附近=", nearbyDealerInfoList.size());
        for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo item : nearbyDealerInfoList) {
            if(result.containsKey(item.getDealerID())) continue;
            result.put(item.getDealerID(), new DealerInfo(item));
        }
    }

    private void requestDealerIdAndNameMapAsync_Convert2VM_AllDealers(Map<String, DealerInfo> result, Map<String, String> dealerIdAndNameMap) {
        if(dealerIdAndNameMap == null || dealerIdAndNameMap.isEmpty()) return;
        LogEx.i(TAG, "获取到的经销商数量", "架构=", dealerIdAndNameMap.size());
        for (Map.Entry<String,String> item : dealerIdAndNameMap.entrySet()) {
            if(result.containsKey(item.getKey())) continue;
            result.put(item.getKey(), new DealerInfo(item.getKey(), item.getValue()));
        }
    }

    /**
     * Built once from the tree's ID map and includes the synthetic group headers under their group
     * keys. When the tree is empty, the map stays empty and is cached that way.
     */
    protected Map<String, MS175_FeeItemEntity> getFeeItemIdAndEntityMap(){
        if(mFeeItemIdAndEntityMap != null) return mFeeItemIdAndEntityMap;
        mFeeItemIdAndEntityMap = new HashMap<>();

        if(getFeeItemList().isEmpty()) return mFeeItemIdAndEntityMap;

        for (TreeNode treeNode: mFeeItemIdAndTreeNodeMap.values()) {
            MS175_FeeItemEntity ms175FeeItemEntity = (MS175_FeeItemEntity) treeNode.getTag();
            mFeeItemIdAndEntityMap.put(ms175FeeItemEntity.getTID(), ms175FeeItemEntity);
        }
        return mFeeItemIdAndEntityMap;
    }

    // ###########################################################################################
    // ################### 数据的转换 END ###############################################
    // ###########################################################################################

    protected String mContactorPhoneOrTel;
}
