/*
 * Wraps one owed group entity: initData fills it from the manager, onSave hands its sub item list
 * back, and onPageSelected puts the group into the adapter.
 */
package net.fentalio.vsfa.v104v.work.sell;

import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;

/**
 * The goods owed to the customer (QianHuo), the second group of the sales step. Its lines come
 * from and go back to the visit's state.
 */
public class SellFragment_QianHuo_MPU
{
    private final SellGroupEntity_MPU mGroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_OWE);

    public SellFragment_QianHuo_MPU(SellFragment_MPU fragment)
    {
    }

    public void initData(SellManager_MPU manager)
    {
        mGroupEntity.setSubItems(manager.getQianHuoDataAndDetail());
    }

    public void onSave(SellManager_MPU manager)
    {
        manager.setQianHuoDataAndDetail(mGroupEntity.getSubItems());
    }

    public SellGroupEntity_MPU getGroupEntity()
    {
        return mGroupEntity;
    }

    public boolean isEmpty()
    {
        return !mGroupEntity.hasSubItem();
    }

    /** Shows the owed group once it has lines, after the sales group. */
    public void onPageSelected(SellAdapter_MPU adapter, boolean isSellEmpty)
    {
        // The group is appended at the end of the list, once, and only when it has lines; an empty
        // owed group stays out.
        if (adapter != null && !isEmpty() && !adapter.getData().contains(mGroupEntity)) {
            adapter.getData().add(mGroupEntity);
            adapter.notifyDataSetChanged();
        }
    }
}
