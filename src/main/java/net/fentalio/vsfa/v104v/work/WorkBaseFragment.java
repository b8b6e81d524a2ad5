/*
 * Gives each work step of a visit its context. The visit values are read back from the fragment
 * arguments under the ARG_ keys, and the template row and the customer group ids are looked up in
 * the local database with those values. The step's state manager is fetched from
 * WorkStepManagerActivity by visit record id and by a class taken from the subclass's type
 * argument. Hooks for back, save and page selection let the host drive the step, and each step
 * must write only onSave.
 */
package net.fentalio.vsfa.v104v.work;

import android.os.Bundle;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/**
 * A work step of a customer visit, hosted by WorkStepManagerActivity. Its arguments carry the
 * visit (customer, visit record, template, step); its state manager M keeps the step's data for
 * the visit.
 */
public abstract class WorkBaseFragment<M> extends VSfaBaseFragment
{
    public static final String ARG_CUSTOMER_ID = "CustomerID";
    public static final String ARG_CUSTOMER_NAME = "CustomerName";
    public static final String ARG_VISIT_RECORD_ID = "VisitRecordID";
    public static final String ARG_WORK_TEMPLATE_ID = "WorkTemplateID";
    public static final String ARG_WORK_STEP_ID = "WorkStepID";
    public static final String ARG_WORK_STEP_TITLE = "WorkStepTitle";
    public static final String ARG_WORK_STEP_GROUP_ID = "WorkStepGroupID";

    /**
     * Returns null when the fragment was created without arguments or the key was never put, so
     * every getter below can give null.
     */
    private String getArg(String key)
    {
        Bundle lArgs = getArguments();
        return lArgs == null ? null : lArgs.getString(key);
    }

    public String getCustomerID()
    {
        return getArg(ARG_CUSTOMER_ID);
    }

    public String getCustomerName()
    {
        return getArg(ARG_CUSTOMER_NAME);
    }

    public String getVisitRecordID()
    {
        return getArg(ARG_VISIT_RECORD_ID);
    }

    public String getWorkTemplateID()
    {
        return getArg(ARG_WORK_TEMPLATE_ID);
    }

    public String getWorkStepId()
    {
        return getArg(ARG_WORK_STEP_ID);
    }

    public String getWorkStepTitle()
    {
        return getArg(ARG_WORK_STEP_TITLE);
    }

    public String getWorkStepGroupID()
    {
        return getArg(ARG_WORK_STEP_GROUP_ID);
    }

    /**
     * Runs the template query with the template id on every call; an empty result gives a new,
     * empty entity, so callers never get null.
     */
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity()
    {
        List<MS137_WorkTemplateEntity> lList = new BaseEntityDao<MS137_WorkTemplateEntity>(getContext()) {}.getListByArgs(R.string.sql_get_work_template, getWorkTemplateID());
        return lList.isEmpty() ? new MS137_WorkTemplateEntity() : lList.get(0);
    }

    /** The product customer group the customer's products were downloaded for. */
    public String getProductCustomerGroupIdDownloaded()
    {
        return DBHelper.getStringByArgs(R.string.sql_get_customer_product_group_id, getCustomerID());
    }

    /** The price customer group the customer's prices come from. */
    public String getProductPriceCustomerGroupdIdFinal()
    {
        return DBHelper.getStringByArgs(R.string.sql_get_customer_price_group_id, getCustomerID());
    }

    public boolean isHongChongModifyMode()
    {
        return getArguments() != null && getArguments().getBoolean("HongChongModifyMode");
    }

    /** The step's state manager of this visit, the class named as M. */
    @SuppressWarnings("unchecked")
    public M getStateManager()
    {
        // Walks up the superclass chain to the first parameterized supertype and uses its first
        // type argument as the manager class. For a class extending WorkBaseScanFragment<Foo>, the
        // first match is WorkBaseScanFragment<Foo>, which gives Foo. The chain must reach a
        // supertype whose first argument is a concrete class.
        Type lType = getClass().getGenericSuperclass();
        while (!(lType instanceof ParameterizedType)) {
            lType = ((Class<?>) lType).getGenericSuperclass();
        }
        return (M) getStateManager((Class<?>) ((ParameterizedType) lType).getActualTypeArguments()[0]);
    }

    public <T> T getStateManager(Class<T> managerClass)
    {
        // The visit record id from the arguments selects which visit's manager is returned.
        return WorkStepManagerActivity.getStateManager(getVisitRecordID(), managerClass);
    }

    /** True, with the reason added, when the fragment has no activity or view to work in. */
    public boolean isInvalidState(DebugInfoBuilder sb)
    {
        // All three conditions are checked together, and their values are appended so a log shows
        // which one failed.
        if (getActivity() == null || getView() == null || !isAdded()) {
            sb.append("activity=", getActivity(), "view=", getView(), "added=", isAdded());
            return true;
        }
        return false;
    }

    /** True when the step handled the back key. */
    public boolean onBack()
    {
        return false;
    }

    /** Writes what the step shows into its state manager. */
    public abstract void onSave();

    public void onPageSelected()
    {
    }

    public void onPageUnSelected()
    {
    }
}
