package net.fentalio.vsfa.v030v.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;

/**
 * Shows the logged-in account's profile. If the account or employee record can't be found, it
 * closes before any layout is set.
 */
public class MyDetailInfoActivity extends VSfaBaseActivity implements View.OnClickListener {

    private MS01_AccountEntity accountEntity;
    private MS02_PersonEntity personEntity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every OK result is read as a photo panel result, whatever the request code.
        if (resultCode != RESULT_OK) return;
        PhotoPanelArgs linkedArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        List<PhotoPanelEntity> photoList = linkedArgs.PhotoList;
        // Only the first photo is shown as the head image. A null or empty list leaves the current
        // image as it is.
        if (photoList != null && !photoList.isEmpty())
            ImageUtils.setImageViewBitmap(this.findViewById(R.id.im_mydetal_head), linkedArgs.PhotoList.get(0).getOriginalPath());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            startActivity(new Intent(this, UpdateMyDetailInfoActivity.class));
        } else if (id == R.id.btnUpdatePassword) {
            // The password change targets the last user name that logged in, not the account
            // loaded here.
            ChangePasswordActivity.start(VSfaConfig.getLastUserName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both records must exist before setContentView runs. Each early return finishes the
        // activity with no layout set.
        accountEntity = new MS01_AccountEntity.Dao(this).getAccount(VSfaConfig.getLastLoginEntity().getAccountID());
        if(accountEntity == null){
            LogEx.w("账户数据不存在", VSfaConfig.getLastLoginEntity().getAccountID());
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1599));
            finish();
            return;
        }
        personEntity = new MS02_PersonEntity.Dao(this).getPersonEntity(accountEntity.getPersonID());
        if(personEntity == null){
            LogEx.w("员工档案数据不存在", accountEntity.getPersonID());
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1144));
            finish();
            return;
        }
        setContentView(R.layout.mydetailinfo);

        findViewById(R.id.btnLeft).setOnClickListener(this);

        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_selfinfo);
        ((TextView) findViewById(R.id.btnRight)).setText(R.string.label_update);
        findViewById(R.id.btnRight).setOnClickListener(this);
        findViewById(R.id.btnUpdatePassword).setOnClickListener(this);
        // Opens the "my info" QR page in WebActivity with an empty title, not full screen, the
        // title bar shown and no landscape mode.
        findViewById(R.id.layoutQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4MyInfo());
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Releases the image-sync receiver registered in onResumeNow.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onResumeNow() {
        // The person record is read again on every resume, not kept from onCreate, so the fields
        // below show what is stored now. A missing record closes the activity.
        if(accountEntity != null){
            personEntity = new MS02_PersonEntity.Dao(this).getPersonEntity(accountEntity.getPersonID());
            if(personEntity == null){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1144));
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.tv_accountName)).setText(accountEntity.getAccountName());
        ((TextView) findViewById(R.id.tv_detail_phone)).setText(personEntity.getPhone());
        ((TextView) findViewById(R.id.txvOrgName)).setText(VSfaConfig.getLastLoginEntity().getOrgName4Display());
        ((TextView) findViewById(R.id.txvNiceName)).setText(personEntity.getNiceName());
        ((TextView) findViewById(R.id.txvDuty)).setText(VSfaConfig.getCurrentDutyName());
        ((TextView) findViewById(R.id.tv_personName)).setText(personEntity.getPersonName());
        ((TextView) findViewById(R.id.txvEmail)).setText(personEntity.getEmail());

        // Final because the click lambda and the receiver below both capture it.
        final ImageView headView = findViewById(R.id.im_mydetal_head);
        headView.setOnClickListener(v -> {
            // Reads personEntity when the tap happens, so it uses the record from the latest
            // resume.
            ShowBigPicActivity.showImage(mContext, personEntity.getHeadImage());
        });
        // Draws the head image again when the image sync broadcasts, in case the file was not
        // local yet at the call below.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncServiceDwonCustomerImage.setImage(mContext, headView, personEntity.getHeadImage());
            }
        });
        SyncServiceDwonCustomerImage.setImage(mContext, headView, personEntity.getHeadImage());
        // Loaded asynchronously. A null or empty list gives a blank name and the "no ID card"
        // icon. Otherwise the first entry's value is shown.
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>() {
            @Override
            public void run(@Nullable List<KeyValueEntity> list) {
                getTextView(R.id.txvApprovalPersonName).setText((null == list || list.isEmpty()) ? "" : list.get(0).getValue());
                getTextView(R.id.txvApprovalPersonName).setCompoundDrawablesWithIntrinsicBounds((null == list || list.isEmpty()) ? R.drawable.ic_idcard_no : R.drawable.ic_idcard_had, 0, R.drawable.ic_right_indicator, 0);
                ((View)getTextView(R.id.txvApprovalPersonName).getParent()).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
                    }
                }));
            }
        });
    }
}
