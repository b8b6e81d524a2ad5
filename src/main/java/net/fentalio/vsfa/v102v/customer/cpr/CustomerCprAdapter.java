/*
 * Binds each configurable customer field entity to one row of a form list, choosing which of the
 * row's widgets to show from the entity's control type and wiring that widget so edits are written
 * back to the entity. getView resets the recycled row, dispatches first on the numeric control
 * type and then on the string control key, records widget visibility in local flags applied after
 * the switch, and finally enables or disables the inputs from the add/edit mode, the read-only
 * flag and the dependent-field state. Choice buttons, dialogs, trees, date pickers and text
 * watchers write straight into the entity. Actions that need the hosting screen, such as taking or
 * deleting photos or following up a dealer selection, go out as Handler messages with the what
 * codes declared here. The map field's row click calls into CustomerDynamicAddActivity, so that
 * field needs mContext to be that activity.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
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
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import net.fentalio.vsfa.v104v.work.cpr.HorizonScrollView;

public class CustomerCprAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity>
{
    /**
     * Chosen once per adapter; every editability check in this class compares it against EditMode
     * or AddMode and then reads the matching entity flag, getIsCanBeEditedApp or getIsCanBeAddApp.
     */
    private final CustomerAddOrEditMode mCurrentAddOrEditMode;
    /**
     * Receives the MSG_WHAT_* messages below; its owner performs the photo capture, the follow-up
     * after photo deletion and the follow-up after dealer selection that this adapter does not do
     * itself.
     */
    private final Handler mHandler;
    /**
     * Lazily created in getLayoutParams and then shared by every radio button and check box this
     * adapter inflates.
     */
    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Lazily created in getLinearLayoutParams and shared by every thumbnail; its left margin is
     * set again on each createImageView call.
     */
    private ViewGroup.LayoutParams mLinearLayoutParams;
    /**
     * Sent from onAiClick when the entity has no photos yet, with the entity in Message.obj.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_统一社会信用代码 = 779;
    /**
     * Sent when the placeholder thumbnail of a picture field is tapped in a mode that allows
     * editing, with the entity in Message.obj.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    /**
     * Sent without obj after the thumbnail menu clears an entity's photo list.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    /**
     * Sent without obj after a single choice on a CusJXS field or a multi choice on a MultiCusJXS
     * field.
     */
    public static final int MSG_WHAT_WHEN_ON_JXS_SELECTED = 782;
    /**
     * Cached so repeated taps on thumbnails reuse one builder; each creteDialogMenu call replaces
     * its items and listener before showing it.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Menu positions matter: creteDialogMenu treats position 0 as view and position 1 as delete,
     * so reordering this array requires changing that switch too.
     */
    private static final String[] builderContextItems = {"查看","删除"};

    /**
     * Passes the row layout customer_cpr_item to the base adapter; getView looks up every widget
     * it binds by ID in that layout, so the layout must keep all of them.
     */
    public CustomerCprAdapter(Context context , List<CM11_BasiceDataConfigEntity> list, @NonNull CustomerAddOrEditMode mCurrentAddOrEditMode,@NonNull Handler mHandler) {
        super(context, R.layout.customer_cpr_item, list);
        this.mCurrentAddOrEditMode = mCurrentAddOrEditMode;
        this.mHandler = mHandler;
    }

    /**
     * Rebinds a possibly recycled row to item. Everything an earlier binding may have set, such as
     * the row click, AI button, spacer, star, widget visibility and enabled state, is reset or
     * recomputed here, because the same view can come back holding a different control type.
     */
    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull final CM11_BasiceDataConfigEntity item) {
        convertView.setTag(item);
        // Only the map case installs a row click listener, so it is cleared here before the
        // switch; otherwise a row reused from a map field would keep starting location for an
        // unrelated field.
        convertView.setOnClickListener(null);
        TextView lblStar = convertView.findViewById(R.id.txvStar);
        TextView lblTitle = convertView.findViewById(R.id.txvLabel);
        LinearLayout linearLayout = convertView.findViewById(R.id.linearLayThum);
        HorizonScrollView horizonScrollView = convertView.findViewById(R.id.scrollView);
        EditTextEx edtType = convertView.findViewById(R.id.edtType);
        MultiAutoCompleteTextView multiAutoCompleteTextView = convertView.findViewById(R.id.multiAutoCompleteTextView1);
        RadioGroup radioGroup = convertView.findViewById(R.id.radioGroup1);
        LinearLayout layoutLocation = convertView.findViewById(R.id.Layout_location);
        TextView edtLNGLAG = convertView.findViewById(R.id.edtLNGLAG);
        ImageView imagePoint = convertView.findViewById(R.id.imagePoint);
        ImageView btnAI = convertView.findViewById(R.id.btnAI);
        // The AI button and the spacer swap places only for CusJYZZ; they are reset to button
        // hidden and spacer shown on every bind so that other types never inherit them.
        btnAI.setVisibility(View.GONE);
        btnAI.setOnClickListener(null);
        View spaceView = convertView.findViewById(R.id.spacer);
        spaceView.setVisibility(View.VISIBLE);

        // When the dependent-field state is null, the static IsRequiredFill flag decides and "1"
        // shows the star; otherwise the star shows only if the dependency makes the field both
        // editable and required. For example, isRelativeFieldCanEdit() returning false hides the
        // star even when IsRequiredFill is "1".
        if(item.isRelativeFieldCanEdit() == null && "1".equals(item.getIsRequiredFill())
                || item.isRelativeFieldCanEdit() != null && item.isRelativeFieldCanEdit() && item.isRelativeFieldRequiredFill()){
            lblStar.setVisibility(View.VISIBLE);
        }else{
            lblStar.setVisibility(View.INVISIBLE);
        }
        lblTitle.setText(item.getLableText());
        lblTitle.append(":");
        // Each widget starts hidden and a case turns on only the one it fills; the flags are
        // applied together after the switch, so a recycled row never shows a widget left over from
        // its previous type. Only the title starts visible.
        int visibleLayoutLocation = View.GONE;
        int visibleEdtType = View.GONE;
        int visibleMultiAutoTextView = View.GONE;
        int visibleHorizonScrollView = View.GONE;
        int visibleRadioGroup = View.GONE;
        int visibleTitle = View.VISIBLE;
        // Numeric control types are handled first; a value matching none of them falls to default,
        // which switches on the string control key instead.
        switch (item.getCtlTypeKeyAsInt())
        {
            case 1://文本
                visibleEdtType = View.VISIBLE;
                initEditText(edtType, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, null);
                break;
            case 2://单选(RadioGroup)
                visibleRadioGroup = View.VISIBLE;
                // Cleared before rebuilding so a check left by the previous binding does not stay
                // on the group.
                radioGroup.clearCheck();
                // After the first bind the buttons are cached on the entity through
                // addChoiceItemView, so later binds reuse them with their text and tag; the else
                // branch runs only while nothing is cached yet.
                if (item.getChoiceItemViews() != null && item.getChoiceItemViews().size() != 0)
                {
                    radioGroup.removeAllViews();
                    for (View choiceView : item.getChoiceItemViews())
                    {
                        RadioButton radioButton = (RadioButton) choiceView;
                        KeyValueEntity keyValue = (KeyValueEntity) choiceView.getTag();
                        radioButton.setTag(keyValue);
                        // The listener is detached before setChecked so restoring the stored key
                        // does not call back into setSingleChoiceKeyValueEntity; it is attached
                        // again right after.
                        radioButton.setOnCheckedChangeListener(null);
                        radioButton.setChecked(keyValue.getKey().equals(item.getSingleChoiceKey()));
                        radioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                        // A cached button can still belong to another row's RadioGroup when rows
                        // are recycled, and Android refuses to add a child that already has a
                        // parent, so a fresh copy with the same text, tag, checked state and
                        // listener goes into this group instead while the cached view stays where
                        // it is.
                        if (choiceView.getParent() != null)
                        {
                            // 已挂在其他父布局上的控件不能重复添加，重新创建一个
                            RadioButton newRadioButton = (RadioButton) mInflater.inflate(R.layout.customer_cpr_item_radio, parent, false);
                            newRadioButton.setLayoutParams(getLayoutParams());
                            newRadioButton.setText(radioButton.getText());
                            newRadioButton.setTag(keyValue);
                            newRadioButton.setChecked(keyValue.getKey().equals(item.getSingleChoiceKey()));
                            newRadioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                            newRadioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode
                                    ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            radioGroup.addView(newRadioButton);
                            continue;
                        }
                        radioGroup.addView(radioButton);
                    }
                }
                else
                {
                    radioGroup.removeAllViews();
                    // First bind: one button per entry of getChoiceArray, tagged with that entry's
                    // key and text, checked when the key equals the stored single choice, and
                    // enabled only when the current mode allows editing this field.
                    for (String key : item.getChoiceArray().keySet())
                    {
                        RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.customer_cpr_item_radio, parent, false);
                        radioButton.setLayoutParams(getLayoutParams());
                        radioButton.setText(item.getChoiceArray().get(key));
                        radioButton.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        radioButton.setChecked(key.equals(item.getSingleChoiceKey()));
                        radioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                        radioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode
                                ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup.addView(radioButton);
                        // Caching the new button is what makes the next bind of this entity take
                        // the reuse branch above.
                        item.addChoiceItemView(radioButton);
                    }
                }
                break;
            case 3://多选(CheckBox)
                // Multi choice shares the RadioGroup container but fills it with check boxes; each
                // box is checked when getMultiChoiceItemByKey finds its key in the entity's stored
                // selection.
                visibleRadioGroup = View.VISIBLE;
                if (item.getChoiceItemViews() != null && item.getChoiceItemViews().size() != 0)
                {
                    radioGroup.removeAllViews();
                    for (View choiceView : item.getChoiceItemViews())
                    {
                        KeyValueEntity keyValue = (KeyValueEntity) choiceView.getTag();
                        CheckBox checkBox = (CheckBox) choiceView;
                        checkBox.setTag(keyValue);
                        // Detached during setChecked for the same reason as in the radio case:
                        // restoring state must not be reported as a user change.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(item.getMultiChoiceItemByKey(keyValue.getKey()) != null);
                        checkBox.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                        // Same rule as for radio buttons: a box still attached to another parent
                        // is copied, not moved.
                        if (choiceView.getParent() != null)
                        {
                            // 已挂在其他父布局上的控件不能重复添加，重新创建一个
                            CheckBox newCheckBox = (CheckBox) mInflater.inflate(R.layout.customer_cpr_item_check, parent, false);
                            newCheckBox.setLayoutParams(getLayoutParams());
                            newCheckBox.setText(checkBox.getText());
                            newCheckBox.setTag(choiceView.getTag());
                            newCheckBox.setChecked(item.getMultiChoiceItemByKey(keyValue.getKey()) != null);
                            newCheckBox.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                            newCheckBox.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode
                                    ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            radioGroup.addView(newCheckBox);
                        }
                        else
                        {
                            radioGroup.addView(choiceView);
                        }
                    }
                }
                else
                {
                    radioGroup.removeAllViews();
                    // Builds and caches one check box per choice entry, the same way the radio
                    // branch does.
                    for (String key : item.getChoiceArray().keySet())
                    {
                        CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.customer_cpr_item_check, parent, false);
                        checkBox.setLayoutParams(getLayoutParams());
                        checkBox.setText(item.getChoiceArray().get(key));
                        checkBox.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        checkBox.setChecked(item.getMultiChoiceItemByKey(key) != null);
                        checkBox.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                        checkBox.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode
                                ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup.addView(checkBox);
                        item.addChoiceItemView(checkBox);
                    }
                }
                break;
            case 5://单选
                visibleMultiAutoTextView = View.VISIBLE;
                // A list-based single choice opens a dialog rather than showing inline buttons;
                // see getView_Other_InitSingleChoice.
                getView_Other_InitSingleChoice(item, multiAutoCompleteTextView);
                break;
            case 6://数字
                visibleEdtType = View.VISIBLE;
                initEditText(edtType, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, item, null);
                break;
            case 7://小数
                visibleEdtType = View.VISIBLE;
                // Adding the decimal flag makes initEditText install the getPrice formatter on
                // focus loss instead of the integer one.
                initEditText(edtType, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_decimal, item, null);
                break;
            case 8://日期
                // The date, time and date-time cases differ only in hint and picker type: all
                // three parse the stored value and format the pick with the same pattern, store
                // the result through setHadInputOrAddOrRemoveChoiceValue, and display
                // getInputValueForShow rather than the raw picked string.
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_date);
                multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                        {
                            @Override
                            public void onDateTimePicked(Calendar date, String dateAsString)
                            {
                                // The entity is updated before the text, so the field shows
                                // whatever display form the entity derives from the value it just
                                // stored.
                                item.setHadInputOrAddOrRemoveChoiceValue(dateAsString, mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                                .setCalendarStringValue(item.getHadInputValue())
                                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                                .show();
                    }
                });
                visibleMultiAutoTextView = View.VISIBLE;
                multiAutoCompleteTextView.setText(item.getInputValueForShow());
                break;
            case 9://时间
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_time);
                multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                        {
                            @Override
                            public void onDateTimePicked(Calendar date, String dateAsString)
                            {
                                item.setHadInputOrAddOrRemoveChoiceValue(dateAsString, mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                                .setCalendarStringValue(item.getHadInputValue())
                                .setPickerType(DateTimePicker2.DateTimePickerType.Time)
                                .show();
                    }
                });
                visibleMultiAutoTextView = View.VISIBLE;
                multiAutoCompleteTextView.setText(item.getInputValueForShow());
                break;
            case 10://日期时间
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_datetime);
                multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                        {
                            @Override
                            public void onDateTimePicked(Calendar date, String dateAsString)
                            {
                                item.setHadInputOrAddOrRemoveChoiceValue(dateAsString, mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        })
                                .setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                                .setCalendarStringValue(item.getHadInputValue())
                                .setPickerType(DateTimePicker2.DateTimePickerType.DateTime)
                                .show();
                    }
                });
                visibleMultiAutoTextView = View.VISIBLE;
                multiAutoCompleteTextView.setText(item.getInputValueForShow());
                break;
            case 11://多选
                visibleMultiAutoTextView = View.VISIBLE;
                // Dialog-based multi choice; see getView_Other_InitMultiChoice.
                getView_Other_InitMultiChoice(item, multiAutoCompleteTextView);
                break;
            case 12:
                visibleEdtType = View.VISIBLE;
                // The multi-line flag makes initEditText turn single-line mode off for this field.
                initEditText(edtType, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, null);
                break;
            default:
            {
                // The key goes through TextUtils.valueOfNoNull before matching, because a Java
                // switch on a null String throws NullPointerException.
                switch (TextUtils.valueOfNoNull(item.getCtlTypeKey()))
                {
                    case "CusPaymentType"://付款方式
                    case "CusBlockID"://板块
                    case "CusDJ"://客户等级
                    case "CusLX"://客户类型
                    case "DealerDJ"://经销商等级
                    case "DealerLX"://经销商类型
                    case "CusRouteSingle"://拜访路线
                    case "CusJXS"://归属经销商
                        // All of these are single choices from the entity's category list; only
                        // CusJXS also notifies mHandler after a pick.
                        visibleMultiAutoTextView = View.VISIBLE;
                        getView_Other_InitSingleChoice(item, multiAutoCompleteTextView);
                        break;
                    case "CusJYFW"://树形
                    case "ORG"://树形
                    case "tree"://树形
                    case "CusLS"://树形
                    case "CusScene"://树形
                        // These tree keys share getView_Tree; of them only ORG can, depending on a
                        // server setting, allow picking non-leaf nodes.
                        visibleMultiAutoTextView = View.VISIBLE;
                        getView_Tree(item, multiAutoCompleteTextView);
                        break;
                    case "CusJYZZ":
                        visibleEdtType = View.VISIBLE;
                        initEditText(edtType, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, null);
                        // This is the only type that swaps the spacer for the AI button; the
                        // button runs onAiClick for this entity.
                        spaceView.setVisibility(View.GONE);
                        btnAI.setVisibility(View.VISIBLE);
                        btnAI.setOnClickListener(view -> onAiClick(item));
                        break;
                    case "multiLineText"://多行文本
                        visibleEdtType = View.VISIBLE;
                        initEditText(edtType, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, null);
                        break;
                    case "map":// 坐标
                        // Coordinates are not typed in: the label only shows the first stored
                        // value, and tapping the row asks the activity to start locating.
                        visibleLayoutLocation = View.VISIBLE;
                        edtLNGLAG.setText("");
                        if (item.getHadInputOrChoiceValues().size() > 0)
                        {
                            String lattitude = item.getHadInputOrChoiceValues().get(0);
                            // The stored value is split on the first comma. For example
                            // "120.1,30.2" shows 120.1 and 30.2. A value without a comma leaves
                            // the label empty.
                            String[] strs = lattitude.split(",");
                            if (strs.length > 1)
                            {
                                edtLNGLAG.setText(String.format(TextUtils.getString(R.string.label_LatitudeAndLongitude),
                                                strs[0],
                                                strs[1]));
                            }
                        }
                        // The whole row is the tap target; the cast requires mContext to be a
                        // CustomerDynamicAddActivity.
                        convertView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                edtLNGLAG.setHint(R.string.info_InTheLocation);
                                ToastEx.show(R.string.info_InTheLocation);
                                ((CustomerDynamicAddActivity)mContext).beginLocation();
                            }
                        });
                        // A disabled view does not fire its click listener, so this check is what
                        // stops location from starting on a read-only map field; the point icon
                        // becomes INVISIBLE rather than GONE, which keeps its space in the layout.
                        if((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp())
                            || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())
                        {
                            convertView.setEnabled(true);
                            edtLNGLAG.setEnabled(true);
                            imagePoint.setEnabled(true);
                            imagePoint.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            convertView.setEnabled(false);
                            edtLNGLAG.setEnabled(false);
                            imagePoint.setEnabled(false);
                            imagePoint.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case "pic"://图片上传
                        // For the field named CustormerImage the title is hidden and every widget
                        // flag stays GONE, so the row shows nothing; other picture fields show
                        // their thumbnails in the horizontal strip.
                        if (item.getFieldName().equals("CustormerImage"))
                        {
                            visibleTitle = View.GONE;
                        }
                        else
                        {
                            visibleHorizonScrollView = View.VISIBLE;
                            addLinearLayoutChildView(linearLayout,item);
                        }
                        break;
                    case "XZQY"://行政区域
                        visibleMultiAutoTextView = View.VISIBLE;
                        multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v)
                            {
                                // The dialog receives the entity's tree list and opens at the
                                // currently chosen node, looked up in getTreeNodeMap by the stored
                                // single-choice key.
                                new StateRegionTreeEntityV2.TreeDialog4StateRegion(mContext, item.getLableText(), item.getTreeNodeList(), new TreeDialog.OnTreeNodeClickListener()
                                {
                                    @Override
                                    public void onTreeNodeClick(TreeNode treeNode)
                                    {
                                        // Caching the picked node by its ID lets the next opening
                                        // of the dialog find it in getTreeNodeMap and start there.
                                        if (!item.getTreeNodeMap().containsKey(treeNode.getID())){
                                            item.getTreeNodeMap().put(treeNode.getID(), treeNode);
                                        }
                                        item.setSingleChoiceKeyValueEntity(treeNode.getID(), treeNode.getName());
                                        ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                                        // The dealer lookup by region runs only when the screen is
                                        // a CustomerDynamicAddActivity whose selectable dealer
                                        // types include "02"; the region passed is the value just
                                        // stored in the entity.
                                        if (mContext instanceof CustomerDynamicAddActivity && ((CustomerDynamicAddActivity) mContext).getCouldSelectDealerTypeList().contains("02"))
                                        {
                                            WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, item.getHadInputValue());
                                        }
                                    }
                                })
                                        .show(item.getTreeNodeMap().get(item.getSingleChoiceKey()));
                            }
                        });
                        multiAutoCompleteTextView.setText(item.getInputValueForShow());
                        break;
                    case "CusQD"://渠道关系
                        // With the lessee's auto-calculate-channel setting on, the field only
                        // displays its stored value with the a1004 hint and has no click handler;
                        // otherwise it behaves as an ordinary tree field.
                        if (CM01_LesseeCM.isCustomerAddAutoCalcChannel()) {
                            visibleMultiAutoTextView = View.VISIBLE;
                            multiAutoCompleteTextView.setHint(TextUtils.getString(R.string.a1004));
                            multiAutoCompleteTextView.setOnClickListener(null);
                            multiAutoCompleteTextView.setText(item.getInputValueForShow());
                        } else {
                            visibleMultiAutoTextView = View.VISIBLE;
                            getView_Tree(item, multiAutoCompleteTextView);
                        }
                        break;
                    case "CusRoute":
                    // Dialog-based multi choices; only MultiCusJXS notifies mHandler after a
                    // selection.
                    case "MultiCusJXS":
                        visibleMultiAutoTextView = View.VISIBLE;
                        getView_Other_InitMultiChoice(item, multiAutoCompleteTextView);
                        break;
                    case "oneLineText"://单行文本
                        visibleEdtType = View.VISIBLE;
                        initEditText(edtType, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, null);
                        break;
                    default:
                        // Unknown keys are logged and leave every input hidden, so the row shows
                        // only its title.
                        LogEx.w("CustomerCprAdapter", "未知客户动态属性", item.getCtlTypeKey());
                        break;
                }
            }
            break;
        }

        lblTitle.setVisibility(visibleTitle);
        edtType.setVisibility(visibleEdtType);
        multiAutoCompleteTextView.setVisibility(visibleMultiAutoTextView);
        layoutLocation.setVisibility(visibleLayoutLocation);
        horizonScrollView.setVisibility(visibleHorizonScrollView);
        radioGroup.setVisibility(visibleRadioGroup);

        // Final editability: the mode must allow the field, a null dependent-field state counts as
        // editable, and read-only mode overrides both. Example: AddMode with getIsCanBeAddApp true
        // but isRelativeFieldCanEdit false goes to the disabled branch and shows the a1000 hint.
        boolean isCustomerCanEdit = mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()
                || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp();
        boolean isRelativeCanEdit = item.isRelativeFieldCanEdit() == null || item.isRelativeFieldCanEdit();
        if (!item.isReadOnlyMode() && isCustomerCanEdit && isRelativeCanEdit)
        {
            multiAutoCompleteTextView.setEnabled(true);
            // The right arrow appears only when there is something to pick from, either category
            // entries or tree nodes, and this replaces the drawable the helper methods set earlier
            // in the same call.
            if (item.convertCategoryListString2KeyValue().size() == 0 && item.getTreeNodeList().size()== 0) {
                multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            }
            edtType.setFocusable(true);
            edtType.setFocusableInTouchMode(true);
            edtType.setEnabled(true);
        }
        else
        {
            // All hints are cleared first; only a field blocked by its dependency gets the a1000
            // hint back, so a field that is read-only for other reasons shows no hint at all.
            multiAutoCompleteTextView.setHint("");
            multiAutoCompleteTextView.setEnabled(false);
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtType.setHint("");
            edtType.setEnabled(false);
            edtType.setFocusable(false);
            edtType.setFocusableInTouchMode(false);
            if(!isRelativeCanEdit){// 依赖项设置字段不可编辑
                edtType.setHint(TextUtils.getString(R.string.a1000));
                multiAutoCompleteTextView.setHint(TextUtils.getString(R.string.a1000));
            }
        }
        return convertView;
    }

    /**
     * Binds a dialog-based multi choice. With no category entries the field shows the a1006 hint,
     * no arrow, no text and no click handler; otherwise a tap opens showMultiChoiceListDialog with
     * the stored entities preselected.
     */
    private void getView_Other_InitMultiChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView multiAutoCompleteTextView) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            final String message = TextUtils.getString(R.string.a1006);
            multiAutoCompleteTextView.setHint(message);
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            multiAutoCompleteTextView.setText(null);
            multiAutoCompleteTextView.setOnClickListener(null);
        } else {
            multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_multi_choice);
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            multiAutoCompleteTextView.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showMultiChoiceListDialog(mContext, item.getLableText(),
                            item.convertCategoryListString2KeyValue(),
                            item.getMultiChoiceKeyValueEntity(),
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                            {
                                // Items are matched by key alone, so a stored entity counts as
                                // selected even if its display value differs from the list entry.
                                @Override
                                public boolean equals(@NonNull KeyValueEntity savedItem, @NonNull KeyValueEntity clickItem)
                                {
                                    return savedItem.getKey().equals(clickItem.getKey());
                                }
                            },
                            new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>()
                            {
                                @Override
                                public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedItems)
                                {
                                    // The stored selection is replaced, not merged: it is cleared
                                    // first, and a null or empty result leaves it empty.
                                    item.getMultiChoiceKeyValueEntity().clear();
                                    if(selectedItems != null && selectedItems.size() > 0)
                                    {
                                        item.getMultiChoiceKeyValueEntity().addAll(selectedItems);
                                    }
                                    multiAutoCompleteTextView.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
                                    // Only MultiCusJXS notifies the host after a change, and the
                                    // message carries no obj.
                                    if("MultiCusJXS".equals(item.getCtlTypeKey())){
                                        mHandler.obtainMessage(MSG_WHAT_WHEN_ON_JXS_SELECTED).sendToTarget();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Single-choice counterpart of getView_Other_InitMultiChoice, with the same handling of an
     * empty category list; the text shown is getSingleChoiceValue.
     */
    private void getView_Other_InitSingleChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView multiAutoCompleteTextView) {
        if (item.convertCategoryListString2KeyValue().size()==0) {
            multiAutoCompleteTextView.setHint(TextUtils.getString(R.string.a1006));
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            multiAutoCompleteTextView.setText(null);
            multiAutoCompleteTextView.setOnClickListener(null);
        } else {
            multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_single_choice);
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            multiAutoCompleteTextView.setText(item.getSingleChoiceValue());
            multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    MessageUtils.showSingleChoiceListDialog(mContext, item.getLableText(),
                            item.convertCategoryListString2KeyValue(),
                            item.getSingleChoiceKeyValueEntity(),
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                            {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity savedItem, @NonNull KeyValueEntity clickItem)
                                {
                                    return savedItem.getKey().equals(clickItem.getKey());
                                }
                            },
                            new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                            {
                                @Override
                                public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem)
                                {
                                    // The reported entity replaces the stored one as given, null
                                    // included.
                                    item.setSingleChoiceKeyValueEntity(selectedItem);
                                    multiAutoCompleteTextView.setText(item.getSingleChoiceValue());
                                    if("CusJXS".equals(item.getCtlTypeKey())){
                                        mHandler.obtainMessage(MSG_WHAT_WHEN_ON_JXS_SELECTED).sendToTarget();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Binds a tree pick. The dialog opens at the stored node, or at the node for the last login's
     * org ID when nothing is stored; if neither ID is in getTreeNodeMap the dialog receives null.
     */
    private void getView_Tree(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView multiAutoCompleteTextView) {
        multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_single_choice);
        multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                TreeNode currentNode = item.getTreeNodeMap().get(item.getSingleChoiceKey());
                TreeNode finalCurrentNode = currentNode != null ? currentNode : item.getTreeNodeMap().get(VSfaConfig.getLastLoginEntity().getOrgID());
                // Non-leaf nodes are pickable only for ORG and only when the main-server setting
                // EnableCustomerSelectAllOrgNode is true; every other tree key allows leaf nodes
                // alone.
                TreeDialog.ClickMode clickMode = TextUtils.valueOfNoNull(item.getCtlTypeKey()).equals("ORG")
                        && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerSelectAllOrgNode")
                        ? TreeDialog.ClickMode.Normal : TreeDialog.ClickMode.LeafNodeOnly;
                new TreeDialog(mContext, item.getLableText(), item.getTreeNodeList(), new TreeDialog.OnTreeNodeClickListener()
                {
                    @Override
                    public void onTreeNodeClick(TreeNode keyValueEntity)
                    {
                        // Stores the node's ID and name as the single choice and shows the
                        // entity's display form of it.
                        item.setSingleChoiceKeyValueEntity(keyValueEntity.getID(), keyValueEntity.getName());
                        ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                    }
                })
                        .setClickMode(clickMode)
                        .show(finalCurrentNode);
            }
        });
        multiAutoCompleteTextView.setText(item.getInputValueForShow());
    }

    /**
     * Rebinds a recycled EditText to item: removes the previous binding's watcher, sets input
     * type, focusability and hint from the mode, fills the text, attaches the entity's own watcher
     * and picks a focus-loss formatter from the input type. Every caller in this class passes a
     * null onClickListener, which clears any earlier one.
     */
    private void initEditText(EditText textView, int inputType, int hintResID, final CM11_BasiceDataConfigEntity item, View.OnClickListener onClickListener)
    {
        // The view's tag holds the watcher attached on its last binding; removing it before
        // setText keeps this row's text from being reported to the previous row's entity.
        CustomerCprTextWatcher oldViewTag = (CustomerCprTextWatcher)textView.getTag();
        if(oldViewTag!=null)
            textView.removeTextChangedListener(oldViewTag);
        // Focus is cleared first so a recycled view does not stay focused while it is switched to
        // another field.
        if(textView.isFocusable())
            textView.clearFocus();
        textView.setOnClickListener(onClickListener);

        textView.setInputType(inputType);
        // Single-line unless the multi-line flag is present; for example case 12 passes
        // TYPE_CLASS_TEXT with TYPE_TEXT_FLAG_MULTI_LINE, giving setSingleLine(false).
        textView.setSingleLine((InputType.TYPE_TEXT_FLAG_MULTI_LINE & inputType)==0);
        if((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp())
            || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())
        {
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            // A per-field hint keyed by "AppStrCusAddEditTextViewHint_" plus the field name is
            // looked up through VSfaI18N, with hintResID passed alongside it.
            String hint = VSfaI18N.getResText("AppStrCusAddEditTextViewHint_"+item.getFieldName(),hintResID);
            textView.setHint(hint);
        }
        else
        {
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            textView.setHint("");
        }
        // The text is set before the watcher is attached, so neither a default value nor the shown
        // input is written back into the entity here. In add mode a non-empty default value is
        // shown while the field has no input of its own.
        if (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(item.getDefValue()) && TextUtils.isEmpty(item.getInputValueForShow()))
        {
            textView.setText(item.getDefValue());
        } else {
            textView.setText(item.getInputValueForShow());
        }
        // Puts the cursor after the last character.
        textView.setSelection(textView.length());
        // One watcher per entity, created on its first bind and reused afterwards;
        // setCurrentEntity points it at the entity and current mode each time.
        CustomerCprTextWatcher textWatcher = item.getEditTextWatcher();
        if(textWatcher == null) {
            textWatcher = new CustomerCprTextWatcher();
            item.setEditTextWatcher(textWatcher);
        }
        textWatcher.setCurrentEntity(item,mCurrentAddOrEditMode);
        textView.addTextChangedListener(textWatcher);
        textView.setTag(textWatcher);
        // The decimal test must come first because a decimal field's inputType also contains
        // TYPE_CLASS_NUMBER. Case 7 passes both flags and gets the getPrice formatter, case 6 has
        // only TYPE_CLASS_NUMBER and gets getInt, and text types have neither bit, so any earlier
        // focus listener is removed.
        if((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL)!= 0) {
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        EditText edt = (EditText) v;
                        // Empty or blank text is left alone, so an unfilled field stays empty; a
                        // non-empty value is rewritten, and that setText is also reported to the
                        // attached watcher.
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(edt.getText())) {
                            edt.setText(NumberUtils.getPrice(edt.getText()));
                            edt.setSelection(edt.length());
                        }
                    }
                }
            });
        }else if((inputType & InputType.TYPE_CLASS_NUMBER)!= 0){
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                        EditText edt = (EditText) v;
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(edt.getText())) {
                            edt.setText(NumberUtils.getInt(edt.getText()));
                            edt.setSelection(edt.length());
                        }
                    }
                }
            });
        }else{
            textView.setOnFocusChangeListener(null);
        }
    }

    /**
     * Full-width, wrap-height params shared by every choice button.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        if (mLayoutParams == null) {
            mLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mLayoutParams;
    }

    /**
     * Thumbnail size is one sixth of the screen width by 40 dp; on a screen 1080 pixels wide each
     * thumbnail is 180 px wide.
     */
    private ViewGroup.LayoutParams getLinearLayoutParams() {
        if (null == mLinearLayoutParams) {
            mLinearLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.getWidthPixels() / 6, ScreenUtils.dip2px(40));
        }
        return mLinearLayoutParams;
    }

    /**
     * Rebuilds the strip from the entity's photo list. Photo i gets view ID i, which the click
     * handler reads both as a sign that it is a photo and as its index in the list; with no
     * photos, a single placeholder without an ID is added, meaning take a photo. Example: two
     * photos give images with IDs 0 and 1 and no placeholder.
     */
    private void addLinearLayoutChildView(final LinearLayout layout,CM11_BasiceDataConfigEntity data) {
        layout.removeAllViews();
        final  List<PhotoPanelEntity> photoPanels = data.getHadTakedPhotos();
        for (int index = 0, count = photoPanels.size(); index < count; index++) {
            final String imageUrl = photoPanels.get(index).getOriginalPath();
            ImageView image = createImageView(data);
            // A photo without a path still gets its slot and keeps the add-image background.
            if(!TextUtils.isEmpty(imageUrl)){
                ImageUtils.setImageViewBitmap(image, imageUrl);
            }
            image.setId(index);
            layout.addView(image);
            setImageViewClickListener(image);
        }
        if(photoPanels.size() == 0) {
            ImageView image = createImageView(data);
            layout.addView(image);
            setImageViewClickListener(image);
        }
    }

    private ImageView createImageView(CM11_BasiceDataConfigEntity data){
        ImageView image = new ImageView(mContext);
        // All thumbnails share one params object, so the 24 dp left margin set here applies to
        // every one of them.
        ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams)getLinearLayoutParams();
        params.setMargins(ScreenUtils.dip2px(24),0, 0, 0);
        // The entity travels as the view's tag so the click handlers can tell which field the
        // image belongs to.
        image.setTag(data);
        image.setLayoutParams(params);
        image.setBackgroundResource(R.drawable.ic_add_image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    private void setImageViewClickListener(final ImageView image) {
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ID 0 is a valid photo index because View.NO_ID is -1; only the placeholder,
                // which never gets setId, reaches the take-photo path below.
                if (v.getId() != View.NO_ID) {
                    creteDialogMenu(v);
                    return;
                }
                CM11_BasiceDataConfigEntity entity = (CM11_BasiceDataConfigEntity) image.getTag();
                // If the current mode does not allow editing this field, a toast is shown instead
                // of asking the host for a photo.
                boolean isDetailModel = (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !entity.getIsCanBeEditedApp()
                                        || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !entity.getIsCanBeAddApp());
                if (isDetailModel) {
                    ToastEx.makeTextAndShowShort(mContext.getString(R.string.info_DoNotEdit));
                } else {
                    Message message = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
                    message.obj = entity;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Shows the view/delete menu for a photo thumbnail; the tag of v is the entity and the ID of v
     * is the photo index.
     */
    private void creteDialogMenu(final View v) {
        AlertDialog.Builder build = getDialogBuild();
        final CM11_BasiceDataConfigEntity entity = (CM11_BasiceDataConfigEntity) v.getTag();
        final boolean isDetailModel = (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !entity.getIsCanBeEditedApp()
                                    || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !entity.getIsCanBeAddApp());
        build.setItems(builderContextItems,new OnNoRepeatDialogClickListener() {

            @Override
            public void onClickEx(DialogInterface dialog, int position) {
                switch (position) {
                    // Delete is refused when the mode does not allow editing. Otherwise the
                    // entity's whole photo list is cleared and the host is told through
                    // MSG_WHAT_DELETE_INDEX_PHOTO; with a list that is already empty nothing is
                    // sent.
                    case 1: // 删除
                        if (isDetailModel) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_DoNotEdit));
                            return;
                        }
                        final List<PhotoPanelEntity> listPhoto = entity.getHadTakedPhotos();
                        if (listPhoto.isEmpty()) {
                            return;
                        } else {
                            listPhoto.clear();
                        }
                        mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        break;
                    // Viewing is allowed in any mode and opens the full list at the tapped photo's
                    // index, which is the view ID.
                    case 0: //查看
                        List<PhotoPanelEntity> list = entity.getHadTakedPhotos();
                        int size = list.size();
                        if (size > 0) {
                            ShowBigPicActivity.showImage(
                                    mContext,
                                    list,
                                    v.getId(),
                                    new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>()
                                    {
                                        @Override
                                        public String getImagePath(PhotoPanelEntity target)
                                        {
                                            return target.getOriginalPath();
                                        }
                                    });
                        }
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        build.setCancelable(true);
        build.show();
    }

    /**
     * Created once per adapter from mContext and reused for every menu.
     */
    private AlertDialog.Builder getDialogBuild() {
        if (null == dialogBuilder) {
            dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return dialogBuilder;
    }

    /**
     * Stores the checked button's key/value as the single choice and unchecks every sibling with a
     * different key. Unchecking a sibling calls its listener with isChecked false, which does
     * nothing, so the calls do not loop. The cast of getParent needs the button to sit directly in
     * a RadioGroup holding only RadioButtons.
     */
    static class OnRadioButtonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private final CM11_BasiceDataConfigEntity mEntity;

        public OnRadioButtonCheckedChangeListener(CM11_BasiceDataConfigEntity entity){
            mEntity = entity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked) {
                final KeyValueEntity targetKeyValue = (KeyValueEntity) buttonView.getTag();
                mEntity.setSingleChoiceKeyValueEntity(targetKeyValue);
                RadioGroup radioGroup = (RadioGroup) buttonView.getParent();
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                    KeyValueEntity keyValue = (KeyValueEntity) radioButton.getTag();
                    if (!targetKeyValue.getKey().equals(keyValue.getKey())) {
                        radioButton.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Reports every change, checked or unchecked, to addMultiChoiceItem with the box's key/value;
     * what that call does with a box that was unchecked is decided inside the entity.
     */
    static class OnCheckBoxCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private final CM11_BasiceDataConfigEntity mEntity;

        public OnCheckBoxCheckedChangeListener(CM11_BasiceDataConfigEntity entity){
            mEntity = entity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            final KeyValueEntity targetKeyValue = (KeyValueEntity) buttonView.getTag();
            mEntity.addMultiChoiceItem(targetKeyValue);
        }
    }

    /**
     * AI button handler for CusJYZZ. If photos were already taken, it offers view, starting at the
     * first photo, or delete, which clears the list and shows the p1118 toast. With no photos it
     * sends MSG_WHAT_TAKE_PHOTO_FROM_统一社会信用代码 with the entity as obj.
     */
    private void onAiClick(CM11_BasiceDataConfigEntity item){
        final List<PhotoPanelEntity> photoList = item.getHadTakedPhotos();
        if(photoList.size()>0){
            MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                    .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图","删除")),
                            new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case 0:
                                            ShowBigPicActivity.showImage(mContext, photoList, 0, PhotoPanelEntity::getOriginalPath);
                                            break;
                                        case 1:
                                            item.getHadTakedPhotos().clear();
                                            ToastEx.show(TextUtils.getString(R.string.p1118));
                                            break;
                                    }
                                }
                            })
                    .create());
        }else{
            Message message = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_统一社会信用代码);
            message.obj = item;
            message.sendToTarget();
        }
    }
}
