/*
 * Builds one form row for each dynamic customer field entity and picks its editor from the
 * entity's control type. The editor is one of: a shared EditText for text, number, decimal, date
 * and time; radio buttons or check boxes inside a RadioGroup; a choice dialog or tree picker on a
 * MultiAutoCompleteTextView; a location row; or a photo strip. getView first hides every editor,
 * then the type switch shows and binds one of them, then a final block enables or disables the
 * editors by add/edit mode and per-field permissions. Edits are written back into the entity
 * through a text watcher kept on the entity, through the check listeners, and through dialog
 * callbacks. Photo taps and photo deletions go to the owning screen as Handler messages, and map
 * rows call beginLocation on the hosting CustomerDynamicAddActivity.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;
import net.fentalio.vsfa.v104v.work.cpr.HorizonScrollView;

/**
 * The adapter itself is the check-change listener for every radio button and check box it creates,
 * so any row's selection change comes back to onCheckedChanged.
 */
public class CustomerCprAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Created on first use by getLayoutParams, then shared by every radio button and check box the
     * adapter inflates.
     */
    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Created on first use by getLinearLayoutParams, then shared by every thumbnail;
     * createImageView calls setMargins on this one instance each time it runs.
     */
    private ViewGroup.LayoutParams mLinearLayoutParams;
    /**
     * Receives MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW and MSG_WHAT_DELETE_INDEX_PHOTO; the owner
     * of the handler does the photo capture and refresh work.
     */
    private final Handler mHandler;
    /**
     * Sent when the empty "add" thumbnail (no view id) is tapped on an editable field; message.obj
     * carries the tapped ImageView.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    /**
     * Sent after every photo of a field has been cleared from the delete menu entry; the message
     * carries no arguments.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    /**
     * Built once and reused for each photo menu; each call to setItems swaps in a new listener
     * bound to the tapped view.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Fixed at construction; it decides whether getIsCanBeEditedApp or getIsCanBeAddApp controls
     * editability.
     */
    private final CustomerAddOrEditMode mCurrentAddOrEditMode;
    /**
     * Menu entries for a tapped photo; index 0 opens the image viewer and index 1 deletes,
     * matching the switch in creteDialogMenu.
     */
    private static final  String[] builderContextItems={ "查看","删除" };
    /**
     * Built on the first tap of a CusLS row from that row's item, then reused for every later tap
     * on any row.
     */
    private TreePopupWindow<ProductPinLeiOrFenLeiEntity> mChainStoreTree;
    /**
     * Built on the first tap of a CusQD row from that row's item, then reused for every later tap
     * on any row.
     */
    private TreePopupWindow<ProductPinLeiOrFenLeiEntity> mChannelTree;

    /**
     * Passes the row layout to the base adapter; the mode and handler stay the same for the
     * adapter's whole life.
     */
    public CustomerCprAdapter(Context context, List<CM11_BasiceDataConfigEntity> objects, CustomerAddOrEditMode mode, Handler handler) {
        super(context, R.layout.customer_cpr_item,objects);
        mCurrentAddOrEditMode = mode;
        mHandler = handler;
    }


    /**
     * The base adapter hands in an inflated row and its item; because rows are recycled, state
     * left by another control type must be undone here, which is why every editor is hidden before
     * the switch and the row click listener is cleared.
     */
    @NonNull
    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull final CM11_BasiceDataConfigEntity item) {
        // Only the "map" case sets a row click listener, so a recycled row must not keep one from
        // an earlier map field.
        convertView.setOnClickListener(null);

        final EditTextEx edtType = convertView.findViewById(R.id.edtType);
        final MultiAutoCompleteTextView ms = convertView.findViewById(R.id.multiAutoCompleteTextView1);
        final RadioGroup radioGroup=convertView.findViewById(R.id.radioGroup1);
        final TextView star = convertView.findViewById(R.id.txvStar);
        TextView txvLabel = convertView.findViewById(R.id.txvLabel);
        final LinearLayout linearLayout = convertView.findViewById(R.id.linearLayThum);
        final HorizonScrollView horizonScrollView=convertView.findViewById(R.id.scrollView);

        final LinearLayout Layout_location =  convertView.findViewById(R.id.Layout_location);
        final TextView edtLNGLAG = convertView.findViewById(R.id.edtLNGLAG);
        final ImageView location_point = convertView.findViewById(R.id.imagePoint);

        //是否为必填项
        if ((item.isRelativeFieldCanEdit() == null && "1".equals(item.getIsRequiredFill())) || (item.isRelativeFieldCanEdit() != null && item.isRelativeFieldCanEdit() && item.isRelativeFieldRequiredFill())) {
            // With no relative-field flag, the static IsRequiredFill value "1" shows the star;
            // with a flag, the field must be both editable and relatively required. For example,
            // null with "0" gives INVISIBLE, and true with true gives VISIBLE. INVISIBLE keeps the
            // star's space so the labels stay aligned.
            star.setVisibility(View.VISIBLE);
        } else {
            star.setVisibility(View.INVISIBLE);
        }

        txvLabel.setText(item.getLableText());
        txvLabel.append(":");

        // Every editor starts hidden and the label starts shown; each case then reveals only its
        // own control, and only the CustormerImage photo field hides the label again.
        txvLabel.setVisibility(View.VISIBLE);
        edtType.setVisibility(View.GONE);
        ms.setVisibility(View.GONE);
        Layout_location.setVisibility(View.GONE);
        horizonScrollView.setVisibility(View.GONE);
        radioGroup.setVisibility(View.GONE);
        // Numeric control types are handled first; any number not listed falls through to the
        // string-key switch under default.
        switch (item.getCtlTypeKeyAsInt()) {
            case 1: //"oneLineText":
                // Plain text passes a null click listener, so initEditText removes any date or
                // time picker listener left on a recycled EditText.
                initEditText(edtType,InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, null);
                edtType.setVisibility(View.VISIBLE);
                break;
            case 2: //单选
                // Drops the previous check state before the group's children are rebuilt for this
                // item.
                radioGroup.clearCheck();
                radioGroup.setVisibility(View.VISIBLE);

                // The choice buttons for an item are created once and cached on the item; later
                // binds restore each button's checked state from getSingleChoiceKey instead of
                // inflating again.
                if (item.getChoiceItemViews() != null && item.getChoiceItemViews().size() != 0) {// 如果选项已经存在了View，则使用已保存的View对象，以提高效率
                    radioGroup.removeAllViews();
                    for (View view:item.getChoiceItemViews()) {
                        final RadioButtonEx radioButton = (RadioButtonEx) view;
                        KeyValueEntity keyValueEntity = (KeyValueEntity) view.getTag();
                        radioButton.setTag(keyValueEntity);//重新设置tag
                        // The listener is detached while the saved state is restored, so
                        // setChecked does not call onCheckedChanged and write the same value back.
                        radioButton.setOnCheckedChangeListener(null);//取消原有事件监听
                        radioButton.setChecked(keyValueEntity.getKey().equals(item.getSingleChoiceKey()));
                        radioButton.setOnCheckedChangeListener(this);//设置事件监听
                        // A view can have only one parent; if the cached button still sits in
                        // another row's group, a fresh copy with the same text and tag is added
                        // instead, and the cache keeps the original.
                        if(view.getParent()!=null){
                            final RadioButtonEx newRadioButton = (RadioButtonEx) mInflater.inflate(R.layout.customer_cpr_item_radio_jml, parent, false);
                            newRadioButton.setRadioInterface(item);
                            newRadioButton.setLayoutParams(getLayoutParams());
                            newRadioButton.setText(radioButton.getText());
                            newRadioButton.setTag(keyValueEntity);
                            newRadioButton.setChecked(keyValueEntity.getKey().equals(item.getSingleChoiceKey()));
                            newRadioButton.setOnCheckedChangeListener(this);
                            // A copy is enabled only if the current mode allows editing this
                            // field; add mode checks getIsCanBeAddApp and edit mode checks
                            // getIsCanBeEditedApp.
                            newRadioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            radioGroup.addView(newRadioButton);
                        } else{
                            radioGroup.addView(radioButton);
                        }
                    }
                } else {
                    radioGroup.removeAllViews();
                    // First bind: one button per choiceArray key, each tagged with
                    // KeyValueEntity(key, label), so onCheckedChanged can read the choice back
                    // from the tag.
                    for(String key : item.getChoiceArray().keySet()) {
                        final RadioButtonEx RadioButton = (RadioButtonEx) mInflater.inflate(R.layout.customer_cpr_item_radio_jml, parent, false);
                        RadioButton.setRadioInterface(item);
                        RadioButton.setLayoutParams(getLayoutParams());
                        RadioButton.setText(item.getChoiceArray().get(key));
                        RadioButton.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        RadioButton.setChecked(key.equals(item.getSingleChoiceKey()));
                        RadioButton.setOnCheckedChangeListener(this);
                        RadioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup.addView(RadioButton);
                        // Cached on the item so later binds take the reuse branch above.
                        item.addChoiceItemView(RadioButton);
                    }
                }
                break;
            // Integers only; on focus loss initEditText normalises the text through
            // NumberUtils.getInt.
            case 6: //"number":
                initEditText(edtType,InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, item, null);
                edtType.setVisibility(View.VISIBLE);
                break;
            case 3: //"MoreChoice":
                // The item's current multi-choice selections; the check state of each newly built
                // box comes from the keys in this list.
                List<KeyValueEntity> mlist=item.getMultiChoiceKeyValueEntity();
                radioGroup.setVisibility(View.VISIBLE);

                if (item.getChoiceItemViews() != null && item.getChoiceItemViews().size() != 0) {// 如果选项已经存在了View，则使用已保存的View对象，以提高效率
                    radioGroup.removeAllViews();
                    for (View view:item.getChoiceItemViews()) {
                        final CheckBoxEx checkbox = (CheckBoxEx) view;
                        checkbox.setTag(view.getTag());//重新设置tag
                        checkbox.setOnCheckedChangeListener(null);//取消原有事件监听
                        // A cached box is re-checked when its visible text appears among the
                        // stored input values, so this match is by label, while the copy and
                        // first-build paths match by key.
                        checkbox.setChecked(item.getHadInputOrChoiceValues().contains(checkbox.getText().toString()));
                        checkbox.setOnCheckedChangeListener(this);//设置事件监听
                        if(view.getParent()!=null){
                        final CheckBoxEx newCheckBox = (CheckBoxEx) mInflater.inflate(R.layout.customer_cpr_item_check_jml, parent, false);
                        newCheckBox.setLayoutParams(getLayoutParams());
                        newCheckBox.setText(checkbox.getText());
                        newCheckBox.setTag(view.getTag());
                            newCheckBox.setCheckBoxInterface(item);

                        // The copy ends up checked if any selected key equals its tag key, because
                        // each pass ORs in one more comparison. For example, selections [A, C] and
                        // tag key C give false after A and true after C.
                        if(!mlist.isEmpty()){
                            for(KeyValueEntity entity:mlist)
                            newCheckBox.setChecked(newCheckBox.isChecked() || entity.getKey().equals(((KeyValueEntity) view.getTag()).getKey()));
                        }else{
                            newCheckBox.setChecked(false);
                        }
                        newCheckBox.setOnCheckedChangeListener(this);
                        newCheckBox.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup.addView(newCheckBox);
                        } else{
                            radioGroup.addView(view);
                        }
                    }
                } else {
                    radioGroup.removeAllViews();
                    for(String key : item.getChoiceArray().keySet()) {
                        // First bind: one check box per choiceArray key, tagged with
                        // KeyValueEntity(key, label) and checked by the same key-OR loop.
                        final CheckBoxEx CheckBox = (CheckBoxEx) mInflater.inflate(R.layout.customer_cpr_item_check_jml, parent, false);
                        CheckBox.setLayoutParams(getLayoutParams());
                        CheckBox.setText(item.getChoiceArray().get(key));
                        CheckBox.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        CheckBox.setCheckBoxInterface(item);
                        if(!mlist.isEmpty()){
                            for(KeyValueEntity entity:mlist)
                                CheckBox.setChecked(CheckBox.isChecked() || entity.getKey().equals(key));
                        }else{
                            CheckBox.setChecked(false);
                        }
                        CheckBox.setOnCheckedChangeListener(this);
                        CheckBox.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup.addView(CheckBox);
                        // Cached on the item so later binds take the reuse branch.
                        item.addChoiceItemView(CheckBox);
                        }
                    }
                break;
            case 5: //"oneChoice":
                // Single choice from the item's category list, shown in the text field and picked
                // through a list dialog.
                getView_Other_InitSingleChoice(item, ms);
                ms.setVisibility(View.VISIBLE);
                break;
            case 11: //"OtherMoreChoice":
                // Multi choice from the item's category list, picked through a multi-choice list
                // dialog.
                getView_Other_InitMultiChoice(item, ms);
                ms.setVisibility(View.VISIBLE);
                break;
            case 7: //"decimal":
                // Decimal input; the DECIMAL flag makes initEditText install the
                // NumberUtils.getPrice formatter that runs on focus loss.
                initEditText(edtType,InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal, item, null);
                edtType.setVisibility(View.VISIBLE);
                break;
            case 12: //"多行文本":
                // The MULTI_LINE flag makes initEditText turn single-line mode off for this field.
                initEditText(edtType,  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, null);
                edtType.setVisibility(View.VISIBLE);
                break;
            case 8: //"date":
                // Tapping opens a date picker seeded with the first stored value, or with null
                // when none is stored. The picked text goes into the EditText, and the item's
                // watcher then records it.
                initEditText(edtType,  InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, R.string.info_kpi_input_type_hint_date, item,new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {// edtType
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                            @Override
                            public void onDateTimePicked(Calendar c, String value)
                            {
                                ((EditText)v).setText(value);
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd")
                                .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0 ? (String) item.getHadInputOrChoiceValues().get(0) : null)
                                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                                .show();
                    }});
                edtType.setVisibility(View.VISIBLE);
                break;
            case 9: //"time":
                // Same flow as the date case with the "HH:mm" pattern; it reuses the date hint
                // text.
                initEditText(edtType, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, R.string.info_kpi_input_type_hint_date, item,new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {// edtType
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                            @Override
                            public void onDateTimePicked(Calendar c, String value)
                            {
                                ((EditText)v).setText(value);
                            }
                        })
                                .setCalendarStringPattern("HH:mm")
                                .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0 ? (String) item.getHadInputOrChoiceValues().get(0) : null)
                                .setPickerType(DateTimePicker2.DateTimePickerType.Time)
                                .show();
                    }});
                edtType.setVisibility(View.VISIBLE);
                break;
            case 10: //"dateTime":
                // Same flow with the "yyyy-MM-dd HH:mm" pattern and the combined date-time picker.
                initEditText(edtType,  InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL, R.string.info_kpi_input_type_hint_date, item,new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {// edtType
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                            @Override
                            public void onDateTimePicked(Calendar c, String value)
                            {
                                ((EditText)v).setText(value);
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd HH:mm")
                                .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0 ? (String) item.getHadInputOrChoiceValues().get(0) : null)
                                .setPickerType(DateTimePicker2.DateTimePickerType.DateTime)
                                .show();
                    }});
                edtType.setVisibility(View.VISIBLE);
                break;
            default:
                // A switch on a null String throws NullPointerException, so the string key passes
                // through valueOfNoNull before these string cases are tried.
                switch (TextUtils.valueOfNoNull(item.getCtlTypeKey())) {//处理特殊请求，没有定义在控件类型列表中的数据类型
                    case "oneLineText":
                        initEditText(edtType, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, null);
                        edtType.setVisibility(View.VISIBLE);
                    break;
                    case "multiLineText":
                        initEditText(edtType, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, null);
                        edtType.setVisibility(View.VISIBLE);
                    break;
                    case "ORG"://组织
                        // Organisation picker: tapping opens a tree dialog over the item's tree
                        // nodes.
                        ms.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        ms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Preselects the node stored for this field; when nothing is
                                // stored it falls back to the node of the logged-in user's
                                // organisation.
                                TreeNode selectedNode = (TreeNode) item.getTreeNodeMap().get(item.getHadInputValue());
                                if (selectedNode == null) {//未选择时默认定位到当前登录人的组织
                                    selectedNode = (TreeNode) item.getTreeNodeMap().get(VSfaConfig.getLastLoginEntity().getOrgID());
                                }
                                new TreeDialog(mContext, item.getLableText(), item.getTreeNodeList(), new TreeDialog.OnTreeNodeClickListener() {
                                    @Override
                                    public void onTreeNodeClick(TreeNode node) {
                                        // Stores the picked node's ID and name as the single
                                        // choice, then shows the item's display value in the
                                        // tapped view.
                                        item.setSingleChoiceKeyValueEntity(new KeyValueEntity(node.getID(), node.getName()));
                                        ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                                    }
                                }).show(selectedNode);
                            }
                        });

                        ms.setText(item.getInputValueForShow());
                        ms.setVisibility(View.VISIBLE);
                        break;
                    case "XZQY"://行政区域
                        ms.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        ms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Administrative-region picker; a picked node may be missing from
                                // the item's node map, so it is added there, and the next opening
                                // can then preselect it by getSingleChoiceKey.
                                StateRegionTreeEntityV2.TreeDialog4StateRegion treeDialog4StateRegion = new StateRegionTreeEntityV2.TreeDialog4StateRegion(  mContext, item.getLableText(),  item.getTreeNodeList(), new TreeDialog.OnTreeNodeClickListener() {
                                    @Override
                                    public void onTreeNodeClick(TreeNode node) {
                                        if(!item.getTreeNodeMap().containsKey(node.getID()))
                                            item.getTreeNodeMap().put(node.getID(),node);
                                        item.setSingleChoiceKeyValueEntity(node.getID(), node.getName());
                                        ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                                    }
                                });
                                // Opens with the stored key's node selected; when no key is stored
                                // the map lookup gives null.
                                treeDialog4StateRegion.show((TreeNode) item.getTreeNodeMap().get(item.getSingleChoiceKey()));
                            }
                        });

                        ms.setText(item.getInputValueForShow());
                        ms.setVisibility(View.VISIBLE);
                        break;
                    case "CusDJ":
                    case "CusJXS":
                    case "CusLX":
                    case "CusRouteSingle":
                        // These keys share the list-based single-choice editor used by control
                        // type 5.
                        getView_Other_InitSingleChoice(item, ms);
                        ms.setVisibility(View.VISIBLE);
                        break;
                    case "CusQD": //渠道
                        ms.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        ms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The popup tree is created once, from the item of the first tap.
                                // The listener reads the anchor view at pick time, so the name
                                // goes into whichever field opened the popup last.
                                if(mChannelTree == null){
                                    mChannelTree = new TreePopupWindow<>(mContext, item.getListChannel());
                                    mChannelTree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                                    mChannelTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<ProductPinLeiOrFenLeiEntity>() {
                                        @Override
                                        public void onTreeNodeClick(ProductPinLeiOrFenLeiEntity treeNode) {
                                            String key = treeNode.getKey();
                                            // The anchor is the view passed to showAsDropDown
                                            // below, which is the tapped
                                            // MultiAutoCompleteTextView.
                                            MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) mChannelTree.getPopupWindowAnchorView();
                                            textView.setText(treeNode.getName());
                                            item.setSingleChoiceKeyValueEntity(new KeyValueEntity(key, String.valueOf(treeNode.getName())));
                                        }
                                    });
                                }

                                // Anchors the popup under the tapped field; this is also the view
                                // that the pick listener later writes into.
                                mChannelTree.showAsDropDown(v);
                            }
                        });
                        ms.setText(item.getInputValueForShow());
                        ms.setVisibility(View.VISIBLE);

                        break;
                    case "CusLS": //连锁类型
                        ms.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        ms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same lazy single-instance pattern as the channel tree, built
                                // from getListChainStore; only leaf nodes can be picked.
                                if(mChainStoreTree == null){
                                    mChainStoreTree = new TreePopupWindow<>(mContext, item.getListChainStore());
                                    mChainStoreTree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                                    mChainStoreTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<ProductPinLeiOrFenLeiEntity>() {
                                        @Override
                                        public void onTreeNodeClick(ProductPinLeiOrFenLeiEntity treeNode) {
                                            String key = treeNode.getKey();
                                            MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) mChainStoreTree.getPopupWindowAnchorView();
                                            textView.setText(treeNode.getName());
                                            item.setSingleChoiceKeyValueEntity(new KeyValueEntity(key, String.valueOf(treeNode.getName())));
                                        }
                                    });
                                }

                                mChainStoreTree.showAsDropDown(v);
                            }
                        });
                        ms.setText(item.getInputValueForShow());
                        ms.setVisibility(View.VISIBLE);

                        break;
                    // These keys share the list-based multi-choice editor used by control type 11.
                    case "MultiCusJXS":
                    case "CusRoute":
                        getView_Other_InitMultiChoice(item, ms);
                        ms.setVisibility(View.VISIBLE);
                        break;
                    // The stored value is split on commas and the first two parts fill the label
                    // format. For example "113.2,23.1" gives "113.2" and "23.1". With fewer than
                    // two parts the text is left empty.
                    case "map":
                        Layout_location.setVisibility(View.VISIBLE);
                        edtLNGLAG.setText("");

                        if (item.getHadInputOrChoiceValues().size() > 0) {
                            String inputValueForShow = item.getHadInputOrChoiceValues().get(0);
                            String[] values = inputValueForShow.split(",");
                            if (values.length > 1) {
                                edtLNGLAG.setText(
                                        String.format(
                                                TextUtils.getString(R.string.label_LatitudeAndLongitude),
                                                values[0],
                                                values[1]
                                        ));
                            }
                        }
                        // The whole row acts as the trigger: it shows a "locating" hint and toast,
                        // then asks the host activity to start location, so mContext must be a
                        // CustomerDynamicAddActivity here.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edtLNGLAG.setHint(R.string.info_InTheLocation);
                                ToastEx.show(R.string.info_InTheLocation);
                                ((CustomerDynamicAddActivity)mContext).beginLocation();
                            }
                        });

                        // Editability follows the mode's permission flag; a read-only row is
                        // disabled and its location icon is made invisible.
                        if ((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()) || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())) {
                            convertView.setEnabled(true);
                            edtLNGLAG.setEnabled(true);
                            location_point.setEnabled(true);
                            location_point.setVisibility(View.VISIBLE);
                        } else {
                            convertView.setEnabled(false);
                            edtLNGLAG.setEnabled(false);
                            location_point.setEnabled(false);
                            location_point.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case "pic": //图片
                        // For the field named CustormerImage only the label is hidden, and the
                        // photo strip stays hidden, so the row keeps just the star marker.
                        if(item.getFieldName().equals("CustormerImage")) {
                            txvLabel.setVisibility(View.GONE);
                            break;
                        }
                        else{
                            // Rebuilds the thumbnails from the item's taken photos on every bind.
                            addLinearLayoutChildView(linearLayout,item);
                        }

                            horizonScrollView.setVisibility(View.VISIBLE);

                        break;

                    default:
                        // Unknown string keys are only logged; the row then shows its label with
                        // every editor hidden.
                        LogEx.w(CustomerCprAdapter.class.getSimpleName(), "未知客户动态属性" ,item.getCtlTypeKey());
                        break;
                }

                break;

        }

        // Recomputed after the switch so one block decides the final enabled state of both shared
        // editors for every type.
        boolean enable = (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()) || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp());
        // A null relative-field flag counts as editable; only an explicit false blocks editing.
        boolean isRelativeFieldCanEdit = item.isRelativeFieldCanEdit() == null || item.isRelativeFieldCanEdit();
        // Read-only mode, the mode permission and the relative-field flag must all allow editing
        // before the editors are enabled.
        if (!item.isReadOnlyMode() && enable && isRelativeFieldCanEdit) {
            ms.setEnabled(true);
            ms.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            edtType.setFocusable(true);
            edtType.setFocusableInTouchMode(true);
            edtType.setEnabled(true);

        } else {
            // Disabled editors lose their hints and the arrow; when the cause is the relative
            // field, the a1000 hint is shown on both editors instead.
            ms.setHint("");
            ms.setEnabled(false);
            ms.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            edtType.setHint("");
            edtType.setEnabled(false);
            edtType.setFocusable(false);
            edtType.setFocusableInTouchMode(false);

            if (!isRelativeFieldCanEdit) {//如果关联字段不允许编辑，则提示
                edtType.setHint(TextUtils.getString(R.string.a1000));
                ms.setHint(TextUtils.getString(R.string.a1000));
            }
        }
        return convertView;
    }

    /**
     * Each thumbnail is one sixth of the screen width and 40 dp high; on a 1080-pixel-wide screen
     * that is 180 pixels wide.
     */
    private ViewGroup.LayoutParams getLinearLayoutParams() {
        if(mLinearLayoutParams ==null){
            mLinearLayoutParams =new LinearLayout.LayoutParams(ScreenUtils.getWidthPixels()/6,ScreenUtils.dip2px(40));
        }
        return mLinearLayoutParams;
    }

    /**
     * Each taken photo gets a thumbnail whose view id is its list index (0, 1, ...). With no
     * photos, a single "add" thumbnail keeps View.NO_ID, and the click handler uses that to choose
     * between the photo menu and taking a new photo.
     */
    private void addLinearLayoutChildView(LinearLayout linearLayout, CM11_BasiceDataConfigEntity item) {
        linearLayout.removeAllViews();
        List<PhotoPanelEntity> listHadTakedPPEs = item.getHadTakedPhotos();
        for(int i = 0;i<listHadTakedPPEs.size();i++) {
            String path = listHadTakedPPEs.get(i).getOriginalPath();
            ImageView imageView = createImageView(item);
            // With an empty path the thumbnail keeps only the add-image background.
            if (!TextUtils.isEmpty(path)) {
                ImageUtils.setImageViewBitmap(imageView, path);
            }
            // The index becomes the view id so the viewer can open at this photo, and so the click
            // handler can tell it apart from the add slot.
            imageView.setId(i);
            linearLayout.addView(imageView);
            setImageViewClickListener(imageView);

        }
        // Adds the add slot only when the field has no photos at all.
        if(listHadTakedPPEs.size()==0) {
            ImageView imageView = createImageView(item);
            linearLayout.addView(imageView);
            setImageViewClickListener(imageView);
        }
    }

    /**
     * The item is stored as the tag so click handlers can reach the field's permissions and photo
     * list from the view alone.
     */
    private ImageView createImageView(CM11_BasiceDataConfigEntity item) {
        ImageView imageView = new ImageView(mContext);
        // The shared params instance is mutated, so every thumbnail gets the same 24 dp left
        // margin.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLinearLayoutParams();
        lp.setMargins(ScreenUtils.dip2px(24),0,0,0);
        imageView.setTag(item);
        imageView.setLayoutParams(lp);
        imageView.setBackgroundResource(R.drawable.ic_add_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    private AlertDialog.Builder getDialogBuild() {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(mContext);
        }

        return dialogBuilder;
    }

    /**
     * Shows the view/delete menu for a tapped photo thumbnail; the thumbnail's tag must be the
     * field entity, as set by createImageView.
     */
    private void creteDialogMenu(final View view) {

        AlertDialog.Builder builder = getDialogBuild();
        final CM11_BasiceDataConfigEntity clickEntity=(CM11_BasiceDataConfigEntity)view.getTag();

        // Java binds && tighter than ||, so this is true when the current mode's own permission
        // flag is off; such fields can be viewed but not deleted.
        final boolean isOnlyReviewBig = mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !clickEntity.getIsCanBeEditedApp()
                || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !clickEntity.getIsCanBeAddApp();
        builder.setItems(builderContextItems, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        List<PhotoPanelEntity> photoPanelEntities=clickEntity.getHadTakedPhotos();
                        if(photoPanelEntities.size()>0){
                            // Opens the viewer over all of the field's photos, starting at the
                            // tapped thumbnail's id, which is the photo's list index.
                            ShowBigPicActivity.showImage(
                                    mContext,
                                    photoPanelEntities,
                                    view.getId(),
                                    new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                        @Override
                                        public String getImagePath(final PhotoPanelEntity item) {
                                            return item.getOriginalPath();
                                        }
                                    });
                        }
                        break;
                    case 1:
                        // On a view-only field delete only shows a toast and returns before the
                        // explicit dismiss call.
                        if(isOnlyReviewBig) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_DoNotEdit));
                            return;
                        }
                        else{
                            photoPanelEntities=clickEntity.getHadTakedPhotos();
                            if(photoPanelEntities.isEmpty()) return;
                            else{
                                // Delete clears every photo of the field, not only the tapped one,
                                // then tells the handler owner to refresh.
                                photoPanelEntities.clear();
                                mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                            }
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        // Cancelable, so a back press or an outside tap closes the menu with no action.
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * With no category options the field shows its current text with the a1006 hint and no arrow,
     * and has no tap action. Otherwise a tap opens a multi-choice dialog whose items match by key
     * alone.
     */
    private void getView_Other_InitMultiChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView v) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            v.setHint(TextUtils.getString(R.string.a1006));
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            v.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            v.setOnClickListener(null);
        } else {
            v.setHint(R.string.info_kpi_input_type_hint_multi_choice);
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            v.setText(item.getMultiChoiceKeyValueEntity4DisplayString());

            v.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
                MessageUtils.showMultiChoiceListDialog(mContext, item.getLableText(), item.convertCategoryListString2KeyValue(), item.getMultiChoiceKeyValueEntity(), new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity value1, @NonNull KeyValueEntity value2) {
                        return value1.getKey().equals(value2.getKey());
                    }
                }, new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedItems) {
                        // The existing list is cleared and refilled in place rather than replaced,
                        // so any other holder of this list reference sees the new selection; a
                        // null or empty result leaves it empty.
                        item.getMultiChoiceKeyValueEntity().clear();
                        if (selectedItems != null && selectedItems.size() > 0) {
                            item.getMultiChoiceKeyValueEntity().addAll(selectedItems);
                        }
                        v.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
                    }
                });
            }});
        }
    }

    /**
     * Same structure as the multi-choice version, but it works on the single KeyValueEntity and
     * its display value.
     */
    private void getView_Other_InitSingleChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView v) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            v.setHint(TextUtils.getString(R.string.a1006));
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            v.setText(item.getSingleChoiceValue());
            v.setOnClickListener(null);
        } else {
            v.setHint(R.string.info_kpi_input_type_hint_single_choice);
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            v.setText(item.getSingleChoiceValue());
            v.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
                MessageUtils.showSingleChoiceListDialog(mContext, item.getLableText(), item.convertCategoryListString2KeyValue(), item.getSingleChoiceKeyValueEntity(), new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity value1, @NonNull KeyValueEntity value2) {
                        return value1.getKey().equals(value2.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // The picked entry, which may be null, replaces the stored choice, and the
                        // field then shows the new display value.
                        item.setSingleChoiceKeyValueEntity(selectedItem);
                        v.setText(item.getSingleChoiceValue());
                    }
                });
            }});


            }
        }


    /**
     * The same EditText is rebound across recycled rows and control types. The old watcher is
     * taken from the tag and removed first; otherwise setText below would write this item's text
     * into the previous item's entity.
     */
    private void initEditText(EditText editText, int inputType, int hint, final CM11_BasiceDataConfigEntity item, View.OnClickListener listener) {
        CustomerCprTextWatcher customerCprTextWatcher = (CustomerCprTextWatcher) editText.getTag();
        if (customerCprTextWatcher != null) {
            editText.removeTextChangedListener(customerCprTextWatcher);
        }

        // Drops focus before the field is reconfigured for a new item.
        if(editText.isFocusable()){
            editText.clearFocus();
        }
        editText.setOnClickListener(listener);
        editText.setInputType(inputType);
        // Single-line unless the MULTI_LINE flag is present; for example, TEXT alone gives
        // single-line and TEXT with MULTI_LINE does not.
        editText.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);

        // Focus and the hint follow the mode's permission; the block after the switch in getView
        // can still disable the field.
        if ((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()) || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setHint(hint);
        } else {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setHint("");
        }

        // In add mode a non-empty default value is shown while no value is stored.
        if (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(item.getDefValue()) && TextUtils.isEmpty(item.getInputValueForShow())) {
            editText.setText(item.getDefValue());
        } else {
            // Otherwise the stored display value is shown, which may be empty.
            editText.setText(item.getInputValueForShow());
        }

        //将光标移动到文字尾部
        editText.setSelection(editText.length());
        // One watcher lives on each item and is reused across binds; setCurrentEntity retargets it
        // at this item and the current mode.
        CustomerCprTextWatcher watcher = item.getEditTextWatcher();
        if (watcher == null) {
            watcher = new CustomerCprTextWatcher();
            item.setEditTextWatcher(watcher);
        }
        watcher.setCurrentEntity(item, mCurrentAddOrEditMode);


        // Attached only after setText, so filling in the stored value does not fire the watcher;
        // the tag lets the next bind find and remove it.
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);

        // Decimal is checked first because decimal input also carries the NUMBER class bit. Date
        // and time types use class DATETIME (4), and 4 & NUMBER (2) is 0, so they fall to the else
        // branch with no formatter.
        if((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus){
                        EditText editText = (EditText) v;
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(editText.getText())){
                            // When the field loses focus, non-blank text is normalised through
                            // NumberUtils.getPrice and the cursor moves to the end; blank text is
                            // left as is.
                            editText.setText(NumberUtils.getPrice(editText.getText()));
                            editText.setSelection(editText.length());
                        }
                    }
                }
            });
        } else if((inputType & InputType.TYPE_CLASS_NUMBER) != 0) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus){
                        EditText editText = (EditText) v;
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(editText.getText())){
                            // Integer fields are normalised through NumberUtils.getInt on focus
                            // loss in the same way.
                            editText.setText(NumberUtils.getInt(editText.getText()));
                            editText.setSelection(editText.length());
                        }
                    }
                }
            });
        } else {
            // Removes a number formatter left on a recycled EditText from an earlier numeric
            // field.
            editText.setOnFocusChangeListener(null);
        }
    }

    /**
     * Full width and content height; one instance is shared by all choice buttons.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        if(mLayoutParams==null){
            mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mLayoutParams;
    }

    /**
     * A check box passes its tagged key/value to setCheckBoxKeyValue on both check and uncheck,
     * while a radio button acts only when it becomes checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView instanceof CheckBoxEx)
            ((CheckBoxEx) buttonView).setCheckBoxKeyValue((KeyValueEntity) buttonView.getTag());
        else{
            if(isChecked){
                RadioButtonEx radioButton=(RadioButtonEx)buttonView;
                KeyValueEntity keyValueEntity=(KeyValueEntity)buttonView.getTag();
                // Stores the newly checked choice through the button before its siblings are
                // cleared.
                radioButton.setCustomerCprKeyValue(keyValueEntity);
                RadioGroup radioGroup = (RadioGroup) radioButton.getParent();
                // Unchecks every sibling with a different key; each uncheck calls this method
                // again with isChecked false, which does nothing, so there is no recursion chain.
                for (int z = 0; z < radioGroup.getChildCount(); z++) {
                    View view = radioGroup.getChildAt(z);
                    KeyValueEntity temp = (KeyValueEntity) (view.getTag());
                    if (!keyValueEntity.getKey().equals(temp.getKey())) {
                        ((RadioButtonEx) view).setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * For a MultiAutoCompleteTextView, an empty adapter gives the p1394 toast; otherwise the
     * suggestion drop-down is opened.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof MultiAutoCompleteTextView) {
            MultiAutoCompleteTextView cv = (MultiAutoCompleteTextView) v;
            if (cv.getAdapter().isEmpty()) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1394));
            } else {
                cv.showDropDown();
            }
        }
    }

    /**
     * A thumbnail with an id is an existing photo and opens the menu. The add slot (NO_ID) either
     * shows the "do not edit" toast or asks the handler owner to take a photo.
     */
    private void setImageViewClickListener(final ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId()!=View.NO_ID)
                    creteDialogMenu(v);
                else{
                    CM11_BasiceDataConfigEntity clickEntity=(CM11_BasiceDataConfigEntity)imageView.getTag();
                    final boolean isOnlyReviewBig = mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !clickEntity.getIsCanBeEditedApp()
                            || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !clickEntity.getIsCanBeAddApp();
                    if(isOnlyReviewBig)
                        ToastEx.makeTextAndShowShort(mContext.getString(R.string.info_DoNotEdit));
                    else{
                        // The tapped ImageView travels as message.obj so the receiver knows which
                        // thumbnail started the capture.
                        Message message = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
                        message.obj = imageView;
                        message.sendToTarget();
                    }
                }
            }
        });
    }
}
