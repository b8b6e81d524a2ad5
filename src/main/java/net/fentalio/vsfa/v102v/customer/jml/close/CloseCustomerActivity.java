/*
 * Screen for filing a request to close a customer. Eligibility is checked first; then the user
 * picks a reason from a spinner, picks a duplicate customer when the reason key is "01", attaches
 * photos in a grid and enters a remark. On save, one apply record and one detail row per photo are
 * written in a single database transaction, and data and image uploads are queued. The photo list
 * gridViewlistPic is shared with the grid adapter. A trailing entry with an empty PhotoUrl serves
 * as the "add photo" tile, and changeAdapterData, onActivityResult and save each keep or strip
 * that tile.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.close.BAIXIANG01_CustomerCloseEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

public class CloseCustomerActivity extends VSfaBaseActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, android.view.View.OnClickListener {

	/**
	 * Intent extra keys read in onCreate: the customer's ID, name and code. The text of each key
	 * is the lookup string itself.
	 */
	public static final String CUSTOMER_ID = "申请闭店的客户ID";
	public static final String CUSTOMER_NAME = "申请闭店的客户名称";
	public static final String CUSTOMER_CODE = "申请闭店的客户编码";

	private String customerTID;
	private String customerName;
	private String customerNumber;
	private Spinner spiReason;
	private String closeakey;
	private GridView gridView;
	private GridViewAdapter gridViewAdapter;
	private ArrayAdapter<KeyValueEntity> mReasonAdapter;
	/**
	 * Photo entries backing the grid. While fewer than VSfaConfig.getImageMaxTakeCount() real
	 * photos exist, the last entry has an empty PhotoUrl and acts as the add tile.
	 */
	private ArrayList<TS84_DisableCustomerDetailEntity> gridViewlistPic = new ArrayList<TS84_DisableCustomerDetailEntity>();

	/**
	 * Request code passed to the photo panel. onActivityResult branches on the result code, not on
	 * this value.
	 */
	private static final int TAKEPIC = 101;
	private String chooseCustomerId;

	/**
	 * Fallback menu info. It is captured only when still null during onCreateContextMenu and is
	 * used when a selected item carries no menu info of its own.
	 */
	private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;

	/**
	 * Returns true only when the customer is under the current user and the current role has the
	 * customer delete permission. Unlike the next method, it shows no message.
	 */
	public static boolean isCanDoIt(String customerIdIn){
		if (!CustomerEntity.CustomerDao.isBelowCurrentUser(customerIdIn))
			return false;
		if (!MenuPermissionConfig.isCurrentRoleHadCustomerDeletePermission())
			return false;
		return true;
	}

	/**
	 * Runs the checks in order and stops at the first one that fails, showing its toast and
	 * returning true. Order: customer hierarchy, delete permission, visit count (two build
	 * variants only), valid fee agreement, existing MS206 request with status "01" or "03", and
	 * BAIXIANG01 status "0" or "1". Returns false only when every check passes.
	 */
	public static boolean isCanNotDoItAndShowErrorInfo(String customerIdIn) {
		if (!CustomerEntity.CustomerDao.isBelowCurrentUser(customerIdIn)) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1041));
			return true;
		}
		if (!MenuPermissionConfig.isCurrentRoleHadCustomerDeletePermission()) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1416));
			return true;
		}
		// The query result goes through obj2int with a default of -1, so an empty or non-numeric
		// result does not block. Only a count of exactly 0 does.
		if ((BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JMLMF)
				&& Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_get_current_visit_plan_visited_count, new String[]{customerIdIn, VSfaInnerClock.getCurrentDateTime4DB()}), -1) == 0) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1493));
			return true;
		}
		if (MS174_FeeAgreementEntity.DAO.isHadValidFee(customerIdIn)) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1172));
			return true;
		}
		String closeStatu = MS206_DisableCustomerApplyEntity.DAO.getCloseStatu(customerIdIn);
		if ("01".equals(closeStatu)) {
			ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1211));
			return true;
		}
		if ("03".equals(closeStatu)) {
			ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1490));
			return true;
		}

		closeStatu = BAIXIANG01_CustomerCloseEntity.CustomerDao.getBaiXiangCloseStatu(customerIdIn);
		if ("0".equals(closeStatu) || "1".equals(closeStatu)) {
			ToastEx.makeTextAndShowShort(R.string.info_RepeatApplication);
			return true;
		}
		return false;
	}

	// 添加一个没有图片的图片对象
	private void changeAdapterData() {
		// Appends an empty placeholder unless the last entry already is one, or the list has
		// reached the max count. Example with a max of 3: [a,b] becomes [a,b,empty], while [a,b,c]
		// is left as it is. An empty list always gets a placeholder.
		if (gridViewlistPic.size() != 0) {
			if (TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getPhotoUrl())
					|| gridViewlistPic.size() >= VSfaConfig.getImageMaxTakeCount()) {
				return;
			}
		}
		gridViewlistPic.add(gridViewlistPic.size(),
				new TS84_DisableCustomerDetailEntity());
	}

	private void chooseCustomer() {
		// The screen's own intent is reused: a TAG extra is added and it is retargeted to the
		// customer picker.
		Intent data = getIntent();
		data.putExtra("TAG", "CloseCustomerActivity");
		data.setClass(this, WorkBySelectCustomerActivity.class);
		// The screen's own intent is passed on, so its extras reach the picker.
		startActivityForResult(data, REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns RESULT_CODE and the photo panel returns RESULT_OK, so the branch
		// depends only on which screen answered.
		switch (resultCode) {
			case RESULT_CODE:
				chooseCustomerId = data.getStringExtra("CustomerId");
				String chooseCustomerName = data.getStringExtra("CustomerName");
				// Choosing the customer being closed as its own duplicate is rejected, and both
				// the label and the selection are cleared.
				if (chooseCustomerId.equalsIgnoreCase(customerTID)) {
					ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1072));
					getTextView(R.id.tv_chooseCustomerId).setText("");
					chooseCustomerId = null;
				} else {
					getTextView(R.id.tv_chooseCustomerId).setText(chooseCustomerName);
				}
				break;
			case RESULT_OK:
				PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);

				List<PhotoPanelEntity> photos = args.PhotoList;
				if (photos == null || photos.isEmpty()) {
					return;
				}
				String filepath = VSfaConfig.getImageSDFile("").getAbsolutePath();

				for (PhotoPanelEntity photoPanelEntity : args.PhotoList) {
					TS84_DisableCustomerDetailEntity detailInfoItem = new TS84_DisableCustomerDetailEntity();
					detailInfoItem.setPhotoUrl(photoPanelEntity.getOriginalPath4save());
					// Each new photo is inserted just before the last entry, the placeholder, so
					// the add tile stays at the end.
					gridViewlistPic.add(gridViewlistPic.size() - 1, detailInfoItem);
				}
				// When real photos reach the max, the placeholder is dropped. Example with a max
				// of 5: [p1,empty] plus 4 new photos gives a size of 6; 6-1 equals 5, so the add
				// tile is removed. With 3 new photos the size is 5, and the tile stays.
				if ((gridViewlistPic.size() - 1) == VSfaConfig.getImageMaxTakeCount()) {
					gridViewlistPic.remove(gridViewlistPic.size() - 1);
				}
				gridViewAdapter.refresh();
				break;
			default:
				break;
		}
	}

	/**
	 * Turns the lessee key values under "C250" into spinner items. The spinner order follows the
	 * map's iteration order.
	 */
	private List<KeyValueEntity> getReasonList() {
		List<KeyValueEntity> result = new ArrayList<KeyValueEntity>();
		for (Map.Entry<String, String> entry : SCM04_LesseeKey.getKeyValues("C250").entrySet()) {
			result.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customerTID = getIntent().getStringExtra(CUSTOMER_ID);
		// Eligibility is checked before any layout is set. A failing customer closes the screen
		// without building the UI.
		if (CloseCustomerActivity.isCanNotDoItAndShowErrorInfo(customerTID)) {
			finish();
			return;
		}
		customerName = getIntent().getStringExtra(CUSTOMER_NAME);
		customerNumber = getIntent().getStringExtra(CUSTOMER_CODE);
		setContentView(R.layout.close_customer_reason_dialog2);
		getView(R.id.lv_choseCustomer).setOnClickListener(this);
		if (TextUtils.isEmpty(customerTID)) {
			ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1459));
			finish();
		}
		TextView txvTitle = this.findViewById(R.id.txvTitle);
		{
			txvTitle.setText(String.format(TextUtils.getString(R.string.z1035), customerName));
		}
		this.findViewById(R.id.btnLeft).setOnClickListener(this);
		Button btnRight = this.findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		{
			btnRight.setText(TextUtils.getString(R.string.label_save));
		}
		mReasonAdapter = new ArrayAdapter<KeyValueEntity>(this,
				R.layout.spinner_text_view_only, getReasonList());
		mReasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiReason = findViewById(R.id.spiReason);
		spiReason.setAdapter(mReasonAdapter);
		spiReason.setOnItemSelectedListener(this);
		// The placeholder is seeded before the adapter is created, so the grid opens with a single
		// add tile.
		changeAdapterData();
		gridView = findViewById(R.id.gridView1);
		gridViewAdapter = new GridViewAdapter(this,
				R.layout.item_view_only_image2, gridViewlistPic);
		gridView.setAdapter(gridViewAdapter);
		gridView.setOnItemClickListener(this);
		//gridView关闭长按
		gridView.setLongClickable(false);
		gridView.setOnLongClickListener(null);
		registerForContextMenu(findViewById(R.id.gridView1));
	}
	//长按菜单显示前要做的工作
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Menu item IDs reuse string resource IDs, so onContextItemSelected compares getItemId()
		// against R.string values.
		menu.add(0, R.string.label_delete, 1, R.string.label_delete);
		menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
		menu.add(0, R.string.label_ViewDefaul, 0, R.string.label_ViewDefaul);
		if (selectedMenuInfo == null)
			selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

	}
	//长按菜单响应函数

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo == null)
			menuInfo = this.selectedMenuInfo;

		// The position indexes gridViewlistPic directly, because the adapter is built on that same
		// list.
		int position = menuInfo.position;
		if (position == AdapterView.INVALID_POSITION) {
			return false;
		} else {
			int itemId = item.getItemId();
			if (itemId == R.string.label_ViewBigPic) {
				ShowBigPicActivity.showImage(this, gridViewlistPic, position, new ShowBigPicActivity.OnImagePathGetListener<TS84_DisableCustomerDetailEntity>() {
					@Override
					public String getImagePath(TS84_DisableCustomerDetailEntity obj) {
						return obj.getPhotoUrl();
					}
				});
			} else if (itemId == R.string.label_delete) {
				String imagePath = "";
				// Deleting the placeholder is refused by returning false. Only real photos can be
				// removed.
				TS84_DisableCustomerDetailEntity delKey = gridViewlistPic.get(position);
				if (TextUtils.isEmpty(delKey.getPhotoUrl())) {
					return false;
				} else {
					imagePath = delKey.getPhotoUrl();
				}
				gridViewlistPic.remove(position);
				// Re-adds the add tile if the list had been full without one. Example with a max
				// of 3: deleting b from [a,b,c] leaves [a,c], which gets [a,c,empty].
				changeAdapterData();
				gridViewAdapter.refresh();
			} else if (itemId == R.string.label_ViewDefaul) {
				// Moves the chosen photo to the front. During save, the entry at index 0 gets
				// sequence "0".
				TS84_DisableCustomerDetailEntity tmpDetail = gridViewlistPic.get(position);
				gridViewlistPic.remove(position);
				gridViewlistPic.add(0, tmpDetail);
				gridViewAdapter.refresh();
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TS84_DisableCustomerDetailEntity keyGridViewImage = (TS84_DisableCustomerDetailEntity) gridView
				.getAdapter().getItem(position);
		// A tap on a real photo opens the delete/view menu. A tap on an entry whose URL is empty
		// or the literal text "null" opens the photo panel.
		if (!TextUtils.isEmpty(keyGridViewImage.getPhotoUrl())&&!"null".equals(keyGridViewImage.getPhotoUrl())) {
			openContextMenu(view);
		} else {
			PhotoPanelArgs args = new PhotoPanelArgs();
			args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
			args.PhotoQuantity = VSfaConfig.getImageQuantity();
			// The +1 discounts the placeholder entry. Example with a max of 5 and a list of 2
			// photos plus the add tile (size 3): 5-3+1 = 3 more photos are allowed.
			int remainImageCount = VSfaConfig.getImageMaxTakeCount()-gridViewlistPic.size()+1;
			args.MaxPhotoTakeCount = remainImageCount;
			args.StartMode = 1;
			// Photos are watermarked with the customer name, code and address.
			args.addWaterMark("03",customerName);
		    args.addWaterMark("04",customerNumber);
		    args.addWaterMark("05",
					CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(customerTID));
			// Photos are stored in the parent directory of the image file resolved for the user's
			// photo path.
			args.PhotoSdCardDir= VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
			PhotoPanelActivity.openPhotoPanel(CloseCustomerActivity.this, TAKEPIC, args);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		KeyValueEntity keyValue = mReasonAdapter.getItem(position);
		// The key is kept for validation and save. Only key "01" shows the duplicate-customer
		// chooser. Hiding the chooser does not clear chooseCustomerId, but save stores it only for
		// "01".
		closeakey = keyValue.getKey();
		if (closeakey.equals("01")) {
			getView(R.id.lv_choseCustomer_group).setVisibility(View.VISIBLE);
		} else {
			getView(R.id.lv_choseCustomer_group).setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds the request with a fresh UUID as its TID, status "01", platform "0" and IsDelete "0".
	 * It then prepares the photo rows and persists everything in one transaction. Any exception is
	 * shown as a toast and logged, and the screen stays open.
	 */
	private void save() {
		try {
			MS206_DisableCustomerApplyEntity customerCloseRequest = new MS206_DisableCustomerApplyEntity();
			String applyTID = RandomUtils.getRrandomUUID();
			customerCloseRequest.setTID(applyTID);
			customerCloseRequest.setApplyCustomerID(customerTID);
			customerCloseRequest.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
			customerCloseRequest.setApplyAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
			customerCloseRequest.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
			customerCloseRequest.setApplyReasonKey(closeakey);
			customerCloseRequest.setApplyPlatform("0");
			EditText tv_remark = getEditText(R.id.tv_remark);
			customerCloseRequest.setApplyRemark(tv_remark.getText()
					.toString());
			customerCloseRequest.setStatusKey("01");
			customerCloseRequest.setIsDelete("0");

			if (closeakey.equals("01")) {
				customerCloseRequest.setRepeatCustomerID(chooseCustomerId);
			}

			{
				if(!gridViewlistPic.isEmpty()) {
					// Strips the trailing placeholder so only real photos are saved. Each
					// remaining entry is then linked to the request TID, gets its own new TID, and
					// gets its list index as its sequence.
					if ((TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getPhotoUrl()))
							&& gridViewlistPic.size() <= VSfaConfig.getImageMaxTakeCount())
						gridViewlistPic.remove(gridViewlistPic.size() - 1);
					for (int i = 0; i < gridViewlistPic.size(); i++) {
						gridViewlistPic.get(i).setApplyID(applyTID);
						gridViewlistPic.get(i).setIsDelete("0");
						gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
						gridViewlistPic.get(i).setSequence(i + "");
					}
				}
			}
			// Saves the request row and queues it for upload, then saves the detail rows, queues
			// them keyed by "TID", and queues their images by the PhotoUrl field. Finally, it
			// starts the image and data upload services for this request.
			DBHelper.runInTransaction(args -> {
				MS206_DisableCustomerApplyEntity.DAO rDao = new MS206_DisableCustomerApplyEntity.DAO(CloseCustomerActivity.this);
				rDao.save(customerCloseRequest);
				SyncTaskManager.createUploadData(applyTID, "MS206_DisableCustomerApply",
						customerCloseRequest.getTID());
				// 保存详情
				TS84_DisableCustomerDetailEntity.DAO rDetailDao = new TS84_DisableCustomerDetailEntity.DAO(CloseCustomerActivity.this);
				rDetailDao.save(gridViewlistPic);
				SyncTaskManager.createUploadData(applyTID, "TS84_DisableCustomerDetail",
						"TID",
						gridViewlistPic);
				SyncTaskManager.createUploadImage(applyTID, "PhotoUrl",
						gridViewlistPic);
				SyncService.startUploadImageService(CloseCustomerActivity.this, "NewCloseCustomerPicURL", applyTID);
				SyncService.startUploadDataService(CloseCustomerActivity.this, "NewCloseCustomer", applyTID);
				return null;
			});

			// The success toast and finish() run only after the transaction block returns without
			// throwing.
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1432));
			finish();
		} catch (Exception ex) {
			ToastEx.makeTextAndShowLong(ex.getMessage());
			LogEx.e(this.getClass().getSimpleName(), "save", ex);
		}
	}

	/**
	 * Validates in order: a reason is chosen, a duplicate customer is picked for reason "01", the
	 * photo list has more than one entry, and the remark is not blank. Each failure shows its own
	 * toast. Because the add tile usually holds one slot, the size check usually means at least
	 * one real photo. Only when all checks pass is a Yes/No confirmation shown, and Yes calls
	 * save().
	 */
	private void saveSelectDialog() {
		String chooseCustomerId = this.chooseCustomerId;
		if (closeakey == null) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_NotChooseReason));
		} else if (closeakey.equals("01") && TextUtils.isEmptyOrOnlyWhiteSpace(chooseCustomerId)) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1256));
		} else if (gridViewlistPic.size() <= 1) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1255));
		} else if (TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.tv_remark)
				.getText())) {
			ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1254));
		} else {
			MessageUtils.showQuestionMessageBox(
					this,
					R.string.info_ensure_save,
					net.fentalio.framework.R.string.label_No,
					new OnNoRepeatDialogClickListener() {
						@Override
						public void onClickEx(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					},
					net.fentalio.framework.R.string.label_Yes,
					new OnNoRepeatDialogClickListener() {
						@Override
						public void onClickEx(DialogInterface dialog, int which) {
							save();
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		// The left button asks before leaving, the right button runs validation and save, and the
		// chooser row opens the customer picker.
		int id = v.getId();
		if (id == R.id.btnLeft) {
			MessageUtils.showQuestionMessageBox(this,
					R.string.info_sure2exit,
					net.fentalio.framework.R.string.label_No,
					new OnNoRepeatDialogClickListener() {
						@Override
						public void onClickEx(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}, net.fentalio.framework.R.string.label_Yes,
					new OnNoRepeatDialogClickListener() {
						@Override
						public void onClickEx(DialogInterface dialog,
								int which) {
							finish();
						}
					});
		} else if (id == R.id.btnRight) {
			saveSelectDialog();
		} else if (id == R.id.lv_choseCustomer) {
			chooseCustomer();
		}
	}

	/**
	 * REQUEST_CODE starts the customer picker. RESULT_CODE is the result code that
	 * onActivityResult treats as a picker answer.
	 */
	public static final int REQUEST_CODE = 3;
	public static final int RESULT_CODE = 5;

	/**
	 * Binds one grid tile per entry of the shared photo list. refresh() is called after every
	 * change to that list.
	 */
	public class GridViewAdapter extends BaseAdapterEx2<TS84_DisableCustomerDetailEntity> {

		private final Context mContext;

		public GridViewAdapter(Context context, int resource,List<TS84_DisableCustomerDetailEntity> data) {
			super(context, resource, data);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, TS84_DisableCustomerDetailEntity item) {
			// 动态设置GridViewItem的高度
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(ScreenUtils.getWidthPixels()-ScreenUtils.dip2px(88))/3);
			// The tile height is (screen width minus 88dp) divided by 3. Example: a width of
			// 1080px with 88dp equal to 264px gives 816/3 = 272px.
			convertView.setLayoutParams(param);
			convertView.setTag(item);
			// 添加图片
			ImageView iv = convertView.findViewById(R.id.imageView);
			// An empty URL marks the placeholder and shows the add icon. Any other URL is loaded
			// into the ImageView through SyncServiceDwonCustomerImage.
			if (TextUtils.isEmpty(item.getPhotoUrl())) {
				iv.setImageResource(R.drawable.ic_add_image);
			} else {
				SyncServiceDwonCustomerImage.setImage(mContext,iv,item.getPhotoUrl());
			}
			return convertView;
		}
	}
}
